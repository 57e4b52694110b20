/*
 * Checks a quote scheme when it is submitted, and reports each problem as an error message instead
 * of throwing. For each bill it checks four things: mapped condition fields and mapped result
 * fields have the same data type in the price source entity and the quote entity; fields marked as
 * scheme group price are decimal; and the quote-entity fields, outside dimension mode, come from a
 * single entry. Bills missing either entity reference are skipped entirely. In dimension mode only
 * the decimal check runs.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class QuoteSchemeSubmitValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(QuoteSchemeSubmitValidator.class);
    /**
     * Runs every check on each entity in dataEntities, so one submit can collect messages for
     * several bills.
     */
    public void validate() {
		for (ExtendedDataEntity data: dataEntities) {
			DynamicObject bill = data.getDataEntity();
			addMessage(data, bill);
		}
	}

    /**
     * Returns early when either entity reference is null, because conditionTypeCheck and
     * resultTypeCheck read the number from both references without their own null test.
     */
    private void addMessage(ExtendedDataEntity data, DynamicObject bill) {
    	if(bill.getDynamicObject("pricesourceentity") == null) {
    		return;
    	}
    	if(bill.getDynamicObject("quoteentity") == null) {
    		return;
    	}
		// 检查 mapping字段类型是否匹配
		conditionTypeCheck(data, bill);
		//检查 result字段类型是否匹配
		resultTypeCheck(data, bill);
		//检查 全局取价结果字段是否是金额、数量、比例
		fieldBigDecimalCheck(data, bill);
		//检查 分录字段分录数量是否小于等于1
		entryCountCheck(data, bill);
	}

	private void entryCountCheck(ExtendedDataEntity data, DynamicObject bill) {
		//多维度模式不校验
    	if(QuoteOtherHelper.isDimensionMode(bill)){
			return;
		}

		Set<String> entryFields = new HashSet<>();

		DynamicObject quoteEntity = bill.getDynamicObject("quoteentity");

    	// Collects the scheme's entry field keys through QuoteHelper; when the set is empty, no
    	// message is added.
    	entryFields.addAll(QuoteHelper.collectSchemeEntryFields(bill));
		if(entryFields.size() > 0){
			//如果单据字段包含多个分录字段，报错
			Set<String> entryDuplicate = new HashSet<>();
			// Keys of this map are the entry keys of the quote entity's metadata, looked up by the
			// quote entity's number.
			Map<String, EntityType> entryMap = EntityMetadataCache.getDataEntityType(quoteEntity.getString("number")).getAllEntities();
			for(String entryField : entryFields){
				// Only keys containing a dot are counted, so plain header fields never add to the
				// entry set.
				String[] entryFieldStr= entryField.split("\\.");
				if(entryFieldStr != null && entryFieldStr.length > 1){
					// Both dotted segments are tested against the entry map. For example,
					// "billentry.material" adds "billentry" when that is an entry key.
					if(entryMap.containsKey(entryFieldStr[0])){
						entryDuplicate.add(entryFieldStr[0]);
					}
					if(entryMap.containsKey(entryFieldStr[1])){
						entryDuplicate.add(entryFieldStr[1]);
					}
				}
			}
			// Two distinct entries trigger the error. For example, "billentry.material" and
			// "subentry.qty" add both entries, while "billentry.material" and "billentry.qty" add
			// only one. At most one message is added per bill.
			if(entryDuplicate.size() > 1){
				addMessage(data,ResManager.loadKDString("“取价单据字段”必须是同一分录，请维护。", "QuoteSchemeSubmitValidator_6", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
			}
		}
	}

	/**
	 * 全局取价时，产生结果是（金额，数量，比例）来源字段需要是（金额，数量，比例）
	 */
	private void fieldBigDecimalCheck(ExtendedDataEntity data, DynamicObject bill) {

    	DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryresult");
        if(entries == null || entries.size() <= 0){
            return;
        }
		// The source entity comes from QuoteOtherHelper rather than the pricesourceentity
		// reference; when it is empty, nothing is checked.
		String sourceEntity = QuoteOtherHelper.getPriceSourceEntity(bill);
		if (StringUtils.isEmpty(sourceEntity)){
			return;
		}
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceEntity);
		for (DynamicObject entry : entries) {
			// Only result rows flagged as scheme group price are checked. Rows with an empty
			// sourcesignr pass without a message.
			final boolean schemeGroupPrice = entry.getBoolean("schemegroupprice");//是否全局取价
			if (!schemeGroupPrice) {
				continue;
			}
			String sourceSign = entry.getString("sourcesignr");
			if(StringUtils.isNotEmpty(sourceSign)){
				String msg = ResManager.loadKDString("请选择数值类型的“价格来源字段”配置为”作为方案组价格“。", "QuoteSchemeSubmitValidator_3", "mpscmm-msbd-pricemodel");
				if (QuoteOtherHelper.isDimensionMode(bill)) {
					msg = ResManager.loadKDString("请选择数值类型的“来源实体字段”配置为“作为方案组价格”。", "QuoteSchemeSubmitValidator_5", "mpscmm-msbd-pricemodel");
				}
				// The key is resolved through AdvancedPricingHelper.subEntryField against the
				// source type, and an empty result counts as a failure.
				sourceSign = AdvancedPricingHelper.subEntryField(sourceSign, dataEntityType);
				if(StringUtils.isEmpty(sourceSign)){
					addMessage(data, msg, ErrorLevel.Error);
					continue;
				}
				Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
				IDataEntityProperty iDataEntityProperty = allFields.get(sourceSign);
				if (iDataEntityProperty == null) {
					addMessage(data, msg, ErrorLevel.Error);
					continue;
				}
				Class<?> type = iDataEntityProperty.getPropertyType();
				// Accepts BigDecimal or any subclass. A null property type falls through to the
				// error, and each failing row adds its own message.
				if (type != null && BigDecimal.class.isAssignableFrom(type)) {
					continue;
				}
				addMessage(data, msg, ErrorLevel.Error);
			}
		}
		
	}

	/**
     * 条件类型校验
     */
    private void conditionTypeCheck(ExtendedDataEntity data, DynamicObject bill) {

		//多维度模式不校验
		if(QuoteOtherHelper.isDimensionMode(bill)){
			return;
		}
        // 来源实体
        String sourceEntity = bill.getDynamicObject("pricesourceentity").getString("number");
        // 取价实体
        String quoteEntity = bill.getDynamicObject("quoteentity").getString("number");
        // 字段标识
        List<String> sourceCondition = new ArrayList<>(16);
        List<String> quoteCondition = new ArrayList<>(16);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if(entries == null || entries.size() <= 0){
            return;
        }

        for (DynamicObject entry : entries) {
            String sourceSign = entry.getString("sourcesign");
            String quoteSign = entry.getString("quotesign");
            String matchFlag = entry.getString("matchflag");
            // Rows whose match flag is OperatorEnum.CONFIGURED are left out. Adding to both lists
            // together keeps each source key at the same index as its quote key.
            if(StringUtils.isNotEmpty(sourceSign) && StringUtils.isNotEmpty(quoteSign) && !OperatorEnum.CONFIGURED.getValue().equals(matchFlag)){
                sourceCondition.add(sourceSign);
                quoteCondition.add(quoteSign);
            }
        }
        try {
            if (sourceCondition.size() > 0) {
                // The 1!=1 filter returns no rows. Only the row metadata is read, and its columns
                // follow the order of the comma-joined keys.
                DataSet sourceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourceEntity, String.join(",", sourceCondition), new QFilter[]{QFilter.of("1!=1")}, "id");
                DataSet quoteDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteEntity, String.join(",", quoteCondition), new QFilter[]{QFilter.of("1!=1")}, "id");
                Field[] sourceFields = sourceDataSet.getRowMeta().getFields();
                Field[] quoteFields = quoteDataSet.getRowMeta().getFields();
                // Columns are paired by index. The first type mismatch adds a single message and
                // stops the loop, so later pairs are not reported.
                for (int s = 0; s < sourceFields.length; s++) {
                    Field sourceField = sourceFields[s];
                    Field quoteField = quoteFields[s];
                    if(!sourceField.getDataType().equals(quoteField.getDataType())){
                        addMessage(data, ResManager.loadKDString("取价条件映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。", "QuoteSchemeSubmitValidator_1", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        	logger.info("dynamicform exists");
		}
	}

	/**
     * 结果类型校验
     */
    private void resultTypeCheck(ExtendedDataEntity data, DynamicObject bill) {
		//多维度模式不校验
		if(QuoteOtherHelper.isDimensionMode(bill)){
			return;
		}
        String sourceEntity = bill.getDynamicObject("pricesourceentity").getString("number");
        String quoteEntity = bill.getDynamicObject("quoteentity").getString("number");

        // 字段标识
        List<String> sourceResult = new ArrayList<>(16);
        List<String> quoteResult = new ArrayList<>(16);
        // Result rows are paired with no match-flag filter, unlike condition rows. Both keys must
        // be non-empty for a row to be paired.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryresult");
        if(entries == null || entries.size() <= 0){
            return;
        }

        for (DynamicObject entry : entries) {
            String sourceSignr = entry.getString("sourcesignr");
            String quoteSignr = entry.getString("quotesignr");
            if(StringUtils.isNotEmpty(sourceSignr) && StringUtils.isNotEmpty(quoteSignr)){
                sourceResult.add(sourceSignr);
                quoteResult.add(quoteSignr);
            }
        }
        try {
            if (sourceResult.size() > 0) {
                // Reads the column types of the result fields the same way, with empty queries on
                // both entities.
                DataSet sourceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourceEntity, String.join(",", sourceResult), new QFilter[]{QFilter.of("1!=1")}, "id");
                DataSet quoteDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteEntity, String.join(",", quoteResult), new QFilter[]{QFilter.of("1!=1")}, "id");
                Field[] sourceFields = sourceDataSet.getRowMeta().getFields();
                Field[] quoteFields = quoteDataSet.getRowMeta().getFields();
                for (int s = 0; s < sourceFields.length; s++) {
                    Field sourceField = sourceFields[s];
                    Field quoteField = quoteFields[s];
                    if(!sourceField.getDataType().equals(quoteField.getDataType())){
                        addMessage(data, ResManager.loadKDString("取价结果映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。", "QuoteSchemeSubmitValidator_2", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        	logger.info("dynamicform exists");
		}
    }

}
