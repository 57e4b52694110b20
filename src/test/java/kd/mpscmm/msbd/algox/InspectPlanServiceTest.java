/*
 * Runs inspection plans end to end through the serial and the parallel plan services, then checks
 * what they wrote to the inspect log. Each test saves three bills and two validation units, and
 * startLog creates the log and puts it in the thread's inspect context before the service runs.
 * The service is not handed the log object, so results are read back by loading the log through
 * the id held in logTools. The plan filter keeps only status C bills, so BILL-3 is never
 * inspected. The log entries and detail rows of each unit are then checked, including units that
 * are skipped or fail.
 */
package kd.mpscmm.msbd.algox;

import static kd.mpscmm.msbd.algox.InspectTestData.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.algox.business.service.ParallelInspectPlanService;
import kd.mpscmm.msbd.algox.business.service.SerialInspectPlanService;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import standin.Host;

/**
 * J3: an inspection plan's units run serially or in parallel; progress and results land in msbd_inspectlog.
 */
class InspectPlanServiceTest {

    /**
     * Flags entry lines whose qty is not above 0; with trueThrow false, a bill fails when the
     * expression is false. Of the filtered bills, only BILL-2 (qty 0) fails.
     */
    private DynamicObject entryRule;
    /**
     * With trueThrow true, a bill fails when the expression is true. Only BILL-1 (150) is flagged,
     * because BILL-3 (500) is removed by the plan filter.
     */
    private DynamicObject headRule;

    @BeforeEach
    void setUp() {
        Host.reset();
        InspectTestData.registerEntity(BILL);
        // Two entry lines with qty 5 and 3 and a total of 150: this bill passes the entry rule and
        // fails the head rule.
        InspectTestData.bill("BILL-1", "C", 150, 5, 3);
        InspectTestData.bill("BILL-2", "C", 20, 0);
        InspectTestData.bill("BILL-3", "A", 500, 0);
        entryRule = InspectTestData.validUnit(BILL, "qty > 0", "billentry", false, "数量必须大于0");
        headRule = InspectTestData.validUnit(BILL, "totalamount > 100", "billhead", true, "金额过大");
    }

    /**
     * Creates the log for the given units and stores it in the inspect context together with the
     * maximum parallel number. It must run before executeInspectUnits, which finds the log through
     * that context.
     */
    private InspectLogToolsInfo startLog(long maxParallelNum, DynamicObject... units) {
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(units), "sm", 100000L);
        DataInspectContext.set(new DataInspectContext(logTools, 0, maxParallelNum));
        return logTools;
    }

    /**
     * Restricts every plan run to bills in status C.
     */
    private static List<QFilter> planFilters() {
        return Collections.singletonList(new QFilter("billstatus", "=", "C"));
    }

    @Test
    void serialPlanRunsEachUnitAndClosesTheLog() {
        InspectLogToolsInfo logTools = startLog(1, entryRule, headRule);

        // Batch size 0 here, against 1 in the parallel test, where the existing comment describes
        // the batch path.
        new SerialInspectPlanService().executeInspectUnits(new DynamicObject[]{entryRule, headRule}, planFilters(), 1, 0, null);

        DynamicObject log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        // Exestatus B marks a finished log; the open-log test in IuValidExecutorTest sees A while
        // a job still runs.
        assertEquals("B", log.getString("exestatus"));
        assertNotNull(log.getDate("endtime"));
        DynamicObject entry = InspectTestData.logEntry(log, entryRule);
        // After a normal run the unit's entry has runingstatus C and runingprocess W, and
        // entrystatus C because errors were found.
        assertEquals("C", entry.getString("runingstatus"));
        assertEquals("W", entry.getString("runingprocess"));
        assertEquals("C", entry.getString("entrystatus"));
        assertEquals("巡检完成，共巡检单据2张（2行），异常单据1张（1行）。", entry.getString("description"));
        List<Object[]> rows = InspectTestData.detailRows(entry.getPkValue());
        assertEquals(1, rows.size());
        // Column 4 holds the description and column 5 the bill number, as laid out in
        // InspectTestData.detailRows.
        assertEquals("单据（编号：BILL-2）存在如下问题：数量必须大于0", rows.get(0)[4]);
        assertEquals("BILL-2", rows.get(0)[5]);
        List<Object[]> headRows = InspectTestData.detailRows(InspectTestData.logEntry(log, headRule).getPkValue());
        assertEquals(1, headRows.size());
        assertEquals("BILL-1", headRows.get(0)[5]);
    }

    @Test
    void parallelPlanRunsBatchesAndLogsAFailedUnitAsException() {
        // ArrayList is a real class but not an inspection plug-in, which is how the skipped case
        // is produced.
        DynamicObject notAPlugin = InspectTestData.pluginUnit(BILL, "java.util.ArrayList");
        DynamicObject terminated = InspectTestData.validUnit(BILL, "qty > 0", "billentry", false, "x");
        // The termination flag is placed in the shared cache before the run, so the check made
        // before each batch stops this unit.
        kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msbd_inspect")
                .put("termination_" + terminated.getPkValue(), "true");
        InspectLogToolsInfo logTools = startLog(2, entryRule, headRule, notAPlugin, terminated);

        // batch size 1: each unit goes the batch path (progress per batch, termination check before each batch)
        new ParallelInspectPlanService().executeInspectUnits(new DynamicObject[]{entryRule, headRule, notAPlugin, terminated},
                planFilters(), 1, 1, null);

        DynamicObject log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        assertEquals("B", log.getString("exestatus"));
        assertEquals("C", InspectTestData.logEntry(log, entryRule).getString("entrystatus"));
        assertEquals(1, InspectTestData.detailRows(InspectTestData.logEntry(log, entryRule).getPkValue()).size());
        // a class that is no inspection plug-in is skipped: the unit finishes with no errors
        DynamicObject skipped = InspectTestData.logEntry(log, notAPlugin);
        // With no errors the entry status is D instead of C, and the process still reaches W.
        assertEquals("D", skipped.getString("entrystatus"));
        assertEquals("W", skipped.getString("runingprocess"));
        DynamicObject failed = InspectTestData.logEntry(log, terminated);
        // A failure is logged on the unit's own entry with status B, and its stack trace holds the
        // termination message. The plan still finishes with exestatus B.
        assertEquals("B", failed.getString("entrystatus"));
        assertEquals("C", failed.getString("runingstatus"));
        assertTrue(failed.getString("excpstacktrace_tag").contains("该巡检模型已经被终止"));
    }
}
