/*
 * Builds a result set that exposes scheme-group values as columns for the later formula
 * calculation. The id fields come first, then one column per scheme group whose price source is
 * bill field or scheme, or whose mulprice setting is manual. Values are taken from each group's
 * groupResult by row key. Missing optional numeric values default to zero; manual groups get zero
 * if optional and null if required. The quote data set is closed after reading, and the new set
 * replaces the param's result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 报价计算：计算处理步骤（为报价结果计算公式提供可用数据）
 */
public class CalcScheGrpResultStep extends CalcStep {

	private static final Log logger = LogFactory.getLog(CalcScheGrpResultStep.class);

	@Override
	public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
		// 拼接字段信息
		List<String> fieldList = new ArrayList<>(16);
		quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(leftIdField -> fieldList.add(leftIdField));
		List<DataType> groupTypeList = new ArrayList<>(quoteCalcInfo.getSchemeGroupInfos().size());
		// The meta is read before the try block, from the same DataSet object that is iterated and
		// closed below.
		RowMeta origialMeta = quotePolicyParam.getQuoteDataSet().getRowMeta();
		//公式关联字段类型 
		for(int i = 0; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++) {
			String key = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i);
			int index = origialMeta.getFieldIndex(key);
			groupTypeList.add(origialMeta.getDataType(index));  
		}
		// Column selection depends on the price source being checked before the manual flag. The
		// row loop applies the same conditions in the same order, so each value's index matches
		// its column.
		quoteCalcInfo.getSchemeGroupInfos().forEach(schemeGroupInfo -> {
			if (PriceSourceEnum.BILLFIELD.getValue().equals(schemeGroupInfo.getPriceSource()) || PriceSourceEnum.SCHEME.getValue().equals(schemeGroupInfo.getPriceSource())) {
				fieldList.add(schemeGroupInfo.getNumber());
				groupTypeList.add(schemeGroupInfo.getResultType());
			} else if (MulPriceEnum.MANUAL.getValue().equals(schemeGroupInfo.getMulPrice())) {
				fieldList.add(schemeGroupInfo.getNumber());
				groupTypeList.add(schemeGroupInfo.getResultType());
			}
		});
		String[] fieldNames = fieldList.toArray(new String[fieldList.size()]);
		RowMeta quoteRowMeta = new RowMeta(fieldNames,
				groupTypeList.toArray(new DataType[0]));

		// 结果行集合
		Collection<Object[]> quoteBillList = new ArrayList<>();
		// The quote data set is consumed and closed here, so it cannot be iterated again
		// afterwards.
		try(DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet()){
			for (Row row : quoteDataSet) {
				Object[] quoteRow = new Object[quoteRowMeta.getFieldCount()];
				//高级定价信息
				String mainKey = PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), row);
				for(int i =0; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++) {
					quoteRow[i] = row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i));
				}
				// 填写其他行记录
				int index = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size();
				for (QuoteSchemeGroupInfo quoteSchemeGroupInfo : quoteCalcInfo.getSchemeGroupInfos()) {
					if (PriceSourceEnum.BILLFIELD.getValue().equals(quoteSchemeGroupInfo.getPriceSource())
							|| PriceSourceEnum.SCHEME.getValue().equals(quoteSchemeGroupInfo.getPriceSource())) {
						Object value = quoteSchemeGroupInfo.getGroupResult().get(mainKey);
						quoteRow[index] = value;
						// For example, an optional BigDecimal group with no result for this row
						// gets 0. A required group, or one with a non-BigDecimal type, stays null.
						if(quoteRow[index] == null && !quoteSchemeGroupInfo.isRequire() && DataType.BigDecimalType.equals(quoteSchemeGroupInfo.getResultType())) {
							quoteRow[index] = BigDecimal.ZERO;
						}
						index++;
					} else if (MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroupInfo.getMulPrice())) {
						// Manual groups never read groupResult. They hold only a placeholder: zero
						// when optional, null when required.
						if(!quoteSchemeGroupInfo.isRequire()) {
							quoteRow[index] = BigDecimal.ZERO;
						} else {
							quoteRow[index] = null;
						}
						index++;
					}
				}
				// 添加至结果集
				quoteBillList.add(quoteRow);
			}
		}
		

		// The new data set is named after this class's simple name and built from the rows
		// collected above.
		DataSet resultSet = DataSetHelper.createDataSet(CalcScheGrpResultStep.class.getSimpleName(), quoteRowMeta,
				quoteBillList);
		quotePolicyParam.setResultSet(resultSet);
	}
}
