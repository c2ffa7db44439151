/*
 * Talent file update operation plugin that registers TalentFileUpdateValidator and overrides
 * property preparation to do nothing.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.opplugin.validator.talentfile.TalentFileUpdateValidator;

/**
 * <p>
 * Description: 人才档案更新操作插件
 */
public class TalentFileUpdateOp extends HRDataBaseOp {

    /**
     * Empty body that does not call super, so no extra fields are requested.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TalentFileUpdateValidator());
    }
}
