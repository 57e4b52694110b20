/*
 * Checks ReserveService's operations through ReserveWorld.service, which calls the named service
 * method with the arguments that follow. Every test starts from demand bill 501 (entry 5011, 8 of
 * material 9001), stock row 1001 holding 10 of that material, and outbound OUT-1 (id 601, quantity
 * 5). Most tests then reserve the demand bill in full. Results are read in three ways: records()
 * lists reserve records as entry:stockrow:qty, lock(1001) gives the stock row's locked amounts,
 * and releaseTypes lists release records as type:deletestatus.
 */
package kd.mpscmm.msbd.reserve.mservice;

import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static kd.mpscmm.msbd.reserve.ReserveWorld.lock;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.service;
import static kd.mpscmm.msbd.reserve.ReserveWorld.serviceCfg;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveWorld;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import standin.FormView;
import standin.Host;

/** J9b–9l: the reserve micro-service's bill operations, release, removal, transfer, scheme-less reserve, queries,
 * recovery and relinking, on the demand bill SO-1 (8 of material 9001) and the outbound OUT-1 (5, linked to it). */
class ReserveServiceImplTest {

    private static final String REQ = "t001_reqbill";
    private static final String OUT = "t001_outbill";

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.demandAndOutbound();
        stock(1001, "K1", 9001, 10, 0);
        ReserveWorld.outbound(601, "OUT-1", 5, true);
    }

    private static DynamicObject so1() {
        return BusinessDataServiceHelper.loadSingle(501L, REQ);
    }

    private static void reserveSo1() {
        ReserveHelper.reserveBill(so1());
    }

    private static List<Object> ids(Object... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Ordering by id keeps the joined string stable, and entries are separated by single spaces.
     */
    private static String releaseTypes() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : QueryServiceHelper.query("msmod_release_record", "release_type,deletestatus", null, "id")) {
            sb.append(sb.length() == 0 ? "" : " ").append(r.getString("release_type")).append(':').append(r.getString("deletestatus"));
        }
        return sb.toString();
    }

    @Test
    void autoReserveRunsOnlyForAConfiguredOperation() {
        // The config covers only submit, so the audit call reserves nothing and the submit call
        // reserves all 8.
        serviceCfg(52, "MpsAutoReserve", REQ, "submit");
        service("dealAuToReserve", REQ, new DynamicObject[] {so1()}, false, "audit");
        assertEquals("", records());
        assertTrue(((kd.bos.entity.operate.result.OperationResult) service("dealAuToReserve", REQ,
            new DynamicObject[] {so1()}, false, "submit")).isSuccess());
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
        // reserving the bill again reserves nothing more
        service("autoReserveByIds", REQ, ids(501L));
        assertEquals("5011:1001:8", records());
    }

    @Test
    void undoAutoReserveRemovesTheRecordsAndFreesTheLock() {
        reserveSo1();
        serviceCfg(53, "MpsUnAutoReserve", REQ, "unsubmit");
        service("unAutoReserve", REQ, ids(501L), "unsubmit");
        assertEquals("", records());
        assertEquals("0/0", lock(1001));
        // The undo leaves one release record of type remove with deletestatus 0.
        assertEquals("remove:0", releaseTypes());
    }

    @Test
    void releaseOnOutboundAndItsReverse() {
        reserveSo1();
        // Releasing 5 of the 8 leaves 3 on both the record and the lock; the reverse restores 8
        // and sets the release record's deletestatus to 1 instead of removing it.
        service("doAuditReleaseReserve", OUT, "[601]", "audit");
        assertEquals("5011:1001:3", records());
        assertEquals("3/3", lock(1001));
        assertEquals("release:0", releaseTypes());
        service("UnAuditUnReleaseReserve", OUT, "[601]");
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
        assertEquals("release:1", releaseTypes());
    }

    @Test
    void aRecordOfAnUnlinkedEntryWhoseIdIsTheOutboundBillIdIsNotReleased() {
        // SO-1 is saved again with a second entry 5012 for 2, so reserving takes 8 + 2 = 10, the
        // whole stock row.
        save(REQ, "{id:501,billno:'SO-1',billentry:[{id:5011,material:9001,qty:8},{id:5012,material:9001,qty:2}]}");
        reserveSo1();
        // The outbound's bill id 5012 equals the second demand entry's id; the release empties
        // linked entry 5011 (10 covers all 8) but leaves entry 5012 at 2.
        ReserveWorld.outbound(5012, "OUT-9", 10, true);
        service("doAuditReleaseReserve", OUT, "[5012]", "audit");
        assertEquals("5011:1001:0 5012:1001:2", records());
    }

    @Test
    void forecastRecordWithoutSourceIdIsReleasedOnce() {
        // A forecast record with stock row and aggregate ids of 0 and no source id is released to
        // 0 by a 12-unit outbound, showing as 5011:0:0.
        save("msmod_reserve_record", "{bill_obj:'" + REQ + "',bill_id:501,billentry_id:5011,"
            + "bal_obj:'msmod_reserveaggre',bal_id:0,bal_entryid:0,aggregateid:0,ispredict:true,base_qty:8,qty:8,qty2nd:0,s_materiel:9001}");
        ReserveWorld.outbound(602, "OUT-2", 12, true);
        service("doAuditReleaseReserve", OUT, "[602]", "audit");
        assertEquals("5011:0:0", records());
    }

    @Test
    void terminalReleaseAndItsReverse() {
        reserveSo1();
        serviceCfg(54, "TmlUnReleaseReserve", REQ, "unaudit");
        // The terminal release empties both record and lock, and the reverse through the unaudit
        // config brings back 8.
        service("terminalReleaseReserve", REQ, ids(501L), null);
        assertEquals("5011:1001:0", records());
        assertEquals("0/0", lock(1001));
        service("UnAuditUnReleaseReserve", REQ, "[501]", true, "unaudit");
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
    }

    @Test
    void releaseByEntryUnderAKeyAndItsUndo() {
        reserveSo1();
        // The release is stored under key CLOSE-1, so only an undo with that same key restores it,
        // and none of these steps leaves a release record.
        service("doReleaseReserveByEntryIds", REQ, "CLOSE-1", "bizclose", new HashSet<>(Arrays.asList(5011L)));
        assertEquals("5011:1001:0", records());
        assertEquals("0/0", lock(1001));
        // another key finds nothing to undo
        service("unDoReleaseReserveByEntryIds", REQ, "CLOSE-2", "unbizclose", new HashSet<>(Arrays.asList(5011L)));
        assertEquals("5011:1001:0", records());
        service("unDoReleaseReserveByEntryIds", REQ, "CLOSE-1", "unbizclose", new HashSet<>(Arrays.asList(5011L)));
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
        assertEquals("", releaseTypes());
    }

    @Test
    void removeByBillEntry() {
        reserveSo1();
        // Removal by bill id 501 and entry id 5011 deletes the record and frees the lock.
        service("reserveRemove", 501L, 5011L);
        assertEquals("", records());
        assertEquals("0/0", lock(1001));
    }

    @Test
    void transferToTheOutboundAndBack() {
        reserveSo1();
        serviceCfg(55, "ReserveReplace", OUT, "save");
        // The transfer moves 5 to outbound entry 6011 and leaves 3 on 5011; the lock stays 8
        // because the total reserved is unchanged, and one transfer row is written.
        service("reserveReplace", OUT, ids(601L));
        assertEquals("5011:1001:3 6011:1001:5", records());
        assertEquals("8/8", lock(1001));
        assertEquals(1, QueryServiceHelper.query("msmod_reservetrans", "id", null).size());
        service("dealUnReserveReplace", OUT, new HashSet<>(ids(601L)));
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
    }

    @Test
    void transferOfTwoOutboundsOfOneDemandEntryStaysWithinItsReserve() {
        reserveSo1();
        ReserveWorld.outbound(602, "OUT-2", 5, true);
        serviceCfg(55, "ReserveReplace", OUT, "save");
        // The two 5-unit outbounds draw on the same 8: the first gets 5, the second only the
        // remaining 3, and the demand entry ends at 0.
        service("reserveReplace", OUT, ids(601L, 602L));
        assertEquals("5011:1001:0 6011:1001:5 6021:1001:3", records());
        assertEquals("8/8", lock(1001));
        service("dealUnReserveReplace", OUT, new HashSet<>(ids(601L, 602L)));
        assertEquals("5011:1001:8", records());
    }

    @Test
    void batchReserveWithoutSchemeOnAGivenStockRow() {
        // Maps the stock entity's fields to the standard inventory fields, which the scheme-less
        // reserve needs in order to read the given stock row.
        ReserveWorld.mapping(43, ReserveWorld.BAL, "msmod_std_inv_field", "materiel=material", "baseqty=baseqty",
            "reserve_base_qty=lockbaseqty", "reserve_qty=lockqty", "reserve_qty2nd=lockqty2nd");
        // The row names the demand entry, the stock row 1001 and a quantity of 2, so the reserve
        // is 5011:1001:2 with 2 locked.
        Map<String, Object> row = new HashMap<>();
        row.put("billId", 501L);
        row.put("billEntryId", 5011L);
        row.put("billEntrySeq", 1);
        row.put("invId", 1001L);
        row.put("invEntryId", 1001L);
        row.put("baseQty", new BigDecimal(2));
        row.put("qty", new BigDecimal(2));
        row.put("qty2nd", BigDecimal.ZERO);
        row.put("org", 1L);
        row.put("material", 9001L);
        row.put("isPredict", false);
        InventorySearchResult result = (InventorySearchResult) service("reserveBatchNoScheme", ReserveWorld.BAL, REQ, false,
            Collections.singletonList(row));
        assertTrue(result.isSuccess(), result.getErrMsg());
        assertEquals("5011:1001:2", records());
        assertEquals("2/2", lock(1001));
        // Without material the call fails, and the error message names the missing field.
        row.remove("material");
        result = (InventorySearchResult) service("reserveBatchNoScheme", ReserveWorld.BAL, REQ, false, Collections.singletonList(row));
        assertTrue(result.getErrMsg().contains("material"), result.getErrMsg());
    }

    @Test
    void queriesOfStockAndRecords() {
        reserveSo1();
        Map<String, Object> params = new HashMap<>();
        params.put("material", 9001L);
        // Querying by material finds stock row 1001 alone, with 8 locked after the reservation.
        InventorySearchResult stock = (InventorySearchResult) service("getInvAvbQty", ReserveWorld.BAL, params);
        assertEquals(1, stock.getCol().size());
        assertEquals(0, new BigDecimal(8).compareTo(stock.getCol().get(0).getBigDecimal("lockbaseqty")));
        Map<Long, java.util.Set<Long>> byBill = new HashMap<>();
        // A null entry set for bill 501 returns that bill's reserve records, one here.
        byBill.put(501L, null);
        String json = (String) service("getReserveRecord", "bill_id", byBill);
        assertEquals(1, JSON.parseObject(json).getJSONArray("col").size(), json);
    }

    @Test
    void pollingReplaysAnOldOperationRecord() {
        reserveSo1();
        // The operation record is dated 3 hours back so polling treats it as old; replaying it
        // removes the records, frees the lock and deletes the operation record.
        DynamicObject op = (DynamicObject) service("buildReleaseOpRecord", REQ, "[501]", "UNAUTORE");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(op.getPkValue(), "msmod_release_op");
        Calendar before = Calendar.getInstance();
        before.add(Calendar.HOUR_OF_DAY, -3);
        stored.set("createdate", before.getTime());
        SaveServiceHelper.save(new DynamicObject[] {stored});
        service("reserveReplacePollingTask");
        assertEquals("", records());
        assertEquals("0/0", lock(1001));
        assertEquals(0, QueryServiceHelper.query("msmod_release_op", "id", null).size());
    }

    @Test
    void pollingPurgesOldReleaseRecordsMarkedDeleted() {
        reserveSo1();
        service("doAuditReleaseReserve", OUT, "[601]", "audit");
        service("UnAuditUnReleaseReserve", OUT, "[601]");
        // After release and reverse, the release record has deletestatus 1; dating it 3 hours back
        // lets polling purge it.
        DynamicObject release = BusinessDataServiceHelper.load("msmod_release_record", "id", null)[0];
        Calendar before = Calendar.getInstance();
        before.add(Calendar.HOUR_OF_DAY, -3);
        release.set("create_date", before.getTime());
        SaveServiceHelper.save(new DynamicObject[] {release});
        service("reserveReplacePollingTask");
        assertEquals("", releaseTypes());
    }

    @Test
    void manualReserveOpensTheSelectForm() {
        FormView view = Host.openForm("msmod_reserve_testtool");
        // Manual reserve opens msmod_manual_select and passes the bill id "501" as a custom
        // parameter.
        service("doManualReserveService", REQ, "501", "[5011]", view);
        FormView shown = view.getLastShownView();
        assertEquals("msmod_manual_select", shown.getFormShowParameter().getFormId());
        assertEquals("501", shown.getFormShowParameter().getCustomParam("billId"));
    }

    @Test
    void relinkRecordsToAnotherBill() {
        reserveSo1();
        long recordId = QueryServiceHelper.queryOne("msmod_reserve_record", "id", null).getLong("id");
        Map<Long, List<Object>> params = new HashMap<>();
        // The values are the target bill object, bill id, entry id, bill number and entry name;
        // one record is updated and moves to entry 6011 with bill number OUT-1.
        params.put(recordId, Arrays.asList(OUT, 601L, 6011L, "OUT-1", "billentry"));
        assertEquals(1, service("updateReserveRecordByRemInfo", params));
        assertEquals("6011:1001:8", records());
        assertEquals("OUT-1", QueryServiceHelper.queryOne("msmod_reserve_record", "bill_no", null).getString("bill_no"));
    }
}
