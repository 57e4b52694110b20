/*
 * AlgoX job callback for one inspection log entry. Whether the job succeeded or failed, it opens a
 * new transaction, finds and locks the owning log, and marks this entry finished. On success it
 * records exception counts; on failure it records the error stack. The log header is closed only
 * when no other entry is still running. Success counts come from the saved detail rows in
 * t_msbd_inspectlogentry_e and are merged into the entry's JSON detail.
 */
package kd.mpscmm.msbd.algox.business.function.callback;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.JobCallback;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;

/**
 * AlgoX 巡检作业结束后完成巡检日志分录：endRun 在 AlgoX 方式下让分录停在执行中（B/X）、日志头停在 A，
 * 作业结束时在此写入完成状态、描述、异常数量，最后一个完成的分录关闭日志头
 */
public class InspectSuccessCallBack implements JobCallback {

    /**
     * 巡检日志分录id
     */
    private final Long entryId;

    public InspectSuccessCallBack(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public void onSuccess() {
        // A null stack text means success.
        finishEntry(null);
    }

    @Override
    public void onFailure(Throwable e) {
        // The stored text is the exception's toString followed by its stack frames. Being non-null
        // is what marks the entry as failed.
        finishEntry(e.toString().concat(Arrays.toString(e.getStackTrace())));
    }

    private void finishEntry(String excpStackTrace) {
        // Runs in its own transaction, independent of the job's caller. Any RuntimeException marks
        // it for rollback and is rethrown, and the finally block closes it in every case.
        TXHandle tx = TX.requiresNew(InspectSuccessCallBack.class.getName());
        try {
            DynamicObject inspectLog = loadInspectLog();
            if (inspectLog == null) {
                // An entry id with no log row leaves everything unchanged.
                return;
            }
            boolean allFinished = true;
            for (DynamicObject resultEntry : inspectLog.getDynamicObjectCollection("entryentity")) {
                // equals matches only when the primary key is a Long equal to entryId.
                if (entryId.equals(resultEntry.getPkValue())) {
                    resultEntry.set("runingstatus", "C");
                    resultEntry.set("runingprocess", "W");
                    if (excpStackTrace == null) {
                        // On success, counts and status come from the saved detail rows.
                        countExpEntry(resultEntry);
                    } else {
                        // On failure, no counts are taken; only the failure status, message and
                        // stack are set.
                        resultEntry.set("entrystatus", "B");
                        resultEntry.set("description", ResManager.loadKDString("巡检模型存在异常信息，请注意查看详情信息。",
                                "InspectSuccessCallBack_0", "mpscmm-msbd-algox"));
                        resultEntry.set("excpstacktrace_tag", excpStackTrace);
                    }
                } else if (!"C".equals(resultEntry.getString("runingstatus"))) {
                    allFinished = false;
                }
            }
            // Example: a log with three entries, two already at C; the callback for the third sets
            // the header to B with an end time.
            if (allFinished) {
                inspectLog.set("exestatus", "B");
                inspectLog.set("endtime", new Date());
            }
            // Saves the whole log, including the entry changed above.
            SaveServiceHelper.save(new DynamicObject[]{inspectLog});
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private DynamicObject loadInspectLog() {
        Object logId = null;
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("scm"),
                "select fid from t_msbd_inspectlogentry where fentryid=?", new Object[]{entryId})) {
            for (Row row : dataSet) {
                // If several rows come back, the last one read is used.
                logId = row.get("fid");
            }
        }
        if (logId == null) {
            return null;
        }
        // 锁定本日志的表头行直到事务结束（与保存同序，先表头后分录），使同一日志的回调依次读写
        DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlog set fexestatus=fexestatus where fid=?", new Object[]{logId});
        // Loaded only after the header lock, so it reflects updates committed by earlier callbacks
        // for the same log.
        return BusinessDataServiceHelper.loadSingle(logId, "msbd_inspectlog");
    }

    /**
     * Totals come from the detail endRun wrote; error bills and lines from the saved detail rows.
     */
    private void countExpEntry(DynamicObject resultEntry) {
        Set<Object> expBills = new HashSet<>(16);
        // Counts every detail row, while expBills counts distinct fobjid values. Example: rows
        // (1,10), (1,11), (2,0) give 2 bills and 3 lines.
        int expBillEntryNum = 0;
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("scm"),
                "select fobjid,fobjentryid from t_msbd_inspectlogentry_e where fentryid=?", new Object[]{entryId})) {
            for (Row row : dataSet) {
                expBills.add(row.get("fobjid"));
                expBillEntryNum++;
            }
        }
        Map<String, Object> inspectDetail = new HashMap<>(16);
        String detail = resultEntry.getString("inspectdetail");
        if (StringUtils.isNotBlank(detail)) {
            // Keys already in the detail are kept and only the two counts below are overwritten. A
            // blank detail starts from an empty map.
            inspectDetail.putAll(JSON.parseObject(detail));
        }
        // Missing or non-numeric totals count as 0.
        int totalBillNum = toInt(inspectDetail.get("inspect_unit_totalnum"));
        int totalBillEntryNum = toInt(inspectDetail.get("inspect_unit_totalentrynum"));
        inspectDetail.put("inspect_unit_expnum", (long) expBills.size());
        inspectDetail.put("inspect_unit_expentrynum", (long) expBillEntryNum);
        resultEntry.set("inspectdetail", SerializationUtils.toJsonString(inspectDetail));
        resultEntry.set("description", InsExecuteHelper.getSuccessTips(totalBillNum, totalBillEntryNum, expBills.size(), expBillEntryNum));
        // D when no bill had an exception, C otherwise.
        resultEntry.set("entrystatus", expBills.isEmpty() ? "D" : "C");
    }

    private static int toInt(Object value) {
        // Uses intValue, so fractional numbers are truncated.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
