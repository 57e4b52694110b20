// Stand-in for the host platform: a report's filter values by item name.
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        items.put(name, value);
    }

    public Object getValue(String name) {
        return items.get(name);
    }

    public String getString(String name) {
        Object v = items.get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) items.get(name);
    }

    public Long getLong(String name) {
        Object v = items.get(name);
        return v == null ? null : Long.valueOf(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) items.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) items.get(name);
    }
}
