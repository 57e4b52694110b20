/*
 * Runs pricing formulas in list order over a working copy of the input values, so a later formula
 * can read an earlier formula's result by its target field. The returned map holds only formula
 * results, keyed by target field; the input map is left unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 依次执行定价公式：每个公式的结果按目标字段放入变量值，供后面的公式使用
 */
public class PriceFormulaExecutor {

	private final List<IPriceFormulaCalculate> calculates;

	private PriceFormulaExecutor(List<IPriceFormulaCalculate> calculates) {
		this.calculates = calculates;
	}

	public static PriceFormulaExecutor create(IPriceFormulaCalculate calculate) {
		return new PriceFormulaExecutor(Collections.singletonList(calculate));
	}

	public static PriceFormulaExecutor create(List<IPriceFormulaCalculate> calculates) {
		// Copying the list means later changes to the caller's list do not affect the executor.
		return new PriceFormulaExecutor(new ArrayList<>(calculates));
	}

	/**
	 * @return 各公式的结果，按目标字段
	 */
	public Map<String, Object> calculate(Map<String, Object> values) {
		Map<String, Object> variables = new HashMap<>(values);
		Map<String, Object> result = new HashMap<>();
		for (IPriceFormulaCalculate calculate : calculates) {
			Object value = calculate.calculate(variables);
			// A result overrides any input value of the same name for the following formulas. If
			// two formulas share a target, the later result wins in both maps.
			variables.put(calculate.getTargetField(), value);
			result.put(calculate.getTargetField(), value);
		}
		return result;
	}
}
