/*
 * Releases partition-task mutexes when the operation runs on task logs: it asks for the iscombin
 * and ismaintask fields to be loaded, then inside the operation transaction collects the ids of
 * logs flagged as either, and hands them to PartitionTaskHelper.releaseMutex in one call.
 */
package kd.mpscmm.msbd.partitiontask.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

public class PartitionTaskReleaseMutexOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These two fields must be requested here, or getBoolean below would read values that were
        // never loaded.
        e.getFieldKeys().add("iscombin");
        e.getFieldKeys().add("ismaintask");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        Set<String> releaseIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // 过滤掉非父任务非子任务日志
            boolean isCombin = bill.getBoolean("iscombin");
            boolean isMainTask = bill.getBoolean("ismaintask");
            // Logs with neither flag set are skipped; the set keeps each id once even if the same
            // log appears twice.
            if (isMainTask || isCombin) {
                releaseIds.add(bill.getString("id"));
            }
        }
        PartitionTaskHelper.releaseMutex(releaseIds);
    }
}
