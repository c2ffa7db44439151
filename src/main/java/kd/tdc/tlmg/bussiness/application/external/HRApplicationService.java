package kd.tdc.tlmg.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR 主数据 外部服务
 */
public class HRApplicationService {

    /**
     * 员工
     */
    public static final String EMPLOYEE_ENTITY = "hrpi_employee";

    /**
     * The employee that the filters match, or null; its references are loaded with it.
     */
    public DynamicObject employeeQueryOneByFilter(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(EMPLOYEE_ENTITY).queryOne(selectFields, filters);
    }
}
