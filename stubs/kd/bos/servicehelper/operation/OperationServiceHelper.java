// Stand-in for the host platform: runs an operation plug-in around an operation as the host does.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceHelper {

    /**
     * Validates the entities, leaves out those with a fatal error, applies the operation's own change
     * (enable, disable), runs the transaction and then stores the rest (delete removes them).
     * It succeeds when no entity failed and the transaction went through.
     */
    public static OperationResult executeOperate(String operationKey, HRDataBaseOp plugin,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        // Unlike the host platform, which finds an operation's plug-ins from the entity's
        // configuration, this stub runs only the one plug-in it is handed.
        plugin.setOption(option);
        // The field keys the plug-in adds are dropped here, and the entities are used as passed
        // in; the host platform loads those fields into the entities before validating.
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugin.onAddValidators(validatorsArgs);
        ExtendedDataEntity[] extendedEntities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        List<String> messages = new ArrayList<>();
        Set<DynamicObject> failed = new HashSet<>();
        for (HRDataBaseValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(extendedEntities);
            validator.validate();
            validator.getFatalErrors().forEach((entity, errors) -> {
                failed.add(entity.getDataEntity());
                messages.addAll(errors);
            });
        }
        DynamicObject[] valid = Arrays.stream(dataEntities).filter(entity -> !failed.contains(entity))
                .toArray(DynamicObject[]::new);
        if (valid.length == 0) {
            return new OperationResult(false, 0, messages);
        }
        if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            Arrays.stream(valid).forEach(entity -> entity.set("enable", "enable".equals(operationKey) ? "1" : "0"));
        }
        BeginOperationTransactionArgs transactionArgs = new BeginOperationTransactionArgs(valid);
        try {
            plugin.beginOperationTransaction(transactionArgs);
        } catch (KDBizException e) {
            messages.add(e.getMessage());
            return new OperationResult(false, 0, messages);
        }
        if (transactionArgs.isCancelOperation()) {
            return new OperationResult(false, 0, messages);
        }
        for (DynamicObject entity : valid) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity.getDataEntityType().getName());
            if ("delete".equals(operationKey)) {
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", entity.get("id"))});
            } else {
                helper.save(entity);
            }
        }
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(valid));
        return new OperationResult(messages.isEmpty(), valid.length, messages);
    }
}
