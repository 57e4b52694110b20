// Stand-in for the host platform: evaluates an expression on its row model (fields read through
// RowDataModel.getValue), by standin.Expr.
package kd.bos.entity.formula;

import standin.Expr;

public class CalcExprParser {
    public static Object getExpressionValue(ExpressionParameter param) {
        return Expr.parse(param.getExpression()).eval(field -> param.getRowModel().getValue(field));
    }
}
