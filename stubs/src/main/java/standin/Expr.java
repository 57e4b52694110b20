// Stand-in for the host platform: a small evaluator for DataSet expressions (filter, select "a+b as c", addField).
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Grammar: or/and/not (also || && !), comparisons = == != <> < <= > >=, is [not] null, [not] in (...),
 * [not] like, + - * / %, unary -, parentheses, numbers, 'strings', true/false/null, field names (dots allowed),
 * case when .. then .. [else ..] end, cast(x as type), and the functions isnull/ifnull/coalesce, abs, round,
 * upper, lower, trim, len/length, substring, concat. A null operand gives null; a null condition counts as false.
 */
public final class Expr {
    /**
     * Parsed expressions are kept by their exact text and never dropped; a text that fails to
     * parse throws each time and is not cached.
     */
    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();

    private final Node root;
    private final List<String> fields;

    private Expr(Node root, List<String> fields) {
        this.root = root;
        this.fields = fields;
    }

    public static Expr parse(String text) {
        return CACHE.computeIfAbsent(text, t -> {
            Parser p = new Parser(t);
            Node n = p.parseAll();
            return new Expr(n, new ArrayList<>(p.fields));
        });
    }

    /** The field names the expression reads, in order of first use. */
    public List<String> fields() {
        return fields;
    }

    /** Evaluates with field values taken from the given lookup (which throws for an unknown field). */
    public Object eval(Function<String, Object> fields) {
        return root.eval(fields);
    }

    public boolean test(Function<String, Object> fields) {
        return truth(root.eval(fields));
    }

    /** Splits "expr as alias" (top level) into {expr, alias}; alias is the expression text when none is given. */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        int depth = 0;
        boolean quoted = false;
        int at = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && i + 4 <= s.length() && Character.isWhitespace(c)
                    && s.regionMatches(true, i + 1, "as", 0, 2) && i + 3 < s.length()
                    && Character.isWhitespace(s.charAt(i + 3))) {
                // The last top-level " as " wins, matched case-insensitively with whitespace on
                // both sides; in "cast(x as long) as n" the inner one is skipped by depth.
                at = i;
            }
        }
        if (at < 0) {
            return new String[] {s, s};
        }
        return new String[] {s.substring(0, at).trim(), s.substring(at + 4).trim()};
    }

    /** Splits a comma-separated list at top level (outside parentheses and quotes). */
    public static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty()) {
            out.add(last);
        }
        return out;
    }

    // ---- values -------------------------------------------------------------------------------------------

    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return !s.isEmpty() && s.matches("[-+]?\\d+(\\.\\d+)?");
        }
        return false;
    }

    /** Compares two non-null values: numbers by value, booleans with 1/0/"true", dates by time, else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        // Values compare by number only when one side is a Number and both read as numbers; two
        // strings compare as text, so '10' < '9'.
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality as used by joins, distinct and "=": null equals only null. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A key that is equal for values that are same(): numbers by value, booleans as 1/0. */
    public static Object key(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number || isNumeric(v)) {
            // stripTrailingZeros and the zero check give every zero the key "0" and make 1, 1.0
            // and "1.00" all key as "1".
            BigDecimal d = toDecimal(v).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // '+' joins as text when a side is a String that does not read as a number: 'a' + 1 gives
        // "a1", but '1' + 2 gives the decimal 3.
        if (op == '+' && (!isNumeric(a) || !isNumeric(b)) && (a instanceof String || b instanceof String)) {
            return a.toString() + b.toString();
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        boolean integral = isIntegral(a) && isIntegral(b);
        BigDecimal r;
        switch (op) {
            case '+':
                r = x.add(y);
                break;
            case '-':
                r = x.subtract(y);
                break;
            case '*':
                r = x.multiply(y);
                break;
            // Division keeps up to 10 decimals rounded half up, then strips zeros, and never gives
            // an integer type: 7 / 2 gives 3.5; a zero divisor gives null.
            case '/':
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            default:
                if (y.signum() == 0) {
                    return null;
                }
                r = x.remainder(y);
        }
        return integral ? (Object) r.longValueExact() : r;
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        switch (type.toLowerCase(Locale.ROOT)) {
            case "long":
            case "bigint":
                return toDecimal(v).longValue();
            case "int":
            case "integer":
                return toDecimal(v).intValue();
            case "decimal":
            case "bigdecimal":
            case "number":
                return toDecimal(v);
            case "double":
                return toDecimal(v).doubleValue();
            case "boolean":
                return truth(v);
            case "string":
            case "varchar":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            default:
                return v;
        }
    }

    // ---- tree ---------------------------------------------------------------------------------------------

    private interface Node {
        Object eval(Function<String, Object> f);
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final java.util.Set<String> fields = new java.util.LinkedHashSet<>();
        private int pos;

        Parser(String text) {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < n) {
                        char d = text.charAt(i);
                        if (d == '\'') {
                            // Two quotes in a row stand for one; the token keeps a leading quote
                            // so primary() can tell the literal 'x' from a field x.
                            if (i + 1 < n && text.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(d);
                        i++;
                    }
                    tokens.add(sb.toString());
                } else if (Character.isDigit(c)) {
                    int s = i;
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(s, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '.' || text.charAt(i) == '$')) {
                        i++;
                    }
                    tokens.add(text.substring(s, i));
                } else if (i + 1 < n && "== != <> <= >= && ||".contains(text.substring(i, i + 2))
                        && text.substring(i, i + 2).trim().length() == 2) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        Node parseAll() {
            Node n = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in expression");
            }
            return n;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean is(String word) {
            String t = peek();
            return t != null && t.equalsIgnoreCase(word);
        }

        private boolean isAt(int offset, String word) {
            int p = pos + offset;
            return p < tokens.size() && tokens.get(p).equalsIgnoreCase(word);
        }

        /** A comma-separated list of expressions up to and including its closing parenthesis. */
        private List<Node> list() {
            List<Node> nodes = new ArrayList<>();
            if (!is(")")) {
                nodes.add(or());
                while (is(",")) {
                    pos++;
                    nodes.add(or());
                }
            }
            expect(")");
            return nodes;
        }

        private void expect(String word) {
            if (!is(word)) {
                throw new IllegalArgumentException("Expected '" + word + "' but found '" + peek() + "'");
            }
            pos++;
        }

        private Node or() {
            Node left = and();
            while (is("or") || is("||")) {
                pos++;
                Node l = left;
                Node r = and();
                left = f -> truth(l.eval(f)) || truth(r.eval(f));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (is("and") || is("&&")) {
                pos++;
                Node l = left;
                Node r = not();
                left = f -> truth(l.eval(f)) && truth(r.eval(f));
            }
            return left;
        }

        private Node not() {
            if (is("not") || is("!")) {
                pos++;
                Node n = not();
                return f -> !truth(n.eval(f));
            }
            return comparison();
        }

        private Node comparison() {
            Node left = additive();
            String t = peek();
            if (t == null) {
                return left;
            }
            switch (t) {
                case "=":
                case "==":
                case "!=":
                case "<>":
                case "<":
                case "<=":
                case ">":
                case ">=": {
                    pos++;
                    Node right = additive();
                    String op = t;
                    return f -> {
                        Object a = left.eval(f);
                        Object b = right.eval(f);
                        // A null side makes every comparison false, "!=" included: with x null, x
                        // = 1 and x != 1 are both false, while not x = 1 is true.
                        if (a == null || b == null) {
                            return false;
                        }
                        int c = compare(a, b);
                        switch (op) {
                            case "=":
                            case "==":
                                return c == 0;
                            case "!=":
                            case "<>":
                                return c != 0;
                            case "<":
                                return c < 0;
                            case "<=":
                                return c <= 0;
                            case ">":
                                return c > 0;
                            default:
                                return c >= 0;
                        }
                    };
                }
                default:
                    break;
            }
            if (is("is")) {
                pos++;
                boolean negate = false;
                if (is("not")) {
                    pos++;
                    negate = true;
                }
                expect("null");
                boolean neg = negate;
                return f -> (left.eval(f) == null) != neg;
            }
            boolean negate = false;
            if (is("not") && (isAt(1, "in") || isAt(1, "like"))) {
                pos++;
                negate = true;
            }
            boolean neg = negate;
            if (is("in")) {
                pos++;
                expect("(");
                List<Node> items = list();
                return f -> {
                    Object a = left.eval(f);
                    // A null left side is false for both in and not in; null items never match, so
                    // 2 not in (1, null) is true.
                    if (a == null) {
                        return false;
                    }
                    for (Node item : items) {
                        Object b = item.eval(f);
                        if (b != null && compare(a, b) == 0) {
                            return !neg;
                        }
                    }
                    return neg;
                };
            }
            if (is("like")) {
                pos++;
                Node pattern = additive();
                return f -> {
                    Object a = left.eval(f);
                    Object p = pattern.eval(f);
                    if (a == null || p == null) {
                        return false;
                    }
                    // The whole text must match, case-sensitively, with % as any run, _ as one
                    // character and all else literal: 'ab%' matches "abc", not "xabc".
                    String regex = java.util.regex.Pattern.quote(p.toString()).replace("%", "\\E.*\\Q")
                            .replace("_", "\\E.\\Q");
                    return a.toString().matches(regex) != neg;
                };
            }
            return left;
        }

        private Node additive() {
            Node left = multiplicative();
            while (is("+") || is("-")) {
                char op = tokens.get(pos++).charAt(0);
                Node l = left;
                Node r = multiplicative();
                left = f -> arith(op, l.eval(f), r.eval(f));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (is("*") || is("/") || is("%")) {
                char op = tokens.get(pos++).charAt(0);
                Node l = left;
                Node r = unary();
                left = f -> arith(op, l.eval(f), r.eval(f));
            }
            return left;
        }

        private Node unary() {
            if (is("-")) {
                pos++;
                Node n = unary();
                // Unary minus is 0 - x, so -5 gives the Long -5.
                return f -> arith('-', 0L, n.eval(f));
            }
            if (is("+")) {
                pos++;
                return unary();
            }
            return primary();
        }

        private Node primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }
            pos++;
            if (t.equals("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return f -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                Object v;
                if (t.contains(".")) {
                    v = new BigDecimal(t);
                } else {
                    long l = Long.parseLong(t);
                    v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                }
                return f -> v;
            }
            String lower = t.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "true":
                    return f -> Boolean.TRUE;
                case "false":
                    return f -> Boolean.FALSE;
                case "null":
                    return f -> null;
                case "case":
                    return caseWhen();
                default:
                    break;
            }
            if (is("(")) {
                pos++;
                if (lower.equals("cast")) {
                    Node v = or();
                    expect("as");
                    String type = tokens.get(pos++);
                    if (is("(")) {
                        while (!is(")")) {
                            pos++;
                        }
                        pos++;
                    }
                    expect(")");
                    return f -> cast(v.eval(f), type);
                }
                List<Node> args = list();
                return function(lower, args);
            }
            fields.add(t);
            return f -> f.apply(t);
        }

        private Node caseWhen() {
            // With a subject (case x when 1 then ...) branches match by same(); without one (case
            // when x > 1 then ...) by truth().
            Node subject = is("when") ? null : or();
            List<Node[]> branches = new ArrayList<>();
            while (is("when")) {
                pos++;
                Node cond = or();
                expect("then");
                branches.add(new Node[] {cond, or()});
            }
            Node other = null;
            if (is("else")) {
                pos++;
                other = or();
            }
            expect("end");
            Node otherwise = other;
            return f -> {
                Object s = subject == null ? null : subject.eval(f);
                for (Node[] b : branches) {
                    boolean hit = subject == null ? truth(b[0].eval(f)) : same(s, b[0].eval(f));
                    if (hit) {
                        return b[1].eval(f);
                    }
                }
                return otherwise == null ? null : otherwise.eval(f);
            };
        }

        private Node function(String name, List<Node> args) {
            switch (name) {
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    return f -> {
                        for (Node a : args) {
                            Object v = a.eval(f);
                            if (v != null) {
                                return v;
                            }
                        }
                        return null;
                    };
                case "abs":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        if (v == null) {
                            return null;
                        }
                        return isIntegral(v) ? (Object) Math.abs(((Number) v).longValue()) : toDecimal(v).abs();
                    };
                case "round":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        // round always gives a BigDecimal rounded half up to the scale, 0 by
                        // default: round(2.5) gives 3, round(1.234, 2) gives 1.23.
                        int scale = args.size() > 1 ? toDecimal(args.get(1).eval(f)).intValue() : 0;
                        return v == null ? null : toDecimal(v).setScale(scale, RoundingMode.HALF_UP);
                    };
                case "upper":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        return v == null ? null : v.toString().toUpperCase(Locale.ROOT);
                    };
                case "lower":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        return v == null ? null : v.toString().toLowerCase(Locale.ROOT);
                    };
                case "trim":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        return v == null ? null : v.toString().trim();
                    };
                case "len":
                case "length":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        return v == null ? null : (Object) v.toString().length();
                    };
                case "substring":
                case "substr":
                    return f -> {
                        Object v = args.get(0).eval(f);
                        if (v == null) {
                            return null;
                        }
                        String s = v.toString();
                        // Positions are 1-based: substring('hello', 2, 3) takes indexes 1 to 4,
                        // giving "ell"; a start past the end gives an empty string.
                        int from = Math.max(0, toDecimal(args.get(1).eval(f)).intValue() - 1);
                        int to = args.size() > 2 ? Math.min(s.length(), from + toDecimal(args.get(2).eval(f)).intValue())
                                : s.length();
                        return from >= s.length() ? "" : s.substring(from, to);
                    };
                case "concat":
                    return f -> {
                        StringBuilder sb = new StringBuilder();
                        for (Node a : args) {
                            Object v = a.eval(f);
                            if (v != null) {
                                sb.append(v);
                            }
                        }
                        return sb.toString();
                    };
                default:
                    throw new IllegalArgumentException("Unknown function in expression: " + name);
            }
        }
    }
}
