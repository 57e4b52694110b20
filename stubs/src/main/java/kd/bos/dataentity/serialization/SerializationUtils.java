// Stand-in for the host platform: JSON text of values (DynamicObjects as maps of their values) and back.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {
    /** DynamicObjects inside beans (e.g. a result bean holding a collection) are written as maps of their values too. */
    private static final com.alibaba.fastjson.serializer.SerializeConfig CONFIG = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.write(plain(object)));
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        return (T) JSON.parseObject(json, type);
    }

    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> type) {
        return JSON.parseArray(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).standinValues().entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection || (v instanceof Collection && !(v instanceof List))) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof List) {
            boolean hasObj = false;
            for (Object o : (List<?>) v) {
                hasObj |= o instanceof DynamicObject || o instanceof Map || o instanceof Collection;
            }
            if (hasObj) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    l.add(plain(o));
                }
                return l;
            }
        }
        if (v instanceof Map && !(v instanceof kd.bos.dataentity.entity.ILocaleString)) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        return v;
    }
}
