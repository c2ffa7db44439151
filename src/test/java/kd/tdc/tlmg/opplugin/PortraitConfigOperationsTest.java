/*
 * Drives the four portrait-config operations through executeOperate and checks three things: the
 * result's messages, the rule held under the scene's policy, and the config or scheme left in
 * storage. Configs are either saved through the save operation, which can reach the engine, or
 * written straight to storage with CONFIGS.save, which leaves the engine without their rule. A
 * null rule number is how a test makes the engine refuse.
 */
package kd.tdc.tlmg.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.rule.RuleEngineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDeleteOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDisableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigEnableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigSaveSubmitOp;

/**
 * Each test has a business scene of its own, since the host stand-in keeps its data for the run.
 */
class PortraitConfigOperationsTest {

    private static final String ENTITY = "tlmg_portraitconfig";
    /**
     * The single message each refused operation in these tests is expected to give.
     */
    private static final String FAILED = "操作失败，请稍后再试或联系系统管理员。";
    private static final HRBaseServiceHelper CONFIGS = new HRBaseServiceHelper(ENTITY);
    private static final HRBaseServiceHelper SCHEMES = new HRBaseServiceHelper("tlmg_portraitscheme");

    @BeforeAll
    static void registerForm() {
        // Runs before every test so that the app id lookup made when a rule is sent finds this
        // form.
        BizAppServiceHelp.registerForm(ENTITY, "tlmg");
    }

    @Test
    void saveSyncsTheRuleOnlyFromTheFormAndEnablesItOnlyWhenAudited() {
        // Three saves in S1: audited from the form, a draft in status A from the form, and audited
        // without the form variable. Only the first two reach the engine, and only the first as
        // enabled.
        OperationResult audited = save(config("S1", "A1", "R1", "x"), "1");
        DynamicObject draft = config("S1", "A2", "R2", "x");
        draft.set("status", "A");
        save(draft, "1");
        save(config("S1", "A3", "R3", "x"), null);

        assertTrue(audited.isSuccess());
        assertEquals(true, rule("S1", "R1").get("enabled"));
        // The engine's rule name is the config's number, not its name.
        assertEquals("A1", rule("S1", "R1").get("name"));
        assertEquals(false, rule("S1", "R2").get("enabled"));
        // Saved outside the form: stored, but no rule.
        assertNull(rule("S1", "R3"));
        assertNotNull(stored("A3"));
    }

    @Test
    void saveFailsAndStoresNothingWhenTheEngineRefuses() {
        // No rule number, so the engine refuses and nothing is stored.
        OperationResult result = save(config("S2", "B1", null, "x"), "1");

        assertEquals(List.of(FAILED), result.getMessages());
        assertNull(stored("B1"));
    }

    @Test
    void enableRefusesRepeatedApplicableObjectsAndSyncsTheOthers() {
        // Stored directly as enabled, so C1 is among the enabled configs of S3 that new ones are
        // checked against, though the engine holds no rule for it.
        DynamicObject saved = config("S3", "C1", "R1", "x");
        saved.set("enable", "1");
        CONFIGS.save(saved);

        // Conditions x, y, y and z: C2 repeats the stored C1, C3 and C4 repeat each other within
        // the batch, and only C5 is unique.
        OperationResult result = run("enable", new PortraitConfigEnableRuleOp(), config("S3", "C2", "R2", "x"),
                config("S3", "C3", "R3", "y"), config("S3", "C4", "R4", "y"), config("S3", "C5", "R5", "z"));

        // One message per refused config in entity order: C2 names C1, C3 names C4, C4 names C3.
        // Refused configs are neither stored nor synced, while C5 is stored and synced enabled.
        assertEquals(List.of(repeats("C1"), repeats("C4"), repeats("C3")), result.getMessages());
        assertNull(stored("C2"));
        assertNull(rule("S3", "R3"));
        assertEquals("1", stored("C5").getString("enable"));
        assertEquals(true, rule("S3", "R5").get("enabled"));
    }

    @Test
    void enableFailsAndKeepsTheDataWhenTheEngineRefuses() {
        // Stored disabled with no rule number, so the engine refuses the enable and the stored
        // flag must stay 0.
        DynamicObject config = config("S4", "D1", null, "x");
        CONFIGS.save(config);

        OperationResult result = run("enable", new PortraitConfigEnableRuleOp(), config);

        assertEquals(List.of(FAILED), result.getMessages());
        assertEquals("0", stored("D1").getString("enable"));
    }

    @Test
    void disableTurnsTheRuleOffAndFailsForARuleTheEngineDoesNotHold() {
        // E1 goes through the form save, so rule R1 exists; E2 is only stored as enabled, so the
        // engine has no rule R2 to disable.
        DynamicObject synced = config("S5", "E1", "R1", "x");
        synced.set("enable", "1");
        save(synced, "1");
        DynamicObject unsynced = config("S5", "E2", "R2", "y");
        unsynced.set("enable", "1");
        CONFIGS.save(unsynced);

        assertTrue(run("disable", new PortraitConfigDisableRuleOp(), synced).isSuccess());
        OperationResult refused = run("disable", new PortraitConfigDisableRuleOp(), unsynced);

        // Disabling keeps the rule with enabled false instead of removing it, and the stored flag
        // changes only when the engine agrees.
        assertEquals(false, rule("S5", "R1").get("enabled"));
        assertEquals("0", stored("E1").getString("enable"));
        assertEquals(List.of(FAILED), refused.getMessages());
        assertEquals("1", stored("E2").getString("enable"));
    }

    @Test
    void deleteRemovesTheRuleThenTheSchemesAndKeepsBothWhenTheEngineRefuses() {
        // F1 and its scheme go through the form save, while F2 and its own scheme are only stored;
        // deleting F2 is refused, so neither it nor its scheme may go.
        DynamicObject synced = config("S6", "F1", "R1", "x");
        synced.set("strschemeid", scheme());
        save(synced, "1");
        DynamicObject unsynced = config("S6", "F2", "R2", "y");
        String keptScheme = scheme();
        unsynced.set("strschemeid", keptScheme);
        CONFIGS.save(unsynced);
        String deletedScheme = synced.getString("strschemeid");

        assertTrue(run("delete", new PortraitConfigDeleteOp(), synced).isSuccess());
        OperationResult refused = run("delete", new PortraitConfigDeleteOp(), unsynced);

        // After a successful delete the rule, the config and its scheme are all gone.
        assertNull(rule("S6", "R1"));
        assertNull(stored("F1"));
        assertNull(SCHEMES.queryOne("id", new QFilter[]{new QFilter("id", "=", deletedScheme)}));
        assertEquals(List.of(FAILED), refused.getMessages());
        assertNotNull(stored("F2"));
        assertNotNull(SCHEMES.queryOne("id", new QFilter[]{new QFilter("id", "=", keptScheme)}));
    }

    /**
     * Each call makes its own scene object named 场景 plus the number, and the config starts in
     * status C, disabled. Config numbers differ across tests because stored() finds configs by
     * number alone.
     */
    private static DynamicObject config(String scene, String number, String ruleNumber, String conditions) {
        DynamicObject bizScene = new DynamicObject("tlmg_bizscene");
        bizScene.set("number", scene);
        bizScene.set("name", "场景" + scene);
        DynamicObject config = new DynamicObject(ENTITY);
        config.set("bizscene", bizScene);
        config.set("number", number);
        config.set("name", "配置" + number);
        config.set("rulenumber", ruleNumber);
        config.set("ruleconditions_tag", conditions);
        config.set("ruleresults_tag", "result");
        config.set("status", "C");
        config.set("enable", "0");
        return config;
    }

    /**
     * Returns the id that the save gives the empty scheme.
     */
    private static String scheme() {
        DynamicObject scheme = new DynamicObject("tlmg_portraitscheme");
        SCHEMES.save(scheme);
        return scheme.getString("id");
    }

    /**
     * A null isFormOperate leaves the variable unset, giving the non-form save of the first test.
     */
    private static OperationResult save(DynamicObject config, String isFormOperate) {
        OperateOption option = OperateOption.create();
        if (isFormOperate != null) {
            option.setVariableValue("isformoperate", isFormOperate);
        }
        return OperationServiceHelper.executeOperate("save", new PortraitConfigSaveSubmitOp(), new DynamicObject[]{config}, option);
    }

    private static OperationResult run(String operationKey, HRDataBaseOp plugin, DynamicObject... configs) {
        return OperationServiceHelper.executeOperate(operationKey, plugin, configs, OperateOption.create());
    }

    /**
     * Must build the policy number as buildPolicyNumber does, or every lookup misses.
     */
    private static Map<String, Object> rule(String scene, String ruleNumber) {
        return RuleEngineService.getRule("tlmg_portrait_" + scene, ruleNumber);
    }

    private static DynamicObject stored(String number) {
        return CONFIGS.queryOne("number", new QFilter[]{new QFilter("number", "=", number)});
    }

    private static String repeats(String number) {
        // The refusal quotes the other config's number and the name config() gives it, 配置 plus the
        // number.
        return "当前配置中的适用对象与【" + number + "】-【配置" + number + "】中的适用对象重复。";
    }
}
