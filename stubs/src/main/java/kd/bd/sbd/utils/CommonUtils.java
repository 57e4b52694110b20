// Stand-in for the host platform: the base-data app's null test: null, empty text, an empty collection, map or
// array count as null.
package kd.bd.sbd.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    public static boolean isNull(Object o) {
        return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0)
                || (o instanceof Collection && ((Collection<?>) o).isEmpty())
                || (o instanceof Map && ((Map<?, ?>) o).isEmpty()) || (o instanceof Object[] && ((Object[]) o).length == 0);
    }
}
