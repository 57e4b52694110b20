/*
 * Keeps a fixed registry of expression providers keyed by getKey, filled once when the singleton
 * is built. It picks the provider for a bill through the key configured in BillMappingCache. For a
 * changed model field it removes expressions that would recompute that field. It then orders the
 * rest so each expression runs after the expressions that produce its factors.
 */
package kd.mpscmm.msbd.algorithm.business.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msbd.algorithm.model.expr.provider.AbstractModelExprProvider;
import kd.mpscmm.msbd.algorithm.model.expr.provider.SimpleNoTaxModelBillExprProvider;
import kd.mpscmm.msbd.algorithm.model.expr.provider.SimpleTaxModelBillExprProvider;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalBillModel;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 公式提供者的本地缓存，按单据配置的提供者取出变更字段需要执行的公式
 */
public class CalculateExprLocalCache {

	private static final CalculateExprLocalCache INSTANCE = new CalculateExprLocalCache();

	/**
	 * Filled only in the constructor; a later provider with an equal key replaces the earlier one.
	 */
	private final Map<String, AbstractModelExprProvider> providers = new HashMap<>(8);

	private CalculateExprLocalCache() {
		register(new SimpleTaxModelBillExprProvider());
		register(new SimpleNoTaxModelBillExprProvider());
	}

	public static CalculateExprLocalCache getInstance() {
		return INSTANCE;
	}

	private void register(AbstractModelExprProvider provider) {
		providers.put(provider.getKey(), provider);
	}

	/**
	 * 取变更字段触发的公式：不再计算用户变更的字段，其余公式按依赖排序（被依赖的目标字段先算）
	 * @param model 单据数据模型
	 * @param changedProp 变更的算法模型字段
	 * @return 按执行顺序排列的公式，单据未配置提供者时为空
	 */
	public List<ICalculateExpr> getBillCalExprsByRealTime(ICalBillModel model, String changedProp) {
		String providerKey = BillMappingCache.getInstance().getExprProvider(model.getBillEntity());
		// A configured key with no registered provider is handled like an unconfigured bill.
		AbstractModelExprProvider provider = providerKey == null ? null : providers.get(providerKey);
		if (provider == null) {
			return Collections.emptyList();
		}
		List<ICalculateExpr> remains = new ArrayList<>(provider.provide(model.getBillEntity(), changedProp));
		// The value the user just entered is never overwritten by a formula that targets the same
		// field.
		remains.removeIf(expr -> expr.getTargetField().equals(changedProp));
		List<ICalculateExpr> sorted = new ArrayList<>(remains.size());
		// Selection sort: each pass takes the first remaining expression whose factors are not the
		// target of any other remaining expression. If every remaining one depends on another (a
		// cycle), the first remaining is taken anyway, so the loop always ends. Example: amount =
		// qty*price and tax = amount*rate; tax depends on amount, so amount comes first.
		while (!remains.isEmpty()) {
			ICalculateExpr next = remains.get(0);
			for (ICalculateExpr expr : remains) {
				if (!dependsOnOthers(expr, remains)) {
					next = expr;
					break;
				}
			}
			sorted.add(next);
			remains.remove(next);
		}
		return sorted;
	}

	/**
	 * 公式的因子是否还有其他未排序公式的目标字段
	 */
	private static boolean dependsOnOthers(ICalculateExpr expr, List<ICalculateExpr> remains) {
		for (ICalculateExpr other : remains) {
			// The comparison is by identity, so an expression that uses its own target as a factor
			// does not block itself.
			if (other != expr && expr.getCalFactors().contains(other.getTargetField())) {
				return true;
			}
		}
		return false;
	}
}
