/*
 * Runs one sub task sent by PartitionTaskHelper.dispatchSubJob as a scheduler job. It loads the
 * task-log row and skips it in status A, B or E. Otherwise it marks the task B, waits the scheme's
 * retry interval when this is a retry, and calls the scheme's ISubTaskExecutor with the task's
 * param_tag map. On success it marks the task A. On failure it records the error, may schedule a
 * retry and rethrows. Either way the running count is lowered. The finally block always runs, even
 * on the early skip: once the count reaches zero it clears the count and the mutex, and it then
 * dispatches one more waiting sub task of the same main task.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

public class SubTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(SubTask.class);
    /**
     * Statuses in which a sub task is not started again: A is written on success, B when a run
     * starts, E by closeTask.
     */
    private static final List<String> NOTRUNNING_STATUS = Arrays.asList("A", "B", "E");

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

        // These keys come from the job params built in PartitionTaskHelper.dispatchSubJob.
        Long taskLogId = (Long) paramMap.get("taskid");
        String execAppId = (String) paramMap.get("appId");
        if (StringUtils.isEmpty(execAppId)) {
            execAppId = "im";
        }
        String selectors = "param_tag,maintasklogid,schemeid.id,schemeid.subtaskexec,taskstatus,"
                + "schemeid.retryinterval";
        DynamicObject taskLogInfo = BusinessDataServiceHelper
                .loadSingle(taskLogId, "msbd_tasklog", selectors);
        Long mainTaskId = (Long) taskLogInfo.getLong("maintasklogid");
        Map<String, Object> params = null;
        // Overwritten from the scheme before any use; it is in seconds, e.g. 30 gives a 30 000 ms
        // wait.
        int retryInterval = 60;
        try {
            //1、查询子任务信息(先判断状态能否执行)
            if (cannotExecute(taskLogInfo)) {
                return;
            }
            //2、解析任务参数，设置子任务状态 为"运行中"
            params = SerializationUtils.fromJsonString(taskLogInfo.getString("param_tag"),
                    Map.class);
            // Records this scheduler run's taskId on the row as the dispatch task id and adds one
            // to ftimes.
            PartitionTaskHelper.setRunTask(taskLogId, this.taskId);
            //3、 反射执行子任务类执行
            DynamicObject taskScheme = taskLogInfo.getDynamicObject("schemeid");

            retryInterval = taskScheme.getInt("retryinterval");
            Boolean retry = (Boolean) paramMap.get("retry");

            // Only runs dispatched through retryTask carry retry=true, so first runs start at
            // once.
            if (retryInterval > 0 && Boolean.TRUE.equals(retry)) {
                //重试的任务先等待重试间隔再执行
                try {
                    Thread.sleep(retryInterval * 1000);//转化为毫秒
                } catch (InterruptedException e) {
                    logger.error("线程休眠出现异常", e);
                }
            }
            String subTaskClass = taskScheme.getString("subtaskexec");
            executeTask(subTaskClass, params);
            //4、成功将子任务状态置为"成功"
            PartitionTaskHelper.setSuccessTask(taskLogId);
            // Lowered before the finally block reads the count, so a last successful sub task sees
            // 0 there and triggers the cleanup.
            PartitionTaskHelper.subTaskRunningCountMinus(mainTaskId.toString());
            PartitionTaskHelper.deleteJob(taskId);
        } catch (Throwable e) {
            logger.error("子任务执行失败", e);
            // Also lowered on failure; if autoRetry schedules a retry it adds one back, so a
            // retried sub task still counts as running.
            PartitionTaskHelper.subTaskRunningCountMinus(mainTaskId.toString());

            String errMsg = "";
            //提示业务方的异常不展示堆栈信息
            if (e instanceof KDBizException) {
                errMsg = e.getMessage();
            } else {
                // Non-business exceptions keep their full stack trace, which setBatchErrTask cuts
                // to 255 characters for flog only.
                errMsg = ExceptionUtils.getExceptionStackTraceMessage(new Exception(e));
            }
            PartitionTaskHelper.setErrTask(taskLogId, errMsg);
            // Runs after setErrTask has written D, so autoRetry reads status D and goes on unless
            // the task was meanwhile set to A, B or E.
            autoRetry(taskLogId, mainTaskId, execAppId);
            //抛出给定时任务框架，以记录异常
            throw new KDException(e, PartitionTaskErrorCode.getExecTaskError());
        } finally {


            //当前批次子任务已执行完成，删除该缓存
            String countStr = (String) PartitionTaskHelper.getPartitionCache().get(mainTaskId.toString());
            //该键值可能不存在了
            if (countStr != null && Integer.parseInt(countStr) <= 0) {
                // A null count means another finisher already cleared it, so the cleanup runs only
                // for the finisher that found the count at 0 or below.
                PartitionTaskHelper.subTaskRunningCountClear(mainTaskId.toString());
                if (params != null) {
                    String mutexKey = (String) params.get("mutexkey");
                    if (!StringUtils.isEmpty(mutexKey)) {
                        PartitionTaskHelper.releaseMutex(mutexKey, mainTaskId);
                    }
                }
            }
            //调度下一批任务执行
            //执行完后，暂时放到finally，防止子任务执行出现异常不再继续执行后面的子任务
            executeNextTask(mainTaskId, execAppId);
        }

    }


    /**
     * 派发该主任务下一个待执行的子任务
     *
     * @param mainTaskLogId
     * @return void
     */
    private void executeNextTask(Long mainTaskLogId, String execAppId) {
        // Same lock key as the count updates in PartitionTaskHelper, so two sub tasks finishing
        // together cannot both pick the same waiting row.
        try (DLock dlock = DLock.create(String.valueOf(mainTaskLogId), ResManager
                .loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskLogId))) {
            dlock.lock();
            // 查询符合条件的任务
            QFilter filter = new QFilter("maintasklogid", "=", mainTaskLogId).and("taskstatus", "=", "C");
            // Fetches at most one row in status C; dispatchSubJob turns it to F before the lock is
            // released, so the next caller gets a different row.
            DynamicObjectCollection taskObjs = QueryServiceHelper.query("msbd_tasklog",
                    "id,name", filter.toArray(), "", 1);
            if (taskObjs != null && !taskObjs.isEmpty()) {
                DynamicObject task = taskObjs.get(0);
                Long taskLogId = (Long) task.getLong("id");
                PartitionTaskHelper.dispatchSubJob(task.getString("name"), taskLogId, execAppId);
            }
        }


    }

    /**
     * 子任务执行失败进行重试
     *
     * @param taskLogId
     * @return void
     */
    private void autoRetry(Long taskLogId, Long mainTaskId, String execAppId) {

        // Reads the row again after setErrTask so the remaining count and status are current.
        DynamicObject taskLog = QueryServiceHelper.queryOne("msbd_tasklog",
                "retrytimeremain,taskstatus",
                new QFilter("id", "=", taskLogId).toArray());
        if (cannotExecute(taskLog)) {
            return;
        }
        int retryTimeRemain = taskLog.getInt("retrytimeremain");
        // With e.g. 2 remaining: the count drops to 1 and the task goes to G. The job for this run
        // is deleted, and retryTask sends a new job with retry=true. At 0 remaining nothing
        // happens and the task stays D.
        if (retryTimeRemain > 0) {
            PartitionTaskHelper.atskRetryTimesMinus(taskLogId);
            PartitionTaskHelper.subTaskRunningCountPlus(mainTaskId.toString());
            PartitionTaskHelper.setWaitRetryTask(taskLogId);
            PartitionTaskHelper.deleteJob(taskId);
            PartitionTaskHelper.retryTask(Collections.singletonList(taskLogId), execAppId);
        }
    }

    /**
     * 反射执行子任务实现类
     *
     * @param subTaskClass
     * @param paramMap
     * @return void
     */
    private void executeTask(String subTaskClass, Map<String, Object> paramMap)
            throws Exception {

        // Overwrites any taskid in param_tag with this scheduler run's task id before the executor
        // sees the map.
        paramMap.put("taskid", taskId);
        // Resolves the class name through TypesContainer as a singleton, so every sub task using
        // the same class shares one executor instance.
        Object subTaskImpl = TypesContainer.getOrRegisterSingletonInstance(subTaskClass);
        if (subTaskImpl instanceof ISubTaskExecutor) {
            ((ISubTaskExecutor) subTaskImpl).execute(paramMap);
        } else {
            throw new KDException(PartitionTaskErrorCode.getImplementsSubTask());
        }
    }

    private boolean cannotExecute(DynamicObject taskLogInfo) {
        // A missing row is logged and treated like a finished task, so the caller returns without
        // running anything.
        if (taskLogInfo == null) {
            logger.error("任务不存在");
            return true;
        }
        String status = taskLogInfo.getString("taskstatus");
        return NOTRUNNING_STATUS.contains(status);

    }


}
