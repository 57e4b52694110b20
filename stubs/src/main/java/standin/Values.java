// Stand-in for the host platform: value conversions and comparisons shared by DynamicObject, QFilter and Store.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"};

    private Values() {
    }

    /** The pk of a reference value: a DynamicObject gives its pk, anything else is the pk itself. */
    public static Object pkOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The pk a reference field holds, declared (x_id) or not (a plain pk or an object); null when empty. */
    public static Object refPk(DynamicObject obj, String name) {
        Object pk = obj.get(name + "_id");
        return pk != null ? key(pk) : obj.get(name) == null ? null : key(obj.get(name));
    }

    /** A pk as a map key: numbers (and numeric strings) become Long, other values stay as they are. */
    public static Object key(Object pk) {
        pk = pkOf(pk);
        if (pk instanceof Number && !(pk instanceof BigDecimal && ((BigDecimal) pk).scale() > 0)) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            if (!s.isEmpty() && s.length() < 19 && s.matches("-?\\d+")) {
                return Long.parseLong(s);
            }
        }
        return pk;
    }

    /** Whether a pk means "no object" (null, 0, empty text). */
    public static boolean emptyPk(Object pk) {
        pk = pkOf(pk);
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0 && !(pk instanceof BigDecimal))
            || (pk instanceof String && ((String) pk).trim().isEmpty()) || "0".equals(pk);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) v);
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        v = pkOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Equality as the store's filters see it: references by pk, booleans against 1/0/true/false, numbers by value. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Object o = a instanceof Boolean ? b : a;
            boolean flag = a instanceof Boolean ? (Boolean) a : (Boolean) b;
            if (o instanceof Boolean || o instanceof Number || "1".equals(o) || "0".equals(o)
                || "true".equalsIgnoreCase(String.valueOf(o)) || "false".equalsIgnoreCase(String.valueOf(o))) {
                return toBool(o) == flag;
            }
            return false;
        }
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c == 0;
        }
        return a.equals(b);
    }

    /** Order of two values (numbers by value, dates by time, otherwise as text); nulls first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static Integer compareOrNull(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    /** A value as compared: references by pk, multi-language text by its current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
