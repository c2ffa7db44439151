/*
 * Disables portrait rule configurations in the rule engine during the operation transaction. Extra
 * fields are loaded, and all entities are passed to the service's disable call. Either an empty
 * result or result code 500 sets the cancel flag, logs the configuration numbers and throws a
 * business exception. Unlike the delete operation, an empty result counts as failure here.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 停用画像规则配置
 *
 */
public class PortraitConfigDisableRuleOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigDisableRuleOp.class);
    /**
     * The service is shared by every instance and performs the rule-engine disable call.
     */
    private static final PortraitConfigApplicationService configApplicationService =
            ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The keys are appended to the existing list so the platform's own fields stay loaded
        // alongside these.
        fieldKeys.addAll(Lists.newArrayList("bizscene", "ruleconditions_tag", "rulenumber"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 调用规则引擎停用规则
        Map<String, Object> result = configApplicationService.disablePortraitConfigRule(dataEntities);
        // showErrorNotification throws, so an empty result never reaches the resultCode read
        // below.
        if (CollectionUtils.isEmpty(result)) {
            args.setCancelOperation(true);
            logErrorMsg(dataEntities, "");
            showErrorNotification();
        }
        Integer resultCode = (Integer) result.get("resultCode");
        // Only code 500 counts as failure; any other code lets the disable proceed.
        if (resultCode == 500) {
            args.setCancelOperation(true);
            String errorMsg = (String) result.get("errorMsg");
            logErrorMsg(dataEntities, errorMsg);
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
        // When there is no engine message, as in the empty-result case which passes "", a shorter
        // line holding only the numbers is logged.
        if (HRStringUtils.isEmpty(errorMsg)) {
            LOG.error("PortraitConfigDisableRuleOp.beginOperationTransaction(): "
                    + "fail to save portrait config rule in the Rule Engine. the entity numbers are {}", Arrays.toString(configNumbers));
            return;
        }
        LOG.error("PortraitConfigDisableRuleOp.beginOperationTransaction(): "
                + "fail to save portrait config rule in the Rule Engine, the entity numbers are {}, the error msg is {}", Arrays.toString(configNumbers), errorMsg);
    }

    /**
     * 弹出错误提示信息
     */
    private void showErrorNotification() {
        final String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。",
                "PortraitConfigDisableRuleOp_0",
                "tdc-tlmg-opplugin", new Object[0]);
        // Throwing aborts the transaction; the generic message is shown while details stay in the
        // log.
        throw new KDBizException(showMsg);
    }

}
