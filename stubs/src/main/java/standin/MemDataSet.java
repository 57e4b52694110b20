// Stand-in for the host platform: kd.bos.algo.DataSet on in-memory rows. Every operation gives a new data set;
// hasNext()/next() and for-each read through one cursor; expressions go through standin.Expr.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Keeps rows as object arrays under a RowMeta and walks them with one cursor through hasNext and
 * next; filter, select, sort, distinct, top, union, join and group-by build a new MemDataSet over
 * their own row list, which may hold the same row arrays as this one. Expressions are parsed and
 * evaluated through Expr. A column keeps the type of an existing field it names; other columns
 * take the type of their first non-null value.
 */
public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    /** Column types are taken from the first non-null value of each column. */
    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames, inferTypes(fieldNames.length, rows)), rows);
    }

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private static DataType[] inferTypes(int width, List<Object[]> rows) {
        DataType[] types = new DataType[width];
        for (int i = 0; i < width; i++) {
            types[i] = DataType.AnyType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    types[i] = DataType.of(row[i]);
                    break;
                }
            }
        }
        return types;
    }

    /** All rows (also those the cursor has passed). */
    public List<Object[]> rows() {
        return rows;
    }

    private Function<String, Object> lookup(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    // ---- reading ------------------------------------------------------------------------------------------

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /**
     * This shares the same row list with a fresh cursor. No operation in this stub consumes rows,
     * so a set can still be read after filter, select or a join, and the cursor never limits what
     * they see. The platform's DataSet is instead read only once, and copy() is how it is reused
     * there.
     */
    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : rows) {
            if (row[i] != null && (!distinct || seen.add(Expr.key(row[i])))) {
                n++;
            }
        }
        return n;
    }

    // ---- row operations -----------------------------------------------------------------------------------

    @Override
    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (e.test(lookup(row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (function.test(new MemRow(meta, row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.splitList(f));
        }
        String[] names = new String[items.size()];
        String[] sources = new String[items.size()];
        Expr[] exprs = new Expr[items.size()];
        for (int i = 0; i < names.length; i++) {
            String[] pair = Expr.splitAlias(items.get(i));
            exprs[i] = Expr.parse(pair[0]);
            sources[i] = pair[0];
            names[i] = pair[1];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                r[i] = exprs[i].eval(lookup(row));
            }
            out.add(r);
        }
        return keepTypes(sources, names, out);
    }

    /** A new data set; a column that is one of this set's fields keeps that field's type, others get their values'. */
    private MemDataSet keepTypes(String[] sources, String[] names, List<Object[]> out) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            Field own = meta.getField(sources[i], false);
            types[i] = own != null ? own.getDataType() : typeOf(out, i, DataType.AnyType);
        }
        return new MemDataSet(new RowMeta(names, types), out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> one = (a, b) -> {
                if (a[i] == null || b[i] == null) {
                    return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                }
                return Expr.compare(a[i], b[i]);
            };
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(rowsOf(other));
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet... others) {
        DataSet ds = this;
        for (DataSet o : others) {
            ds = ds.union(o);
        }
        return ds;
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(keyOf(row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    private static List<Object> keyOf(Object[] values) {
        List<Object> key = new ArrayList<>(values.length);
        for (Object v : values) {
            key.add(v == null ? null : Expr.key(v));
        }
        return key;
    }

    @Override
    public DataSet top(int n) {
        return new MemDataSet(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        String[] own = meta.getFieldNames();
        String[] names = Arrays.copyOf(own, own.length + aliases.length);
        System.arraycopy(aliases, 0, names, own.length, aliases.length);
        Expr[] exprs = new Expr[expressions.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = Expr.parse(expressions[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(row, names.length);
            for (int i = 0; i < exprs.length; i++) {
                r[own.length + i] = exprs[i].eval(lookup(row));
            }
            out.add(r);
        }
        String[] sources = Arrays.copyOf(own, names.length);
        System.arraycopy(expressions, 0, sources, own.length, expressions.length);
        return keepTypes(sources, names, out);
    }

    @Override
    public DataSet updateField(String field, String expression) {
        int idx = meta.getFieldIndex(field);
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = row.clone();
            r[idx] = e.eval(lookup(row));
            out.add(r);
        }
        Field[] fields = meta.getFields();
        fields[idx] = new Field(fields[idx].getName(), typeOf(out, idx, fields[idx].getDataType()));
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        DataSet ds = this;
        for (int i = 0; i < fields.length; i++) {
            ds = ds.updateField(fields[i], expressions[i]);
        }
        return ds;
    }

    @Override
    public DataSet addNullField(String... fields) {
        String[] nulls = new String[fields.length];
        Arrays.fill(nulls, "null");
        return addFields(nulls, fields);
    }

    private static DataType typeOf(List<Object[]> rows, int idx, DataType fallback) {
        for (Object[] r : rows) {
            if (r[idx] != null) {
                return DataType.of(r[idx]);
            }
        }
        return fallback;
    }

    private static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows;
        }
        List<Object[]> out = new ArrayList<>();
        int width = ds.getRowMeta().getFieldCount();
        for (Row r : ds) {
            Object[] v = new Object[width];
            for (int i = 0; i < width; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    // ---- join ---------------------------------------------------------------------------------------------

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(this, right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(this, right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this, right, JoinType.LEFT);
    }

    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private boolean nullAsZero;
        private String[] leftFields;
        private String[] rightFields;
        private String[] anyFields;

        Join(MemDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right instanceof MemDataSet ? (MemDataSet) right
                    : new MemDataSet(right.getRowMeta(), rowsOf(right));
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet hint(JoinHint hint) {
            nullAsZero = hint != null && hint.isNullAsZero();
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.anyFields = fields;
            return this;
        }

        private List<Object> keyOf(MemDataSet ds, Object[] row, int side) {
            List<Object> key = new ArrayList<>();
            for (String[] k : keys) {
                Object v = row[ds.meta.getFieldIndex(k[side])];
                if (v == null && nullAsZero) {
                    v = 0L;
                }
                key.add(v == null ? null : Expr.key(v));
            }
            return key;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, List<Integer>> rightByKey = new LinkedHashMap<>();
            for (int i = 0; i < right.rows.size(); i++) {
                List<Object> k = keyOf(right, right.rows.get(i), 1);
                if (!k.contains(null) || keys.isEmpty()) {
                    rightByKey.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
                }
            }
            List<Object[][]> pairs = new ArrayList<>();
            boolean[] rightUsed = new boolean[right.rows.size()];
            for (Object[] l : left.rows) {
                List<Integer> matches = type == JoinType.CROSS ? allIndexes(right.rows.size())
                        : rightByKey.get(keyOf(left, l, 0));
                if (matches == null || matches.isEmpty()) {
                    if (type == JoinType.LEFT || type == JoinType.FULL) {
                        pairs.add(new Object[][] {l, null});
                    }
                    continue;
                }
                for (int m : matches) {
                    rightUsed[m] = true;
                    pairs.add(new Object[][] {l, right.rows.get(m)});
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (int i = 0; i < rightUsed.length; i++) {
                    if (!rightUsed[i]) {
                        pairs.add(new Object[][] {null, right.rows.get(i)});
                    }
                }
            }
            List<String> names = new ArrayList<>();
            List<DataType> types = new ArrayList<>();
            List<Function<Object[][], Object>> getters = new ArrayList<>();
            if (anyFields != null) {
                for (String f : anyFields) {
                    addColumn(f, names, types, getters, -1);
                }
            } else {
                String[] lf = leftFields != null ? leftFields : left.meta.getFieldNames();
                String[] rf = rightFields != null ? rightFields : (leftFields != null ? new String[0]
                        : right.meta.getFieldNames());
                for (String f : lf) {
                    addColumn(f, names, types, getters, 0);
                }
                for (String f : rf) {
                    addColumn(f, names, types, getters, 1);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[][] p : pairs) {
                Object[] r = new Object[getters.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = getters.get(i).apply(p);
                }
                out.add(r);
            }
            DataType[] t = types.toArray(new DataType[0]);
            for (int i = 0; i < t.length; i++) {
                if (t[i] == DataType.AnyType) {
                    t[i] = typeOf(out, i, DataType.AnyType);
                }
            }
            return new MemDataSet(new RowMeta(names.toArray(new String[0]), t), out);
        }

        private static List<Integer> allIndexes(int n) {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                all.add(i);
            }
            return all;
        }

        /** side 0 = left, 1 = right, -1 = whichever side has the field (left first). */
        private void addColumn(String item, List<String> names, List<DataType> types,
                               List<Function<Object[][], Object>> getters, int side) {
            String[] pair = Expr.splitAlias(item);
            names.add(pair[1]);
            int s = side;
            if (s < 0 && left.meta.getFieldIndex(pair[0], false) >= 0) {
                s = 0;
            } else if (s < 0 && right.meta.getFieldIndex(pair[0], false) >= 0) {
                s = 1;
            }
            if (s >= 0) {
                MemDataSet ds = s == 0 ? left : right;
                int idx = ds.meta.getFieldIndex(pair[0], false);
                if (idx >= 0) {
                    int sideIdx = s;
                    types.add(ds.meta.getDataType(idx));
                    getters.add(p -> p[sideIdx] == null ? null : p[sideIdx][idx]);
                    return;
                }
            }
            Expr e = Expr.parse(pair[0]);
            int only = s;
            types.add(DataType.AnyType);
            getters.add(p -> e.eval(name -> {
                if (only != 1 && left.meta.getFieldIndex(name, false) >= 0) {
                    return p[0] == null ? null : p[0][left.meta.getFieldIndex(name)];
                }
                if (only != 0 && right.meta.getFieldIndex(name, false) >= 0) {
                    return p[1] == null ? null : p[1][right.meta.getFieldIndex(name)];
                }
                throw new IllegalArgumentException("Field not found: " + name);
            }));
        }
    }

    // ---- group by -----------------------------------------------------------------------------------------

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupBy(this, new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupBy(this, fields == null ? new String[0] : fields);
    }

    private static final class GroupBy implements GroupbyDataSet {
        private final MemDataSet ds;
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>();

        GroupBy(MemDataSet ds, String[] keys) {
            this.ds = ds;
            this.keys = keys;
        }

        private GroupbyDataSet agg(String fn, String field, String alias) {
            aggs.add(new String[] {fn, field, alias});
            return this;
        }

        @Override public GroupbyDataSet sum(String field) { return agg("sum", field, field); }
        @Override public GroupbyDataSet count() { return agg("count", null, "count"); }
        @Override public GroupbyDataSet count(String alias) { return agg("count", null, alias); }
        @Override public GroupbyDataSet max(String field) { return agg("max", field, field); }

        @Override
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = ds.meta.getFieldIndex(keys[i]);
            }
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : ds.rows) {
                Object[] k = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    k[i] = row[keyIdx[i]];
                }
                groups.computeIfAbsent(keyOf(k), x -> new ArrayList<>()).add(row);
            }
            String[] names = new String[keys.length + aggs.size()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < keys.length; i++) {
                names[i] = ds.meta.getFieldName(keyIdx[i]);
                types[i] = ds.meta.getDataType(keyIdx[i]);
            }
            for (int j = 0; j < aggs.size(); j++) {
                String[] a = aggs.get(j);
                names[keys.length + j] = a[2];
                if (a[0].equals("count")) {
                    types[keys.length + j] = DataType.IntegerType;
                } else {
                    types[keys.length + j] = ds.meta.getField(a[1]).getDataType();
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : groups.values()) {
                Object[] r = new Object[names.length];
                Object[] first = group.get(0);
                for (int i = 0; i < keys.length; i++) {
                    r[i] = first[keyIdx[i]];
                }
                for (int j = 0; j < aggs.size(); j++) {
                    r[keys.length + j] = aggregate(aggs.get(j), group, types[keys.length + j]);
                }
                out.add(r);
            }
            return new MemDataSet(new RowMeta(names, types), out);
        }

        private Object aggregate(String[] agg, List<Object[]> group, DataType type) {
            if (agg[0].equals("count")) {
                return group.size();
            }
            int idx = ds.meta.getFieldIndex(agg[1]);
            Object best = null;
            BigDecimal sum = null;
            for (Object[] row : group) {
                Object v = row[idx];
                if (v == null) {
                    continue;
                }
                if (agg[0].equals("sum")) {
                    sum = sum == null ? Expr.toDecimal(v) : sum.add(Expr.toDecimal(v));
                } else if (best == null || Expr.compare(v, best) > 0) {
                    best = v;
                }
            }
            switch (agg[0]) {
                case "sum":
                    if (sum == null) {
                        return null;
                    }
                    if (type == DataType.LongType) {
                        return sum.longValue();
                    }
                    return type == DataType.IntegerType ? (Object) sum.intValue() : sum;
                default:
                    return best;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
