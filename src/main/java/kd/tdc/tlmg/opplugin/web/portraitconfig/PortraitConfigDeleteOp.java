/*
 * Deletes portrait rule configurations while keeping the rule engine and stored schemes in step.
 * Extra fields are loaded for the delete, and inside the operation transaction the service deletes
 * the rules. A result code of 500 cancels the operation, logs the configuration numbers and throws
 * a business exception. After the transaction succeeds, the scheme named by each entity's
 * strschemeid is deleted.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 删除画像规则配置
 *
 */
public class PortraitConfigDeleteOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigDeleteOp.class);

    private static final PortraitConfigApplicationService configApplicationService =
            ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The keys are appended to the platform's list rather than replacing it, so its own fields
        // stay loaded. strschemeid is needed later by afterExecuteOperationTransaction.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("bizscene",
                "rulenumber",
                "strschemeid"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 调用规则引擎删除规则
        Map<String, Object> result = configApplicationService.deletePortraitConfigRule(dataEntities);
        // A null or empty result is treated as success here, and the delete continues.
        if (!CollectionUtils.isEmpty(result)) {
            Integer resultCode = (Integer) result.get("resultCode");
            // Only code 500 counts as failure; any other code lets the delete proceed.
            if (resultCode == 500) {
                // The cancel flag is set before the exception is thrown, so the operation is
                // marked cancelled as the throw unwinds it.
                args.setCancelOperation(true);
                String errorMsg = (String) result.get("errorMsg");
                logErrorMsg(dataEntities, errorMsg);
                // This always throws, so nothing after this point in the transaction runs.
                showErrorNotification();
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 删除之前保存的方案
        List<String> schemeNumbers = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getString("strschemeid")).collect(Collectors.toList());
        // This is reached only when beginOperationTransaction did not throw.
        configApplicationService.batchDeleteScheme(schemeNumbers);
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
        // The numbers are joined with Arrays.toString, for example "[C001, C002]", and logged with
        // the engine's message.
        LOG.error("PortraitConfigDeleteOp.beginOperationTransaction(): "
                + "fail to delete portrait config rule in the Rule Engine, the entity numbers are {}, the error msg is {}", Arrays.toString(configNumbers), errorMsg);
    }

    /**
     * 弹出错误提示信息
     */
    private void showErrorNotification() {
        final String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。",
                "PortraitConfigDeleteOp_0",
                "tdc-tlmg-opplugin", new Object[0]);
        // The exception carries only a generic message to the user; details go to the log through
        // logErrorMsg.
        throw new KDBizException(showMsg);
    }

}
