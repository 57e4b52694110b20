/*
 * Reads and writes parameter records of the MsbdDbParamConst.MSBD_DBPARAM_EENTITY entity, each
 * holding a key, a value and an optional org. getString is the core read: it filters by key and,
 * when given, by org, and keeps the value in ThreadCache for the current thread. When no record
 * matches, it saves one holding the key's default from MsbdDbParamConst.keyDefaultValueMap. The
 * typed getters parse getString's result, updateParam saves a new value and drops the thread cache
 * entry, and getKeyOrgValueMap loads every org's value for one key at once.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/**
 * 数据库参数服务类
 *
 */
public class MsbdDbParamServiceHelper {

    private static final String KEY_NAME = "key";
    private static final String VALUE_NAME = "value";
    private static final String ORG_NAME = "org";
    /**
     * Suffix added to the key so the batch map of getKeyOrgValueMap is cached apart from the
     * single values getString caches.
     */
    private static final String BATCH_CACHE = "batch_cache";

    /**
     * Returns every record for the key as a map keyed by the key followed by the org id; for
     * example key "k" with org 100 gives "k100". The map is built once per thread and then served
     * from ThreadCache.
     */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        String batchCacheKey = key + BATCH_CACHE;
        Map<String, String> keyOrgValueMap = (Map<String, String>) ThreadCache.get(batchCacheKey);
        if(keyOrgValueMap == null){
            keyOrgValueMap = new HashMap<String, String>(16);
            Map<Object, DynamicObject> cacheParamDycs =
                    BusinessDataServiceHelper.loadFromCache(MsbdDbParamConst.MSBD_DBPARAM_EENTITY,
                            keyFilter.toArray());
            DynamicObject[] paramDycs = cacheParamDycs.values().toArray(new DynamicObject[0]);
            for (DynamicObject paramDyc : paramDycs) {
                String keyStr = paramDyc.getString(KEY_NAME);
                String valueStr = paramDyc.getString(VALUE_NAME);
                Long orgId = paramDyc.getLong("org_id");
                // Key plus org id is the same form getString uses as its cache key for that org.
                keyOrgValueMap.put(keyStr + orgId, valueStr);
            }
            ThreadCache.put(batchCacheKey, keyOrgValueMap);
        }

        return keyOrgValueMap;
    }
    /**
     * 获取字符串参数
     * @param key key
     * @param orgId orgId，可为空
     * @return String 参数值
     */
    public static String getString(String key, String orgId) {
        String paramValue = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(MsbdDbParamConst.MSBD_DBPARAM_EENTITY);
        List<QFilter> filters = new ArrayList<>(16);
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        filters.add(keyFilter);
        // Without an org the cache key is the bare key; with one it is the key followed by the org
        // id string.
        String cacheKey = key;
        if(StringUtils.isNotEmpty(orgId)){
            // A non-numeric orgId throws NumberFormatException here.
            Long orgIdLong = Long.valueOf(orgId);
            QFilter orgIdFilter = new QFilter(ORG_NAME, "=" ,orgIdLong);
            filters.add(orgIdFilter);
            cacheKey = cacheKey +orgId;
        }

        paramValue = (String) ThreadCache.get(cacheKey);
        if (paramValue == null) {
            Map<Object, DynamicObject> cacheParamDycs =
                    BusinessDataServiceHelper.loadFromCache(MsbdDbParamConst.MSBD_DBPARAM_EENTITY,
                            filters.toArray(new QFilter[0]));
            DynamicObject[] paramDycs = cacheParamDycs.values().toArray(new DynamicObject[0]);
            // With no matching record, a new one holding the key's default value is created and
            // saved inside a transaction opened by TX.requiresNew, and that default is returned.
            if (paramDycs.length < 1) {
                try (TXHandle handler = TX.requiresNew()) {
                    DynamicObject newParamDyc = new DynamicObject(entityType);
                    String defaultValue = MsbdDbParamConst.keyDefaultValueMap.get(key);
                    newParamDyc.set(KEY_NAME, key);
                    // orgId is stored as the Long org id, the same form used for the filter.
                    if (StringUtils.isNotEmpty(orgId)) {
                        newParamDyc.set("org_id", Long.valueOf(orgId));
                    }
                    newParamDyc.set(VALUE_NAME, defaultValue);
                    paramValue = defaultValue;
                    SaveServiceHelper.save(new DynamicObject[] {newParamDyc});
                }
            }else{
                // With several matches, the first record's value is used.
                paramValue = paramDycs[0].getString(VALUE_NAME);
            }
            // A null value, such as a key with no default, is not cached, so the next call queries
            // again.
            if(paramValue != null){
                ThreadCache.put(cacheKey, paramValue);
            }

        }
        return paramValue;
    }
    /**
     * 获取Integer参数
     * @param key
     * @return Integer 参数值
     */
    public static Integer getInteger(String key) {
        return getInteger(key, null);
    }
    /**
     *
     * @param key
     * @param orgId orgId，可为空
     * @return Integer 参数值
     */
    public static Integer getInteger(String key, String orgId) {
        String param = getString(key, orgId);
        // An empty or null value yields null; a non-numeric value throws NumberFormatException.
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        return Integer.valueOf(param);
    }

    /**
     * 获取Long参数
     * @param key
     * @return Long 参数值
     */
    public static Long getLong(String key) {
        return getLong(key, null);
    }

    /**
     *
     * @param key
     * @param orgId orgId，可为空
     * @return Long 参数值
     */
    public static Long getLong(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        return Long.valueOf(param);
    }

    /**
     * 获取BigDecimal参数
     * @param key
     * @return BigDecimal 参数值
     */
    public static BigDecimal getBigDecimal(String key) {
        return getBigDecimal(key, null);
    }

    /**
     *
     * @param key
     * @param orgId orgId，可为空
     * @return BigDecimal 参数值
     */
    public static BigDecimal getBigDecimal(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        return new BigDecimal(param);
    }

    /**
     * 获取Boolean参数
     * @param key
     * @return Boolean 参数值
     */
    public static Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    /**
     *
     * @param key
     * @param orgId orgId，可为空
     * @return Boolean 参数值
     */
    public static Boolean getBoolean(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        // Any value other than "true", ignoring case, gives false.
        return Boolean.valueOf(param);
    }

    /**
     * 更新参数
     * @param key key
     * @param value value
     * @param orgId orgId，可为空
     */
    public static void updateParam(String key, String value, Long orgId) {
        List<QFilter> filters = new ArrayList<>(16);
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        filters.add(keyFilter);
        // An org id of 0 is treated like no org, both for the filter and for the cache key below.
        if(orgId != null && !orgId.equals(0L)){
            QFilter orgIdFilter = new QFilter(ORG_NAME, "=" ,orgId);
            filters.add(orgIdFilter);
        }
        DynamicObject paramDyc =
                BusinessDataServiceHelper.loadSingle(MsbdDbParamConst.MSBD_DBPARAM_EENTITY,
                        filters.toArray(new QFilter[0]));
        // Without a matching record nothing is saved, but the cache entry is still removed.
        if(paramDyc != null){
            paramDyc.set(VALUE_NAME, value);
            try (TXHandle handler = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[] {paramDyc});
            }
        }
        String cacheKey = key;
        if(orgId != null && !orgId.equals(0L)){
            cacheKey += orgId;
        }
        // Removing the thread-cached value makes the next getString in this thread read the saved
        // value.
        ThreadCache.remove(cacheKey);
    }
}
