/*
 * Requires every talent file being saved to have both an employee group and an affiliated
 * administrative organization. The two fields are checked separately, so a file missing both
 * receives two fatal errors.
 */
package kd.tdc.tlmg.opplugin.validator.talentfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 人才档案保存校验器
 *
 */
public class TalentFileUpdateValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
        // Each entity is checked on its own, and errors are attached only to the entity that lacks
        // the value.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject talentFileDy = dataEntity.getDataEntity();
            // 人员组
            String empGroup = talentFileDy.getString("empgroup");
            // 挂靠行政组织
            String adminOrg = talentFileDy.getString("adminorg");
            if (HRStringUtils.isEmpty(empGroup)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“人员组”。", "TalentFileUpdateValidator_0", "tdc-tlmg-opplugin", new Object[0]));
            }
            if (HRStringUtils.isEmpty(adminOrg)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“挂靠行政组织”。", "TalentFileUpdateValidator_1", "tdc-tlmg-opplugin", new Object[0]));
            }
        }
    }

}
