/*
 * Looks up and registers API main tasks in msbd_apimaintask, keyed by an idempotency key.
 * idempotentInvoke reports whether a key already has a task, and what its status and response are.
 * addMainTaskRecord writes a new task in status EXEC that holds the whole request.
 */
package kd.mpscmm.msbd.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @desc: [代理接口]--幂等处理：按幂等因子查询、登记主任务
 */
public class ApiIdempotentAction {

    private ApiIdempotentAction() {
    }

    /**
     * 按幂等因子查询已登记的主任务
     * @param uniquekey 幂等因子
     * @return 首次调用返回空串，否则返回主任务的状态和结果（JSON）
     */
    public static String idempotentInvoke(String uniquekey) {
        // queryOne gives null when no row has this uniquekey, and the caller treats that as the
        // first call.
        DynamicObject mainTask = QueryServiceHelper.queryOne("msbd_apimaintask", "id,status,responseparam",
                new QFilter("uniquekey", "=", uniquekey).toArray());
        if (mainTask == null) {
            return "";
        }
        // Only status and responseparam are returned, so the task id is never exposed to the
        // caller.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("status", mainTask.getString("status"));
        paramsMap.put("responseparam", mainTask.getString("responseparam"));
        return JSON.toJSONString(paramsMap);
    }

    /**
     * 登记主任务，请求报文存入reqparam_tag：{"batchid":…,"params":{…,"data":[…]}}
     * @return 主任务id
     */
    public static Long addMainTaskRecord(String uniquekey, String scenescode, Long confId, String batchid,
                                         Map<String, Object> params) {
        Map<String, Object> reqParam = new HashMap<>();
        reqParam.put("batchid", batchid);
        reqParam.put("params", params);
        // The whole request is serialized once, then stored twice below.
        String reqJson = JSON.toJSONString(reqParam);
        DynamicObject mainTask = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_apimaintask"));
        mainTask.set("uniquekey", uniquekey);
        mainTask.set("scenescode", scenescode);
        mainTask.set("apiproxy", confId);
        mainTask.set("batchid", batchid);
        mainTask.set("reqparam_tag", reqJson);
        // The full JSON goes to reqparam_tag, and reqparam keeps only the first 200 characters.
        // For example, a 350-character request stores characters 0–199.
        mainTask.set("reqparam", reqJson.length() > 200 ? reqJson.substring(0, 200) : reqJson);
        mainTask.set("status", "EXEC");
        mainTask.set("startdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{mainTask});
        // The id is read back from the entity after save, so it must come after the save call.
        return mainTask.getLong("id");
    }
}
