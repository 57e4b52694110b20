// Stand-in for the host platform: the string cache of one open form page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
