/*
 * Builds `msmod_reserve_oplog` entries from three kinds of records: reserve records, release
 * records and replace records. Each kind reads its own field names. Each batch is saved with a
 * single `SaveServiceHelper.save` call, and the save is skipped when nothing was built. Operation
 * name and type come from the `ThreadCache` keys `ReserveOpName` and `ReserveOpType`, so they must
 * be set earlier on the same thread or the log stores null. When
 * `ReserveAggregateHelper.isAggregate()` is true, a reserve or release record can yield two
 * entries: one against `msmod_reserveaggre` keyed by `aggregateid`, and one against its balance
 * object.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

public class ReserveOpLogHelper {

    private static final Log log = LogFactory.getLog(ReserveOpLogHelper.class);
    
    /**
     * The date, user and trace id are captured once, so every entry in the batch shares them. When
     * `isNegate` is true, all three quantities are logged with flipped signs; for example,
     * `base_qty` 10 is logged as -10.
     */
    public static void createNewLogByRecord(Collection<DynamicObject> records, boolean isNegate) {
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String traceId = RequestContext.get().getTraceId();
        // 业务日志
        if (ReserveAggregateHelper.isAggregate()) {
            List<DynamicObject> logList = new ArrayList<>(8);
            for (DynamicObject record : records) {
                // 聚合操作记录，可能存在空值
                if (record.getLong("aggregateid") != 0) {
                    logList.add(buildLogObjByReserveRecord(isNegate, date, userId, record, true, traceId));
                }
                if (record.getLong("bal_id") != 0) {
                    logList.add(buildLogObjByReserveRecord(isNegate, date, userId, record, false, traceId));
                }
            }
            if (logList.size() > 0) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
            }
        } else {
            // In this branch every record yields exactly one balance-side entry. Zero quantities
            // are not skipped here, unlike in the release and replace paths.
            DynamicObject[] logArr = new DynamicObject[records.size()];
            int i = 0;
            for (DynamicObject record : records) {
                logArr[i] = buildLogObjByReserveRecord(isNegate, date, userId, record, false, traceId);
                i++;
            }
            // When `i` is zero the collection was empty, and no save is issued.
            if (i > 0) {
                SaveServiceHelper.save(logArr);
            }
        }
    }

    /**
     * 生成日志记录
     * 
     * @param isNegate 是否取反数量
     * @param date 创建时间
     * @param userId 当前用户
     * @param record 预留处理记录
     * @param isAgg 是否是聚合维度处理
     * @return 日志记录
     */
    private static DynamicObject buildLogObjByReserveRecord(boolean isNegate, Date date, long userId, DynamicObject record, boolean isAgg, String traceId) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        logObj.set("reserveid", record.getLong("id"));
        logObj.set("creater", userId);
        logObj.set("createdate", date);
        logObj.set("traceid", traceId);
        // 预留经过后端处理成枚举，所以值为基础资料，需要取number
        if (record.get("bill_obj") instanceof DynamicObject) {
            logObj.set("billobj", record.getDynamicObject("bill_obj").getString("number"));
        } else {
            logObj.set("billobj", record.getString("bill_obj"));
        }
        logObj.set("billid", record.getLong("bill_id"));
        logObj.set("billno", record.getString("bill_no"));
        logObj.set("billentryid", record.getLong("billentry_id"));
        logObj.set("billentryseq", record.getLong("billentry_seq"));
        // With `isAgg` the balance object is the fixed aggregate entity keyed by `aggregateid`.
        // Otherwise it comes from the record's `bal_obj`, reduced to its number when that field
        // holds an object.
        if (isAgg) {
            logObj.set("balobj", "msmod_reserveaggre");
            logObj.set("balid", record.getLong("aggregateid"));
        } else {
            // 预留经过后端处理成枚举，所以值为基础资料，需要取number
            if (record.get("bal_obj") instanceof DynamicObject) {
                logObj.set("balobj", record.getDynamicObject("bal_obj").getString("number"));
            } else {
                logObj.set("balobj", record.getString("bal_obj"));
            }
            logObj.set("balid", record.getLong("bal_id"));
        }
        BigDecimal baseQty = record.getBigDecimal("base_qty");
        // The same flag negates all three quantities together, so their signs in the log always
        // agree.
        if (isNegate) {
            logObj.set("baseqty", baseQty.negate());
            logObj.set("qty", record.getBigDecimal("qty").negate());
            logObj.set("qty2nd", record.getBigDecimal("qty2nd").negate());
        } else {
            logObj.set("baseqty", baseQty);
            logObj.set("qty", record.getBigDecimal("qty"));
            logObj.set("qty2nd", record.getBigDecimal("qty2nd"));
        }
        // Read from the thread cache at build time; a missing key stores null.
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }
    
    /**
     * Release entries are always logged with negated quantities. Records whose `base_qty` is zero
     * produce no entry, because the builder returns null and null results are filtered out in both
     * branches.
     */
    public static void createNewLogByReleaseRecord(Collection<DynamicObject> records) {
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String traceId = RequestContext.get().getTraceId();
        // 业务日志
        if (ReserveAggregateHelper.isAggregate()) {
            List<DynamicObject> logList = new ArrayList<>(8);
            for (DynamicObject record : records) {
                // 聚合操作记录，可能存在空值
                if (record.getLong("aggregateid") != 0) {
                    DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, true, traceId);
                    if (obj != null) {
                        logList.add(obj);
                    }
                }
                // Release records carry the balance id under `balid`, not `bal_id` as on reserve
                // records.
                if (record.getLong("balid") != 0) {
                    DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, false, traceId);
                    if (obj != null) {
                        logList.add(obj);
                    }
                }
            }
            if (logList.size() > 0) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
            }
        } else {
            // Because zero-quantity records are dropped, the saved array can be shorter than
            // `records`.
            List<DynamicObject> logList = new ArrayList<>(records.size());
            for (DynamicObject record : records) {
                DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, false, traceId);
                if (obj != null) {
                    logList.add(obj);
                }
            }
            if (!logList.isEmpty()) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
            }
        }
    }
    
    /**
     * 生成日志记录
     * 
     * @param date 创建时间
     * @param userId 当前用户
     * @param record 预留解除占用的情况
     * @param isAgg 是否是聚合维度处理
     * @return 日志记录
     */
    private static DynamicObject buildLogObjByReleaseRecord(Date date, long userId, DynamicObject record, boolean isAgg, String traceId) {
        BigDecimal baseQty = record.getBigDecimal("base_qty");
        // Example: a release row with `base_qty` 0 is never logged, whether aggregate mode is on
        // or off.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        // The log's `reserveid` points at the reserve record named by `reserve_record`, not at the
        // release row itself.
        logObj.set("reserveid", record.getLong("reserve_record"));
        logObj.set("creater", userId);
        logObj.set("createdate", date);
        logObj.set("traceid", traceId);
        // 预留经过后端处理成枚举，所以值为基础资料，需要取number
        if (record.get("bill_obj") instanceof DynamicObject) {
            logObj.set("billobj", record.getDynamicObject("bill_obj").getString("number"));
        } else {
            logObj.set("billobj", record.getString("bill_obj"));
        }
        logObj.set("billid", record.getLong("billid"));
        logObj.set("billno", record.getString("billno"));
        logObj.set("billentryid", record.getLong("entryid"));
        // Release records supply no entry sequence, so 0 is stored.
        logObj.set("billentryseq", 0L);
        if (isAgg) {
            logObj.set("balobj", "msmod_reserveaggre");
            logObj.set("balid", record.getLong("aggregateid"));
        } else {
            // 预留经过后端处理成枚举，所以值为基础资料，需要取number
            if (record.get("balobj") instanceof DynamicObject) {
                logObj.set("balobj", record.getDynamicObject("balobj").getString("number"));
            } else {
                logObj.set("balobj", record.getString("balobj"));
            }
            logObj.set("balid", record.getLong("balid"));
        }
        // A released `base_qty` of 3 is logged as -3; the same negation applies to `qty` and
        // `qty2nd`.
        logObj.set("baseqty", baseQty.negate());
        logObj.set("qty", record.getBigDecimal("qty").negate());
        logObj.set("qty2nd", record.getBigDecimal("qty2nd").negate());
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }
    
    /**
     * The replace path has no aggregate branch and takes only the trace id from the request
     * context. Creator and create date come from each record. `i` counts only records whose
     * `baseqty` is non-zero, and `Arrays.copyOf` trims the unused tail. Example: three records,
     * one with zero, are saved as an array of two.
     */
    public static void createNewLogByRePlaceRecord(Collection<DynamicObject> records, boolean isNegate) {
        DynamicObject[] logArr = new DynamicObject[records.size()];
        int i = 0;
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject record : records) {
            BigDecimal baseQty = record.getBigDecimal("baseqty");
            if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The `baseqty` already read is passed in, so the builder uses the value that passed
            // the zero check.
            logArr[i] = buildLogObjByRePlaceRecord(record, isNegate, traceId, baseQty);
            i++;
        }
        if (i > 0) {
            // 跳过的零数量记录不保存
            SaveServiceHelper.save(Arrays.copyOf(logArr, i));
        }
    }

    /**
     * 按重置记录生成日志记录
     */
    private static DynamicObject buildLogObjByRePlaceRecord(DynamicObject record, boolean isNegate, String traceId, BigDecimal baseQty) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        logObj.set("traceid", traceId);
        // 日志反写采用的是物料预留id
        logObj.set("reserveid", record.getLong("recordid"));
        logObj.set("creater", record.getLong("creater"));
        logObj.set("createdate", record.get("create_date"));
        logObj.set("billobj", record.getString("billobj"));
        logObj.set("billid", record.getLong("billid"));
        logObj.set("billno", record.getString("billno"));
        logObj.set("billentryid", record.getLong("entryid"));
        logObj.set("billentryseq", record.getLong("billentryseq"));
        // `balancename` is stored as a plain string, with no object-to-number conversion as in the
        // other two builders.
        logObj.set("balobj", record.getString("balancename"));
        // 库存维度取invid
        logObj.set("balid", record.getLong("invid"));
        // As in `createNewLogByRecord`, `isNegate` flips all three quantities together.
        if (isNegate) {
            logObj.set("baseqty", baseQty.negate());
            logObj.set("qty", record.getBigDecimal("qty").negate());
            logObj.set("qty2nd", record.getBigDecimal("qty2nd").negate());
        } else {
            logObj.set("baseqty", baseQty);
            logObj.set("qty", record.getBigDecimal("qty"));
            logObj.set("qty2nd", record.getBigDecimal("qty2nd"));
        }
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }

}
