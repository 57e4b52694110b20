// Stand-in for the host platform: loose value conversions of the OpenAPI helpers.
package kd.bos.openapi.common.util;

public class DataUtil {
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
