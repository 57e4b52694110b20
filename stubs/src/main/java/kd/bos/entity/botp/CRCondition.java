// Stand-in for the host platform: a rule condition: filter rows (FilterCondition) and/or an expression text.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private FilterCondition filterCondition;
    private String exprDesc;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The whole condition as one expression: the filter rows and the expression, joined with "and". */
    public String buildFullFormula(MainEntityType entityType) {
        String rows = filterCondition == null ? "" : filterCondition.toScript();
        String expr = getExpression() == null ? "" : getExpression().trim();
        if (rows.isEmpty()) {
            return expr;
        }
        return expr.isEmpty() ? rows : "(" + rows + ") and (" + expr + ")";
    }
}
