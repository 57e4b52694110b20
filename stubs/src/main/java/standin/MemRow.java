// Stand-in for the host platform: one in-memory DataSet row; the getters convert between value types.
package standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Wraps one value array with its RowMeta and converts values on read. Longs, integers and decimals
 * come from numbers, from dates as epoch millis, or from decimal text through Expr. Dates come
 * from java.time values, epoch millis, or text in the two patterns tried in turn, and booleans
 * come through Expr.truth.
 */
public class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return toStr(values[index]);
    }

    @Override
    public String getString(String field) {
        return toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return toLong(values[index]);
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        Long l = toLong(values[index]);
        return l == null ? null : l.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        Long l = toLong(get(field));
        return l == null ? null : l.intValue();
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return toDecimal(values[index]);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = values[index];
        return v == null ? null : Expr.truth(v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Expr.truth(v);
    }

    @Override
    public Date getDate(int index) {
        return toDate(values[index]);
    }

    @Override
    public Date getDate(String field) {
        return toDate(get(field));
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = Expr.toDecimal(v);
        return d == null ? null : d.longValue();
    }

    static BigDecimal toDecimal(Object v) {
        return Expr.toDecimal(v);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        } else if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
