/*
 * Evaluates a list of calculation expressions against a bill data model and returns the values
 * they produce, keyed by target field. The constructor collects every factor field the expressions
 * use. doCalculate reads each of those fields once from the model, then runs the expressions in
 * list order and feeds each non-null result back into the factor map, so later expressions see it.
 * If setEntryPrecInfo was called before doCalculate, each result is first passed through that
 * precision handler.
 */
package kd.mpscmm.msbd.algorithm.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.msbd.algorithm.common.entity.EntryPrecInfo;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalBillModel;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 算法执行器，执行计算公式组装处理以及执行算法计算
 *
 * 
 */
public class AlgorithmExecutor {

	/**
	 * 计算表达式列表
	 */
	private List<ICalculateExpr> calExprs = Collections.emptyList();
	
	/**
	 * 单据体精度控制
	 */
	private EntryPrecInfo entryPrecInfo;
	
	/**
	 * 收集整理下所有待参与计算的字段（需要及时获取最新字段计算结果，所以从数据模型直接读取）
	 */
	private Set<String> allCalFactors = new HashSet<String>();
	
	/**
	 * A null list keeps the empty default and collects no factors, so doCalculate returns an empty
	 * map. The given list is stored by reference, and a factor shared by several expressions is
	 * kept once by the set.
	 */
	public AlgorithmExecutor(List<ICalculateExpr> calExprs) {
		
		if(calExprs != null) {
			this.calExprs = calExprs;
			for(ICalculateExpr expr : calExprs) {
				allCalFactors.addAll(expr.getCalFactors());
			}
		}
	}
	
	/**
	 * 执行算法计算
	 * @param billModel 计算时的单据数据模型
	 * @return 计算结果的键值对
	 */
	public Map<String, Object> doCalculate(ICalBillModel billModel) {
		List<ICalculateExpr> sortedCalExprs = getCalExprs();
		// Expressions run in the order they were given; nothing here reorders them.
		Map<String, Object> calculatedValueMap = calculateValue(billModel, sortedCalExprs);
		return calculatedValueMap;
	}

	
	/**
	 * 获取计算公式
	 * @return
	 */
	private List<ICalculateExpr> getCalExprs() {
		
		return this.calExprs;
	}

	/**
	 * 出数据联动计算结果
	 * @param billModel 预置了当前最新的录入结果(数据变更字段已置入)
	 * @param sortedCalExprs 需要执行的
	 * @return 最终的计算结果
	 */
	private Map<String, Object> calculateValue(ICalBillModel billModel, List<ICalculateExpr> sortedCalExprs) {
		
		// Factors are read once, up front, so a field not yet computed keeps its model value,
		// while the target of an earlier expression carries that expression's result.
		Map<String, Object> factorValues = getValueMap(billModel, allCalFactors);
		Map<String, Object> calculatedValueMap = new HashMap<String, Object>();
		for(ICalculateExpr expr : sortedCalExprs) {
			String targetField = expr.getTargetField();
			Object calculateValue = expr.calculate(factorValues);
			// A null result is skipped. The model value stays in the factors for later
			// expressions, and the target is left out of the returned map.
			if(calculateValue != null) {
				if(this.entryPrecInfo != null) {
					//精度控制(默认)
					calculateValue = this.entryPrecInfo.handleResultPrecision(billModel, targetField, calculateValue);
				}
				//计算结果置入到因子集合,用于参与后续公式
				factorValues.put(targetField, calculateValue);
				// If two expressions share a target, the later value overwrites the earlier one
				// here and in the factors.
				calculatedValueMap.put(targetField, calculateValue);
			}
		}
		return calculatedValueMap;
	}

	/**
	 * 获取公式计算的最新因子值Map
	 * @param model
	 * @param fieldKey
	 * @return
	 */
	private Map<String, Object> getValueMap(ICalBillModel model, Collection<String> fieldKey) {
		
		// A field whose model value is null still gets a key, mapped to null.
		Map<String, Object> valueMap = new HashMap<>(16);
		
		for(String key : fieldKey) {
			valueMap.put(key, model.getValue(key));
		}
		return valueMap;
	}

	/**
	 * This only takes effect if it is set before doCalculate; passing null turns off precision
	 * handling.
	 */
	public void setEntryPrecInfo(EntryPrecInfo entryPrecInfo) {
		this.entryPrecInfo = entryPrecInfo;
	}

}
