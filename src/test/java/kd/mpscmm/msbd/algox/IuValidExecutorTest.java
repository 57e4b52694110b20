/*
 * Tests the validation-rule executor both directly and through the serial plan service. setUp
 * saves one unit checking qty > 0 on billentry and creates a log with one entry for it. The run
 * helper then builds an InspectUnitContext that maps the unit's pk to that entry, so detail rows
 * land where detailRows reads them. Each direct run returns an InspectExtExecutorInfo with the
 * bill count and whether an AlgoX job was used. The large test checks that the log stays open
 * while the job runs and closes once the pool finishes.
 */
package kd.mpscmm.msbd.algox;

import static kd.mpscmm.msbd.algox.InspectTestData.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IuValidExecutor;
import kd.mpscmm.msbd.algox.business.service.SerialInspectPlanService;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;
import standin.Host;

/**
 * J4: a validation-rule unit checks each bill of its entity against its rules and logs the failures.
 */
class IuValidExecutorTest {

    /**
     * Fails a bill when any of its billentry lines has qty not above 0.
     */
    private DynamicObject unit;
    /**
     * The id of the unit's only log entry, and the key detailRows is queried with.
     */
    private Long logEntryId;

    @BeforeEach
    void setUp() {
        Host.reset();
        InspectTestData.registerEntity(BILL);
        unit = InspectTestData.validUnit(BILL, "qty > 0", "billentry", false, "数量必须大于0");
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(unit), "sm", 100000L);
        // The log has a single entry because only one unit id was passed.
        logEntryId = (Long) logTools.getResult().getDynamicObjectCollection("entryentity").get(0).getPkValue();
    }

    /**
     * maxInspectNum is the task's limit on bills to inspect. With 0 the first test lets its two
     * bills through, while 1 rejects two bills.
     */
    private InspectExtExecutorInfo run(long maxInspectNum, QFilter... planFilters) {
        Map<Long, Long> entries = new HashMap<>();
        entries.put((Long) unit.getPkValue(), logEntryId);
        // The unit-to-log-entry map is what tells the executor which entry its detail rows belong
        // to.
        InspectUnitContext context = new InspectUnitContext(Arrays.asList(planFilters), maxInspectNum, 0, 1800, null, entries);
        return new IuValidExecutor(context).executeUnitLogic(unit, new ArrayList<>());
    }

    @Test
    void billsFailingTheRuleAreLogged() {
        // Has lines with qty 4 and -1; only the -1 line breaks the rule.
        DynamicObject bad = InspectTestData.bill("BILL-2", "C", 0, 4, -1);
        InspectTestData.bill("BILL-1", "C", 0, 5, 3);
        // Status A keeps this bill out of the run, even though its qty 0 line would fail.
        InspectTestData.bill("BILL-3", "A", 0, 0);

        // a plan filter on a field the entity lacks is dropped, the others apply
        InspectExtExecutorInfo info = run(0, new QFilter("billstatus", "=", "C"), new QFilter("nosuchfield", "=", 1));

        // Two bills pass the status filter, and the unknown field's filter removes none of them.
        assertEquals(2, info.getTotalBillNum());
        // 0 here says no AlgoX job was used for this small run.
        assertEquals(0, info.getIsAlgoX());
        List<Object[]> rows = InspectTestData.detailRows(logEntryId);
        assertEquals(1, rows.size());
        // The first detail row has sequence number 1.
        assertEquals(1, rows.get(0)[0]);
        assertEquals(bad.getPkValue(), rows.get(0)[1]);
        assertEquals(BILL, rows.get(0)[3]);
        assertEquals("单据（编号：BILL-2）存在如下问题：数量必须大于0", rows.get(0)[4]);
    }

    @Test
    void moreBillsThanTheTaskMaximumFail() {
        InspectTestData.bill("BILL-1", "C", 0, 1);
        InspectTestData.bill("BILL-2", "C", 0, 1);

        // Two status C bills against a limit of 1, so the check fails before any bill is
        // inspected.
        KDBizException e = assertThrows(KDBizException.class, () -> run(1));

        assertEquals("待巡检数量（2）超过巡检任务上定义的最大巡检数量（1）。", e.getMessage());
    }

    @Test
    void aboveTwentyThousandBillsTheCheckRunsAsAnAlgoXJobThatFinishesTheLog() {
        List<DynamicObject> bills = new ArrayList<>();
        // 20001 bills take the run above the twenty thousand bound named in the test.
        for (int i = 0; i < 20001; i++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            bill.set("billno", "B" + i);
            // i % 5000 == 0 gives qty 0 to every 5000th bill, starting with B0, so five bills
            // fail.
            bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.valueOf(i % 5000 == 0 ? 0 : 1));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(unit), "sm", 100000L);
        // The serial service finds the log through this context, so it is set just before the run.
        DataInspectContext.set(new DataInspectContext(logTools, 0, 1));

        new SerialInspectPlanService().executeInspectUnits(new DynamicObject[]{unit}, new ArrayList<>(), 1, 0, null);
        // the unit has returned while its job runs: the entry stays running and the log open
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        // Exestatus A means the log is still open because the job has not finished.
        assertEquals("A", log.getString("exestatus"));
        // The log is reloaded after the pool finishes, because the already loaded copy would still
        // show A.
        Host.awaitPool();

        log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        assertEquals("B", log.getString("exestatus"));
        DynamicObject entry = InspectTestData.logEntry(log, unit);
        assertEquals("C", entry.getString("runingstatus"));
        assertEquals("C", entry.getString("entrystatus"));
        // All 20001 bills are counted, and five of them fail.
        assertEquals("巡检完成，共巡检单据20001张（20001行），异常单据5张（5行）。", entry.getString("description"));
        // bills 0, 5000, 10000, 15000 and 20000 have qty 0; the job's output wrote their rows
        Set<Object> titles = new HashSet<>();
        for (Object[] row : InspectTestData.detailRows(entry.getPkValue())) {
            // Column 5 holds the bill number, so comparing sets checks which bills failed without
            // depending on row order.
            titles.add(row[5]);
        }
        assertEquals(new HashSet<>(Arrays.asList("B0", "B5000", "B10000", "B15000", "B20000")), titles);
    }
}
