/*
 * Tracks and drives the sub tasks of a partitioned main task: rows in t_msbd_tasklog carry each
 * sub task's status, rows in t_msbd_partitiontaskmutex hold mutex keys per main task, and a
 * distributed cache holds two entries per main task. Those entries are a running sub-task count
 * under the bare main task id and a continue flag under the id plus CACHEKEY. A sub task is sent
 * to the scheduler through dispatchSubJob, which marks it F and starts a REALTIME job running
 * SubTask. SubTask then calls back here to set status B, A, D or G, adjust the count and release
 * the mutex. The count is changed under a DLock keyed by the main task id, the same key SubTask
 * locks on before dispatching the next sub task.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

public class PartitionTaskHelper {
    private static final Log logger = LogFactory.getLog(PartitionTaskHelper.class);

    /**
     * Name of the distributed cache region; every cache read and write in this class goes through
     * getPartitionCache with this name.
     */
    final static String PARTIIONTASK = "partiiontask";
    //后台缓存中的cacheKey格式：mainTaskLogId+CACHEKEY:true/false,获取子任务状态时，先判断running:true，否则获取false
    final static String CACHEKEY = "running";

    /**
     * Re-dispatches the given task-log ids as retries; the query keeps only rows whose status is D
     * (what setBatchErrTask writes) or G (what setWaitRetryTask writes), so ids in any other
     * status are silently skipped.
     */
    public static void retryTask(List<Long> retryTasks, String execAppId) {

        if (retryTasks == null || retryTasks.isEmpty()) {
            return;
        }
        // Rows come back ordered by id, so several retried tasks are dispatched in ascending id
        // order, each followed by the 200 ms pause in dispatchSubJob.
        DynamicObjectCollection taskObjs = QueryServiceHelper.query("msbd_tasklog",
                "id,name,param_tag", new QFilter("id", "in", retryTasks)
                        .and(new QFilter("taskstatus", "in",
                                new String[]{"D", "G"})).toArray(),
                "id");
        if (taskObjs != null) {
            for (DynamicObject taskObj : taskObjs) {
                // When no execAppId is given, the app id is resolved from each task's own
                // param_tag, so every retried task goes to its own app.
                String taskAppId = execAppId;
                if (StringUtils.isEmpty(taskAppId)) {
                    String paramTag = taskObj.getString("param_tag");
                    if (StringUtils.isNotEmpty(paramTag)) {
                        Map<String, String> param = SerializationUtils.fromJsonString(paramTag, Map.class);
                        taskAppId = param.get("appId");
                    }

                }

                // If taskAppId is still empty here (no execAppId and no appId in param_tag),
                // dispatchSubJob falls back to "im"; retry=true makes SubTask wait the scheme's
                // retry interval first.
                dispatchSubJob(taskObj.getString("name"), taskObj.getLong("id"), taskAppId, true);

            }
        }

    }

    /**
     * 获取任务分批框架的缓存
     *
     * @return kd.bos.cache.DistributeSessionlessCache
     */
    public static DistributeSessionlessCache getPartitionCache() {
        // Both the running counts and the continue flags of every main task share this one cache,
        // told apart only by the CACHEKEY suffix.
        DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(PARTIIONTASK);
        return distributeCache;
    }


    /**
     * 初始化某个主任务的正在运行的子任务数量
     *
     * @param mainTaskId 主任务id
     * @param count      正在运行的子任务数量
     * @return void
     */
    public static void initRunningCount(String mainTaskId, int count) {
        DistributeSessionlessCache cache = getPartitionCache();
        // Stored as a string with an 8-hour expiry; the plus and minus methods only change an
        // existing entry, so this must be called first or they do nothing.
        cache.put(mainTaskId, count + "", 8, TimeUnit.HOURS);
    }

    /**
     * 子任务正在运行的数量加1
     *
     * @param mainTaskId 主任务id
     * @return void
     */
    static void subTaskRunningCountPlus(String mainTaskId) {
        // Lock key is the main task id, the same key used by subTaskRunningCountMinus and
        // SubTask.executeNextTask, so count changes and next-task dispatch for one main task run
        // one at a time.
        try (DLock dlock = DLock.create(mainTaskId,
                ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskId))) {
            dlock.lock();
            DistributeSessionlessCache partitionCache = getPartitionCache();
            String countStr = (String) partitionCache.get(mainTaskId);
            // A missing entry (never initialised, expired or already cleared) is left missing
            // rather than recreated; each write also restarts the 8-hour expiry.
            if (!StringUtils.isEmpty(countStr)) {
                partitionCache.put(mainTaskId, Integer.parseInt(countStr) + 1 + "", 8, TimeUnit.HOURS);
            }
        }

    }

    /**
     * 子任务正在运行的数量减1
     *
     * @param mainTaskId
     * @return void
     */
    public static void subTaskRunningCountMinus(String mainTaskId) {
        // Same lock and read-modify-write as subTaskRunningCountPlus; the value can go below zero,
        // and SubTask treats any value of 0 or less as "all sub tasks done".
        try (DLock dlock = DLock.create(mainTaskId,
                ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskId))) {
            dlock.lock();
            DistributeSessionlessCache partitionCache = getPartitionCache();
            String countStr = (String) partitionCache.get(mainTaskId);
            if (!StringUtils.isEmpty(countStr)) {
                partitionCache.put(mainTaskId, Integer.parseInt(countStr) - 1 + "", 8, TimeUnit.HOURS);
            }
        }

    }


    /**
     * 已所有的子任务执行完，删除缓存
     *
     * @param mainTaskId
     * @return void
     */
    public static void subTaskRunningCountClear(String mainTaskId) {
        DistributeSessionlessCache partitionCache = getPartitionCache();
        // Not taken under the DLock, so a concurrent plus or minus that reads before this removal
        // may still write the key back.
        if (partitionCache.contains(mainTaskId)) {
            partitionCache.remove(mainTaskId);
        }

    }

    /**
     * 下发子任务
     *
     * @param jobName
     * @param subTaskId
     * @return void
     */
    static void dispatchSubJob(String jobName, Long subTaskId, String execAppId) {
        dispatchSubJob(jobName, subTaskId, execAppId, false);
    }

    /**
     * @param jobName
     * @param subTaskId
     * @param execAppId
     * @param retry     是否重试
     * @return void
     */
    static void dispatchSubJob(String jobName, Long subTaskId, String execAppId, boolean retry) {
        // The status is set to F before the job exists, so a task picked by
        // SubTask.executeNextTask under its lock is no longer in status C when the lock is
        // released.
        setScheduleTask(subTaskId);
        if (StringUtils.isEmpty(execAppId)) {
            // Default app id when none is given; SubTask.execute applies the same default when it
            // reads appId back.
            execAppId = "im";
        }
        JobInfo job = new JobInfo();
        job.setName(jobName);
        job.setJobType(JobType.REALTIME);
        // These three keys are exactly what SubTask.execute reads from its paramMap: taskid as a
        // Long, retry as a Boolean and appId as a String.
        Map<String, Object> params = new HashMap<>(2);
        params.put("taskid", subTaskId);
        params.put("retry", retry);
        params.put("appId", execAppId);
        job.setParams(params);
        job.setAppId(execAppId);
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.mpscmm.msbd.partitiontask.task.SubTask");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskDefineId(PartitionTaskHelper.class.getName());
        JobClient.dispatch(job);
        // Pauses the caller 200 ms after each dispatch, so retrying or dispatching n tasks in a
        // row takes at least n × 200 ms; an interrupt is only logged and the method returns
        // normally.
        int durSec = 200;
        try {
            Thread.sleep(durSec);
        } catch (InterruptedException e) {
            logger.error(e);
        }
    }

    /**
     * 按任务id删除任务实例
     *
     * @param taskId
     * @return void
     */
    public static void deleteJob(final String taskId) {

        // Looks up the scheduler job behind a sch_task id and deletes that job; SubTask passes its
        // own scheduler task id after a success or before a retry.
        DynamicObject jobInfo = QueryServiceHelper.queryOne("sch_task", "job",
                new QFilter("id", "=", taskId).toArray());
        JobDispatcher service = ServiceFactory.getService(JobDispatcher.class);
        service.deleteJob(jobInfo.getString("job"));
    }

    /**
     * 按任务id删除任务实例
     *
     * @param taskIdList
     * @return void
     */
    public static void deleteJobs(final List<String> taskIdList) {

        // Batch form of deleteJob; ids with no sch_task row are simply not visited.
        DynamicObjectCollection jobs = QueryServiceHelper.query("sch_task", "job",
                new QFilter("id", "in", taskIdList).toArray());
        JobDispatcher service = ServiceFactory.getService(JobDispatcher.class);
        for (DynamicObject job : jobs) {
            service.deleteJob(job.getString("job"));
        }
    }

    /**
     * 关闭任务
     *
     * @param closeTasks 需要被关闭的任务列表
     */
    public static void closeTask(List<Long> closeTasks) {
        if (closeTasks == null || closeTasks.isEmpty()) {
            return;
        }

        SqlBuilder updateSqlBuilder = new SqlBuilder();
        // Marks the tasks E, one of the statuses SubTask.cannotExecute refuses to run and that
        // checkAndAddMutex counts as finished.
        updateSqlBuilder.append("update t_msbd_tasklog set ftaskstatus = ? where ", new Object[]{"E"})
                .appendIn("fid", closeTasks.toArray());
        DB.execute(DBRoute.of("scm"), updateSqlBuilder);
    }

    /**
     * 设置执行失败的子任务记录
     *
     * @param taskLogId
     * @param errMsg
     * @return void
     */
    static void setErrTask(Long taskLogId, String errMsg) {
        // Wraps a single id so failure recording follows the one code path in setBatchErrTask.
        List<String> taskIdList = new ArrayList<>();
        taskIdList.add(taskLogId.toString());
        setBatchErrTask(taskIdList, errMsg);
    }

    /**
     * 设置执行失败的子任务记录(批量)
     *
     * @param taskLogId
     * @param errMsg
     * @return void
     */
    static void setBatchErrTask(List<String> taskLogId, String errMsg) {
        // Ids are joined into the IN list, e.g. ["7","9"] gives "fid in (7,9)"; the status D and
        // end time are bound as parameters.
        String idStr = String.join(",", taskLogId);
        StringBuilder sql = new StringBuilder();
        if (errMsg != null) {
            sql.append("update t_msbd_tasklog set ftaskstatus = ?,flog = ?,flog_tag = ?,fendtime=? where fid in (")
                    .append(idStr).append(")");
            String errMsg_abstract = errMsg;
            // flog keeps at most the first 255 characters and flog_tag keeps the full text, e.g. a
            // 300-character stack trace is cut to 255 in flog only.
            if (errMsg.length() > 255) {
                errMsg_abstract = errMsg.substring(0, 255);
            }
            DB.execute(DBRoute.of("scm"), sql.toString(),
                    new Object[]{"D", errMsg_abstract, errMsg, TimeServiceHelper.now()});
        } else {
            sql.append("update t_msbd_tasklog set ftaskstatus = ? ," + "fendtime=? where fid in (").append(idStr)
                    .append(")");
            DB.execute(DBRoute.of("scm"), sql.toString(), new Object[]{"D", TimeServiceHelper.now()});
        }

    }

    /**
     * 设置子任务状态为执行中（定时任务）
     *
     * @param taskLogId
     * @param taskId    定时任务id
     * @return void
     */
    static void setRunTask(Long taskLogId, String taskId) {
        //1、设置状态为运行中
        DB.execute(DBRoute.of("scm"),
                "update t_msbd_tasklog set ftaskstatus = ?,ftimes = ftimes+1," + "fdispatchtaskid = ?," + "fstarttime = ? where fid = ?",
                new Object[]{"B", taskId, TimeServiceHelper.now(), taskLogId});
    }

    /**
     * 设置子任务状态为已调度
     *
     * @param taskLogId
     * @return void
     */
    static void setScheduleTask(Long taskLogId) {
        // Status F is written by dispatchSubJob right before the job is sent to the scheduler.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ? where fid = ?",
                new Object[]{"F", taskLogId});
    }

    /**
     * 设置子任务状态为等待重试
     *
     * @param taskLogId
     * @return void
     */
    static void setWaitRetryTask(Long taskLogId) {
        // Status G is one of the two statuses retryTask accepts, so a task set here can be
        // re-dispatched.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ? where fid = ?",
                new Object[]{"G", taskLogId});
    }

    /**
     * 设置子任务执行成功
     *
     * @param taskLogId
     * @return void
     */
    static void setSuccessTask(Long taskLogId) {
        // Status A makes SubTask.cannotExecute skip the task if it is dispatched again, and
        // checkAndAddMutex counts it as finished.
        DB.execute(DBRoute.of("scm"),
                "update t_msbd_tasklog set ftaskstatus = ?,fendtime = ? where fid = ?",
                new Object[]{"A", TimeServiceHelper.now(), taskLogId});
    }

    /**
     * 检查子任务互斥及插入锁
     *
     * @param mutexKey   互斥key
     * @param mainTaskId 主任务id
     * @return void
     */
    static void checkAndAddMutex(String mutexKey, Long mainTaskId) {
        // An empty key means no mutual exclusion: nothing is checked and no mutex row is inserted.
        if (StringUtils.isEmpty(mutexKey)) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select fmaintaskid from t_msbd_partitiontaskmutex where fmutexkey = ?");
        Set<String> mainTaskIds = new HashSet<>(16);
        Set<Long> mainTaskLongIds = new HashSet<>(16);
        // Collects every main task currently holding this key, both as strings for the delete and
        // as longs for the task-log query.
        try (DataSet dataSet = DB.queryDataSet("partitiontaskmutex", DBRoute.of("scm"), sql.toString(), new String[]{mutexKey})) {
            for (Row row : dataSet) {
                mainTaskIds.add(row.getString("fmaintaskid"));
                mainTaskLongIds.add(row.getLong("fmaintaskid"));
            }
        }
        //持有该互斥key的主任务中，剔除仍有未完成子任务的，剩下的即已执行完
        if (!mainTaskIds.isEmpty()) {
            // A holder is still busy if any of its sub tasks (ismaintask false) is in a status
            // other than E, A or D, e.g. C, F, B or G.
            QFilter filter = new QFilter("maintasklogid", "in", mainTaskLongIds).and("taskstatus", "not in",
                            new String[]{"E", "A", "D"})
                    .and("ismaintask", "=", false);
            DynamicObjectCollection unFinishTasks = QueryServiceHelper.query("msbd_tasklog", "maintasklogid",
                    filter.toArray());
            for (DynamicObject unFinishTask : unFinishTasks) {
                mainTaskIds.remove(unFinishTask.getString("maintasklogid"));
            }
            //已执行完的任务删除其互斥key,防止死锁
            releaseMutex(mainTaskIds);
            // After releasing the finished holders the set is refilled with only the busy ones,
            // e.g. holders {10, 11} where 11 still has a sub task in B: 10's row is deleted and
            // the set becomes {11}, which throws below.
            mainTaskIds.clear();
            unFinishTasks.forEach(unFinishTask -> mainTaskIds.add(unFinishTask.getString("maintasklogid")));
        }
        //当前任务还有残留当前互斥key锁存在，中断当前任务
        if (!mainTaskIds.isEmpty()) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskMutexError());
        }
        //插入锁
        sql.setLength(0);
        // Takes the key for this main task; any exception from the insert is turned into the same
        // mutex error as a busy holder.
        sql.append("insert into t_msbd_partitiontaskmutex(fmutexkey,fmaintaskid)values(?,?)");
        try {
            DB.execute(DBRoute.of("scm"), sql.toString(), new Object[]{mutexKey, mainTaskId});
        } catch (Exception e) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskMutexError());
        }
    }

    /**
     * 释放互斥锁
     *
     * @param mutexKey 互斥key
     * @param taskId   任务id
     * @return void
     */
    public static void releaseMutex(String mutexKey, Long taskId) {
        // Counterpart of checkAndAddMutex for one main task; an empty key returns because no row
        // was inserted for it.
        if (StringUtils.isEmpty(mutexKey)) {
            return;
        }
        DB.execute(DBRoute.of("scm"),
                "delete from t_msbd_partitiontaskmutex " + "where fmutexkey = ? and fmaintaskid = ?",
                new Object[]{mutexKey, taskId});
    }

    /**
     * 释放互斥锁（批量)
     *
     * @param taskIds 任务ids
     * @return void
     */
    public static void releaseMutex(Set<String> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        // Removes every mutex row of these main tasks whatever the key; called by checkAndAddMutex
        // for holders with no unfinished sub task.
        String ids = String.join(",", taskIds);
        DB.execute(DBRoute.of("scm"),
                "delete from t_msbd_partitiontaskmutex " + "where fmaintaskid in (" + ids + ")");
    }


    /**
     * 检查任务是否正在运行
     *
     * @param mainTaskId
     * @return boolean
     */
    static boolean isTaskRunning(String mainTaskId) {
        boolean running = false;
        DistributeSessionlessCache partitionCache = getPartitionCache();
        // A missing entry counts as not running, and so does a count of 0 or below.
        if (partitionCache.contains(mainTaskId)) {
            int runningSubTakCount = Integer.parseInt((String) partitionCache.get(mainTaskId));
            if (runningSubTakCount > 0) {
                running = true;
            }
        }
        return running;
    }

    /**
     * 检查任务列表中有没有正在运行的子任务
     *
     * @param mainTaskIdList
     * @return boolean
     */
    static boolean isTaskListRunning(List<String> mainTaskIdList) {
        boolean running = false;
        // Stops at the first main task whose cached count is above zero; an empty list gives
        // false.
        for (String mainTaskId : mainTaskIdList) {
            if (isTaskRunning(mainTaskId)) {
                running = true;
                break;
            }
        }

        return running;
    }

    /**
     * 检查任务列表中是否有执行失败的任务
     */
    static boolean isTaskListFail(List<String> mainTaskIdList) {
        if (mainTaskIdList == null || mainTaskIdList.isEmpty()) {
            return false;
        }
        boolean fail = false;
        String idStr = String.join(",", mainTaskIdList);
        StringBuilder sql = new StringBuilder();
        // Any task-log row under these main tasks with status D makes the result true; the row
        // content is not read, only whether one exists.
        sql.append("select 1 from t_msbd_tasklog where fmaintasklogid in(").append(idStr)
                .append(") and ftaskstatus = 'D'");
        try (DataSet rows = DB.queryDataSet("kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper",
                DBRoute.of("scm"), sql.toString())) {
            if (rows.hasNext()) {
                fail = true;
            }
        }

        return fail;
    }

    /**
     * 根据任务执行方案构造执行参数
     *
     * @param taskScheme
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    static Map<String, Object> buildSchemeParams(final DynamicObject taskScheme) {

        Map<String, Object> mainTaskParams = new HashMap<>();
        // The current time in milliseconds is appended to the scheme's number and name, e.g.
        // number "S01" at time 123456 becomes "S01123456", so main tasks built from one scheme get
        // different numbers.
        String timestamp = String.valueOf(TimeServiceHelper.now().getTime());
        mainTaskParams.put("schemeid", taskScheme.get("id"));
        mainTaskParams.put("number", taskScheme.getString("number").concat(timestamp));
        mainTaskParams.put("name", taskScheme.getString("name").concat(timestamp));
        mainTaskParams.put("mainTaskClass", taskScheme.getString("taskexec"));

        mainTaskParams.put("subTaskClass", taskScheme.getString("subtaskexec"));
        mainTaskParams.put("retrywhenfail", taskScheme.getBoolean("retrywhenfail"));
        mainTaskParams.put("retrytime", taskScheme.getInt("retrytime"));
        mainTaskParams.put("maxparallel", taskScheme.getInt("maxparallel"));
        mainTaskParams.put("runbyorder", taskScheme.getBoolean("runbyorder"));
        // Each entry row becomes one key/param pair in schemeParams; a key that repeats keeps the
        // param of its last row.
        DynamicObjectCollection entry = taskScheme.getDynamicObjectCollection("entryentity");
        Map<Object, Object> schemeParams = new HashMap<>(16);
        for (DynamicObject row : entry) {
            schemeParams.put(row.getString("key"), row.getString("param"));
        }
        mainTaskParams.put("schemeParams", schemeParams);
        return mainTaskParams;
    }


    /**
     * 根据任务执行方案构造执行参数
     *
     * @param taskLogSchemeId 任务执行方案
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> buildSchemeParams(final Long taskLogSchemeId) {

        // Loads the scheme by id through the cache helper and builds the same map as the
        // DynamicObject overload.
        DynamicObject taskScheme = BusinessDataServiceHelper.loadSingleFromCache(taskLogSchemeId,
                "msbd_tasklogscheme");

        return buildSchemeParams(taskScheme);
    }

    /**
     * 强制停止正在运行的任务
     *
     * @param taskId
     */
    public static void markStop(String taskId) {
        // Only writes "false" into the flag; running work stops when it reads the flag through
        // isContinueRunning.
        getPartitionCache().put(taskId + CACHEKEY, "false");
    }

    /**
     * 判断主任务是否还继续执行
     *
     * @param taskId
     * @return java.lang.Boolean
     */
    static Boolean isContinueRunning(String taskId) {
        String result = (String) getPartitionCache().get(taskId + CACHEKEY);
        // Boolean.parseBoolean gives true only for "true", so a flag never initialised, cleared or
        // set by markStop all read as false.
        return Boolean.parseBoolean(result);
    }

    /**
     * 初始化主任务运行标志
     *
     * @param taskId
     * @return void
     */
    static void initRunningFalg(String taskId) {
        // Must run before isContinueRunning is checked, otherwise the missing flag reads as false
        // straight away.
        getPartitionCache().put(taskId + CACHEKEY, "true");
    }


    /**
     * 清理主任务运行标志
     *
     * @param taskId
     * @return void
     */
    static void clearRunningFalg(String taskId) {
        // After this, isContinueRunning for the task returns false.
        getPartitionCache().remove(taskId + CACHEKEY);
    }

    /**
     * 扣减重试次数
     *
     * @param taskLogId
     * @return void
     */
    static void atskRetryTimesMinus(Long taskLogId) {
        // Called by SubTask.autoRetry only when the remaining count read there is above zero, so
        // each retry costs exactly one.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set fretrytimeremain = fretrytimeremain-1 where fid = ?",
                new Object[]{taskLogId});
    }
}
