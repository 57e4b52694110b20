/*
 * Runs the calculation strategy over each row of the current result set and replaces that set with
 * the calculated prices. For each row, the scheme-group columns seed a value map. Process-factor
 * formulas are then evaluated one by one into that map. Finally all formulas with a quote sign are
 * evaluated together, and their numeric results are written after the row's id columns. In
 * parallel, an AdvancedPricingProInfo recording the factors and formulas is built per row and put
 * into the log proxy under the row key. Source columns are added if absent, and the rows with a
 * non-null termination field are handed to the log proxy caches.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcFormulaInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.IPriceFormulaCalculate;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 高级定价：计算处理步骤
 */
public class CalcProcessStep extends CalcStep {
	
	private static final Log logger = LogFactory.getLog(CalcProcessStep.class);

	@Override
	public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
		logger.info("高级定价计算开始。");
		// The incoming result set is iterated once and closed on exit. The replacement set is
		// built from calResultList, so nothing reads the old set afterwards.
		try (DataSet quoteResultColl = quotePolicyParam.getResultSet()) {
			// 获取计算公式集合
			List<QuoteCalcFormulaInfo> formulaInfoList = quoteCalcInfo.getFormulaInfos();
			//拼装字段集合
			List<String> quoteSignList = new ArrayList<>(8);
			//首先加入公式关联字段集合
			quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(leftIdField -> quoteSignList.add(leftIdField));
			// Output columns are the id fields followed by one column per formula with a non-blank
			// quote sign, in formula order. The loop that fills obj skips the same blank signs, so
			// each value lands in its matching column.
			for (QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
				//识别字段
				String quoteSign = quoteCalcFormulaInfo.getQuotesign();
				if (StringUtils.isBlank(quoteSign)) {
					continue;
				}
				//存字段扩展属性，要加后缀
				quoteSignList.add(PriceHelper.getLeftName(quoteSign));
			}
			//字段类型
			DataType[] dataType = new DataType[quoteSignList.size()];

			// The id columns keep the data types they have in the source result set, looked up by
			// field name.
			RowMeta origialMeta = quoteResultColl.getRowMeta();
			//公式关联字段类型 
			for(int i = 0; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++) {
				String key = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i);
				int index = origialMeta.getFieldIndex(key);
				dataType[i] = origialMeta.getDataType(index);  
			}
			//识别字段类型
			for(int i = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i < dataType.length; i++) {
			    dataType[i] = DataType.BigDecimalType;  
			}
			RowMeta rowMeta = new RowMeta(quoteSignList.toArray(new String[0]), dataType);
			// 报价方案组合集合
			List<QuoteSchemeGroupInfo> schemeGroupInfoList = quoteCalcInfo.getSchemeGroupInfos();
			// 报价接口结果集
			Collection<Object[]> calResultList = new ArrayList<>();
			// The strategy id is the part of the calc info id before the first "__", for example
			// "123__A" gives 123. A non-numeric prefix throws NumberFormatException.
			Long calStrategyID = Long.valueOf(quoteCalcInfo.getId().split("__")[0]);
			for (Row row : quoteResultColl) {
				//高级定价信息
				String mainKey = PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), row);
				AdvancedPricingProInfo pricingProInfo = AdvancedPricingProInfo.createInstance();
				pricingProInfo.setQuoteStrategy(quoteCalcInfo.getQuoteStratege().getLong("id"));
				pricingProInfo.setCalStrategy(calStrategyID);
				pricingProInfo.setPricePosition(logProxy.getQuoteStrategeColl().getPricePosition()); 
				// With a single id field only the bill id is set. With more, the first field is
				// the bill id, and the second is used as the entry id only when the price position
				// is entry level.
				if (quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() == 1) {
					pricingProInfo.setBillId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(0)));
				} else {
					pricingProInfo.setBillId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(0)));
					if (FetchPriceHelper.isEntryPosition(logProxy.getQuoteStrategeColl().getPricePosition())) {
						pricingProInfo
								.setEntryId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(1)));
					}
				}
				pricingProInfo.setQuoteEntity(quotePolicyParam.getEntityType());
				pricingProInfo.setOrg(logProxy.getQuoteOrgID());
				pricingProInfo.setKey(QuoteLogHelper.generateUniqueKey(pricingProInfo.getBillId(), pricingProInfo.getEntryId()));
				// 待计算的数据
				Map<String, Object> valueMap = new HashMap<>(16);
				// 配置方案组合中已存在的数据
				for (QuoteSchemeGroupInfo quoteSchemeGroupInfo : schemeGroupInfoList) {
					// Scheme group numbers are the variable names the formulas can reference. A
					// group with no value in this row is put in as null.
					String number = quoteSchemeGroupInfo.getNumber();
					Object price = row.get(number);
					valueMap.put(number, price);
				}
				
				//公式结果缓存集合
				Object[] obj = new Object[quoteSignList.size()];
				// The leading slots of the output row repeat the row's id values so results can be
				// joined back to the source rows.
				for(int i = 0; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++) {
					obj[i] = row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i));
				}	
				//处理因子放到Map中
				for (QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
					String formula = quoteCalcFormulaInfo.getFormula();
					DynamicObject processfactor = quoteCalcFormulaInfo.getProcessfactor();
					// Process factors run in formula order, and each sees the results of earlier
					// factors through valueMap. A factor can therefore use an earlier factor's
					// number but not a later one's.
					if(processfactor == null) {
						continue;
					}
					
					String number = processfactor.getString("number");
					PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(PriceFormulaCalculateExpr.create(number, formula));
					Map<String, Object> result = priceFormulaExecutor.calculate(valueMap);
					// A null factor result is allowed and stored as null. Any other non-numeric
					// result aborts the whole calculation for all rows.
					if (result.get(number) != null && !(result.get(number) instanceof BigDecimal)) {
						String errorMsg = ResManager.loadKDString("计算策略“%1$s”中的“过程因子”必须返回数值类型。", "CalcProcessStep_2", "mpscmm-msbd-pricemodel");//计算策略中的“过程因子”必须返回数值类型。
						throw new KDBizException(String.format(errorMsg, quoteCalcInfo.getName()));
					}
					valueMap.put(number, result.get(number));					
				}
				
				// 执行公式计算
				List<IPriceFormulaCalculate> calExpr = new ArrayList<>(16);
				// All quote-sign formulas go into one executor call. They run against valueMap,
				// which by now also holds every process factor result.
				for (QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
					//高级定价计算公式
					String formula = quoteCalcFormulaInfo.getFormula();
					//识别字段
					String quoteSign = quoteCalcFormulaInfo.getQuotesign();
					if (StringUtils.isBlank(quoteSign)) {
						continue;
					}
					// 构建计算公式
					calExpr.add(PriceFormulaCalculateExpr.create(quoteSign, formula));
				}
				PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(calExpr);
				// 构建计算结果
				Map<String, Object> quoteSignValueMap = priceFormulaExecutor.calculate(valueMap);
				//公式结束位置
				int seq = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size();
				for (QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
					//识别字段
					String quoteSign = quoteCalcFormulaInfo.getQuotesign();
					if (StringUtils.isBlank(quoteSign)) {
						continue;
					}
					Object result = quoteSignValueMap.get(quoteSign);
					String formula = quoteCalcFormulaInfo.getFormula();
					// If the formula text is itself a key in valueMap, that value replaces the
					// executor result. This is the case when the formula is just a scheme group
					// number or a process factor number.
					Object factorResult = valueMap.get(formula);
					if(factorResult != null) {
						result = factorResult;
					}
					if(result != null && !(result instanceof BigDecimal)) {
						String errorMsg = ResManager.loadKDString("计算策略“%1$s”中的“计算公式”必须返回数值类型。", "CalcProcessStep_3", "mpscmm-msbd-pricemodel");//计算策略中的“计算公式”必须返回数值类型。
						throw new KDBizException(String.format(errorMsg, quoteCalcInfo.getName()));
					}
					//计算结果存入接口返回集
					obj[seq] = result;
					seq++;
				}
				//加入结果返回集
				calResultList.add(obj);
				// Price texts are formatted with ten decimals, for example 1.5 becomes
				// "1.5000000000".
				DecimalFormat df10 = new DecimalFormat("0.0000000000");
				// 构建计算因子信息
				for (QuoteSchemeGroupInfo quoteSchemeGroupInfo : schemeGroupInfoList) {
					String number = quoteSchemeGroupInfo.getNumber();
					// 计算因子
					AdvancedPricingProInfo.CalFactor factorEntry = AdvancedPricingProInfo.createCalFactor();
					factorEntry.setQuoteSchemeGroup(quoteSchemeGroupInfo.getId());
					factorEntry.setQuoteSuccess("1");
					factorEntry.setRequired(quoteSchemeGroupInfo.isRequire());
					// 检验数字类型
					if (valueMap.get(number) != null) {
						if (valueMap.get(number) instanceof BigDecimal) {
							factorEntry.setPrice((BigDecimal) valueMap.get(number));
							factorEntry.setResult(df10.format(valueMap.get(number)));
						} else {
							factorEntry.setResult((String) valueMap.get(number).toString());
						}
					}

					// When this row has a feature result for the group, the group is expanded into
					// one copied factor entry per feature value, and the base entry itself is not
					// added. If the feature value list is null or empty, nothing is recorded for
					// that group.
					Optional<Object> configureOp = Optional
							.ofNullable(quoteSchemeGroupInfo.getFeatureResult().get(mainKey));
					if (configureOp.isPresent()) {
						factorEntry.setConfiguredValue((String) configureOp.get().toString());
						@SuppressWarnings("unchecked")
						List<FeatureValueInfo> featureValueInfos = (List<FeatureValueInfo>) quoteSchemeGroupInfo.getFeatureValueResult()
								.get(mainKey);
						if (featureValueInfos != null && featureValueInfos.size() > 0) {
							for (FeatureValueInfo featureValueInfo : featureValueInfos) {
								AdvancedPricingProInfo.CalFactor subFactorEntry = factorEntry.copy();
								subFactorEntry.setConfiguredValue(featureValueInfo.getFeatureValue());
								subFactorEntry.setPrice(featureValueInfo.getValue());
								if (featureValueInfo.getValue() != null) {
									subFactorEntry.setResult(df10.format(featureValueInfo.getValue()));
								}
								pricingProInfo.getCalFactorList().add(subFactorEntry);
							}
						}
					} else {
						pricingProInfo.getCalFactorList().add(factorEntry);
					}
				}

				// One formula entry is recorded per formula, including process-factor formulas
				// without a quote sign.
				for (QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
					String formula = quoteCalcFormulaInfo.getFormula();
					String quoteSign = quoteCalcFormulaInfo.getQuotesign();
					DynamicObject processFactor = quoteCalcFormulaInfo.getProcessfactor();
					// 计算公式
					AdvancedPricingProInfo.CalFormula formulaEntry = AdvancedPricingProInfo.createCalFormula();
					formulaEntry.setFormula(formula);
					formulaEntry.setFormulaDes(quoteCalcFormulaInfo.getFormulaEntry().getString("formulades"));
					formulaEntry.setProcessFactor((processFactor != null) ? processFactor.getLong("id") : null);
					formulaEntry.setQuoteSign(quoteSign);
					formulaEntry.setQuoteSignName(quoteCalcFormulaInfo.getFormulaEntry().getString("quotesignname"));
					formulaEntry.setFormulaDescription(quoteCalcFormulaInfo.getFormulaEntry().getString("formuladescription"));
					// This applies the same override as the result columns: a valueMap entry named
					// by the formula text takes precedence over the executor's value.
					if (StringUtils.isNotEmpty(quoteSign) && quoteSignValueMap.get(quoteSign) != null) {
						Object priceResult = quoteSignValueMap.get(quoteSign);
						Object factorResult = valueMap.get(formula);
						if(factorResult != null) {
							priceResult = factorResult;
						}
						formulaEntry.setPriceResult((BigDecimal) priceResult);

						if(priceResult != null) {
						   formulaEntry.setCalResult(df10.format(priceResult));
						}

					} else if (processFactor != null && valueMap.get(processFactor.getString("number")) != null) {
						// Without a quote-sign result, the entry falls back to the process
						// factor's value from valueMap.
						formulaEntry.setPriceResult((BigDecimal) valueMap.get(processFactor.getString("number")));
						if (valueMap.get(processFactor.getString("number")) != null) {
							formulaEntry.setCalResult(df10.format(valueMap.get(processFactor.getString("number"))));
						}
					}
					pricingProInfo.getCalFormulaList().add(formulaEntry);
				}
				// The pricing trace is stored under the same row key that the scheme groups use
				// for their feature results.
				logProxy.getPriceProcessMap().put(mainKey, pricingProInfo);
			}
			logger.info("高级定价计算成功。");
			DataSet resultSet = DataSetHelper.createDataSet(this.getClass().getName(), rowMeta, calResultList);
			// Each source column is added only when absent. quotesrcno gets the localized "pricing
			// process" text as a constant value for every row.
			if (!DataSetHelper.isIncludeField("quotesrcbill", resultSet)) {
				resultSet = resultSet.addNullField("quotesrcbill");
			}
			if (!DataSetHelper.isIncludeField("quotesrcno", resultSet)) {
				String priceSourceMessage = ResManager.loadKDString("定价过程", "CalcProcessStep_0", "mpscmm-msbd-pricemodel");//定价过程
				resultSet = resultSet.addField(DataSetHelper.getDataSetValue(priceSourceMessage), "quotesrcno");
			}
			if (!DataSetHelper.isIncludeField("quotesrcseq", resultSet)) {
				resultSet = resultSet.addNullField("quotesrcseq");
			}
			quotePolicyParam.setResultSet(resultSet);
			// The termination column name uses the same left-name form as the quote-sign columns.
			// The step fails if the termination sign is not among this strategy's output columns.
			String terminateField = PriceHelper.getLeftName(quoteCalcInfo.getTerminationSignX());
			Field terminateFieldF = resultSet.getRowMeta().getField(terminateField, false);
			if(terminateFieldF == null) {
				String errorMsg = ResManager.loadKDString("计算策略“%1$s”对应的取到价格终止字段未返回。", "CalcProcessStep_1", "mpscmm-msbd-pricemodel");//计算策略对应的取到价格终止字段未返回。
				throw new KDBizException(String.format(errorMsg,quoteCalcInfo.getName()));
			}
			StringBuffer filterStr = new StringBuffer(terminateField).append(" is not null");
			// A copy is filtered so that resultSet, already stored in the param, is left intact
			// for later steps. Only rows where the termination field got a value are logged as
			// priced.
			try(DataSet logDataSet = resultSet.copy().where(filterStr.toString())){
				//记录日志
				logProxy.addMatchAllPriceCache(quoteCalcInfo.getId(), logDataSet, false,LogClassEnum.CALSTRATEGE);
				logProxy.addShootSourceCache(logDataSet);
				logProxy.shootPriceCache(logDataSet, quoteCalcInfo.getId(), quotePolicyParam.getQccInfo(),LogClassEnum.CALSTRATEGE);

			}
		}
	}
}
