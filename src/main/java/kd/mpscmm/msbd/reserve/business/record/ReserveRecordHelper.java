/*
 * Reads, builds and deletes reserve records. A batch of record creation starts with
 * initSelectInfo, which resets a per-thread cache of supply documents. getSupInfoMap fills that
 * cache and getInventoryExpireMap computes days to expiry; both results feed
 * createAggregateReserveRecord or createDetailReserveRecord, which share newRecord for the common
 * fields. removeReserveRecord reverses the balance reservations before deleting the records.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 预留记录（msmod_reserve_record）的查询、生成与删除
 */
public class ReserveRecordHelper {

    public static final String RESERVE_RECORD = "msmod_reserve_record";

    /**
     * The fixed column list returned by queryReserveRecordList.
     */
    private static final String SELECT_FIELDS = "id,bill_obj,bill_id,billentry_id,billentry_seq,bill_no,entry_name,"
            + "bal_obj,bal_id,bal_entryid,s_billnum,aggregateid,ispredict,reserve_scheme,reservetype,reservemethod,"
            + "reserveobjtype,reserveobj,s_materiel,s_unit,s_baseunit,s_unit2nd,base_qty,qty,qty2nd,expiredate,"
            + "creater,create_date";

    /**
     * Key of the thread-cache map from supply id to the loaded supply document. It is shared by
     * all getSupInfoMap calls in the same thread until initSelectInfo replaces it.
     */
    private static final String CACHE_KEY = "ReserveRecordHelper.supInfo";

    private ReserveRecordHelper() {
    }

    public static DynamicObjectCollection queryReserveRecordList(QFilter filter) {
        return QueryServiceHelper.query(RESERVE_RECORD, SELECT_FIELDS, filter.toArray());
    }

    /** 开始一批预留记录的生成：清除本线程缓存的供应单据信息 */
    public static void initSelectInfo() {
        // Replaces rather than clears the map, so documents loaded in an earlier batch are not
        // reused.
        ThreadCache.put(CACHE_KEY, new HashMap<Object, DynamicObject>(16));
    }

    /** 供应单据信息（按供应 id），一批生成中已查过的不再查询 */
    @SuppressWarnings("unchecked")
    public static Map<Object, DynamicObject> getSupInfoMap(List<StdInvResult> stdInvResults) {
        // If initSelectInfo was never called in this thread, a new cache is created on first use.
        Map<Object, DynamicObject> cache = (Map<Object, DynamicObject>) ThreadCache.get(CACHE_KEY);
        if (cache == null) {
            cache = new HashMap<>(16);
            ThreadCache.put(CACHE_KEY, cache);
        }
        Map<String, Set<Object>> idsByBal = new HashMap<>(4);
        for (StdInvResult inv : stdInvResults) {
            Object id = inv.getInvInfo().get("id");
            Object bal = inv.getInvInfo().get("source_bal_obj");
            // Ids already cached, null ids and a Long zero id are not queried again.
            if (bal != null && id != null && !cache.containsKey(id) && !Long.valueOf(0L).equals(id)) {
                // Ids are grouped by their supply entity name, because each load call reads a
                // single entity.
                idsByBal.computeIfAbsent(bal.toString(), k -> new HashSet<>(8)).add(id);
            }
        }
        for (Map.Entry<String, Set<Object>> entry : idsByBal.entrySet()) {
            // One load per supply entity. For example, 3 ids from one entity and 2 from another
            // cost two calls, whatever the number of results.
            cache.putAll(BusinessDataServiceHelper.loadFromCache(entry.getValue().toArray(), entry.getKey()));
        }
        Map<Object, DynamicObject> result = new HashMap<>(stdInvResults.size());
        for (StdInvResult inv : stdInvResults) {
            Object id = inv.getInvInfo().get("id");
            // The result holds only ids of this call that were found. A missing document leaves
            // its id out instead of mapping it to null.
            if (id != null && cache.get(id) != null) {
                result.put(id, cache.get(id));
            }
        }
        return result;
    }

    /** 供应到期天数（按供应 id，从今天到供应信息中的到期日 expirydate），没有到期日的不在其中 */
    public static Map<Long, Integer> getInventoryExpireMap(List<StdInvResult> stdInvResults, Object option) {
        Map<Long, Integer> result = new HashMap<>(stdInvResults.size());
        // Days since the epoch in UTC, from integer division by milliseconds per day.
        long today = System.currentTimeMillis() / 86400000L;
        for (StdInvResult inv : stdInvResults) {
            Object expiry = inv.getInvInfo().get("expirydate");
            Object id = inv.getInvInfo().get("id");
            if (expiry instanceof Date && id instanceof Number) {
                // Whole-day difference. An expiry on epoch day 19010 with today on 19000 gives 10,
                // and a past date gives a negative count. Rows whose id is not a Number or whose
                // expiry is not a Date are skipped.
                result.put(((Number) id).longValue(), (int) (((Date) expiry).getTime() / 86400000L - today));
            }
        }
        return result;
    }

    /** 总量预留：预留记录指向总量行（aggregateid），无明细供应 */
    public static void createAggregateReserveRecord(EntryReserveResult entryResult, ReserveContext context,
            List<DynamicObject> records, List<StdInvResult> stdInvResults, Map<Long, Integer> expireMap) {
        for (StdInvResult inv : stdInvResults) {
            DynamicObject record = newRecord(entryResult, context, inv, expireMap);
            // Aggregate records point at the aggregate entity with zero balance ids; the aggregate
            // row itself is carried in aggregateid by newRecord.
            record.set("bal_obj", "msmod_reserveaggre");
            record.set("bal_id", 0L);
            record.set("bal_entryid", 0L);
            records.add(record);
        }
    }

    /** 明细预留：预留记录指向供应行（bal_obj/bal_id/bal_entryid），带供应单据编号 */
    public static void createDetailReserveRecord(EntryReserveResult entryResult, ReserveContext context,
            List<DynamicObject> records, List<StdInvResult> stdInvResults, Map<Object, DynamicObject> supInfoMap,
            Map<Long, Integer> expireMap) {
        for (StdInvResult inv : stdInvResults) {
            DynamicObject record = newRecord(entryResult, context, inv, expireMap);
            Map<String, Object> invInfo = inv.getInvInfo();
            record.set("bal_obj", invInfo.get("source_bal_obj"));
            record.set("bal_id", invInfo.get("id"));
            // Supply rows without an entry id use their own id as the entry id.
            record.set("bal_entryid", invInfo.get("entryid") == null ? invInfo.get("id") : invInfo.get("entryid"));
            DynamicObject sup = supInfoMap == null ? null : supInfoMap.get(invInfo.get("id"));
            // The supply bill number is copied only when the supply document was loaded and has a
            // billno property.
            if (sup != null && sup.containsProperty("billno")) {
                record.set("s_billnum", sup.getString("billno"));
            }
            records.add(record);
        }
    }

    private static DynamicObject newRecord(EntryReserveResult entryResult, ReserveContext context, StdInvResult inv,
            Map<Long, Integer> expireMap) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
        Map<String, Object> invInfo = inv.getInvInfo();
        record.set("bill_obj", context.getBillObj());
        record.set("bill_id", context.getBillId());
        record.set("bill_no", context.getBillNo());
        record.set("billentry_id", context.getBillEntryId(entryResult.getEntryId()));
        record.set("billentry_seq", entryResult.getSeq());
        // A missing aggregate id is stored as 0.
        record.set("aggregateid", invInfo.get("aggid") == null ? 0L : invInfo.get("aggid"));
        record.set("ispredict", inv.isPredict());
        record.set("reserve_scheme", context.getScheme() == null ? null : context.getScheme().getPkValue());
        record.set("reservetype", context.getReserveType());
        // Method 1 when the entry has no reserve object, 2 when it has one.
        record.set("reservemethod", entryResult.getReserveObj() == null ? "1" : "2");
        record.set("reserveobjtype", entryResult.getReserveObjTypeId());
        record.set("reserveobj", entryResult.getReserveObj());
        record.set("s_materiel", invInfo.get("materiel"));
        record.set("s_unit", invInfo.get("unit"));
        record.set("s_baseunit", invInfo.get("baseunit"));
        record.set("s_unit2nd", invInfo.get("unit2nd"));
        record.set("base_qty", inv.getBaseQty());
        record.set("qty", inv.getQty());
        record.set("qty2nd", inv.getQty2nd());
        Object id = invInfo.get("id");
        // The expiry date is stored only for supplies that getInventoryExpireMap could map, that
        // is, ones with a numeric id and a Date expiry.
        if (expireMap != null && id instanceof Number && expireMap.get(((Number) id).longValue()) != null) {
            record.set("expiredate", invInfo.get("expirydate"));
        }
        // Unlike ReleaseRecordHelper, each record reads the user and the time again.
        record.set("creater", RequestContext.get().getCurrUserId());
        record.set("create_date", new Date());
        return record;
    }

    /** 查询字段：映射的业务字段中单据上有的（取第一段），加 id */
    public static String getNeedSelectFields(Collection<String> fields, MainEntityType type) {
        // A LinkedHashSet keeps id first, preserves the caller's order and drops duplicate fields.
        Set<String> select = new LinkedHashSet<>(fields.size() + 1);
        select.add("id");
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            // For a path such as entry.qty, only the first segment is checked against the bill,
            // but the full path is selected.
            String first = field.split("\\.")[0];
            // A field is kept when its first segment is either a property of the main entity or
            // the name of one of its entities.
            if (type.findProperty(first) != null || type.getAllEntities().containsKey(first)) {
                select.add(field);
            }
        }
        return String.join(",", select);
    }

    /** 删除预留记录：冲回余额表的预留数量，再删除记录（解除时记下的 REMOVE 操作记录随之删除） */
    public static void removeReserveRecord(List<DynamicObject> records) {
        // An empty list returns before any balance update or delete is attempted.
        if (records.isEmpty()) {
            return;
        }
        List<DynamicObject> balRecords = new ArrayList<>(records.size());
        List<Object> ids = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
            // Predicted records and records with zero base quantity never reserved any balance, so
            // they are not reversed.
            if (!record.getBoolean("ispredict") && record.getBigDecimal("base_qty").compareTo(BigDecimal.ZERO) != 0) {
                balRecords.add(ReserveRecordHandler.toBalRecord(record, BigDecimal.ONE));
            }
        }
        // The balance is reversed before the records are deleted.
        BalanceHelper.removeReservedBalance(balRecords);
        DeleteServiceHelper.delete(RESERVE_RECORD, new QFilter("id", "in", ids).toArray());
        // The remove operation records are cleaned up only when the current thread marked the
        // operation type as remove.
        if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
            ReserveService.deleteRemoveOpRecordByReserveRecord(records);
        }
    }
}
