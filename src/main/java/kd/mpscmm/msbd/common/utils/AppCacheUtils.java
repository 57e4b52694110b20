/*
 * Wraps the shared msbd application cache so that every put expires after 3600 seconds (one hour).
 * get forwards the key and the expected type to the cache unchanged.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * msbd 应用级缓存：所有线程共享，值按序列化缓存存取（数字列表可能以 Integer 取回）
 */
public class AppCacheUtils {

    private static final IAppCache cache = AppCache.get("msbd");

    /**
     * 缓存时长（秒）
     */
    private static final int TIMEOUT = 3600;

    public static Object get(String key, Class<?> type) {
        return cache.get(key, type);
    }

    public static void put(String key, Object value) {
        cache.put(key, value, TIMEOUT);
    }
}
