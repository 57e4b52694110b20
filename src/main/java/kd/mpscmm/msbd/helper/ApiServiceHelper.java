/*
 * Runs API proxy tasks. A parent task's request JSON is split into one subtask per element of
 * params.data, and the subtasks are saved as WAIT. They are then either executed at once
 * (syncInvoke) or left for ApiDispatchedTrigger, which asyncInvoke starts. doInvoke marks the
 * subtasks EXEC and hands them to the scene plugin class set on the API proxy. It then writes each
 * result back with batched SQL and derives the parent status from its subtasks. getTaskSlot
 * throttles by counting EXEC subtasks against a per-scene limit and an overall limit, and a side
 * table keyed by subtask id records which subtasks have a commit record.
 */
package kd.mpscmm.msbd.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.mservice.ApiProxyService;
import kd.sdk.kingscript.util.JsonUtil;

/**
 * @desc: [代理接口]--服务帮助类
 */

public class ApiServiceHelper {

    /**
     * Alias given to ptask.id in the updateMainTask query and reused there as the group-by and
     * read key, so all three uses must stay in step.
     */
    private final static String PTASKID = "ptaskid";
    private final static String MPSCMM_MSBD_SCMCAPI = "mpscmm-msbd-scmcapi";
    private final static String API_ASYNC_INFO = "T_MSBD_API_ASYNC_INFO";
    /**
     * Creates the commit-record table only when KSQL_USERTABLES has no entry for it; SUBTASKID
     * defaults to 0 and INSERT_SQL never sets it.
     */
    private final static String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MSBD_API_ASYNC_INFO') CREATE TABLE T_MSBD_API_ASYNC_INFO ( FID BIGINT NOT NULL DEFAULT '0',SUBTASKID BIGINT NOT NULL DEFAULT '0') ";
    private final static String ALTER_TABLE_PK = "EXEC P_ALTERPK 'T_MSBD_API_ASYNC_INFO', 'T_MSBD_API_ASYNC_INFO', 'FID', '1' ";
    private final static String INSERT_SQL = "insert into T_MSBD_API_ASYNC_INFO(FID) values(?)";

    private ApiServiceHelper() {

    }

    /**
     * 根据场景计算出当前这个场景可执行的任务
     * @param scenesId
     * @return
     */
    public static int getTaskSlot(Long scenesId) {
        //查询场景下执行中的任务
        String scenesSql = String.format("select count(1) from t_msbd_apisubtask where fstatus='EXEC' AND fapiproxy= %s;",scenesId);
        // Counts the running subtasks of this scene; count(1) always returns one row, so a single
        // next() is enough.
        int scenesCount = DB.query(DBRoute.of("scm"), scenesSql, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        // 查询总中执行的任务
        String sql = "select count(1) from t_msbd_apisubtask where fstatus='EXEC'";
        int count = DB.query(DBRoute.of("scm"), sql, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        //获取配置的场景限流值
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(scenesId,"msbd_tree_apiproxycfg","joblimit");
        // A joblimit of zero or less counts as unconfigured and falls back to 1000 per scene.
        int scenesLimit = dynamicObject.getInt("joblimit") > 0 ? dynamicObject.getInt("joblimit"):1000;
        //(场景限制 - 场景中已执行中的任务) 可执行的任务槽
        int scenesSlot = scenesLimit -scenesCount;
        //获取配置的总限流值
        QFilter qFilter = new QFilter("key","=","scmc_api_job_limit");
        // The overall limit comes from the im_invdbparam row keyed scmc_api_job_limit; a missing
        // row or a non-positive value keeps the default of 10000.
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam","value",qFilter.toArray());
        int allLimit = 10000;
        if(scmParam != null && scmParam.getInt("value") > 0){
            allLimit = scmParam.getInt("value");
        }
        //（总限制 - 任务数中已执行中的任务）可执行的任务槽
        int slot = allLimit - count;
        // The smaller free slot wins, and a full scene or a full system gives 0 rather than a
        // negative number. Example: joblimit 0 becomes 1000, and with 990 scene tasks running
        // scenesSlot is 10; a limit of 10000 with 9995 running gives slot 5; the result is 5.
        int s = scenesSlot < slot ? scenesSlot : slot;
        return scenesSlot > 0 && slot > 0 ? s :0;
    }

    /**
     * 创建子任务
     * @param ptaskId
     * @param isSync
     */
    private static List<DynamicObject> createSubTask(Long ptaskId , boolean isSync) {
        try {
            // 查询父任务
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ptaskId, "msbd_apimaintask",
                    "id,reqparam_tag,apiproxy.id,apiproxy.scenesplugin");
            // 获取reqparam_tag字段的值
            String reqParam = dynamicObject.getString("reqparam_tag");
            // 解析成JSON对象
            JSONObject jsonObject = JsonUtil.parseObject(reqParam);
            JSONObject params = (JSONObject) jsonObject.getJSONObject("params");
            String batchId = jsonObject.getString("batchid");
            // 查询params的data字段的值
            JSONArray data = (JSONArray) params.getJSONArray("data");
            // 获取data的键和值， data : [{},{}....{}]
            Map<String, Object> paramsMap = JSON.parseObject(jsonObject.getString("params"), Map.class);
            // 子任务结构创建
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("msbd_apisubtask");
            List<DynamicObject> insertList = new ArrayList<>(data.size());
            data.forEach(item -> {
                DynamicObject subTask = new DynamicObject(entityType);
                // Each subtask gets the full params with data narrowed to this one element. For
                // example, data [{a},{b}] yields two subtasks whose params hold data {a} and data
                // {b}.
                paramsMap.put("data", item);
                subTask.set("batchid", batchId);
                String paramJson = JSON.toJSONString(paramsMap);
                subTask.set("param_tag", paramJson);
                // param keeps only the first 200 characters for display; param_tag holds the full
                // JSON.
                subTask.set("param", paramJson.length() > 200 ? paramJson.substring(0, 200) : paramJson);
                subTask.set("ptask", dynamicObject);
                subTask.set("status", "WAIT");
                subTask.set("apiproxy", dynamicObject.getDynamicObject("apiproxy"));
                insertList.add(subTask);
            });
            long apiProxyId = dynamicObject.getDynamicObject("apiproxy").getLong("id");
            //调用方式为同步执行时，判断是否达到限流阈值
            if (isSync && getTaskSlot(apiProxyId) < insertList.size()) {
                throw new KDBizException(  ResManager.loadKDString("系统已达到限流阀值，请稍后重试。", "ApiServiceHelper_2",
                        MPSCMM_MSBD_SCMCAPI, new Object[0]));
            }
            // 插入子任务
            if (CollectionUtils.isNotEmpty(insertList)) {
                SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
            }
            return insertList;
        } catch (Exception e) {
            String msg = ResManager.loadKDString("代理接口子任务创建异常：{0}。", "ApiServiceHelper_1",
                    MPSCMM_MSBD_SCMCAPI, new Object[]{e.toString()});
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg));
        }
    }

    /**
     * api主任务执行
     * @param pTaskId
     */
    public static ApiResult syncInvoke(Long pTaskId) {
        ApiResult apiResult = new ApiResult();
        // Subtask creation and execution run in this new transaction; an exception from either
        // marks it for rollback and is rethrown.
        TXHandle tx = TX.requiresNew("syncInvokeApi");
        try {
            // 创建子任务(WAIT)
            List<DynamicObject> subTasks = createSubTask(pTaskId ,true);
            // 执行当前api下所有的子任务
            doInvoke(subTasks.toArray(new DynamicObject[]{}));
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // 查询api主任务状态
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pTaskId,"msbd_apimaintask");
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("status",dynamicObject.getString("status"));
        paramsMap.put("responseparam",dynamicObject.getString("responseparam"));
        apiResult.setErrorCode(JSON.toJSONString(paramsMap));
        return apiResult;
    }

    /**
     * 异步执行api主任务
     * @param pTaskId
     */
    public static ApiResult asyncInvoke(Long pTaskId) {
        TXHandle tx = TX.requiresNew("asyncInvokeApi");
        try {
            // No throttle check on this path; the subtasks are written as WAIT when the
            // transaction closes.
            createSubTask(pTaskId,false);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // 触发执行子任务
        ApiDispatchedTrigger.getInstance().start();
        return ApiResult.success(null);
    }

    /**
     * @description:
     *  1、根据代理接口配置插件，构建具体的业务逻辑对象
     *  2、更新子任务状态为执行中
     *  3、调用具体的业务逻辑执行方法
     *  4、更新子任务执行结果
     *  5、根据子任务执行结果，然后去更新主任务状态
     * @param task 待执行的子任务
     *
     */
    public static void doInvoke(DynamicObject[] task) {
        // Null or empty input does nothing; task[0] below needs at least one element.
        if (task == null || task.length == 0) {
            return;
        }
        RequestContext context = RequestContext.getOrCreate();
        String traceId = context.getTraceId();
        long userId = context.getCurrUserId();
        String ip = "";
        List<Object[]> updateParams = new ArrayList<>(16);
        Date startTime = new Date();
        try {

            // The plugin is taken from the first subtask's API proxy and used for the whole array,
            // so callers must pass subtasks of a single proxy.
            DynamicObject apiProxy = task[0].getDynamicObject("apiproxy");
            String scenesPlugin = apiProxy.getString("scenesplugin");
            ApiProxyService instance = null;
            try {
                // scenesplugin holds a class name loaded by reflection. The class needs a public
                // no-arg constructor and must implement ApiProxyService; otherwise the error is
                // rethrown as a plugin-instantiation failure.
                Class<?> clazz = Class.forName(scenesPlugin);
                instance = (ApiProxyService) clazz.newInstance();
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("场景插件实例化失败：{0}。", "ApiServiceHelper_3",MPSCMM_MSBD_SCMCAPI, new Object[]{e.toString()}));
            }
            // 更新子任务状态为正在执行中
            updateTaskExecuting(task);
            Date endTime = null;
            // The plugin runs in its own new transaction; results are collected here but written
            // only after it closes.
            TXHandle tx = TX.requiresNew("scenesplugin_invoke");
            try {
                List<DynamicObject> dynamicObjects = Arrays.stream(task).collect(Collectors.toList());
                Map<Long, ApiResult> result = instance.invoke(dynamicObjects);
                endTime = new Date();

                // The plugin returns one ApiResult per subtask id, and only ids present in the map
                // get a result row.
                for (Map.Entry<Long, ApiResult> entry : result.entrySet()) {
                    ApiResult apiResult = entry.getValue();
                    Long taskId = entry.getKey();
                    if (apiResult.getSuccess()) { // SUC
                        updateParams.add(new Object[]{traceId, startTime, endTime, userId, ip, "SUC", "", "", taskId});
                    } else {
                        // The short message is capped at 200 characters, and the full message goes
                        // to fresult_tag. A null message becomes the text null through the string
                        // concatenation.
                        String errorMsg = StringUtils.isNotEmpty(apiResult.getMessage()) && apiResult.getMessage().length() > 200 ? apiResult.getMessage().substring(0, 200) : apiResult.getMessage() + "";
                        updateParams.add(new Object[]{traceId, startTime, endTime, userId, ip, "FAIL", errorMsg, apiResult.getMessage() + "", taskId});
                    }
                }
            } catch (Exception e) {
                // 子任务本身异常，导致所有任务状态需要修改为异常
                tx.markRollback();
                // A plugin exception rolls back the plugin's work and fails every subtask in the
                // array with the same text. That text holds up to 1600 characters of cause and
                // stack trace, and its first 200 characters form the short message.
                endTime = new Date();
                for (DynamicObject subTask : task) {
                    Long taskId = subTask.getLong("id");
                    String errMsg = parseMsg(e,1600);
                    String errorMsg = StringUtils.isNotEmpty(errMsg) && errMsg.length() > 200 ? errMsg.substring(0, 200) : errMsg;
                    updateParams.add(new Object[]{traceId, startTime, endTime, userId, ip, "FAIL", errorMsg, errMsg, taskId});
                }
            } finally {
                // 关闭事务
                tx.close();
            }

            // 更新子任务状态为成功，错误
            if (CollectionUtils.isNotEmpty(updateParams)) {
                // One batched update per subtask. fcount counts attempts, fip is always empty, and
                // fstatus is set to SUC or FAIL.
                DB.executeBatch(DBRoute.of("scm"), "update t_msbd_apisubtask set ftraceid = ?,fstartdate = ?,fenddate = ?,fuser = ?,fip =?,fcount = fcount + 1,fstatus=?,fresult = ?,fresult_tag = ? where fid = ?", updateParams);
            }

            // 根据子任务执行结果，进行父任务状态更新
            updateMainTask(task, endTime);
        } catch (Exception e) {
            // Any failure in the steps above, including the plugin load, is wrapped once more in
            // the generic execution error.
            String msg = ResManager.loadKDString("代理接口执行异常:{0}", "ApiServiceHelper_0",MPSCMM_MSBD_SCMCAPI, new Object[]{e.toString()});
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg));
        }
    }

    /**
     * 根据子任务执行结果，进行父任务状态更新
     * @param task
     */
    private static void updateMainTask(DynamicObject[] task, Date endTime) {
        // Distinct parent ids of the batch. Each parent's status is judged from its subtasks in
        // the table, not only from those just run.
        Set<Long> ptaskIds = Arrays.stream(task).map(item -> item.getLong("ptask.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("ptask.id", "in", ptaskIds).and("status", "not in", new String[]{"WAIT,EXEC"});
        DataSet dataSet = QueryServiceHelper.queryDataSet("updateMainTask", "msbd_apisubtask", "id,ptask.id ptaskid,status", qFilter.toArray(),"id");
        // copy() lets the single query feed two pipelines: parents with at least one SUC subtask
        // and parents with at least one FAIL subtask.
        DataSet sucData = dataSet.copy().filter("status = 'SUC'").groupBy(new String[]{PTASKID}).finish();
        dataSet = dataSet.filter("status = 'FAIL'").groupBy(new String[]{PTASKID}).finish();
        Set<Long> sucPtaskIds = new HashSet<>();
        Set<Long> failPtaskIds = new HashSet<>();
        for (Row row : sucData) {
            sucPtaskIds.add(row.getLong(PTASKID));
        }

        for (Row row : dataSet) {
            failPtaskIds.add(row.getLong(PTASKID));
        }
        List<Object[]> pTaskParams = new ArrayList<>(16);
        for (Long id : ptaskIds) {
            // Both kinds give PARTSUC, only SUC gives SUC, and only FAIL gives FAIL; a parent with
            // neither is left unchanged.
            if (sucPtaskIds.contains(id) && failPtaskIds.contains(id)) { // 同时存在成功和失败的子任务，状态为PARTSUC
                pTaskParams.add(new Object[]{"PARTSUC", endTime, ResManager.loadKDString("成功任务数：{0}，失败任务数：{1}，请查看任务日志。","ApiServiceHelper_5" ,MPSCMM_MSBD_SCMCAPI, new Object[]{sucPtaskIds.size(), failPtaskIds.size()}), id});
            } else if (sucPtaskIds.contains(id)) {
                pTaskParams.add(new Object[]{"SUC", endTime, ResManager.loadKDString("执行成功。","ApiServiceHelper_4" , MPSCMM_MSBD_SCMCAPI, new Object[]{}), id});
            } else if (failPtaskIds.contains(id)) {
                pTaskParams.add(new Object[]{"FAIL", endTime, ResManager.loadKDString("存在失败子任务，请查看任务日志。","ApiServiceHelper_6", MPSCMM_MSBD_SCMCAPI, new Object[]{}), id});
            }
        }
        if (CollectionUtils.isNotEmpty(pTaskParams)) {
            DB.executeBatch(DBRoute.of("scm"), "update t_msbd_apimaintask set fstatus=?,fenddate = ?,fresponseparam = ? where fid = ?", pTaskParams);
        }
    }

    /**
     * 在当前事务中更新任务为执行中
     * @param task 本次新创建的任务
     */
    private static void updateTaskExecuting(DynamicObject[] task) {
        // Ids are joined into a literal IN list; for example, ids 11 and 12 give where fid in
        // (11,12).
        List<String> taskIds = Arrays.stream(task).map(item ->item.getString("id")).collect(Collectors.toList());
        String idStr = String.join(",", taskIds);
        StringBuilder sql = new StringBuilder();
        sql.append("update t_msbd_apisubtask set fstatus = 'EXEC' where fid in (").append(idStr).append(")");
        // TX.required joins the caller's transaction when there is one, so the EXEC mark commits
        // or rolls back with it.
        TXHandle tx = TX.required("updateTaskExecuting");
        try{
            DB.execute(DBRoute.of("scm"), sql.toString());
        }finally {
            tx.close();
        }
    }

    /**
     * @description: 将e的异常信息转换为字符串
     */
    private static String parseMsg(Throwable e,int size) {
        StringBuilder msgStr = new StringBuilder();
        // Only one level of cause is unwrapped; for example, a KDBizException wrapping an
        // SQLException reports the SQLException.
        e = e.getCause() == null ? e : e.getCause();
        msgStr.append(e.getMessage());
        msgStr.append("\r\n").append(e.getClass().getName());
        StackTraceElement[] stackTrace = e.getStackTrace();
        int len = stackTrace.length;
        for (int i = 0; i < len; i++) {
            // Frames are appended until the text passes size. The check runs before each append,
            // so the last frame can overshoot and is cut by the final truncation.
            if (msgStr.length() > size) {
                //超出exception字段长度,退出
                msgStr.setLength(size);
                break;
            }
            msgStr.append("\r\n at ").append(stackTrace[i]);
        }
        if (msgStr.length() > size) {
            msgStr.setLength(size);
        }
        return msgStr.toString();
    }

    //-------------------------处理事务子任务提交相关-----------------------------------------//


    /***
     * 获取本次子任务中已存在提交记录的子任务id
     * @param subTaskIds
     * @return
     */
    public List<Long> getSubTaskTxRecord(List<Long> subTaskIds) {
        //表不存在创建表
        createTable();

        // Returns those of the given subtask ids that already have a row in the commit-record
        // table, creating the table first if it is missing.
        List<Long> existSubTaskId = new ArrayList<>();
        List<String> taskIds = subTaskIds.stream().map(item ->item.toString()).collect(Collectors.toList());
        String idStr = String.join(",", taskIds);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select fid from ").append(API_ASYNC_INFO).append(" where fid in (").append(idStr).append(")");

        DataSet dataSet = DB.queryDataSet("checkTxRecord",DBRoute.of("scm"),sqlBuilder.toString());
        if (dataSet.hasNext()){
            for (Row row : dataSet) {
                existSubTaskId.add(row.getLong("fid"));
            }
        }
        return existSubTaskId;
    }

    /**
     * 创建事务提交数据
     * @param subTaskIds
     */
    public void createTxRecord(List<Long> subTaskIds) {

       //表不存在创建表
        createTable();

        // One insert row per id; FID is the only column set.
        List<Object[]> params = new ArrayList<>(subTaskIds.size());
        for (Long subTaskId : subTaskIds) {
            params.add(new Object[]{subTaskId});
        }
        DB.executeBatch(DBRoute.of("scm"),INSERT_SQL, params);
    }

    /**
     * 在事务外建表
     */
    private void createTable() {
        DBRoute dbRoute = DBRoute.of("scm");
        // TX.notSupported suspends any surrounding transaction, so the table creation runs outside
        // it.
        TXHandle tx = TX.notSupported("ApiSubTaskTx.createTB");

        try {
            // CREATE_TABLE_SQL repeats the existence check on the database side.
            if (!DB.exitsTable(dbRoute, API_ASYNC_INFO)) {
                DB.execute(dbRoute, CREATE_TABLE_SQL);
                DB.execute(dbRoute, ALTER_TABLE_PK);
            }
        } finally {
            tx.close();
        }
    }
}
