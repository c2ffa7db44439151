/*
 * Stops an imported roster entry from being saved unless it refers to an existing employee in the
 * expected labor relation stage. For each entity it looks up the current version of the employee
 * whose employee number equals the entry's number. A fatal error is added if no employee is found,
 * or if the employee's labor relation status period id is not 1010. Each entity costs one query.
 */
package kd.tdc.tlmg.opplugin.validator.roster;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;

/**
 * 名单导入员工保存校验器
 *
 */
public class ImportEmployeeSaveValidator extends HRDataBaseValidator {

    /**
     * The service is shared by every instance. It performs the per-entity employee lookup.
     */
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject importEmployeeDy = dataEntity.getDataEntity();
            // 判断是否已有员工信息
            QFilter qFilterNumber = new QFilter("empnumber", "=", importEmployeeDy.getString("number"));
            // Restricting to the current version keeps older versions of the same employee from
            // matching.
            QFilter qFilterCurrentVersion = new QFilter("iscurrentversion","=","1");
            // Only the laborrelstatus field is requested, because it is the only value the check
            // below reads.
            DynamicObject empDy = hrApplicationService.employeeQueryOneByFilter("laborrelstatus", new QFilter[]{qFilterNumber,qFilterCurrentVersion});
            if(HRObjectUtils.isEmpty(empDy)){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("该工号不存在，请检查并修改。", "ImportEmployeeSaveValidator_0", "tdc-tlmg-opplugin", new Object[0]));
            }else{
                // 仅可引入用工阶段为用工进行中的员工
                if(empDy.getLong("laborrelstatus.labrelstatusprd.id")!= 1010L)  {
                    // This is reached when the id at laborrelstatus.labrelstatusprd.id differs
                    // from 1010. Only one of the two errors can be added per entity.
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可引入用工关系阶段为用工进行中的员工。", "ImportEmployeeSaveValidator_1", "tdc-tlmg-opplugin", new Object[0]));
                }
            }
        }
    }

}
