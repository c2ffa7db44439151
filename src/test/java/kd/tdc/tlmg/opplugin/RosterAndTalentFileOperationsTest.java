/*
 * Checks the roster import and the talent file update against employees stored once for the whole
 * class. E1 and E2 are current versions in stages 1010 and 1020; E3 is in stage 1010 but not the
 * current version. Each import test uses its own batch id, and batch contents are read back by
 * batch alone, so rows of other batches never count.
 */
package kd.tdc.tlmg.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.tdc.tlmg.opplugin.web.roster.ImportEmployeeOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileUpdateOp;

class RosterAndTalentFileOperationsTest {

    private static final HRBaseServiceHelper IMPORTS = new HRBaseServiceHelper("tlmg_personimpt");

    @BeforeAll
    static void putEmployees() {
        employee("E1", 1010L, "1");
        employee("E2", 1020L, "1");
        employee("E3", 1010L, "0");
    }

    @Test
    void importSavesValidRowsWithTheBatchRefusesTheOthersAndClearsTheBatchOnce() {
        // An earlier row of B1 plus the batch's first flag: the first import of B1 is expected to
        // delete earlier rows once and then clear the flag.
        IMPORTS.save(row("E1", "B1"));
        String flagKey = String.format(ImportEmployeeOp.CACHE_PERSONIMPT_FIRSTFLAG_KEY, "B1");
        HRAppCache.get("tlmg").put(flagKey, "true");

        // Rows are built with no batch id; the option places them in B1. E1 passes, E2 is refused
        // for its stage, and E3 (not current) and E9 (absent) both give the unknown-number
        // message.
        OperationResult first = importRows("B1", row("E1", null), row("E2", null), row("E3", null), row("E9", null));
        OperationResult second = importRows("B1", row("E1", null));

        assertEquals(List.of("只可引入用工关系阶段为用工进行中的员工。", "该工号不存在，请检查并修改。", "该工号不存在，请检查并修改。"),
                first.getMessages());
        assertTrue(second.isSuccess());
        // Trace: the first import deletes the earlier E1 row and adds E1; the second finds the
        // flag cleared, keeps that row and adds another E1, leaving two.
        assertEquals(List.of("E1", "E1"), numbersOfBatch("B1"));
        assertNull(HRAppCache.get("tlmg").get(flagKey, String.class));
    }

    @Test
    void importWithoutBatchIdDeletesNothing() {
        IMPORTS.save(row("E1", "B2"));

        // With no batch id the earlier B2 row stays, and the new row does not land in B2, so B2
        // still holds one row.
        assertTrue(importRows(null, row("E1", null)).isSuccess());

        assertEquals(List.of("E1"), numbersOfBatch("B2"));
    }

    @Test
    void talentFileUpdateNeedsEmployeeGroupAndAdminOrg() {
        DynamicObject complete = new DynamicObject("tlmg_talentfile");
        complete.set("empgroup", "G1");
        complete.set("adminorg", "O1");
        DynamicObject empty = new DynamicObject("tlmg_talentfile");

        // The empty file has neither field, so it gives both messages in field order and gets no
        // id, while the complete one is saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", new TalentFileUpdateOp(),
                new DynamicObject[]{complete, empty}, OperateOption.create());

        assertEquals(List.of("请填写“人员组”。", "请填写“挂靠行政组织”。"), result.getMessages());
        assertEquals("G1", new HRBaseServiceHelper("tlmg_talentfile").queryOne("empgroup", new QFilter[]{
                new QFilter("id", "=", complete.get("id"))}).getString("empgroup"));
        assertNull(empty.get("id"));
    }

    /**
     * currentVersion decides whether the import finds the employee at all; the stage id is read
     * through the status reference.
     */
    private static void employee(String number, long stageId, String currentVersion) {
        DynamicObject stage = new DynamicObject("hbss_laborrelstatusprd");
        stage.set("id", stageId);
        DynamicObject status = new DynamicObject("hbss_laborrelstatus");
        status.set("labrelstatusprd", stage);
        DynamicObject employee = new DynamicObject("hrpi_employee");
        employee.set("empnumber", number);
        employee.set("iscurrentversion", currentVersion);
        employee.set("laborrelstatus", status);
        new HRBaseServiceHelper("hrpi_employee").save(employee);
    }

    private static DynamicObject row(String number, String batchId) {
        DynamicObject row = new DynamicObject("tlmg_personimpt");
        row.set("number", number);
        row.set("batchid", batchId);
        return row;
    }

    /**
     * The batch id travels as an operation variable and is left unset when null.
     */
    private static OperationResult importRows(String batchId, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        if (batchId != null) {
            option.setVariableValue(ImportEmployeeOp.BATCH_ID, batchId);
        }
        return OperationServiceHelper.executeOperate("save", new ImportEmployeeOp(), rows, option);
    }

    private static List<String> numbersOfBatch(String batchId) {
        return IMPORTS.queryOriginalCollection("number", new QFilter[]{new QFilter("batchid", "=", batchId)})
                .stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }
}
