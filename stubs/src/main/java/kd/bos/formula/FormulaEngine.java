// Stand-in for the host platform: parses formulas and evaluates them with variable values, through the stand-in's
// expression evaluator (standin.Expr: comparisons, and/or/not, arithmetic, functions).
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;

public class FormulaEngine {
    private FormulaEngine() {
    }

    /** The variable names the formula reads. */
    public static String[] extractVariables(String formula) {
        return standin.Expr.parse(formula).fields().toArray(new String[0]);
    }

    public static Expr parseFormula(String formula) {
        return new Expr(formula);
    }

    /** The formula's value with these variable values (a variable not in the map is null). */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values) {
        return expr.getStandinExpr().eval(values::get);
    }

    /** The same; the third argument (extra functions) is not used by the stand-in, whose functions are built in. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values, Object functions) {
        return execExcelFormula(expr, values);
    }
}
