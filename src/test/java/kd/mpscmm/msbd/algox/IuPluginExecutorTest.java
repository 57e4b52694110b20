/*
 * Runs plug-in inspect units through the serial plan service and checks the counts and detail rows
 * they leave in the inspect log. RoundNumberPlugin is handed bills and flags some of them.
 * ManyErrorsPlugin picks the option under which the executor calls its own no-argument inspection.
 * The first test saves 40001 bills and must wait for the pool before reading the log. The second
 * test saves no bills and checks that only 10000 of the plug-in's errors are logged.
 */
package kd.mpscmm.msbd.algox;

import static kd.mpscmm.msbd.algox.InspectTestData.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algox.business.service.SerialInspectPlanService;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import standin.Host;

/**
 * J5 on its AlgoX branch: above 40000 bills the plug-in runs batch by batch inside an AlgoX job.
 */
class IuPluginExecutorTest {

    /** Flags every bill whose number ends in 000. */
    public static class RoundNumberPlugin extends AbstractDmfPlugin {
        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bills) {
            List<OperateErrorInfo> errors = new ArrayList<>();
            for (DynamicObject bill : bills) {
                // Among P1 to P40001, the numbers ending in 000 are P1000, P2000 and so on up to
                // P40000, which is 40 bills.
                if (bill.getString("billno").endsWith("000")) {
                    // Each error carries the bill's pk, entry id 0 and the bill number as its last
                    // argument.
                    errors.add(getExpMsg("RoundNumberPlugin", "round " + bill.getString("billno"), bill.getPkValue(), 0L, bill.getString("billno")));
                }
            }
            return errors;
        }
    }

    /** Runs its own inspection and flags 10001 bills, one line each. */
    public static class ManyErrorsPlugin extends AbstractDmfPlugin {
        @Override
        public void beginInspectOperation(InspectOptionInfo option) {
            // This choice makes the executor call the no-argument overload below, since the test
            // saves no bills and still gets its errors logged.
            option.setMethodSelect(1);
        }

        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
            List<OperateErrorInfo> errors = new ArrayList<>();
            // Produces one error more than the 10000 the log keeps, so the test can see the excess
            // dropped.
            for (long i = 1; i <= 10001; i++) {
                errors.add(getExpMsg("ManyErrorsPlugin", "bad " + i, i, 0L, "M" + i));
            }
            return errors;
        }
    }

    @BeforeEach
    void setUp() {
        // Only the entity is registered here; each test saves its own bills and unit.
        Host.reset();
        InspectTestData.registerEntity(BILL);
    }

    @Test
    void aboveFortyThousandBillsThePluginRunsInAnAlgoXJob() {
        List<DynamicObject> bills = new ArrayList<>();
        // 40001 bills take the run above the forty thousand bound named in the test.
        for (int i = 1; i <= 40001; i++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            bill.set("billno", "P" + i);
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        DynamicObject unit = InspectTestData.pluginUnit(BILL, RoundNumberPlugin.class.getName());
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(unit), "sm", 100000L);
        // The inspect context must hold the log before the service runs, with a maximum parallel
        // number of 1.
        DataInspectContext.set(new DataInspectContext(logTools, 0, 1));

        // An empty filter list means every saved bill of the entity is inspected.
        new SerialInspectPlanService().executeInspectUnits(new DynamicObject[]{unit}, new ArrayList<>(), 1, 0, null);
        // The plug-in runs in a job on the pool, so the log is read only after all pool work has
        // ended.
        Host.awaitPool();

        DynamicObject log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        DynamicObject entry = InspectTestData.logEntry(log, unit);
        assertEquals("B", log.getString("exestatus"));
        // The description counts all 40001 bills and the 40 round-number bills found by
        // RoundNumberPlugin.
        assertEquals("巡检完成，共巡检单据40001张（40001行），异常单据40张（40行）。", entry.getString("description"));
        List<Object[]> rows = InspectTestData.detailRows(entry.getPkValue());
        assertEquals(40, rows.size());
        // Column 3 of a detail row is the entity the flagged object belongs to.
        assertEquals(BILL, rows.get(0)[3]);
    }

    @Test
    void aPluginsOwnInspectionLogsItsFirstTenThousandErrors() {
        DynamicObject unit = InspectTestData.pluginUnit(BILL, ManyErrorsPlugin.class.getName());
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(unit), "sm", 100000L);
        DataInspectContext.set(new DataInspectContext(logTools, 0, 1));

        new SerialInspectPlanService().executeInspectUnits(new DynamicObject[]{unit}, new ArrayList<>(), 1, 0, null);

        DynamicObject entry = InspectTestData.logEntry(
                BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog"), unit);
        // Both counts are capped at 10000 even though 10001 errors were returned.
        assertEquals("巡检完成，共巡检单据10000张（10000行），异常单据10000张（10000行）。", entry.getString("description"));
        assertEquals(10000, InspectTestData.detailRows(entry.getPkValue()).size());
    }
}
