// Stand-in for the host platform: an expression with the row model it reads its fields from and the active row.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowModel;

    public ExpressionParameter(String expression, RowDataModel rowModel) {
        this.expression = expression;
        this.rowModel = rowModel;
    }

    /**
     * Ignored here; the host evaluates with it.
     */
    public void setFcunLib(FunctionManage lib) {
    }

    public void setActiveRow(DynamicObject row) { rowModel.setRowContext(row); }

    public String getExpression() { return expression; }

    public RowDataModel getRowModel() { return rowModel; }
}
