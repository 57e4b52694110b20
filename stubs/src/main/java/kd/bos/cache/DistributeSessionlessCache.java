// Stand-in for the host platform: a distributed cache region, kept in process memory with per-key expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    static DistributeSessionlessCache region(String name) {
        return REGIONS.computeIfAbsent(name, n -> new DistributeSessionlessCache());
    }

    /** Empties every region (used by the stand-in host on reset). */
    public static void clearAll() {
        REGIONS.clear();
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return contains(key) ? (T) values.get(key) : null;
    }

    public boolean contains(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            remove(key);
        }
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
