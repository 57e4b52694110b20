package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.BalanceData.balance;
import static kd.mpscmm.msbd.reserve.BalanceData.balanceTable;
import static kd.mpscmm.msbd.reserve.BalanceData.lock;
import static kd.mpscmm.msbd.reserve.BalanceData.record;
import static kd.mpscmm.msbd.reserve.BalanceData.reserved;
import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.ProgressBar;
import standin.FormView;
import standin.Host;

/** J7: the reserve/lock diagnosis form: the query runs the task and lists its rows, the repair mends both sides. */
class RequestBillTestPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        balanceTable();
        save("bos_entityobject", "{id:'im_inv_realbalance',number:'im_inv_realbalance',name:'即时库存'}");
        balance(1001, "K1", 10, 12);   // locks 2 more than the stock; its records add up to the lock
        record(1, 1001, "SO-1", 5);
        record(2, 1001, "SO-2", 7);
        balance(1002, "K2", 20, 8);    // locks 3 more than its records
        record(3, 1002, "SO-3", 5);
        balance(1003, "K3", 10, 4);    // consistent
        record(5, 1003, "SO-5", 4);
        balance(1004, "K4", 10, -2);   // a negative lock
    }

    /** The query: the progress bar dispatches the task on its first tick and shows its rows when it has ended. */
    private static String query(FormView view) {
        view.invokeOperation("query");
        ProgressBar progress = view.getControl("progress");
        // The first tick dispatches the task. awaitPool waits for it to end, so the second tick
        // sees the finished rows instead of an empty result.
        progress.tick();
        Host.awaitPool();
        progress.tick();
        // Rows are sorted so the expected string does not depend on the order the task returns
        // them.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("keycol") + ":" + r.getBigDecimal("subbaseqty").stripTrailingZeros().toPlainString()
                        + "/" + r.getBigDecimal("debaseqty").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void queryShowsTheInconsistentBalancesAndRepairMendsBothSides() {
        FormView view = Host.openForm("msmod_reserve_testtool");
        IDataModel model = view.getModel();
        model.setValue("supobj", "im_inv_realbalance");
        model.setValue("qtytype", "baseqty");
        // Rows: key column, lock minus records (subbaseqty), records over stock (debaseqty).
        assertEquals("K1:0/2 K2:3/0 K4:-2/0", query(view));

        // Without a selection every row whose records fit the stock is repaired: the lock becomes the records' sum.
        view.invokeOperation("repair");
        // K2's lock 8 drops to its records' 5, and K4's lock -2 becomes 0 with no records.
        assertEquals("5/5", lock(1002));
        assertEquals("0/0", lock(1004));
        // K1 is left at 12 because its records (12) exceed its stock (10), so it stays listed.
        assertEquals("12/12", lock(1001));
        assertEquals("K1:0/2", query(view));

        // K1: 2 of SO-2's 7 are given up; the selected row is repaired on both sides.
        int so2 = "SO-2".equals(model.getValue("rebillno", 0, 0)) ? 0 : 1;
        model.setValue("eqty", new BigDecimal(2), so2, 0);
        model.setValue("ebaseqty", new BigDecimal(2), so2, 0);
        // Giving up 2 of 12 brings the records to 10, equal to the stock, so the excess shown
        // becomes 0.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("debaseqty", 0)));
        view.selectRows("entryentity", 0);
        view.invokeOperation("repair");
        // The lock becomes the new records' sum of 10: SO-2 drops from 7 to 5 and SO-1 keeps 5.
        assertEquals("10/10", lock(1001));
        assertEquals("5/5", reserved(2));
        assertEquals("5/5", reserved(1));
        // Every balance is now consistent, so the query lists nothing.
        assertEquals("", query(view));
    }
}
