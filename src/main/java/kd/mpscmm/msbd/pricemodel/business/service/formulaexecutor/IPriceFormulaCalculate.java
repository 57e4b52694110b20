/*
 * Contract for one pricing formula: calculate reads variables by name, and the result is stored
 * under getTargetField.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.Map;

/**
 * 一个定价公式：按变量值算出目标字段的值
 */
public interface IPriceFormulaCalculate {

	String getTargetField();

	Object calculate(Map<String, Object> parameterInfo);
}
