// Stand-in for the host platform: converts a value to a wanted type (numbers, text, booleans, dates).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import standin.Values;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean allowNull) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty() && type != String.class)) {
            if (allowNull) {
                return null;
            }
            value = type == String.class ? "" : type == Boolean.class ? Boolean.FALSE : (Object) 0;
        }
        Object v;
        if (type == String.class) {
            v = Values.toStr(value);
        } else if (type == Long.class || type == long.class) {
            v = Values.toLong(value);
        } else if (type == Integer.class || type == int.class) {
            v = (int) Values.toLong(value);
        } else if (type == BigDecimal.class) {
            v = Values.toDecimal(value);
        } else if (type == Boolean.class || type == boolean.class) {
            v = Values.toBool(value);
        } else if (type == Date.class) {
            v = Values.toDate(value);
        } else if (type == Double.class || type == double.class) {
            v = Values.toDecimal(value).doubleValue();
        } else {
            v = value;
        }
        return (T) v;
    }
}
