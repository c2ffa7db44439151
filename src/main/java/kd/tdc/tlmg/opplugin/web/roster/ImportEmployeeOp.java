/*
 * Operation plugin for saving imported roster employees. It registers ImportEmployeeSaveValidator
 * and, inside the transaction, stamps each entity with the batch id passed in the operate option.
 * When a per-batch cache flag is present, it first deletes rows already stored for that batch and
 * clears the flag.
 */
package kd.tdc.tlmg.opplugin.web.roster;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.opplugin.validator.roster.ImportEmployeeSaveValidator;

public class ImportEmployeeOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ImportEmployeeOp.class);

    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory
            .getService(TalentManageApplicationService.class);

    /**
     * App cache scoped to tlmg; it holds the per-batch first-import flag checked in
     * beginOperationTransaction.
     */
    private static final HRAppCacheImpl ihrAppCache = HRAppCache.get("tlmg");

    /**
     * %s is filled with the batch id, e.g. batch 42 gives cache_tlmg_personimpt_firstflag_key_42.
     */
    public static final String CACHE_PERSONIMPT_FIRSTFLAG_KEY = "cache_tlmg_personimpt_firstflag_key_%s";

    /**
     * 批次id
     */
    public static final String BATCH_ID = "batchId";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ImportEmployeeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption option = getOption();
        String batchId = option.getVariableValue(BATCH_ID, null);
        LOG.info("========ImportEmployeeOp==beginOperationTransaction ======batchId:{}", batchId);
        // Without a batch id nothing is deleted and the entities are saved with batchid left
        // unset.
        if (HRStringUtils.isEmpty(batchId)) {
            return;
        }
        String key = String.format(CACHE_PERSONIMPT_FIRSTFLAG_KEY, batchId);
        String keyValue = ihrAppCache.get(key, String.class);
        // The flag is removed right after the delete, so later operations for the same batch keep
        // earlier rows unless the flag is set again.
        if(HRStringUtils.isNotEmpty(keyValue)){
            // 删除原先的 花名册导入数据
            talentManageApplicationService.deleteImportEmployeeByFilter(new QFilter[]{
                    new QFilter("batchid", QCP.equals, batchId)
            });
            ihrAppCache.remove(key);
        }
        // Every entity gets the batch id, so a later delete by batchid finds these rows.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("batchid",batchId);
        }
    }
}
