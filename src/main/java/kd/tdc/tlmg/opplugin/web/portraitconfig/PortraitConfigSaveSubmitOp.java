/*
 * Operation plugin that saves and submits portrait configurations. It first asks for the fields
 * the rule engine needs to be loaded. Then, inside the operation transaction and only when the
 * operate option isformoperate is "1", it sends the first selected configuration's rule data to
 * the rule engine through the portrait-config application service. An empty result or a 500 result
 * code is logged with the numbers of all selected entities and turned into a KDBizException, which
 * stops the operation.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * <p>
 * Description: 画像配置管理 保存提交操作插件
 */
public class PortraitConfigSaveSubmitOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigSaveSubmitOp.class);
    //画像配置管理 应用服务
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);


    /**
     * Appends every field that syncSaveToRuleEngine reads to the loaded field keys, including
     * bizscene, whose name and number build the policy name and number.
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        final List<String> addFields = Lists.newArrayList("status", "enable", "number", "bizscene",
                "ruleconditions_tag", "ruleresults_tag", "rulenumber");
        fieldKeys.addAll(addFields);
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        OperateOption option = getOption();
        // The default of "0" means the rule engine is called only when the caller explicitly sets
        // isformoperate to "1"; otherwise the operation proceeds with no sync.
        String isFormOperate = option.getVariableValue("isformoperate", "0");

        if (HRStringUtils.equals(isFormOperate, "1")) {
            syncSaveToRuleEngine(dataEntities);
        }
    }

    /**
     * 同步画像配置规则到规则引擎，与规则引擎服务对应的接口进行交互
     */
    private void syncSaveToRuleEngine(DynamicObject[] dataEntities) {
        // Only the first entity is sent to the rule engine; any further entities in the same
        // operation are not synced here, although all of their numbers appear in the error log.
        DynamicObject dataEntity = dataEntities[0];
        String formNumber = dataEntity.getDataEntityType().getName();

        // The business app id is looked up from the entity type name, which serves as the form
        // number.
        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(formNumber);
        // 规则编号，用于标识更新哪个规则
        String ruleNumber = dataEntity.getString("rulenumber");
        // 配置编号，用作规则名称
        String configNumber = dataEntity.getString("number");
        // 前提条件（多表达式）
        String ruleConditionValue = dataEntity.getString("ruleconditions_tag");
        // 生效范围（组合条件）
        String ruleResultValue = dataEntity.getString("ruleresults_tag");
        // 业务场景
        DynamicObject bizSceneObj = dataEntity.getDynamicObject("bizscene");
        String bizSceneName = HRDyObjectPropUtil.getName(bizSceneObj);
        String bizSceneNumber = HRDyObjectPropUtil.getString(bizSceneObj, "number");

        // Keys in this map are the parameter names that savePortraitConfigRuleToRuleEngine
        // receives; the policy name and number come from the business scene, and the rule name
        // from the configuration number.
        Map<String, Object> saveRuleParams = Maps.newHashMap();
        // 规则策略名称
        saveRuleParams.put("policyName", configApplicationService.buildPolicyName(bizSceneNumber, bizSceneName));
        // 规则策略编号
        saveRuleParams.put("policyNumber", configApplicationService.buildPolicyNumber(bizSceneNumber));
        saveRuleParams.put("bizAppId", bizAppId);
        saveRuleParams.put("ruleName", configNumber);
        // 规则编号
        saveRuleParams.put("ruleNumber", ruleNumber);
        saveRuleParams.put("ruleConditionValue", ruleConditionValue);
        saveRuleParams.put("ruleResultValue", ruleResultValue);

        // 单据状态
        String status = dataEntity.getString("status");
        // Status "C" saves the rule as enabled; any other status saves it disabled.
        boolean isRuleEnable = status.equals("C");
        // 是否启用规则，bool值
        saveRuleParams.put("isRuleEnable", isRuleEnable);

        Map<String, Object> saveResult = configApplicationService.savePortraitConfigRuleToRuleEngine(saveRuleParams);

        // showErrorNotification always throws, so an empty result stops here before resultCode is
        // read below.
        if (CollectionUtils.isEmpty(saveResult)) {
            logErrorMsg(dataEntities, "");
            showErrorNotification();
        }

        // 接口返回结果码
        Integer resultCode = (Integer) saveResult.get("resultCode");
        // 规则引擎接口调用失败
        if (resultCode == 500) {
            // 结果描述
            String errorMsg = (String) saveResult.get("errorMsg");
            // Only result code 500 is handled as a failure; any other code lets the transaction
            // continue.
            logErrorMsg(dataEntities, errorMsg);
            showErrorNotification();
        }
    }

    /**
     * 记录错误日志信息
     *
     * @param dataEntities 实体数据
     * @param errorMsg     错误信息
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        // Collects the number of every entity passed in, e.g. two entities numbered A1 and A2 give
        // the array [A1, A2], which Arrays.toString logs as "[A1, A2]".
        String[] configNumbers = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getString("number"))
                .toArray(String[]::new);
        LOG.error("PortraitConfigSaveSubmitOp.beginOperationTransaction(): "
                        + "fail to save portrait config rule to the Rule Engine, the entity numbers are {}, the error msg is {}",
                Arrays.toString(configNumbers), errorMsg);
    }


    /**
     * 显示错误信息
     */
    private void showErrorNotification() {
        // Loads the localized message by its resource id and app, then throws it as a
        // KDBizException so the operation fails with this text.
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。", "PortraitConfigSaveSubmitOp_0",
                "tdc-tlmg-opplugin", new Object[0]);
        throw new KDBizException(showMsg);
    }

}
