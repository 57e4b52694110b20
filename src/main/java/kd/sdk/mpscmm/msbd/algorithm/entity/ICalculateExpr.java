package kd.sdk.mpscmm.msbd.algorithm.entity;

import java.util.Map;
import java.util.Set;

/**
 * 计算公式：目标字段 = 表达式
 */
public interface ICalculateExpr {

	/**
	 * @return 公式计算结果赋值的字段
	 */
	String getTargetField();

	/**
	 * @return 参与公式计算的因子字段
	 */
	Set<String> getCalFactors();

	/**
	 * @param factorValues 因子字段的当前值
	 * @return 计算结果，无法计算时为null
	 */
	Object calculate(Map<String, Object> factorValues);
}
