/*
 * Holds the state shared while one batch is processed: the adapter info, base data objects cached
 * by base entity id and then by key, and auxiliary property values cached by FlexValueCacheKey.
 * Every base data accessor creates the inner map on first use.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.mservice.scmcbillapi.assign.FlexValueCacheKey;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyInfo;

/**
 * 处理上下文
 */
public class SCMCApiContext {
    /**
     * 适配信息
     */
    private ApiProxyInfo apiProxyInfo;
    /**
     * 基础信息缓存
     */
    private Map<String, Map<String, DynamicObject>> baseDataCacheMap = new HashMap<>(48);
    /**
     * 辅助属性缓存
     */
    private Map<FlexValueCacheKey, Object> cacheFlexValues = new HashMap<>(16);

    public ApiProxyInfo getApiProxyInfo() {
        return apiProxyInfo;
    }

    public void setApiProxyInfo(ApiProxyInfo apiProxyInfo) {
        this.apiProxyInfo = apiProxyInfo;
    }

    public DynamicObject getBdCache(String baseEntityId, String key) {
        // Because the inner map is created even on a read, a miss still leaves an empty entry for
        // that entity id, and the method returns null.
        Map<String, DynamicObject> map = baseDataCacheMap.computeIfAbsent(baseEntityId,k -> new HashMap<>(8));
        return map.get(key);
    }

    public Map<String, DynamicObject> getBdCache(String baseEntityId) {
        return baseDataCacheMap.computeIfAbsent(baseEntityId, k -> new HashMap<>(8));
    }

    public void setBdCache(String baseEntityId, String key, DynamicObject val) {
        Map<String, DynamicObject> map = baseDataCacheMap.computeIfAbsent(baseEntityId, k -> new HashMap<>(8));
        map.put(key, val);
    }

    /**
     * Returns the live map, so callers read and fill the auxiliary property cache directly.
     */
    public Map<FlexValueCacheKey, Object> getCacheFlexValues() {
        return cacheFlexValues;
    }
}
