/*
 * Turns a batch of reserve records that are being removed into release records of type remove, and
 * saves them all in one call. Each release copies the record's bill, balance, aggregate and
 * quantity references, so it keeps the quantity the record held at the moment it was removed.
 * Whether the release is marked deleted is decided by the caller's flag for the whole batch.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 释放记录（msmod_release_record）的生成
 */
public class ReleaseRecordHelper {

    private ReleaseRecordHelper() {
    }

    /**
     * 为解除的预留记录各记一条解除（remove）类型的释放记录，数量为记录解除时的数量；deleted 时记为已删除
     */
    public static void createByReserveRecord(List<DynamicObject> records, boolean deleted) {
        List<DynamicObject> releaseList = new ArrayList<>(records.size());
        // The user and the timestamp are read once, so every release in the batch shares the same
        // creator and create date.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject record : records) {
            DynamicObject release = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
            release.set("reserve_record", record.getPkValue());
            release.set("release_type", "remove");
            // Reference fields may hold a loaded DynamicObject or a bare id; pk reduces both to
            // the id.
            release.set("bill_obj", pk(record.get("bill_obj")));
            release.set("billid", record.get("bill_id"));
            release.set("entryid", record.get("billentry_id"));
            release.set("billno", record.get("bill_no"));
            release.set("balobj", pk(record.get("bal_obj")));
            release.set("balid", record.get("bal_id"));
            release.set("aggregateid", record.get("aggregateid"));
            release.set("base_qty", record.getBigDecimal("base_qty"));
            release.set("qty", record.getBigDecimal("qty"));
            release.set("qty2nd", record.getBigDecimal("qty2nd"));
            // The operation name comes from the thread cache, so it is only filled when an earlier
            // step of this request has put ReserveOpName there.
            release.set("op", ThreadCache.get("ReserveOpName"));
            release.set("deletestatus", deleted ? "1" : "0");
            release.set("creater", userId);
            release.set("create_date", now);
            releaseList.add(release);
        }
        // An empty input list produces no save call at all.
        if (!releaseList.isEmpty()) {
            SaveServiceHelper.save(releaseList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the primary key for a DynamicObject and passes any other value, including null,
     * through unchanged.
     */
    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
