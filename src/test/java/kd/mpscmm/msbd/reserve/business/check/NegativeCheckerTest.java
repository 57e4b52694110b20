/*
 * Tests the hook that runs when the balance of im_inv_realbalance is updated on audit of an
 * outbound bill of t001_outbill. Before each test, demand bill SO-1 reserves 8 of the 10 units on
 * balance row K1. Two outbounds of 5 are also saved: OUT-1 is linked to demand entry 5011 and
 * OUT-2 is not. Each test passes hand-built update rows to Host.updateBalance and then reads the
 * stock, the lock and the reserve records back by SQL. Outbound quantities are negative in these
 * rows, so a row that would leave the base quantity below zero must be refused and nothing
 * written.
 */
package kd.mpscmm.msbd.reserve.business.check;

import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static kd.mpscmm.msbd.reserve.ReserveWorld.lock;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveWorld;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import standin.Host;

/** J10: the balance-update hook: an outbound that fits releases its reserve; one that would drive the stock negative
 * is blocked with its message and the balance is left as it was. */
class NegativeCheckerTest {

    /**
     * The update rule ties the entry billentry of t001_outbill to the balance entity, keyed by
     * org, material and warehouse, and it fires only on the audit operation.
     */
    private static final UpdateRule RULE = new UpdateRule("t001_outbill", "billentry",
        new BalanceTB(ReserveWorld.BAL, Arrays.asList("org", "material", "warehouse")), new HashSet<>(Arrays.asList("audit")));

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.demandAndOutbound();
        // Stock is 10 with no lock, on key K1 in the default warehouse 71.
        stock(1001, "K1", 9001, 10, 0);
        // negative base quantity is not allowed in org 1
        save("bos_sysparameter", "{paramid:'=9Q86DR2P+Q',orgid:1,viewtype:'05',fdata:'{\"ckbaseqtynegiv\":\"true\"}'}");
        // Reserving SO-1 (8 of material 9001) against K1 gives the "8/8" lock that the first test
        // checks before it acts.
        ReserveHelper.reserveBill(BusinessDataServiceHelper.loadSingle(501L, "t001_reqbill"));
        // OUT-1 links to demand entry 5011, so its quantity can release that reserve; OUT-2 has no
        // link and releases nothing.
        ReserveWorld.outbound(601, "OUT-1", 5, true);
        ReserveWorld.outbound(602, "OUT-2", 5, false);
    }

    /**
     * Builds one balance-update row for an outbound. The entry id billId*10+1 matches the entry
     * saved by ReserveWorld.outbound, and the bill number comes from the id, so 601 gives "OUT-1".
     * Quantities are negated because an outbound takes stock away.
     */
    private static Map<String, Object> out(long billId, int qty) {
        Map<String, Object> row = new HashMap<>();
        row.put("fbillid", billId);
        row.put("fentryid", billId * 10 + 1);
        row.put("fbillno", "OUT-" + (billId - 600));
        row.put("fentryseq", 1);
        row.put("fkeycol", "K1");
        row.put("baseqty", -qty);
        row.put("qty", -qty);
        row.put("qty2nd", 0);
        return row;
    }

    private static String stockQty() {
        return DB.query(DBRoute.of("scm"), "select fbaseqty from t_im_inv_realbalance where fid = 1001", new Object[0],
            rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() : null);
    }

    @Test
    void outboundReleasesItsReserveAndOneDrivingStockNegativeIsBlocked() {
        assertEquals("8/8", lock(1001));
        // OUT-1 takes 5 from 10, leaving 5. Because it is linked to 5011, it releases 5 of the 8
        // reserved, so the lock and the record both become 3.
        Host.updateBalance(RULE, "audit", Collections.singletonList(out(601, 5)));
        assertEquals("5", stockQty());
        assertEquals("3/3", lock(1001));
        assertEquals("5011:1001:3", records());

        // OUT-2 is not linked and releases nothing. Since 5 - 12 = -7 and org 1 forbids a negative
        // base quantity, the update throws.
        KDInteractionException e = assertThrows(KDInteractionException.class,
            () -> Host.updateBalance(RULE, "audit", Collections.singletonList(out(602, 12))));
        // The refused update must leave the stock and the lock exactly as they were after OUT-1.
        assertEquals("5", stockQty());
        assertEquals("3/3", lock(1001));
        assertTrue(e.getInteractionContext().getSimpleMessage().startsWith("OUT-2，第1行分录，库存不足：物料：螺钉（M-9001）"),
            e.getInteractionContext().getSimpleMessage());
    }

    @Test
    void twoNegativeRowsOfOneMaterialInPartlyNegativeWarehousesAreBothReported() {
        // A second row K2 holds 10 units of the same material in warehouse 72.
        stock(1002, "K2", 9001, 10, 0, 72);
        // Both warehouses allow only partial negative stock. The material's inventory info, with
        // isallowneginv '0', is expected to keep 12 out of 10 from being accepted in either
        // warehouse.
        save("im_warehousesetup", "{org:1,warehouse:71,isallowpartialneginv:true,isallowallneginv:false}");
        save("im_warehousesetup", "{org:1,warehouse:72,isallowpartialneginv:true,isallowallneginv:false}");
        save("bd_materialinventoryinfo", "{id:9101,masterid:9001,isallowneginv:'0'}");
        // The second row is OUT-3 (603 - 600) on key K2, also 12 against a stock of 10.
        Map<String, Object> second = out(603, 12);
        second.put("fkeycol", "K2");
        KDInteractionException e = assertThrows(KDInteractionException.class,
            () -> Host.updateBalance(RULE, "audit", Arrays.asList(out(602, 12), second)));
        String msg = e.getInteractionContext().getSimpleMessage();
        // The one exception names both bills, so every failing row is reported, not only the
        // first.
        assertTrue(msg.contains("OUT-2") && msg.contains("OUT-3"), msg);
    }
}
