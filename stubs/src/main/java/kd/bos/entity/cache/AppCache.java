// Stand-in for the host platform: application caches in memory, one per application id, shared by all users.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        Map<String, Object> cache = CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(cache.get(key));
            }
        };
    }

    /** Forgets every application cache (for a reset). */
    public static void clearAll() {
        CACHES.clear();
    }
}
