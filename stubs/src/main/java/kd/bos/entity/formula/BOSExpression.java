// Stand-in for the host platform: a parsed formula text with its variables, or the parse error's message.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;

public class BOSExpression {
    private Expr expr;
    private String errMessage;

    public BOSExpression(String text) {
        try {
            expr = new Expr(text);
        } catch (RuntimeException e) {
            errMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    public String getErrMessage() {
        return errMessage;
    }

    public Set<String> getVars() {
        return expr == null ? new LinkedHashSet<>() : new LinkedHashSet<>(expr.getStandinExpr().fields());
    }

    public Expr getExpr() {
        return expr;
    }
}
