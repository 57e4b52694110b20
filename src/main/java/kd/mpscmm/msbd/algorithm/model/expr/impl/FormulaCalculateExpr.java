/*
 * Wraps one formula string that computes a target model field. The formula is parsed once into an
 * Expr, and its variables are extracted as factors, both at construction. Evaluation runs
 * FormulaEngine on the parsed Expr with the caller's factor values, and number results are
 * normalized to BigDecimal.
 */
package kd.mpscmm.msbd.algorithm.model.expr.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 基于公式引擎的计算公式，公式在创建时解析一次
 */
public class FormulaCalculateExpr implements ICalculateExpr {

	private final String targetField;

	private final String formula;

	private final Expr expr;

	private final Set<String> calFactors;

	private FormulaCalculateExpr(String targetField, String formula) {
		this.targetField = targetField;
		this.formula = formula;
		this.expr = FormulaEngine.parseFormula(formula);
		// The LinkedHashSet keeps variable order and drops repeats. These factors are what the
		// expression ordering compares against other targets.
		this.calFactors = new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(formula)));
	}

	public static FormulaCalculateExpr create(String targetField, String formula) {
		return new FormulaCalculateExpr(targetField, formula);
	}

	@Override
	public String getTargetField() {
		return targetField;
	}

	@Override
	public Set<String> getCalFactors() {
		return calFactors;
	}

	/**
	 * 因子缺值或除数为0时无法计算，返回null（目标字段保持原值）
	 */
	@Override
	public Object calculate(Map<String, Object> factorValues) {
		// A single missing factor skips evaluation entirely.
		for (String factor : calFactors) {
			if (factorValues.get(factor) == null) {
				return null;
			}
		}
		Object result;
		try {
			result = FormulaEngine.execExcelFormula(expr, factorValues);
		} catch (ArithmeticException e) {
			return null;
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		// Non-BigDecimal numbers are converted through toString, so a Double 0.1 becomes
		// BigDecimal "0.1" rather than its long binary expansion.
		if (result instanceof Number && !(result instanceof BigDecimal)) {
			result = new BigDecimal(result.toString());
		}
		return result;
	}

	@Override
	public String toString() {
		return String.format("%s = %s", targetField, formula);
	}
}
