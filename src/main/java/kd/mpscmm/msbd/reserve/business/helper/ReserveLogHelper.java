/*
 * Saves one collection-log row per call, recording the business object, bill count, elapsed time,
 * operation name, creating user and time.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预留服务调用的采集日志（msmod_reserve_collectlog）：单据、单据数、耗时、操作与附加信息
 */
public class ReserveLogHelper {

    private ReserveLogHelper() {
    }

    public static void writeCollectInfo(int count, long costTime, String entity, Map<String, Object> info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_collectlog");
        log.set("billobj", entity);
        log.set("billcount", count);
        log.set("costtime", costTime);
        // The operation name comes from the thread cache and is whatever value is stored there
        // under ReserveOpName, or null.
        log.set("op", ThreadCache.get("ReserveOpName"));
        // An empty or null map is stored as null; otherwise it is serialised to JSON.
        log.set("info", info == null || info.isEmpty() ? null : JSON.toJSONString(info));
        log.set("creater", RequestContext.get().getCurrUserId());
        log.set("createdate", new Date());
        // Saved at once in a single-row call, separate from any other save.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
