/*
 * Holds three scheduled maintenance jobs for reservations: releasing expired reserve records,
 * folding pending high-heat balance rows into reserve-record processing, and moving operation logs
 * older than thirty days into a history entity. Each job queries its rows, builds new dynamic
 * objects from them, then hands them to ReserveRecordHandler or saves and deletes them directly.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;

/**
 * 预留后台任务：到期预留自动释放、高热预留准备表合并、操作日志结转
 */
public class AutoTaskHelper {

    private AutoTaskHelper() {
    }

    /** 到期日已过且仍有数量的预留记录全部终止释放（autorelease） */
    public static void autoReleaseReserveRecord() {
        // Marks the operation type in the thread cache before release so that code running later
        // on this thread can read it.
        ThreadCache.put("ReserveOpType", "autorelease");
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        // Selects records whose expiry date is before now and that still hold a positive base
        // quantity.
        for (DynamicObject record : QueryServiceHelper.query("msmod_reserve_record",
                "id,bill_obj,bill_id,billentry_id,bill_no,bal_obj,bal_id,aggregateid,base_qty,qty,qty2nd",
                new QFilter("expiredate", "<", new Date()).and("base_qty", ">", BigDecimal.ZERO).toArray())) {
            DynamicObject release = (DynamicObject) dt.createInstance();
            release.set("reserve_record", record.getLong("id"));
            release.set("bill_obj", record.get("bill_obj"));
            release.set("billid", record.get("bill_id"));
            release.set("entryid", record.get("billentry_id"));
            release.set("billno", record.get("bill_no"));
            release.set("balobj", record.get("bal_obj"));
            release.set("balid", record.get("bal_id"));
            release.set("aggregateid", record.get("aggregateid"));
            // The full remaining quantities are released, so each matched record is emptied rather
            // than partly reduced.
            release.set("base_qty", record.getBigDecimal("base_qty"));
            release.set("qty", record.getBigDecimal("qty"));
            release.set("qty2nd", record.getBigDecimal("qty2nd"));
            release.set("release_type", "autorelease");
            release.set("op", "autoTask");
            releaseList.add(release);
        }
        // Called even when nothing matched, with an empty list.
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }

    /** 高热准备表（msmod_reserve_bal_sp）中待处理（INIT）的预留数量记入余额表，然后删除 */
    public static void dealHighHotTask() {
        DynamicObject[] spRows = BusinessDataServiceHelper.load("msmod_reserve_bal_sp",
                "id,balancename,invid,baseqty,qty,qty2nd,reserverecordid", new QFilter("opstatus", "=", "INIT").toArray());
        if (spRows.length == 0) {
            return;
        }
        List<DynamicObject> balRecords = new ArrayList<>(spRows.length);
        List<Object> ids = new ArrayList<>(spRows.length);
        for (DynamicObject sp : spRows) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
            // The built record reuses the reserve record's id from the staging row and points at
            // the balance row through bal_obj and bal_id.
            record.set("id", sp.get("reserverecordid"));
            record.set("bal_obj", sp.getString("balancename"));
            record.set("bal_id", sp.getLong("invid"));
            record.set("base_qty", sp.getBigDecimal("baseqty"));
            record.set("qty", sp.getBigDecimal("qty"));
            record.set("qty2nd", sp.getBigDecimal("qty2nd"));
            balRecords.add(record);
            ids.add(sp.getPkValue());
        }
        // The high-heat transaction id is lifted out of the thread cache for the duration of the
        // release call.
        Object transId = ThreadCache.get("reserveHighHotTransId");
        ThreadCache.remove("reserveHighHotTransId");
        try {
            ReserveRecordHandler.releaseReserveRecord(balRecords);
        } finally {
            // Runs in finally, so the caller's transaction id is put back even when the release
            // throws.
            if (transId != null) {
                ThreadCache.put("reserveHighHotTransId", transId);
            }
        }
        // Deletion happens only after the release returns; if it throws, the staging rows stay
        // INIT and are picked up on the next run.
        DeleteServiceHelper.delete("msmod_reserve_bal_sp", new QFilter("id", "in", ids).toArray());
    }

    /** 结转三十天前的预留操作日志到历史表（msmod_reserve_oplog_his） */
    public static void autoCarryReserveOpLog() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is thirty days before now. Example: a run at noon on the 31st moves logs
        // created before noon on the 1st.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        QFilter filter = new QFilter("createdate", "<", cal.getTime());
        // Loads ids only, to learn which logs are old enough.
        DynamicObject[] logs = BusinessDataServiceHelper.load("msmod_reserve_oplog", "id", filter.toArray());
        if (logs.length == 0) {
            return;
        }
        // Reloads those logs by primary key with the full entity type so that every property is
        // present for copying.
        logs = BusinessDataServiceHelper.load(Arrays.stream(logs).map(DynamicObject::getPkValue).toArray(),
                MetadataServiceHelper.getDataEntityType("msmod_reserve_oplog"));
        DynamicObject[] his = new DynamicObject[logs.length];
        for (int i = 0; i < logs.length; i++) {
            his[i] = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog_his");
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : logs[i].getDataEntityType().getProperties()) {
                // Everything except id is copied, so each history row receives its own new
                // identity when saved.
                if (!"id".equals(p.getName())) {
                    his[i].set(p.getName(), logs[i].get(p.getName()));
                }
            }
        }
        SaveServiceHelper.save(his);
        // Deletes with the same filter and the same fixed cutoff date, after the history rows have
        // been saved.
        DeleteServiceHelper.delete("msmod_reserve_oplog", filter.toArray());
    }
}
