/*
 * Turns a BOTP condition into a full formula against the entity's metadata, then parses it and
 * lists its variables once in the constructor. Each doExeContion call only reads those variables
 * from the row and evaluates the parsed expression, so one instance can be used for many rows.
 */
package kd.mpscmm.msbd.algox.common.info;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/**
 * 编译一次的条件公式，按行上下文求值
 */
public class ConditionCompilerInfo {

    private final String[] vars;

    private final Expr expr;

    public ConditionCompilerInfo(CRCondition condition, String entityNumber) {
        String formula = condition.buildFullFormula(EntityMetadataCache.getDataEntityType(entityNumber));
        // Only these variable names are read from each row, so a field the formula does not use is
        // never fetched.
        this.vars = FormulaEngine.extractVariables(formula);
        this.expr = FormulaEngine.parseFormula(formula);
    }

    /**
     * 以行上下文的字段值求条件，条件成立为 true
     */
    public boolean doExeContion(RowDataModel rowDataModel) {
        Map<String, Object> varValueMap = new HashMap<>(16);
        for (String var : vars) {
            varValueMap.put(var, rowDataModel.getValue(var));
        }
        // Only a Boolean TRUE counts. A null or non-Boolean result is treated as not met.
        return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(expr, varValueMap));
    }
}
