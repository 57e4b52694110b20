/*
 * Holds the settings of one partitioned-task request (scheme id, mutex key, app id, custom
 * parameters) and starts it. execute checks that the scheme exists, gets scheme parameters from
 * PartitionTaskHelper, saves a main task log record through buildMainTaskLogInfo, and then
 * dispatches a realtime scheduler job that runs MainPartitionTask with the new record's id, the
 * mutex key and the app id. The running count for that id is set to 1 before dispatch, and the
 * saved record's id is returned to the caller.
 */
package kd.mpscmm.msbd.partitiontask.bean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 定时任务分批的具体信息
 */
@SdkDeprecated
public class PartitionTaskInfo {
    private static final Log logger = LogFactory.getLog(PartitionTaskInfo.class);
    private Long schemeId;              //分批设置编号
    private String mutexKey;    //互斥标识
    private String appId;
    /**
     * Starts as an empty map so a task built without setParam still has parameters to serialize;
     * setCustomerParam replaces the reference with the caller's map rather than copying entries.
     */
    private Map<String, Object> customerParam = new HashMap<>();     //定时任务启动时需要的参数列表 parameters

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getMutexKey() {
        return mutexKey;
    }

    public void setMutexKey(String mutexKey) {
        this.mutexKey = mutexKey;
    }

    public Map<String, Object> getCustomerParam() {
        return customerParam;
    }

    public void setCustomerParam(Map<String, Object> customerParam) {
        this.customerParam = customerParam;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        // Only the scheme id and mutex key appear; the app id and custom parameters are left out.
        return "PartitionTask{" +
                "schemeId=" + schemeId +
                ", mutexString='" + mutexKey + '\'' +
                '}';
    }

    /**
     * 执行分批任务，并返回主任务ID
     * @return
     */
    public Long execute(){
        // The scheme is loaded only for its name, which becomes the job name; an unknown id raises
        // KDBizException carrying the id.
        DynamicObject taskScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "msbd_tasklogscheme", "name");
        if(taskScheme == null){
            throw new KDBizException(PartitionTaskErrorCode.getTaskIdError(), new Object[]{schemeId});
        }
        Map<String, Object> schemeParams = PartitionTaskHelper.buildSchemeParams(schemeId);
        String schemeName = taskScheme.getString("name");
        //维护主任务信息
        DynamicObject mainTaskLogInfo = buildMainTaskLogInfo(schemeParams, customerParam);
        Long mainTaskId = mainTaskLogInfo.getLong("id");
        // An empty app id falls back to "im", and the field itself is overwritten, so this object
        // keeps "im" afterwards.
        if(StringUtils.isEmpty(appId)){
            appId = "im";
        }
        // The job receives only these three values; the custom parameters travel on the saved log
        // record's param_tag, not in the job parameters.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskid", mainTaskId);
        paramMap.put("mutexkey", mutexKey);
        paramMap.put("appId", appId);
        JobInfo jobInfo = new JobInfo();
        // The job runs in the caller's current language.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(schemeName);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(paramMap);
        jobInfo.setAppId(appId);
        jobInfo.setTaskClassname("kd.mpscmm.msbd.partitiontask.task.MainPartitionTask");
        // The count is keyed by the id as a string and set before dispatch, so it is in place by
        // the time the job can start.
        PartitionTaskHelper.initRunningCount(mainTaskId.toString(), 1);
        JobClient.dispatch(jobInfo);
        return mainTaskId;
    }

    /**
     * Creates and saves the main msbd_tasklog record. It gets a fresh id from DB.genLongId and
     * stores that same id in maintasklogid, so the main task points to itself. Status and task
     * status start at "C", the attempt count starts at 0, and number, name and schemeid are copied
     * from the scheme parameters; a key missing from that map leaves the field null.
     */
    private DynamicObject buildMainTaskLogInfo(Map<String, Object> mainTaskParams, Map<String, Object> requestParams){
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("msbd_tasklog");
        long id = DB.genLongId("t_msbd_tasklog");
        taskInfo.set("id", id);
        taskInfo.set("maintasklogid", id);
        taskInfo.set("status", "C");
        taskInfo.set("enable", "1");
        taskInfo.set("creator_id", RequestContext.get().getCurrUserId());
        taskInfo.set("number", mainTaskParams.get("number"));
        taskInfo.set("name", mainTaskParams.get("name"));
        taskInfo.set("taskstatus", "C");
        taskInfo.set("createtime", TimeServiceHelper.now());
        taskInfo.set("ismaintask", "1");
        taskInfo.set("times", 0);
        taskInfo.set("schemeid", mainTaskParams.get("schemeid"));
        // param_tag keeps the full JSON while param keeps at most its first 255 characters; for
        // example, a 300-character JSON string is stored whole in param_tag and as characters 0 to
        // 254 in param.
        String requestJSON;
        try {
            requestJSON = JSONUtils.toString(requestParams);
            taskInfo.set("param_tag", requestJSON);
            if(requestJSON.length() > 255){
                taskInfo.set("param", requestJSON.substring(0, 255));
            }else{
                taskInfo.set("param", requestJSON);
            }
        }catch (IOException e) {
            logger.error("请求参数解析为json失败", e);
            throw new KDException(e, PartitionTaskErrorCode.getParamParseError(), new Object[0]);
        }

        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        return taskInfo;
    }
}
