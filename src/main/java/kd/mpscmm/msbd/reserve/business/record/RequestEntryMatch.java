/*
 * Holds one matching condition of a demand entry and tests supply-row values against it in memory.
 * The compare type is converted to its query-filter form at construction, so match switches on
 * filter operators. Both the demand value and each tested row value are reduced to a primary key
 * when they are DynamicObjects, so a referenced record and its id compare equal.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.CompareTypeParser;

/**
 * 需求分录的一个匹配条件：供应行的 tarKey 字段值 (compareType) 需求值 srcVal
 */
public class RequestEntryMatch {
    private final String compareType;
    private final Object srcVal;
    private final String tarKey;

    private RequestEntryMatch(String compareType, Object srcVal, String tarKey) {
        this.compareType = CompareTypeParser.toQFilterType(compareType);
        this.srcVal = plain(srcVal);
        this.tarKey = tarKey;
    }

    public static RequestEntryMatch getInstance(String compareType, Object srcVal, String tarKey) {
        return new RequestEntryMatch(compareType, srcVal, tarKey);
    }

    public String getTarKey() {
        return tarKey;
    }

    public boolean match(Object rowValue) {
        Object v = plain(rowValue);
        switch (compareType) {
            case "is null":
                // An empty string and a Long zero count as empty, the same as null; an unset
                // reference id is therefore treated as no value.
                return v == null || "".equals(v) || Long.valueOf(0L).equals(v);
            case "is not null":
                return !(v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            case "in":
                // A collection demand value matches when any of its members compares equal. A
                // single value falls back to plain equality.
                if (srcVal instanceof Collection) {
                    for (Object one : (Collection<?>) srcVal) {
                        if (compare(v, plain(one)) == 0) {
                            return true;
                        }
                    }
                    return false;
                }
                return compare(v, srcVal) == 0;
            case "=":
                return compare(v, srcVal) == 0;
            case ">":
                // Null on either side never satisfies an ordering comparison, even though compare
                // would return -1 for it.
                return v != null && srcVal != null && compare(v, srcVal) > 0;
            case "<":
                return v != null && srcVal != null && compare(v, srcVal) < 0;
            default:
                return false;
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls are equal. One null gives -1, so = and in fail, and < is blocked by the
            // explicit null checks in match.
            return a == b ? 0 : -1;
        }
        // Numbers are compared by value through BigDecimal when either side is a number and the
        // other parses as one. For example, Long 5 against the string "5.0" gives 0.
        if (a instanceof Number && b instanceof Number || a instanceof Number && isNumber(b)
                || b instanceof Number && isNumber(a)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        // Same-class comparables such as dates or strings use their natural order.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        // Otherwise the two values are compared by their string forms.
        return a.toString().equals(b.toString()) ? 0 : a.toString().compareTo(b.toString());
    }

    private static boolean isNumber(Object o) {
        try {
            new BigDecimal(o.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
