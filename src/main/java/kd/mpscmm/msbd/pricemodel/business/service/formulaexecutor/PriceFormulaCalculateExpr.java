/*
 * Wraps one "target = expression" formula. The expression is parsed once into a BOSExpression when
 * the object is created. Creation fails if parsing reports an error, and the parsed expression is
 * then evaluated through FormulaEngine.execExcelFormula against a map of variable values. Integer
 * results are widened to BigDecimal.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于 execExcelFormula 的计算类
 */
public class PriceFormulaCalculateExpr implements IPriceFormulaCalculate {
    private static final Log log = LogFactory.getLog(PriceFormulaCalculateExpr.class);

    private String targetField;

    private final String expressionStr;

    private BOSExpression expression;

    /**
     * The constructor is private, so every instance comes from here. Any parse error message
     * becomes a KDBizException before the object is returned.
     */
    public static PriceFormulaCalculateExpr create(String targetField, String expression) {
        PriceFormulaCalculateExpr calExpr = new PriceFormulaCalculateExpr(targetField, expression);
        String errMessage = calExpr.expression.getErrMessage();
        if (StringUtils.isNotEmpty(errMessage)) {
            throw new KDBizException(errMessage);
        }
        return calExpr;
    }

    @Override
    public String getTargetField() {
        return targetField;
    }


    private PriceFormulaCalculateExpr(String targetField, String expression) {
        this.targetField = targetField;
        this.expressionStr = expression;
        this.expression = new BOSExpression(expressionStr);
    }

    /**
     * Returns the variable names found in the expression, which are the keys parameterInfo should
     * supply to calculate.
     */
    public Set<String> getCalFactors() {
        return this.expression.getVars();
    }


    @Override
    public Object calculate(Map<String, Object> parameterInfo) {
        Object calculateResult = null;
        try {
            // Any failure is logged and rethrown as a KDBizException that carries only the
            // original message.
            calculateResult = FormulaEngine.execExcelFormula(expression.getExpr(), parameterInfo);

        } catch (Exception e) {
            log.info(new StringBuilder("calculation oucur exception").append(StringUtils.isNotEmpty(e.getMessage())?e.getMessage():"").toString());
            throw new KDBizException(e.getMessage());
        }

        //整数结果转为 BigDecimal
        if (calculateResult instanceof Integer) {
            // For example, an Integer result of 3 becomes BigDecimal 3. Results of other types are
            // returned unchanged.
            calculateResult = BigDecimal.valueOf((int) calculateResult);
        }

        return calculateResult;
    }

    @Override
    public String toString() {
        // For example, target "price" with expression "a*b" prints "price = a*b".
        return String.format("%s = %s", getTargetField(), expressionStr);
    }
}
