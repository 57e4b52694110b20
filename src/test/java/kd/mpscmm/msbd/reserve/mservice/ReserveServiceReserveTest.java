/*
 * Drives the reserve micro-service through ReserveWorld against two stocks of material 9001 that
 * every test starts from. It checks the bill and entry result types, the reserve records and the
 * stock locks. Each test gets a fresh host and scheme A from the setup; one test switches to
 * scheme B and one adds a third stock in a warehouse.
 */
package kd.mpscmm.msbd.reserve.mservice;

import static kd.mpscmm.msbd.reserve.ReserveWorld.lock;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.request;
import static kd.mpscmm.msbd.reserve.ReserveWorld.service;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.reserve.ReserveWorld;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import standin.Host;

/** J9a: the reserve micro-service reserves a demand bill by its scheme: full, partial and no stock per entry. */
class ReserveServiceReserveTest {

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.build("A");
        stock(1001, "K1", 9001, 10, 0);
        stock(1002, "K2", 9001, 5, 3);
    }

    /**
     * Renders the bill type, then each entry as type:quantity, with trailing zeros stripped so a
     * reserved 8.000 prints as 8.
     */
    private static String types(BillReserveResult result) {
        return result.getReserveResultType() + " " + result.getEntryResultList().stream()
            .map(e -> e.getReserveResultType() + ":" + e.getReservedBaseQty().stripTrailingZeros().toPlainString())
            .collect(Collectors.joining(" "));
    }

    @Test
    void reservesEachEntryFromTheStockItsRuleFinds() {
        BillReserveResult result = (BillReserveResult) service("reserve", request(5, "SO-5", true, "9001:8", "9001:6", "9002:1"));
        // Entry one takes 8 of stock 1001's 10. Entry two wants 6 but finds 2 left in 1001 and 2
        // in 1002, whose 5 less its last stock argument 3 leaves 2, so it reserves 4 in part.
        // Material 9002 has no stock, so its entry fails.
        assertEquals("PartSuccess FullSuccess:8 PartSuccess:4 Failed:0", types(result));
        assertEquals("51:1001:8 52:1001:2 52:1002:2", records());
        assertEquals("10/10", lock(1001));
        assertEquals("5/5", lock(1002));
    }

    @Test
    void aRuleThatReservesOnlyInFullLeavesAShortEntryUnreserved() {
        ReserveWorld.build("B");
        // Entry one asks 13, more than the 10 of stock 1001 or the 12 of both stocks, so the
        // full-only rule reserves none of it; entry two's 6 fits in 1001.
        BillReserveResult result = (BillReserveResult) service("reserve", request(6, "SO-6", false, "9001:13", "9001:6"));
        assertEquals("PartSuccess Failed:0 FullSuccess:6", types(result));
        assertEquals("62:1001:6", records());
        // without auto_reserve the standard demand bill is not kept
        assertEquals(0, kd.bos.servicehelper.QueryServiceHelper.query("msmod_std_request_bill", "id", null).size());
    }

    @Test
    void aWarehouseListTakesTheWarehouseThatCoversMost() {
        stock(1003, "K3", 9001, 20, 0, 72);
        BillReserveResult result = (BillReserveResult) service("reserveWithWarehouseList",
            request(7, "SO-7", true, "9001:15"), java.util.Arrays.asList((Object) 71L, 72L), "warehouse");
        assertEquals("FullSuccess FullSuccess:15", types(result));
        assertEquals("71:1003:15", records());
        assertEquals("15/15", lock(1003));
    }
}
