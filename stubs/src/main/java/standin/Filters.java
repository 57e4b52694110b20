// Stand-in for the host platform: evaluates QFilter (and QFilter.of expressions) on DynamicObjects by property path.
// A path through an entry matches when any row matches, unless the query binds that entry to one row.
package standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.QFilter;

/**
 * Decides in memory whether a DynamicObject passes QFilters: an array passes when each of its
 * non-null filters does, and a filter's own result, taken from its property comparison or its
 * QFilter.of text, is then combined with its nested filters from left to right by their OR or AND,
 * with no precedence between them. Paths become lists of values that compare treats as
 * alternatives. A path that reaches nothing counts as one null value, which fails every operator
 * except is null.
 */
public final class Filters {
    private Filters() {
    }

    public static boolean test(QFilter[] filters, DynamicObject obj) {
        return test(filters, obj, null);
    }

    public static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !test(f, obj, bound)) {
                return false;
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean r = f.getExpression() != null ? new Expr(f.getExpression(), f.getExpressionParams(), obj, bound).parse()
            : compare(values(obj, f.getProperty(), bound), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("OR".equalsIgnoreCase(n.getOp())) {
                r = r || test(n.getFilter(), obj, bound);
            } else {
                r = r && test(n.getFilter(), obj, bound);
            }
        }
        return r;
    }

    /** Every value a path reaches (one per entry row passed through; a reference gives its pk). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            out.add(new java.math.BigDecimal(path));
        } else if (path.indexOf('.') < 0 || obj.containsProperty(path)) {
            out.add(last(obj, path));
        } else {
            walk(obj, path.split("\\."), 0, "", bound, out);
        }
        return out;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
            List<Object> out) {
        String seg = segs[i];
        String here = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (i == segs.length - 1) {
            out.add(last(cur, seg));
            return;
        }
        Object v = cur.get(seg);
        if (v instanceof DynamicObjectCollection) {
            if (bound != null && bound.containsKey(here)) {
                DynamicObject row = bound.get(here);
                if (row == null) {
                    out.add(null);
                } else {
                    walk(row, segs, i + 1, here, bound, out);
                }
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, segs, i + 1, here, bound, out);
            }
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, here, bound, out);
        } else if (v == null && i + 2 == segs.length && "id".equals(segs[i + 1])) {
            out.add(Values.pkOf(cur.getRawValue(seg)));
        } else {
            out.add(null);
        }
    }

    private static Object last(DynamicObject cur, String name) {
        Object raw = cur.getRawValue(name);
        if (raw != null && !(raw instanceof DynamicObject)
            && cur.getDataEntityType().getProperty(name) instanceof DynamicComplexProperty) {
            return raw;
        }
        return cur.get(name);
    }

    private static List<Object> expand(List<Object> vals) {
        List<Object> out = new ArrayList<>();
        for (Object v : vals) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Object ref = row.containsProperty("fbasedataid") ? last(row, "fbasedataid") : row;
                    out.add(Values.pkOf(ref));
                }
            } else if (v instanceof Collection) {
                // a plain list (an undeclared multi-select): any item may match
                for (Object item : (Collection<?>) v) {
                    out.add(Values.pkOf(item));
                }
            } else {
                out.add(v);
            }
        }
        return out;
    }

    /** A filter value as a list: collections and arrays give their items. */
    public static List<Object> list(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    public static boolean compare(List<Object> vals, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> candidates = expand(vals);
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        for (Object v : candidates) {
            if (compareOne(v, op, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compareOne(Object v, String op, Object value) {
        switch (op) {
            case "=":
            case "==":
                return v != null && Values.same(v, value);
            case "!=":
            case "<>":
                return v != null && value != null && !Values.same(v, value);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            case "in":
                return v != null && inList(v, value);
            case "not in":
                return v != null && !inList(v, value);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "like":
                return v != null && like(v, value);
            case "not like":
                return v != null && !like(v, value);
            case "ftlike":
                return v != null && value != null && Values.toStr(Values.plain(v)).contains(Values.toStr(value));
            case "match":
                // a multi-value text such as ",info,warn," (mulcombo) holds the value as one of its items
                return v != null && value != null
                        && Arrays.asList(Values.toStr(Values.plain(v)).split(",")).contains(Values.toStr(value));
            default:
                throw new UnsupportedOperationException("stand-in QFilter: operator " + op);
        }
    }

    private static boolean inList(Object v, Object value) {
        for (Object item : list(value)) {
            if (Values.same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object v, Object pattern) {
        if (pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : Values.toStr(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toStr(Values.plain(v))).matches();
    }

    /** Reads a QFilter.of expression: comparisons of paths, literals and ? parameters joined by and/or/not. */
    private static final class Expr {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private final DynamicObject obj;
        private final Map<String, DynamicObject> bound;
        private int pos;
        private int param;

        Expr(String text, Object[] params, DynamicObject obj, Map<String, DynamicObject> bound) {
            this.params = params;
            this.obj = obj;
            this.bound = bound;
            java.util.regex.Matcher m = Pattern
                .compile("\\s*('(?:[^']|'')*'|[<>!=]=|<>|[=<>(),?]|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)")
                .matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (text.substring(at).trim().length() > 0) {
                throw new UnsupportedOperationException("stand-in QFilter.of cannot read: " + text);
            }
        }

        boolean parse() {
            boolean r = or();
            if (pos != tokens.size()) {
                throw new UnsupportedOperationException("stand-in QFilter.of cannot read: " + tokens);
            }
            return r;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean word(String w) {
            if (peek().equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean or() {
            boolean r = and();
            while (word("or")) {
                r = and() | r;
            }
            return r;
        }

        private boolean and() {
            boolean r = not();
            while (word("and")) {
                r = not() & r;
            }
            return r;
        }

        private boolean not() {
            if (word("not")) {
                return !not();
            }
            if (word("(")) {
                boolean r = or();
                word(")");
                return r;
            }
            List<Object> left = operand();
            if (word("is")) {
                boolean neg = word("not");
                word("null");
                return compare(left, neg ? "is not null" : "is null", null);
            }
            boolean neg = word("not");
            if (word("in")) {
                word("(");
                List<Object> items = new ArrayList<>();
                while (!word(")")) {
                    items.addAll(list(operand().get(0)));
                    word(",");
                }
                return compare(left, neg ? "not in" : "in", items);
            }
            if (word("like")) {
                return compare(left, neg ? "not like" : "like", operand().get(0));
            }
            String op = tokens.get(pos++);
            List<Object> right = operand();
            for (Object r : right) {
                if (compare(left, op, r)) {
                    return true;
                }
            }
            return false;
        }

        private List<Object> operand() {
            String t = tokens.get(pos++);
            if (t.equals("?")) {
                return Collections.singletonList(params[param++]);
            }
            if (t.startsWith("'")) {
                return Collections.singletonList(t.substring(1, t.length() - 1).replace("''", "'"));
            }
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
                return Collections.singletonList(new java.math.BigDecimal(t));
            }
            return values(obj, t, bound);
        }
    }
}
