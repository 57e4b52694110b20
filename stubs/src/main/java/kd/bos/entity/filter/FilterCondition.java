// Stand-in for the host platform: a filter condition as a list screen or a rule stores it (JSON:
// {"filterRow": [{"fieldName": "billstatus", "compareType": "=", "value": [{"value": "C"}], "logic": "and"}]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String expression;
    private String exprDesc;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** Readies the condition after it was read from JSON (the stand-in needs nothing more). */
    public void createMetaData() {
    }

    /** The condition as an expression text ("billstatus = 'C' and (qty > 1 or qty is null)"); "" when empty. */
    public String toScript() {
        StringBuilder sb = new StringBuilder();
        for (SimpleFilterRow row : filterRow) {
            if (row.getFieldName() == null) {
                continue;
            }
            if (sb.length() > 0) {
                String logic = row.getLogic() == null ? "and" : row.getLogic().trim().toLowerCase();
                sb.append("or".equals(logic) || "1".equals(logic) ? " or " : " and ");
            }
            if (row.getLeftBracket() != null) {
                sb.append(row.getLeftBracket().trim());
            }
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            sb.append(row.getFieldName()).append(' ').append(op);
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v == null ? null : v.getValue());
            }
            if (op.endsWith("in")) {
                sb.append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(literal(values.get(i)));
                }
                sb.append(')');
            } else if (!op.endsWith("null")) {
                sb.append(' ').append(literal(values.isEmpty() ? null : values.get(0)));
            }
            if (row.getRightBracket() != null) {
                sb.append(row.getRightBracket().trim());
            }
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}
