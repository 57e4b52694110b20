// Stand-in for the host platform: writes a bean as a JSON object of its properties with capitalised names
// ("Description", "Enabled"; LocaleString values as their language map) and reads such a map back into the
// binder's first bean type.
package kd.bos.dataentity.serialization;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public String serializeToString(Object bean, Object defaultBean) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", bean.getClass().getSimpleName());
        for (PropertyDescriptor p : properties(bean.getClass())) {
            if (p.getReadMethod() == null || p.getWriteMethod() == null) {
                continue;
            }
            try {
                Object v = p.getReadMethod().invoke(bean);
                if (v instanceof LocaleString && !localeValueFull) {
                    v = ((LocaleString) v).getLocaleValue();
                }
                if (v != null) {
                    map.put(capital(p.getName()), v);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return JSON.toJSONString(map);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        Object bean = target;
        if (bean == null) {
            for (IDataEntityType t : binder.getTypes()) {
                if (t instanceof DataEntityType) {
                    bean = t.createInstance();
                    break;
                }
            }
        }
        if (bean == null || map == null) {
            return bean;
        }
        for (PropertyDescriptor p : properties(bean.getClass())) {
            if (p.getWriteMethod() == null) {
                continue;
            }
            Object v = map.containsKey(capital(p.getName())) ? map.get(capital(p.getName())) : map.get(p.getName());
            if (v == null) {
                continue;
            }
            Class<?> type = p.getPropertyType();
            try {
                if (LocaleString.class.isAssignableFrom(type)) {
                    if (!(v instanceof Map)) {
                        continue;
                    }
                    LocaleString s = new LocaleString();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                        s.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                    v = s;
                } else {
                    v = TypeUtils.castToJavaBean(v, type);
                }
                p.getWriteMethod().invoke(bean, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return bean;
    }

    private static PropertyDescriptor[] properties(Class<?> c) {
        try {
            BeanInfo info = Introspector.getBeanInfo(c, Object.class);
            return info.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String capital(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
