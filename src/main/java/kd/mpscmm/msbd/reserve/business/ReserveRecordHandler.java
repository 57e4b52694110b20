/*
 * Keeps reserve records and balance-table reserved quantities in step. New records update the
 * balance tables first and are saved after. Release and its undo forms all start from
 * moveRecordQty, which changes the remaining quantities on the referenced reserve records. It
 * saves those records and returns temporary balance records with signed quantities. writeBack
 * groups the temporary records by balance table and applies them, skipping predicted supply. The
 * release records are then saved, marked deleted or removed. Every path ends with a reserve
 * operation log entry.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;

/**
 * 预留记录处理：生成预留记录并占用余额表的预留数量，释放/反释放（改预留记录剩余数量与余额表预留数量，
 * 记释放记录 msmod_release_record），解除预留。每步记预留操作日志。
 */
public class ReserveRecordHandler {

    private static final String RESERVE_RECORD = ReserveRecordHelper.RESERVE_RECORD;
    private static final String RELEASE_RECORD = "msmod_release_record";

    private ReserveRecordHandler() {
    }

    /** 生成预留记录：先按记录占用余额表（检查负数），再保存记录 */
    public static void createReserveRecord(Collection<DynamicObject> records) {
        createReserveRecord(records, false);
    }

    /**
     * Behaves exactly like createReserveRecord.
     */
    public static void createReserveRecordNew(List<DynamicObject> records) {
        createReserveRecord(records, false);
    }

    /** 供应模型未启用预留时：余额表按明细回写，不经总量与高热 */
    public static void createReserveRecordNotSup(List<DynamicObject> records) {
        createReserveRecord(records, true);
    }

    private static void createReserveRecord(Collection<DynamicObject> records, boolean notSup) {
        // An empty collection writes, saves and logs nothing.
        if (records.isEmpty()) {
            return;
        }
        // Predicted records are left out of the balance update, but all records are saved below.
        // Grouping by bal_obj gives one write-back per balance table, with the negative check on.
        for (Map.Entry<String, List<DynamicObject>> entry : groupByBal(realRecords(records)).entrySet()) {
            if (notSup) {
                BalanceHelper.writeBackDetailBalNotSup(entry.getKey(), entry.getValue(),
                        BalanceHelper.provideColsMapNew(entry.getValue(), entry.getKey()), true);
            } else {
                BalanceHelper.writeBackBalQty(entry.getKey(), entry.getValue(),
                        BalanceHelper.provideColsMapNew(entry.getValue(), entry.getKey()), true);
            }
        }
        // Saved only after every balance table is updated, so an error in the write-back stops
        // before any record is stored.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        ReserveOpLogHelper.createNewLogByRecord(records, false);
    }

    /**
     * 释放：按释放记录减少预留记录的剩余数量（不得为负），冲减余额表的预留数量，保存释放记录
     */
    public static void reserveReleaseQty(List<DynamicObject> releaseRecords) {
        if (releaseRecords.isEmpty()) {
            return;
        }
        // Sign -1 lowers the remaining quantities and returns balance records with negative
        // amounts, so the write-back reduces the reserved quantities.
        List<DynamicObject> balRecords = moveRecordQty(releaseRecords, BigDecimal.ONE.negate());
        releaseReserveRecord(balRecords);
        for (DynamicObject release : releaseRecords) {
            // A blank delete status defaults to "0"; a value that is already set is kept.
            if (StringUtils.isEmpty(release.getString("deletestatus"))) {
                release.set("deletestatus", "0");
            }
            release.set("creater", RequestContext.get().getCurrUserId());
            release.set("create_date", new java.util.Date());
        }
        SaveServiceHelper.save(releaseRecords.toArray(new DynamicObject[0]));
        ReserveOpLogHelper.createNewLogByReleaseRecord(releaseRecords);
    }

    public static void unDoReserveReleaseQty(List<DynamicObject> releaseRecords) {
        unDoReserveReleaseQty(releaseRecords, false);
    }

    /**
     * 撤销释放（按给出的释放数量）：加回预留记录剩余数量，重新占用余额表（checkNegative 时检查负数），
     * 给出的释放记录中已保存的删除
     */
    public static void unDoReserveReleaseQty(List<DynamicObject> releaseRecords, boolean checkNegative) {
        if (releaseRecords.isEmpty()) {
            return;
        }
        // Sign +1 restores the released amounts to the reserve records and the balance tables.
        List<DynamicObject> balRecords = moveRecordQty(releaseRecords, BigDecimal.ONE);
        writeBack(balRecords, checkNegative);
        List<Object> stored = new ArrayList<>(releaseRecords.size());
        for (Object pk : pks(releaseRecords)) {
            // A null or zero key marks a release record that was never stored, so it has nothing
            // to delete.
            if (pk != null && !Long.valueOf(0L).equals(pk)) {
                stored.add(pk);
            }
        }
        if (!stored.isEmpty()) {
            DeleteServiceHelper.delete(RELEASE_RECORD, new QFilter("id", "in", stored).toArray());
        }
        ReserveOpLogHelper.createNewLogByRecord(balRecords, false);
    }

    /**
     * 反释放已保存的释放记录：加回预留记录、重新占用余额表，释放记录标记删除（deletestatus=1）；
     * 回滚时（rollback）释放记录直接删除
     */
    public static void unReleaseReserveQty(List<DynamicObject> releaseRecords, boolean checkNegative, boolean rollback) {
        if (releaseRecords.isEmpty()) {
            return;
        }
        List<DynamicObject> balRecords = moveRecordQty(releaseRecords, BigDecimal.ONE);
        writeBack(balRecords, checkNegative);
        if (rollback) {
            // Rollback removes the release rows; otherwise they are kept with deletestatus "1".
            DeleteServiceHelper.delete(RELEASE_RECORD, new QFilter("id", "in", pks(releaseRecords)).toArray());
        } else {
            for (DynamicObject release : releaseRecords) {
                release.set("deletestatus", "1");
            }
            SaveServiceHelper.save(releaseRecords.toArray(new DynamicObject[0]));
        }
        ReserveOpLogHelper.createNewLogByRecord(balRecords, false);
    }

    /** 释放回滚：加回预留记录、重新占用余额表，删除释放记录 */
    public static void releaseReserveRollBackQty(List<DynamicObject> releaseRecords) {
        if (releaseRecords.isEmpty()) {
            return;
        }
        List<DynamicObject> balRecords = moveRecordQty(releaseRecords, BigDecimal.ONE);
        writeBack(balRecords, false);
        DeleteServiceHelper.delete(RELEASE_RECORD, new QFilter("id", "in", pks(releaseRecords)).toArray());
        ReserveOpLogHelper.createNewLogByRecord(balRecords, false);
    }

    /** 按记录的数量回写余额表预留数量（数量为负即冲减），不检查负数 */
    public static void releaseReserveRecord(List<DynamicObject> records) {
        writeBack(records, false);
    }

    /** 解除需求单据（分录）的预留；billObj 不为空时只解除该需求单据的，writeRelease 时记解除的释放记录 */
    public static void reserveRemoveByBillId(Object billId, Object entryId, String billObj, boolean writeRelease) {
        QFilter filter = new QFilter("bill_id", "=", billId);
        // A null or zero entry id removes reservations for the whole bill.
        if (entryId != null && !Long.valueOf(0L).equals(entryId)) {
            filter = filter.and("billentry_id", "=", entryId);
        }
        if (StringUtils.isNotEmpty(billObj)) {
            filter = filter.and("bill_obj", "=", billObj);
        }
        // Only ids are loaded; removeReserveRecord gets these objects.
        remove(Arrays.asList(BusinessDataServiceHelper.load(RESERVE_RECORD, "id", filter.toArray())), writeRelease);
    }

    /** 解除这些需求单据的全部预留 */
    public static void batchReserveRemoveByBillId(Set<Object> billIds) {
        if (billIds.isEmpty()) {
            return;
        }
        // Release records are always written here.
        remove(Arrays.asList(BusinessDataServiceHelper.load(RESERVE_RECORD, "id",
                new QFilter("bill_id", "in", billIds).toArray())), true);
    }

    /** 解除查询出的预留记录（行的 id 为预留记录 id） */
    public static void reserveRemoveByRecordList(DynamicObjectCollection records) {
        List<Object> ids = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.get("id"));
        }
        remove(Arrays.asList(BusinessDataServiceHelper.load(RESERVE_RECORD, "id",
                new QFilter("id", "in", ids).toArray())), true);
    }

    /** 需求分录尚有数量的预留记录 */
    public static DynamicObjectCollection getReserveData(Object billId, Object entryId) {
        // Only records with remaining base_qty above zero are returned. A null entryId covers
        // every entry of the bill.
        QFilter filter = new QFilter("bill_id", "=", billId).and("base_qty", ">", BigDecimal.ZERO);
        if (entryId != null) {
            filter = filter.and("billentry_id", "=", entryId);
        }
        return ReserveRecordHelper.queryReserveRecordList(filter);
    }

    private static void remove(List<DynamicObject> records, boolean writeRelease) {
        if (records.isEmpty()) {
            return;
        }
        // remove works on its own copy of the list.
        List<DynamicObject> list = new ArrayList<>(records);
        ReserveRecordHelper.removeReserveRecord(list);
        ReserveOpLogHelper.createNewLogByRecord(list, true);
        if (writeRelease) {
            ReleaseRecordHelper.createByReserveRecord(list, false);
        }
    }

    /**
     * 按释放记录（reserve_record 与数量）改预留记录剩余数量：sign 为 -1 减少，1 加回；减少后为负时报错。
     * 返回回写余额表用的记录（数量为 sign 乘释放数量，余额表信息取自预留记录）
     */
    private static List<DynamicObject> moveRecordQty(List<DynamicObject> releaseRecords, BigDecimal sign) {
        // All referenced reserve records load in one cache call, keyed by the release records'
        // reserve_record values.
        Map<Object, DynamicObject> stored = BusinessDataServiceHelper.loadFromCache(pkOfRecords(releaseRecords).toArray(),
                RESERVE_RECORD);
        Map<Object, DynamicObject> changed = new LinkedHashMap<>(stored.size());
        List<DynamicObject> balRecords = new ArrayList<>(releaseRecords.size());
        for (DynamicObject release : releaseRecords) {
            Object recordId = release.getLong("reserve_record");
            // A record already changed in this call is reused, so several releases on one record
            // build up. Example: remaining 10, releases of 3 and 4 with sign -1 give 7, then 3.
            DynamicObject record = changed.containsKey(recordId) ? changed.get(recordId) : stored.get(recordId);
            if (record == null) {
                // A release whose reserve record does not load is skipped and produces no balance
                // record.
                continue;
            }
            BigDecimal baseQty = release.getBigDecimal("base_qty").multiply(sign);
            BigDecimal qty = release.getBigDecimal("qty").multiply(sign);
            BigDecimal qty2nd = release.getBigDecimal("qty2nd").multiply(sign);
            record.set("base_qty", record.getBigDecimal("base_qty").add(baseQty));
            record.set("qty", record.getBigDecimal("qty").add(qty));
            record.set("qty2nd", record.getBigDecimal("qty2nd").add(qty2nd));
            // Only base_qty is checked. Example: remaining 10 and a release of 12 gives -2, which
            // throws before anything in this call is saved.
            if (record.getBigDecimal("base_qty").signum() < 0) {
                throw new KDBizException(ResManager.loadKDString("释放数量大于预留记录的剩余数量。", "ReserveRecordHandler_6",
                        "mpscmm-mscommon-reserve"));
            }
            changed.put(recordId, record);
            // The copy is made with sign 1, then its quantities are replaced by the signed release
            // amounts. The balance therefore moves by the released amount, not by the record's new
            // remainder.
            DynamicObject balRecord = toBalRecord(record, BigDecimal.ONE);
            balRecord.set("base_qty", baseQty);
            balRecord.set("qty", qty);
            balRecord.set("qty2nd", qty2nd);
            balRecords.add(balRecord);
        }
        if (!changed.isEmpty()) {
            // Each changed record is saved once, after all releases are applied.
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
        return balRecords;
    }

    /** 回写余额表用的记录：预留记录的余额表与需求信息，数量乘 sign（未保存） */
    public static DynamicObject toBalRecord(DynamicObject record, BigDecimal sign) {
        // A fresh, unsaved object that also copies the record's id, so groupByBal and the
        // write-back can trace it back to the reserve record.
        DynamicObject balRecord = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
        for (String field : new String[] {"bal_obj", "bill_obj"}) {
            Object value = record.get(field);
            // Reference fields are reduced to their keys.
            balRecord.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        for (String field : new String[] {"id", "bal_id", "bal_entryid", "aggregateid", "ispredict", "bill_id",
                "bill_no", "billentry_id", "billentry_seq"}) {
            balRecord.set(field, record.get(field));
        }
        Object scheme = record.get("reserve_scheme");
        balRecord.set("reserve_scheme", scheme instanceof DynamicObject ? ((DynamicObject) scheme).getPkValue() : scheme);
        balRecord.set("base_qty", record.getBigDecimal("base_qty").multiply(sign));
        balRecord.set("qty", record.getBigDecimal("qty").multiply(sign));
        balRecord.set("qty2nd", record.getBigDecimal("qty2nd").multiply(sign));
        return balRecord;
    }

    private static void writeBack(List<DynamicObject> balRecords, boolean checkNegative) {
        for (Map.Entry<String, List<DynamicObject>> entry : groupByBal(realRecords(balRecords)).entrySet()) {
            BalanceHelper.writeBackBalQty(entry.getKey(), entry.getValue(),
                    BalanceHelper.provideColsMapNew(entry.getValue(), entry.getKey()), checkNegative);
        }
    }

    /** 预测供应（ispredict）没有余额表行，不回写 */
    private static List<DynamicObject> realRecords(Collection<DynamicObject> records) {
        List<DynamicObject> result = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            // Predicted supply has no balance-table row, so it is kept out of every write-back.
            if (!record.getBoolean("ispredict")) {
                result.add(record);
            }
        }
        return result;
    }

    private static Map<String, List<DynamicObject>> groupByBal(List<DynamicObject> records) {
        Map<String, List<DynamicObject>> group = new HashMap<>(4);
        for (DynamicObject record : records) {
            Object bal = record.get("bal_obj");
            // A reference bal_obj is keyed by its primary key as a string; otherwise the field's
            // string value is the key.
            String balName = bal instanceof DynamicObject ? String.valueOf(((DynamicObject) bal).getPkValue())
                    : record.getString("bal_obj");
            group.computeIfAbsent(balName, k -> new ArrayList<>(8)).add(record);
        }
        return group;
    }

    private static List<Object> pks(List<DynamicObject> objs) {
        List<Object> pks = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    private static List<Object> pkOfRecords(List<DynamicObject> releaseRecords) {
        List<Object> pks = new ArrayList<>(releaseRecords.size());
        for (DynamicObject release : releaseRecords) {
            // reserve_record is read as a long, matching the keys used to look records up in
            // moveRecordQty.
            pks.add(release.getLong("reserve_record"));
        }
        return pks;
    }
}
