/*
 * Runs the app's operations end to end in one process. It registers the portrait-config form, then
 * saves, enables, disables and deletes portrait configs of one shared scene. It then imports
 * roster rows in a batch and updates talent files, printing each OperationResult. After each
 * portrait step it reads the rule back from the engine under the scene's policy, and after the
 * import it counts the batch's rows. The steps share stored data, so their order matters: PC001
 * must be stored enabled before the enable step checks for repeats, and its deletion comes last.
 */
package kd.tdc.tlmg.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.rule.RuleEngineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDeleteOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDisableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigEnableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigSaveSubmitOp;
import kd.tdc.tlmg.opplugin.web.roster.ImportEmployeeOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileUpdateOp;

/**
 * The start: does the host's part, putting sample data into the host stand-in and running each
 * operation of the app on sample entities, and prints each outcome.
 */
public class Example {

    private static final DynamicObject SCENE = new DynamicObject("tlmg_bizscene");

    public static void main(String[] args) {
        // Must run before any operation, since enablePortraitConfigRule looks up the app id by
        // this form number.
        BizAppServiceHelp.registerForm(PortraitConfigApplicationService.PORTRAIT_CONFIG_ENTITY, "tlmg");
        SCENE.set("number", "SCENE01");
        SCENE.set("name", "高潜人才");
        // Built the same way the service names the policy, so the getRule calls below read the
        // policy the rules were written to.
        String policy = ServiceFactory.getService(PortraitConfigApplicationService.class).buildPolicyNumber("SCENE01");
        DynamicObject scheme = new DynamicObject(PortraitConfigApplicationService.SCHEME_ENTITY);
        HRBaseServiceHelper schemes = new HRBaseServiceHelper(PortraitConfigApplicationService.SCHEME_ENTITY);
        // Saving gives the scheme the id that PC001 points to below, as the tests' scheme() helper
        // also relies on.
        schemes.save(scheme);

        // An enabled portrait config, saved from its form, so that its rule reaches the rule engine
        DynamicObject enabled = config("PC001", "R001", "{\"dept\":\"研发\"}", "1");
        // Links PC001 to the scheme, so the delete step later is expected to remove both.
        enabled.set("strschemeid", scheme.getString("id"));
        OperateOption formOption = OperateOption.create();
        // The tests show that only a save carrying this variable sends the rule to the engine;
        // without it the config is stored with no rule.
        formOption.setVariableValue("isformoperate", "1");
        print("save/submit PC001", OperationServiceHelper.executeOperate("save", new PortraitConfigSaveSubmitOp(),
                new DynamicObject[]{enabled}, formOption));
        System.out.println("  rule R001 in the engine: " + RuleEngineService.getRule(policy, "R001"));

        // PC002 repeats the applicable objects of PC001; PC003 does not
        DynamicObject repeated = config("PC002", "R002", "{\"dept\":\"研发\"}", "0");
        DynamicObject other = config("PC003", "R003", "{\"dept\":\"销售\"}", "0");
        // As in the enable test's same case, PC002 is expected to be refused for repeating the
        // stored enabled PC001, while PC003 is enabled and its rule R003 synced.
        print("enable PC002, PC003", OperationServiceHelper.executeOperate("enable", new PortraitConfigEnableRuleOp(),
                new DynamicObject[]{repeated, other}, OperateOption.create()));
        System.out.println("  rule R003 in the engine: " + RuleEngineService.getRule(policy, "R003"));

        print("disable PC003", OperationServiceHelper.executeOperate("disable", new PortraitConfigDisableRuleOp(),
                new DynamicObject[]{other}, OperateOption.create()));
        System.out.println("  rule R003 in the engine: " + RuleEngineService.getRule(policy, "R003"));

        print("delete PC001", OperationServiceHelper.executeOperate("delete", new PortraitConfigDeleteOp(),
                new DynamicObject[]{enabled}, OperateOption.create()));
        System.out.println("  rule R001 in the engine: " + RuleEngineService.getRule(policy, "R001")
                + ", its scheme stored: " + (schemes.queryOne("id", new QFilter[]{new QFilter("id", "=", scheme.get("id"))}) != null));

        // The HR master data, an earlier import row of batch B001, and the batch's first flag
        employee("E001", 1010L);
        employee("E002", 1020L);
        HRBaseServiceHelper imports = new HRBaseServiceHelper(TalentManageApplicationService.IMPORT_EMPLOYEE_ENTITY);
        DynamicObject earlier = importRow("E001");
        earlier.set("batchid", "B001");
        imports.save(earlier);
        // The first flag of B001 makes the first import of the batch delete its earlier rows, here
        // the E001 row saved just above, and clear the flag.
        HRAppCache.get("tlmg").put(String.format(ImportEmployeeOp.CACHE_PERSONIMPT_FIRSTFLAG_KEY, "B001"), "true");
        OperateOption batchOption = OperateOption.create();
        // The rows carry no batchid of their own; this variable is what places the saved rows in
        // B001.
        batchOption.setVariableValue(ImportEmployeeOp.BATCH_ID, "B001");
        print("import E001, E002, E999 in batch B001", OperationServiceHelper.executeOperate("save", new ImportEmployeeOp(),
                new DynamicObject[]{importRow("E001"), importRow("E002"), importRow("E999")}, batchOption));
        // Trace as in the roster test: the earlier row goes, E001 is saved, E002 and E999 are
        // refused, so this prints 1.
        System.out.println("  rows of batch B001: " + imports.queryOriginalCollection("number",
                new QFilter[]{new QFilter("batchid", "=", "B001")}).size());

        // The second, empty file lacks both fields, so it is expected to give two messages and
        // stay unsaved, while this one is stored.
        DynamicObject complete = new DynamicObject("tlmg_talentfile");
        complete.set("empgroup", "G01");
        complete.set("adminorg", "ORG01");
        print("update talent files", OperationServiceHelper.executeOperate("save", new TalentFileUpdateOp(),
                new DynamicObject[]{complete, new DynamicObject("tlmg_talentfile")}, OperateOption.create()));
    }

    /**
     * Builds an unsaved config already in status C with the given enable flag; its name, 画像配置 plus
     * the number, is what a repeat message quotes.
     */
    private static DynamicObject config(String number, String ruleNumber, String conditions, String enable) {
        DynamicObject config = new DynamicObject(PortraitConfigApplicationService.PORTRAIT_CONFIG_ENTITY);
        config.set("number", number);
        config.set("name", "画像配置" + number);
        config.set("bizscene", SCENE);
        config.set("rulenumber", ruleNumber);
        config.set("ruleconditions_tag", conditions);
        config.set("ruleresults_tag", "{\"portrait\":\"" + number + "\"}");
        config.set("status", "C");
        config.set("enable", enable);
        return config;
    }

    /**
     * Stores a current-version employee whose labor relation status points to a stage with the
     * given id; the import looks employees up by empnumber.
     */
    private static void employee(String number, long stageId) {
        DynamicObject stage = new DynamicObject("hbss_laborrelstatusprd");
        stage.set("id", stageId);
        DynamicObject status = new DynamicObject("hbss_laborrelstatus");
        status.set("labrelstatusprd", stage);
        DynamicObject employee = new DynamicObject(HRApplicationService.EMPLOYEE_ENTITY);
        employee.set("empnumber", number);
        employee.set("iscurrentversion", "1");
        employee.set("laborrelstatus", status);
        new HRBaseServiceHelper(HRApplicationService.EMPLOYEE_ENTITY).save(employee);
    }

    private static DynamicObject importRow(String number) {
        DynamicObject row = new DynamicObject(TalentManageApplicationService.IMPORT_EMPLOYEE_ENTITY);
        row.set("number", number);
        return row;
    }

    private static void print(String operation, Object outcome) {
        System.out.println(operation + ": " + outcome);
    }
}
