/*
 * Enables portrait rule configurations and pushes them to the rule engine. The duplicate-condition
 * validator is registered, the fields it and the service need are loaded, and inside the
 * transaction only entities with enable "1" and status "C" are sent to the service. If no entity
 * qualifies, no call is made. An empty result or result code 500 logs the numbers and throws, but
 * unlike the disable operation this path sets no cancel flag.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.opplugin.validator.portraitconfig.PortraitConfigEnableRuleValidator;

/**
 * 点亮画像规则配置
 *
 */
public class PortraitConfigEnableRuleOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigEnableRuleOp.class);
    /**
     * The service is shared by every instance and performs the rule-engine enable call.
     */
    private static final PortraitConfigApplicationService configApplicationService =
            ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // status and enable feed the filter in beginOperationTransaction, number feeds the error
        // log, and the remaining keys are passed to the service with the entities.
        fieldKeys.addAll(Lists.newArrayList("status",
                "enable",
                "number",
                "bizscene",
                "ruleconditions_tag",
                "ruleresults_tag",
                "rulenumber"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Registering the validator here makes the duplicate-condition check accompany every run
        // of this operation.
        args.addValidator(new PortraitConfigEnableRuleValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 筛选点亮且生效的实体
        DynamicObject[] entities = Arrays.stream(dataEntities)
                .filter(entity -> entity.get("enable").equals("1") && entity.get("status").equals("C"))
                .toArray(DynamicObject[]::new);
        // For example, entities with (enable, status) of (1,C), (1,A) and (0,C) leave only the
        // first to sync. An empty result returns without touching the rule engine.
        if (HRArrayUtils.isEmpty(entities)) {
            return;
        }
        // 将点亮的配置同步到规则引擎
        syncRuleEngineToEnableEntities(entities);
    }

    /**
     * 同步配置到规则引擎
     *
     * @param entities 业务对象
     */
    private void syncRuleEngineToEnableEntities(DynamicObject[] entities) {
        // The service receives only the filtered entities, not the whole batch.
        Map<String, Object> result = configApplicationService.enablePortraitConfigRule(entities);
        // showErrorNotification throws, so an empty result never reaches the resultCode read
        // below.
        if (CollectionUtils.isEmpty(result)) {
            logErrorMsg(entities, "");
            showErrorNotification();
        }
        Integer resultCode = (Integer) result.get("resultCode");
        // Only code 500 counts as failure; any other code lets the enable proceed.
        if (resultCode == 500) {
            String errorMsg = (String) result.get("errorMsg");
            logErrorMsg(entities, errorMsg);
            showErrorNotification();
        }
    }

    /**
     * 记录错误日志
     *
     * @param dataEntities 业务对象
     * @param errorMsg     错误信息
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        // 获取所有编码
        String[] configNumbers = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getString("number")).toArray(String[]::new);
        // The empty-result path passes "", so its log line holds the numbers without an engine
        // message.
        if (HRStringUtils.isEmpty(errorMsg)) {
            LOG.error("PortraitConfigEnableRuleOp.beginOperationTransaction(): "
                    + "fail to save portrait config rule in the Rule Engine. the entity numbers are {}", Arrays.toString(configNumbers));
            return;
        }
        LOG.error("PortraitConfigEnableRuleOp.beginOperationTransaction(): "
                + "fail to save portrait config rule in the Rule Engine, the entity numbers are {}, the error msg is {}", Arrays.toString(configNumbers), errorMsg);
    }

    /**
     * 弹出错误提示信息
     */
    private void showErrorNotification() {
        final String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。",
                "PortraitConfigEnableRuleOp_0",
                "tdc-tlmg-opplugin", new Object[0]);
        // The exception stops the operation; the user sees only this generic text while the
        // engine's message goes to the log.
        throw new KDBizException(showMsg);
    }

}
