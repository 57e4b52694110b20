package kd.mpscmm.msbd.algorithm.model.expr.provider;

import java.util.List;

import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 算法模型公式提供者，按标识（见CalExprProviderConsts）注册
 */
public abstract class AbstractModelExprProvider {

	/**
	 * @return 公式提供者标识
	 */
	public abstract String getKey();

	/**
	 * @param billentity 单据标识
	 * @param changedProp 变更的算法模型字段
	 * @return 该单据的计算公式
	 */
	public abstract List<ICalculateExpr> provide(String billentity, String changedProp);
}
