// Stand-in for the host platform: the text comparator (nulls first, then natural order).
package kd.bos.openapi.common.util;

import java.util.Comparator;

public class ComparatorUtil {
    public static Comparator<String> getStringComparator() {
        return Comparator.nullsFirst(Comparator.naturalOrder());
    }
}
