package kd.mpscmm.mscommon.mservice.common.reserve;

import static kd.mpscmm.msbd.reserve.BalanceData.balance;
import static kd.mpscmm.msbd.reserve.BalanceData.balanceTable;
import static kd.mpscmm.msbd.reserve.BalanceData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Host;

/** J7: the task that finds balances whose lock does not fit the stock or the reserve records. */
class LoadFailReserveDataTaskTest {

    @BeforeEach
    void reset() {
        Host.reset();
        balanceTable();
        balance(1001, "K1", 10, 12);   // locks more than the stock; its records add up to the lock
        record(1, 1001, "SO-1", 5);
        record(2, 1001, "SO-2", 7);
        balance(1002, "K2", 20, 8);    // its records reserve 5 of the 8 locked
        record(3, 1002, "SO-3", 5);
        record(4, 1002, "SO-4", 0);
        balance(1003, "K3", 10, 4);    // consistent
        record(5, 1003, "SO-5", 4);
        balance(1004, "K4", 10, -2);   // a negative lock
    }

    /** Runs the task; returns its feedback for its own task id, by balance id. */
    private static Map<String, JSONObject> run(String qtyType) {
        Map<String, Object> params = new HashMap<>();
        params.put("balFormId", "im_inv_realbalance");
        params.put("qtyType", qtyType);
        AbstractTask task = Host.runTask(LoadFailReserveDataTask.class.getName(), params);
        // The task keeps its feedback as JSON under its own task id, then by balance id.
        JSONObject data = JSON.parseObject(ScheduleServiceHelper.queryTask(task.getTaskId()).getData());
        JSONObject byBal = data.getJSONObject(task.getTaskId());
        // The TreeMap sorts the balance ids so keySet().toString() has a fixed order.
        Map<String, JSONObject> out = new TreeMap<>();
        byBal.keySet().forEach(k -> out.put(k, byBal.getJSONObject(k)));
        return out;
    }

    @Test
    void listsTheInconsistentBalancesWithTheirReserveRecords() {
        Map<String, JSONObject> found = run("baseqty");
        // 1003 is absent because its lock of 4 fits its stock of 10 and equals its one record.
        // 1001 exceeds its stock, 1002 differs from its records, and 1004 is negative.
        assertEquals("[1001, 1002, 1004]", found.keySet().toString());

        JSONObject over = found.get("1001");
        assertEquals("K1", over.getString("keycol"));
        assertEquals(0, new BigDecimal(12).compareTo(over.getBigDecimal("lockbaseqty")));
        List<?> records = over.getJSONArray("subentryentity");
        assertEquals(2, records.size());
        assertTrue(over.toJSONString().contains("SO-2"));

        JSONObject differs = found.get("1002");
        // subbaseqty is the lock less the reserved sum: 8 − (5 + 0) = 3.
        assertEquals(0, new BigDecimal(3).compareTo(differs.getBigDecimal("subbaseqty")));
        // The zero record counts in the sum but is not listed.
        assertEquals(1, differs.getJSONArray("subentryentity").size());
        assertEquals("SO-3", differs.getJSONArray("subentryentity").getJSONObject(0).getString("rebillno"));

        assertEquals(0, new BigDecimal(-2).compareTo(found.get("1004").getBigDecimal("lockbaseqty")));
        // A balance with no records carries no subentryentity key at all.
        assertTrue(!found.get("1004").containsKey("subentryentity"));
    }

    @Test
    void theUnitQuantityKindComparesUnitLocksWithUnitStock() {
        // 12 boxes locked of 10 in stock: the base quantities (96 of 100 pieces) fit, the unit ones do not.
        balance(2001, "B1", 10, 100, 12, 96);
        record(6, 2001, "SO-6", 12);
        // The baseqty mismatches still show in qty mode, and 2001 is added to them.
        assertEquals("[1001, 1002, 1004, 2001]", run("qty").keySet().toString());
    }

    @Test
    void aLockWithoutAnyReserveRecordIsListed() {
        balance(1005, "K5", 10, 3);
        Map<String, JSONObject> found = run("baseqty");
        assertEquals("[1001, 1002, 1004, 1005]", found.keySet().toString());
        // With no records, the whole lock of 3 is the difference.
        assertEquals(0, new BigDecimal(3).compareTo(found.get("1005").getBigDecimal("subbaseqty")));
    }

    @Test
    void nothingIsSearchedWithoutABalanceOrAQuantityKind() {
        // An empty quantity kind gives no entries even though inconsistent balances exist.
        assertTrue(run("").isEmpty());
    }
}
