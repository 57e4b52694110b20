/*
 * Runs a main partition task as a scheduled job. It marks the main task log as running, loads its
 * scheme settings and checks the mutex. It then calls the scheme's executor to split the request
 * into parameter sets and saves one sub-task log per set. Next it seeds the running count and
 * dispatches the first batch of sub-jobs under a distributed lock. On success it marks the main
 * task done and deletes the job. On any failure it marks the main task as failed, marks any
 * created sub-tasks as failed, clears the count and releases the mutex before rethrowing.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

public class MainPartitionTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MainPartitionTask.class);

    private static final int SAVE_SIZE = 2000;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // taskid must arrive as a Long; a value of another type fails this cast, which lands in
        // the catch block below.
        Long mainTaskId = (Long)paramMap.get("taskid");
        String mutexKey = (String)paramMap.get("mutexkey");
        String execAppId = (String)paramMap.get("appId");
        // This is declared outside the try so the catch block can tell whether sub-task logs were
        // built. It stays null if anything fails before buildSubTaskLogInfo returns.
        Map<Long, String> subTaskIdNameMap = null;
        try {

            DynamicObject mainTaskLogInfo = BusinessDataServiceHelper.loadSingle(mainTaskId, "msbd_tasklog");
            // The running mark is set before any other work; it is later replaced by
            // setSuccessTask or setErrTask.
            PartitionTaskHelper.setRunTask(mainTaskId, taskId);

            String paramTag = mainTaskLogInfo.getString("param_tag");
            // param_tag holds the full request JSON, while the param column keeps at most 255
            // characters, as buildSubTaskLogInfo shows.
            Map<String, Object> requestParams = SerializationUtils.fromJsonString(paramTag, Map.class);
            Long schemeId = mainTaskLogInfo.getDynamicObject("schemeid").getLong("id");
            Map<String, Object> schemeParams = PartitionTaskHelper.buildSchemeParams(schemeId);

            // If the mutex check throws, the catch block still calls releaseMutex with the same
            // key and main task id.
            PartitionTaskHelper.checkAndAddMutex(mutexKey, mainTaskId);

            // 拆分参数
            List<Map<String, Object>> paramsList;
            try {
                paramsList = analyseAndPartitionParams(schemeParams, requestParams);
            } catch (Exception e) {
                throw new KDException(e, PartitionTaskErrorCode.getCallMethodError());
            }
            // An empty split leaves nothing to dispatch, so it is treated as a failure of the main
            // task.
            if (paramsList == null || paramsList.isEmpty()) {
                throw new KDException(PartitionTaskErrorCode.getNotReturnResult());
            }

            // 构建task
            subTaskIdNameMap = buildSubTaskLogInfo(mainTaskId, schemeParams, paramsList, mutexKey, execAppId);
            // The running count is keyed by the main task id string and starts at the number of
            // sub-tasks; the catch block clears it.
            PartitionTaskHelper.initRunningCount(mainTaskLogInfo.getString("id"), subTaskIdNameMap.size());

            boolean runByOrder = (boolean)schemeParams.get("runbyorder");
            // Run-by-order forces one sub-task at a time, and a maxparallel of 0 means no limit.
            // Both casts unbox, so a missing key throws. Example: with 5 sub-tasks and maxparallel
            // 2, only the first two in split order are dispatched here.
            int maxParallel = runByOrder ? 1 : (int)schemeParams.get("maxparallel");
            if (maxParallel == 0) {
                maxParallel = Integer.MAX_VALUE;
            }

            // The lock is keyed by the main task log id, so this dispatch loop is serialized with
            // other holders of that key. Try-with-resources unlocks it even if a dispatch throws.
            try (DLock lock = DLock.create(mainTaskLogInfo.getString("id"),
                ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask",
                    mainTaskLogInfo.getString("id")))) {
                lock.lock();
                int curIndex = 0;
                for (Map.Entry<Long, String> task : subTaskIdNameMap.entrySet()) {
                    PartitionTaskHelper.dispatchSubJob(task.getValue(), task.getKey(), execAppId);
                    curIndex++;
                    if (curIndex >= maxParallel) {
                        break;
                    }
                }
            }

            // 更新父任务状态、删除本次任务
            PartitionTaskHelper.setSuccessTask(mainTaskId);
            PartitionTaskHelper.deleteJob(taskId);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            // 本次失败的是父任务，直接将父任务状态更新为失败
            PartitionTaskHelper.setErrTask(mainTaskId, e.getMessage());
            // 父任务调用参数拆分时就失败的，子任务还没入日志，这个时候需要把子任务的计数清空
            List<String> subTaskIdList = new ArrayList<>();
            // Sub-task ids are marked failed only when the map was returned, that is, after all of
            // their logs were saved.
            if (subTaskIdNameMap != null && !subTaskIdNameMap.isEmpty()) {
                for (Long subTaskId : subTaskIdNameMap.keySet()) {
                    subTaskIdList.add(subTaskId.toString());
                }
                PartitionTaskHelper.setBatchErrTask(subTaskIdList,
                    ResManager.loadKDString("mainTaskError", "mainTaskError", "mpscmm-msbd-partitiontask"));
            }
            PartitionTaskHelper.subTaskRunningCountClear(mainTaskId.toString());
            PartitionTaskHelper.releaseMutex(mutexKey, mainTaskId);
            // Rethrowing lets the scheduler see the failure after the cleanup has run.
            throw new KDException(e, PartitionTaskErrorCode.getExecTaskError());
        }
    }

    private List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> schemeParams,
        Map<String, Object> requestParams) throws Exception {
        String splitTaskClass = (String)schemeParams.get("mainTaskClass");
        // mainTaskClass names the splitter. It is fetched as a shared singleton and must implement
        // IPartitionTaskExecutor, or the task fails.
        Object splitTaskExecutor = TypesContainer.getOrRegisterSingletonInstance(splitTaskClass);
        if (splitTaskExecutor instanceof IPartitionTaskExecutor) {
            return ((IPartitionTaskExecutor)splitTaskExecutor).analyseAndPartitionParams(schemeParams, requestParams);
        } else {
            throw new KDException(PartitionTaskErrorCode.getImplementsPartitionTask());
        }
    }

    /**
     * 组装子任务日志记录。
     *
     * @param mainTaskId 父任务id
     * @param mainTaskParams 父任务上的参数
     * @param paramsList 参数拆分得到的
     * @return 子任务日志id与name的Map
     */
    private Map<Long, String> buildSubTaskLogInfo(Long mainTaskId, Map<String, Object> mainTaskParams,
        List<Map<String, Object>> paramsList, String mutexKey, String execAppId) {
        // Sub-task numbers and names are the main values plus "#" and a 1-based index, e.g. number
        // T01 gives T01#1, T01#2 and so on.
        String mainNumber = ((String)mainTaskParams.get("number")).concat("#");
        String mainName = ((String)mainTaskParams.get("name")).concat("#");

        boolean retryWhenFail = (boolean)mainTaskParams.get("retrywhenfail");
        // A retry count is stored only when retrywhenfail is set; otherwise each sub-task gets 0
        // remaining retries.
        int retryTime = retryWhenFail ? (int)mainTaskParams.get("retrytime") : 0;
        int size = paramsList.size();
        int index = 1;

        Map<Long, String> subTaskIdNameMap = new LinkedHashMap<>(size);
        List<DynamicObject> subTaskList = new ArrayList<>(SAVE_SIZE);

        // All ids are generated in one call; each sub-task uses its id as masterid as well.
        long[] subTaskIds = DB.genLongIds("t_msbd_tasklog", size);
        for (Map<String, Object> params : paramsList) {
            long curSubTaskId = subTaskIds[index - 1];
            DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("msbd_tasklog");
            taskInfo.set("id", curSubTaskId);
            taskInfo.set("masterid", curSubTaskId);
            taskInfo.set("status", "C");
            taskInfo.set("enable", "1");
            taskInfo.set("creator_id", RequestContext.get().getCurrUserId());
            taskInfo.set("maintasklogid", mainTaskId);
            taskInfo.set("number", mainNumber.concat(String.valueOf(index)));
            taskInfo.set("name", mainName.concat(String.valueOf(index)));
            taskInfo.set("taskstatus", "C");
            taskInfo.set("createtime", TimeServiceHelper.now());
            taskInfo.set("ismaintask", "0");
            taskInfo.set("times", 0);
            taskInfo.set("retrytimeremain", retryTime);
            taskInfo.set("schemeid", mainTaskParams.get("schemeid"));

            try {
                // The mutex key and app id are written into each split parameter map, so every
                // sub-task's stored params carry them.
                if (!StringUtils.isEmpty(mutexKey)) {
                    params.put("mutexkey", mutexKey);
                }
                if (!StringUtils.isEmpty(execAppId)) {
                    params.put("appId", execAppId);
                }
                String paramJSON = JSONUtils.toString(params);
                taskInfo.set("param_tag", paramJSON);
                // Example: a 300-character JSON keeps its first 255 characters in param, with the
                // whole string in param_tag.
                if (paramJSON.length() > 255) {
                    taskInfo.set("param", paramJSON.substring(0, 255));
                } else {
                    taskInfo.set("param", paramJSON);
                }
            } catch (IOException e) {
                logger.error("请求参数解析为json失败", e);
                throw new KDException(e, PartitionTaskErrorCode.getParamParseError());
            }
            subTaskList.add(taskInfo);
            // The LinkedHashMap keeps split order, which sets the order used by the dispatch loop.
            subTaskIdNameMap.put(taskInfo.getLong("id"), taskInfo.getString("name"));
            index++;
            // Logs are saved in batches of 2000. For example, 4500 sub-tasks save as 2000 and 2000
            // inside the loop, then 500 after it.
            if (subTaskList.size() >= SAVE_SIZE) {
                SaveServiceHelper.save(subTaskList.toArray(new DynamicObject[0]));
                subTaskList.clear();
            }
        }
        if (!subTaskList.isEmpty()) {
            SaveServiceHelper.save(subTaskList.toArray(new DynamicObject[0]));
        }
        return subTaskIdNameMap;
    }

}
