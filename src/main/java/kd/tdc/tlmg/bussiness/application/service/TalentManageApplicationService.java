/*
 * Deletes roster import rows of tlmg_personimpt matching whatever filters the caller passes,
 * through HRBaseServiceHelper.
 */
package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才管理 应用服务
 */
public class TalentManageApplicationService {

    /**
     * 名单导入员工
     */
    public static final String IMPORT_EMPLOYEE_ENTITY = "tlmg_personimpt";

    public void deleteImportEmployeeByFilter(QFilter[] filters) {
        new HRBaseServiceHelper(IMPORT_EMPLOYEE_ENTITY).deleteByFilter(filters);
    }
}
