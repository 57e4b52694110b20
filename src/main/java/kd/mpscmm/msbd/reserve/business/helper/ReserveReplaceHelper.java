/*
 * Moves reservations from upstream request entries to the downstream bill entries linked to them
 * through conversion rules. reserveReplace works out, per downstream entry, how much base quantity
 * to take from each upstream reserve record and passes that batch to
 * ReserveService.reserveReplaceInter. doNewTransAndReserveRecord creates the receiving reserve
 * records and the before/after links from those same parameter maps, whose keys (recordId,
 * transBill, transBillId, transBillEntryId and the quantities) are what connects the two steps.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 预留转移（预留替换）：下游单据按 BOTP 关联把上游需求的预留记录转到自己名下。
 * 转出的记录终止释放转移数量，转入单据生成新的预留记录，并记转移关系（msmod_reservetrans）。
 */
public class ReserveReplaceHelper {

    private ReserveReplaceHelper() {
    }

    /** 单据各分录按其数量（预留释放映射的 entryentity.baseqty）从上游分录的预留记录中转移 */
    public static void reserveReplace(String billName, List<Object> ids) {
        // A release-bill mapping is required; without one this throws before any bill is loaded.
        ColsMap colsMap = ColsMapHelper.findReleaseBillColMap(billName);
        String entryKey = colsMap.getByBalCol("entryentity");
        // The mapped value is a path. Only the part after its last dot is used to read the entry,
        // so "billentry.baseqty" reads baseqty.
        String baseQtyField = colsMap.getByBalCol("entryentity.baseqty");
        List<Map<String, Object>> params = new ArrayList<>(8);
        // Keeps what has already been taken per upstream record across all bills and entries in
        // this call, so two downstream entries never take the same quantity twice.
        Map<Long, BigDecimal> takenQty = new HashMap<>(8);
        for (Object id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, billName);
            if (bill == null) {
                continue;
            }
            List<Long> entryIds = new ArrayList<>(8);
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // Entry primary keys are cast to Long, so this assumes long entry ids.
                entryIds.add((Long) entry.getPkValue());
            }
            // The result is keyed by downstream entry id and holds the upstream entry ids it was
            // converted from.
            Map<Object, List<Object>> upEntryIds = ReserveHelper.getBotpUpPath4EntryId(billName, entryKey,
                    entryIds.toArray(new Long[0]), new Long[] {(Long) bill.getPkValue()});
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                List<Object> srcEntryIds = upEntryIds.get(entry.getPkValue());
                // The absolute value is used, so negative downstream quantities still take a
                // positive amount.
                BigDecimal need = entry.getBigDecimal(baseQtyField.substring(baseQtyField.lastIndexOf('.') + 1)).abs();
                // Entries with no upstream link or with zero quantity are skipped.
                if (srcEntryIds == null || srcEntryIds.isEmpty() || need.signum() == 0) {
                    continue;
                }
                for (DynamicObject record : QueryServiceHelper.query("msmod_reserve_record",
                        "id,bal_obj,bal_id,base_qty,qty,qty2nd", new QFilter("billentry_id", "in", srcEntryIds)
                                .and("base_qty", ">", BigDecimal.ZERO).toArray(), "id")) {
                    if (need.signum() == 0) {
                        break;
                    }
                    // The amount left is the record's base quantity minus what earlier entries in
                    // this call already took.
                    BigDecimal left = record.getBigDecimal("base_qty")
                            .subtract(takenQty.getOrDefault(record.getLong("id"), BigDecimal.ZERO));
                    if (left.signum() <= 0) {
                        continue;
                    }
                    // Example: an entry needing 10 against records of 6 and 8 takes 6, then 4; the
                    // second record keeps 4 for later entries.
                    BigDecimal take = need.min(left);
                    need = need.subtract(take);
                    takenQty.merge(record.getLong("id"), take, BigDecimal::add);
                    Map<String, Object> param = new HashMap<>(12);
                    param.put("recordId", record.getLong("id"));
                    param.put("supObj", record.getString("bal_obj"));
                    param.put("supId", record.getLong("bal_id"));
                    param.put("transBill", billName);
                    param.put("transBillId", bill.getPkValue());
                    param.put("transBillEntryId", entry.getPkValue());
                    param.put("base_qty", take);
                    // Other quantities are scaled in proportion to the share of base quantity
                    // taken.
                    param.put("qty", ratio(take, record, "qty"));
                    param.put("qty2nd", ratio(take, record, "qty2nd"));
                    params.add(param);
                }
            }
        }
        if (!params.isEmpty()) {
            // A single call carries every transfer from all bills, and it is skipped when nothing
            // was taken.
            ReserveService.reserveReplaceInter(params);
        }
    }

    private static BigDecimal ratio(BigDecimal take, DynamicObject record, String field) {
        BigDecimal base = record.getBigDecimal("base_qty");
        // Example: base 8, qty 16, take 4 gives 4 × 16 / 8 = 8, kept to ten decimals with half-up
        // rounding; a zero base gives zero.
        return base.signum() == 0 ? BigDecimal.ZERO
                : take.multiply(record.getBigDecimal(field)).divide(base, 10, java.math.RoundingMode.HALF_UP);
    }

    /**
     * 转入单据的新预留记录（复制转出记录的供应信息，数量为转移数量）与转移关系
     */
    public static void doNewTransAndReserveRecord(List<Map<String, Object>> params, Map<Object, Map<Object, Object>> tranSupMap,
            Map<String, Set<Long>> supInfoMap, Map<Object, DynamicObject> recordDynaMap) {
        List<DynamicObject> afterRecords = new ArrayList<>(params.size());
        List<Object[]> links = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // Parameters whose source record is missing from the preloaded map are skipped and get
            // no new record and no link.
            DynamicObject before = recordDynaMap.get(param.get("recordId"));
            if (before == null) {
                continue;
            }
            DynamicObject after = ReserveRecordHandler.toBalRecord(before, BigDecimal.ONE);
            // Clearing the id makes the new record separate from the source record.
            after.set("id", null);
            for (String field : new String[] {"s_materiel", "s_unit", "s_baseunit", "s_unit2nd", "s_billnum",
                    "reservetype", "reservemethod", "creater"}) {
                // Reference fields are stored by primary key; plain values are copied as they are.
                after.set(field, before.get(field) instanceof DynamicObject
                        ? ((DynamicObject) before.get(field)).getPkValue() : before.get(field));
            }
            String transBill = (String) param.get("transBill");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.get("transBillId"), transBill);
            after.set("bill_obj", transBill);
            after.set("bill_id", param.get("transBillId"));
            after.set("billentry_id", param.get("transBillEntryId"));
            // The bill number is filled only when the receiving bill loads and has a billno
            // property.
            after.set("bill_no", bill != null && bill.containsProperty("billno") ? bill.getString("billno") : null);
            after.set("base_qty", param.get("base_qty"));
            after.set("qty", param.get("qty"));
            after.set("qty2nd", param.get("qty2nd"));
            after.set("create_date", new java.util.Date());
            afterRecords.add(after);
            // Keeps the parameter, the source record's key and the new record together, so that
            // each link row can be built after creation.
            links.add(new Object[] {param, before.getPkValue(), after});
        }
        // Must run before the link rows are built, because afrecordid is read from the new
        // records' primary keys after this call.
        ReserveRecordHandler.createReserveRecord(afterRecords);
        DynamicObject[] trans = new DynamicObject[links.size()];
        for (int i = 0; i < links.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> param = (Map<String, Object>) links.get(i)[0];
            // One link row per kept parameter, in the same order as the new records.
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("msmod_reservetrans"));
            row.set("billid", param.get("transBillId"));
            row.set("transbill", param.get("transBill"));
            row.set("billentryid", param.get("transBillEntryId"));
            row.set("bfrecordid", links.get(i)[1]);
            row.set("afrecordid", ((DynamicObject) links.get(i)[2]).getPkValue());
            trans[i] = row;
        }
        SaveServiceHelper.save(trans);
    }
}
