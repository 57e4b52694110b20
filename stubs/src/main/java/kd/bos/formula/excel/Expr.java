// Stand-in for the host platform: a parsed formula (held as the stand-in's expression evaluator).
package kd.bos.formula.excel;

public class Expr {
    private final standin.Expr expr;

    public Expr(String formula) {
        this.expr = standin.Expr.parse(formula);
    }

    public standin.Expr getStandinExpr() {
        return expr;
    }
}
