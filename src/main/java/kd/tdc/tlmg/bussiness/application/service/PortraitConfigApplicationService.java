/*
 * Turns portrait configs into rule-engine calls, where each business scene's number names one
 * policy holding its configs' rules, and reads or deletes the configs and schemes in storage.
 * Enable, disable and delete each walk their entities through callEach, which stops at the first
 * failing answer. The repeat check compares a config with enabled ones by their condition text.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.rule.RuleEngineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 画像配置管理 应用服务：keeps the portrait configs' rules in the rule engine, one policy per
 * business scene.
 */
public class PortraitConfigApplicationService {

    /**
     * 画像配置
     */
    public static final String PORTRAIT_CONFIG_ENTITY = "tlmg_portraitconfig";

    /**
     * 画像配置保存的方案
     */
    public static final String SCHEME_ENTITY = "tlmg_portraitscheme";

    /**
     * For SCENE01 this gives tlmg_portrait_SCENE01; the tests build the same string to read rules
     * back, so the two must change together.
     */
    public String buildPolicyNumber(String sceneNumber) {
        return "tlmg_portrait_" + sceneNumber;
    }

    /**
     * Scene SCENE01 named 高潜人才 gives 高潜人才(SCENE01).
     */
    public String buildPolicyName(String sceneNumber, String sceneName) {
        return sceneName + "(" + sceneNumber + ")";
    }

    public Map<String, Object> savePortraitConfigRuleToRuleEngine(Map<String, Object> params) {
        return RuleEngineService.saveRule(params);
    }

    /**
     * Saves each entity's rule to the rule engine, enabled, with the params that
     * PortraitConfigSaveSubmitOp sends.
     */
    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] entities) {
        // The rule takes the config's number as its name and rulenumber as its key in the scene's
        // policy; isRuleEnable is true whatever the config's enable field holds.
        return callEach(entities, entity -> {
            DynamicObject bizScene = entity.getDynamicObject("bizscene");
            String bizSceneNumber = HRDyObjectPropUtil.getString(bizScene, "number");
            Map<String, Object> params = Maps.newHashMap();
            params.put("policyName", buildPolicyName(bizSceneNumber, HRDyObjectPropUtil.getName(bizScene)));
            params.put("policyNumber", buildPolicyNumber(bizSceneNumber));
            // The form must already be registered with an app for this lookup, as Example and the
            // tests do before any operation.
            params.put("bizAppId", BizAppServiceHelp.getAppIdByFormNum(entity.getDataEntityType().getName()));
            params.put("ruleName", entity.getString("number"));
            params.put("ruleNumber", entity.getString("rulenumber"));
            params.put("ruleConditionValue", entity.getString("ruleconditions_tag"));
            params.put("ruleResultValue", entity.getString("ruleresults_tag"));
            params.put("isRuleEnable", true);
            return savePortraitConfigRuleToRuleEngine(params);
        });
    }

    public Map<String, Object> disablePortraitConfigRule(DynamicObject[] entities) {
        return callEach(entities, entity -> RuleEngineService.disableRule(policyNumberOf(entity), entity.getString("rulenumber")));
    }

    public Map<String, Object> deletePortraitConfigRule(DynamicObject[] entities) {
        return callEach(entities, entity -> RuleEngineService.deleteRule(policyNumberOf(entity), entity.getString("rulenumber")));
    }

    /**
     * Deletes the saved schemes with these ids; null ids are skipped.
     */
    public void batchDeleteScheme(List<String> schemeIds) {
        // A null list throws here; a list of only nulls leaves an empty in-filter.
        List<String> ids = schemeIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        new HRBaseServiceHelper(SCHEME_ENTITY).deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /**
     * The enabled portrait configs of these business scenes.
     */
    public DynamicObjectCollection queryEnablePortraitConfig(List<String> sceneNumbers) {
        // Matches the scene number through the bizscene reference and enable equal to the string
        // 1, so configs with enable 0 or any other value are left out.
        return new HRBaseServiceHelper(PORTRAIT_CONFIG_ENTITY).queryOriginalCollection(
                "bizscene.number,number,name,enable,ruleconditions_tag",
                new QFilter[]{new QFilter("bizscene.number", QCP.in, sceneNumbers), new QFilter("enable", QCP.equals, "1")});
    }

    /**
     * The candidates whose rule conditions, that is whose applicable objects, are the same as the
     * config's.
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject config, DynamicObjectCollection candidates) {
        // Plain text equality: the same conditions with other spacing or key order count as
        // different. The config itself is not excluded, so a candidate list that holds it returns
        // it too.
        String ruleConditions = config.getString("ruleconditions_tag");
        return candidates.stream()
                .filter(candidate -> HRStringUtils.equals(ruleConditions, candidate.getString("ruleconditions_tag")))
                .collect(Collectors.toList());
    }

    private String policyNumberOf(DynamicObject entity) {
        return buildPolicyNumber(HRDyObjectPropUtil.getString(entity.getDynamicObject("bizscene"), "number"));
    }

    /**
     * Calls the rule engine for each entity in turn; gives back the first failing answer, else the
     * last one.
     */
    private Map<String, Object> callEach(DynamicObject[] entities, Function<DynamicObject, Map<String, Object>> call) {
        // An empty entity array returns this empty map, with no resultCode, rather than null.
        Map<String, Object> result = Maps.newHashMap();
        for (DynamicObject entity : entities) {
            result = call.apply(entity);
            // Only an Integer 500 stops the loop, since Objects.equals matches no Long or String
            // code; later entities are not sent, and earlier ones stay as the engine saved them.
            if (Objects.equals(result.get("resultCode"), 500)) {
                return result;
            }
        }
        return result;
    }
}
