/*
 * Blocks a configuration when its applicable-object conditions repeat those of another enabled
 * configuration in the same business scene. It reads the scene number of every entity in the
 * batch, fetches the saved enabled configurations for all those scenes in one service query, and
 * groups both the saved and the batch configurations by scene number. Each entity whose enable
 * value is not "1" is compared against its scene's other non-enabled batch entries plus the saved
 * enabled ones. The service returns the repeats, and the validator adds one fatal error for each.
 */
package kd.tdc.tlmg.opplugin.validator.portraitconfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 点亮某条规则的时候，校验是否与点亮的规则有重复
 *
 */
public class PortraitConfigEnableRuleValidator extends HRDataBaseValidator {

    /**
     * The service is looked up once when the class loads and is shared by every instance. It
     * provides both the enabled-config query and the repeat comparison.
     */
    private static final PortraitConfigApplicationService configApplicationService =
            ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        // The whole array is used to build the scene list, so a single query covers every scene in
        // the batch. Each entity is expected to carry a scene number, because
        // Collectors.groupingBy below throws on a null key.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 获取所有业务场景编码
        List<String> bizSceneNumbers = Arrays.stream(dataEntities).map(
                dataEntity -> HRDyObjectPropUtil.getString(dataEntity.getDataEntity().getDynamicObject("bizscene"), "number")).collect(Collectors.toList());
        // 查询业务场景下所有点亮的规则
        DynamicObjectCollection configCollection = configApplicationService.queryEnablePortraitConfig(bizSceneNumbers);
        // 将查询出的配置按照业务场景分组
        Map<String, List<DynamicObject>> queryConfigMap = configCollection.stream().collect(Collectors.groupingBy(config -> config.getString("bizscene.number")));
        // 将 entities 中的配置按照业务场景分组
        Map<String, List<DynamicObject>> selectConfigMap = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.groupingBy(config -> HRDyObjectPropUtil.getString(config.getDynamicObject("bizscene"), "number")));
        // 在同一业务场景下校验是否存在重复
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The same object is put into selectConfigMap, which lets remove() below drop it by
            // identity or equality.
            DynamicObject configEntity = dataEntity.getDataEntity();
            String enable = configEntity.getString("enable");
            // Entities whose enable value is "1" are skipped and get no duplicate check. Only the
            // remaining entities are compared.
            if (HRStringUtils.equals(enable, "1")) {
                continue;
            }
            // This scene number is the key into both grouped maps, so only configurations from the
            // same scene are compared.
            String bizSceneNumber = HRDyObjectPropUtil.getString(configEntity.getDynamicObject("bizscene"), "number");
            // 本次操作中同一业务场景下的配置
            DynamicObjectCollection validateCollection = new DynamicObjectCollection();
            // The list holds every batch entity of this scene, including the current one, which is
            // removed next.
            List<DynamicObject> selectConfigs = selectConfigMap.get(bizSceneNumber);
            // A missing key means no batch entries to add. The saved configurations may still be
            // added below.
            if (!CollectionUtils.isEmpty(selectConfigs)) {
                validateCollection.addAll(selectConfigs);
            }
            // 去除当前改变状态的配置
            validateCollection.remove(configEntity);
            // 去除 entities 中的点亮的配置
            validateCollection.removeIf(config -> config.getString("enable").equals("1"));
            // 已保存的点亮的配置
            List<DynamicObject> queryConfigs = queryConfigMap.get(bizSceneNumber);
            // Saved configurations are added after the removals, so the removal and enable filter
            // above never touch them. For example, with batch A(0), B(1), C(0) and saved enabled D
            // and E in scene S, the set for A becomes {B,C}, then {C}, then {C,D,E}.
            if (!CollectionUtils.isEmpty(queryConfigs)) {
                validateCollection.addAll(queryConfigs);
            }
            // 校验与已点亮的配置是否有重复的
            List<DynamicObject> repeatConfigCollection = configApplicationService.validateRepeatRuleConditionConfig(configEntity, validateCollection);
            // 记录校验结果
            recordValidateResult(dataEntity, repeatConfigCollection);
        }
    }

    /**
     * 记录校验结果
     *
     * @param dataEntity             校验的数据
     * @param repeatConfigCollection 重复的配置
     */
    private void recordValidateResult(ExtendedDataEntity dataEntity, List<DynamicObject> repeatConfigCollection) {
        // One message is added per repeated configuration, so a clash with three configurations
        // yields three errors. An empty list adds none.
        for (DynamicObject configObj : repeatConfigCollection) {
            // Placeholder {0} receives the repeated configuration's number and {1} its name.
            String errorMsg = MessageFormat.format(ResManager.loadKDString("当前配置中的适用对象与【{0}】-【{1}】中的适用对象重复。",
                            "PortraitConfigEnableValidator_0", "tdc-tlmg-opplugin", new Object[0]),
                    configObj.getString("number"),
                    configObj.getString("name"));
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }
}
