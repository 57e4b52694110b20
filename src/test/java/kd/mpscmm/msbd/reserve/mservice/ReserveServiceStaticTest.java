/*
 * Calls the static ReserveService entry points directly on demand bill 501, which the setup
 * reserves as 8 of stock 1001 against entry 5011, and on outbound bill 601 of 5. One test walks
 * through release on audit, undoing it through a service config, and removing all of an outbound's
 * reserve. The other expires the record for the automatic release, then removes a fresh
 * reservation by its record id. Records and locks are read back after each step.
 */
package kd.mpscmm.msbd.reserve.mservice;

import static kd.mpscmm.msbd.reserve.ReserveWorld.lock;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.serviceCfg;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveWorld;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import standin.Host;

/** J11: the public static ReserveService calls other apps use beside the micro-service. */
class ReserveServiceStaticTest {

    private static final String OUT = "t001_outbill";

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.demandAndOutbound();
        stock(1001, "K1", 9001, 10, 0);
        ReserveWorld.outbound(601, "OUT-1", 5, true);
        ReserveHelper.reserveBill(BusinessDataServiceHelper.loadSingle(501L, "t001_reqbill"));
    }

    @Test
    void unreleaseByServiceConfigAndRemoveAllOfAnOutbound() {
        // Auditing outbound 601 releases its 5 from the demand record, leaving 8 - 5 = 3.
        assertTrue(ReserveService.doAuditReleaseReserveOp(OUT, "[601]", "audit").isSuccess());
        assertEquals("5011:1001:3", records());
        // With an UnReleaseReserved config on the outbound's unaudit in place, the unrelease call
        // puts the 5 back, 3 + 5 = 8.
        serviceCfg(56, "UnReleaseReserved", OUT, "unaudit");
        ReserveService.unReleaseReserve(OUT, "[601]", "unaudit");
        assertEquals("5011:1001:8", records());
        ReserveService.doAuditReleaseReserveOp(OUT, "[601]", "audit");
        // After a second audit, removing all reserve of outbound 601 also brings the demand record
        // back to 8, and 1001 stays locked 8 of 8.
        assertTrue(ReserveService.removeAllReserveByBill(OUT, new HashSet<>(Collections.singletonList((Object) 601L))).isSuccess());
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
    }

    @Test
    void removeByOperationRecordAndExpiryRelease() {
        long recordId = QueryServiceHelper.queryOne("msmod_reserve_record", "id", null).getLong("id");
        // Backdates the record's expiry by one day (86400000 ms) so the automatic release sees it
        // as expired.
        DB.execute(DBRoute.of("scm"), "update t_msmod_reserverecord set f_expiredate = ? where fid = ?",
            new Object[] {new java.sql.Timestamp(System.currentTimeMillis() - 86400000L), recordId});
        ReserveService.autoReleaseReserveRecord();
        assertEquals("5011:1001:0", records());
        assertEquals("0/0", lock(1001));

        ReserveHelper.reserveBill(BusinessDataServiceHelper.loadSingle(501L, "t001_reqbill"));
        // The released record stays with base quantity 0, so the new reservation is picked out by
        // a positive base quantity.
        long second = QueryServiceHelper.queryOne("msmod_reserve_record", "id",
            new kd.bos.orm.query.QFilter("base_qty", ">", 0).toArray()).getLong("id");
        ReserveService.reserveRemove(0L, String.valueOf(second));
        assertEquals("5011:1001:0", records());
        assertEquals("0/0", lock(1001));
    }
}
