// Stand-in for the host platform: one application's shared cache (key → value).
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    /** The stand-in keeps entries until a reset: the timeout (seconds) is not applied. */
    default void put(String key, Object value, int timeout) {
        put(key, value);
    }

    <T> T get(String key, Class<T> type);
}
