// Stand-in for the host platform: the page cache of one open form, in memory.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Values live only in this object's maps, unlike the host's page cache, which outlives each
 * request.
 */
public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> bigObjects = new LinkedHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override public String getPageId() { return pageId; }
    @Override public String get(String key) { return values.get(key); }
    @Override public void put(String key, String value) { values.put(key, value); }
    @Override public void put(Map<String, String> map) { values.putAll(map); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return new LinkedHashMap<>(values); }
    @Override public void putBigObject(String key, String value) { bigObjects.put(key, value); }
    @Override public String getBigObject(String key) { return bigObjects.get(key); }
    @Override public void removeBigObject(String key) { bigObjects.remove(key); }
}
