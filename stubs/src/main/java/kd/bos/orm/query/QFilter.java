// Stand-in for the host platform: a filter on property paths ("org.number", "entryentity.qty"), joined with
// and/or from left to right; evaluated by standin.Filters against objects in standin.Store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written as an expression, e.g. "1=1" or "qty > ?" (see standin.Filters for what it reads). */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expression = expression;
        f.expressionParams = params == null ? new Object[0] : params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expression = expression;
        f.expressionParams = expressionParams;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getExpressionParams() {
        return expressionParams;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
            if (expressionParams.length > 0) {
                sb.append(' ').append(Arrays.toString(expressionParams));
            }
        } else {
            sb.append(property).append(' ').append(cp).append(' ');
            if (value instanceof java.util.Collection || (value != null && value.getClass().isArray())) {
                StringBuilder items = new StringBuilder();
                for (Object item : standin.Filters.list(value)) {
                    items.append(items.length() == 0 ? "" : ", ").append(item instanceof String ? "'" + item + "'" : item);
                }
                sb.append('(').append(items).append(')');
            } else {
                sb.append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
