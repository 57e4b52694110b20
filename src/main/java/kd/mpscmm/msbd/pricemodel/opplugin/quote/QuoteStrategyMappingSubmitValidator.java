/*
 * Checks at submit that quote strategies in new mode can resolve every field mapping used by their
 * dimension-mode quote schemes. A first pass over the batch collects two things: the bill
 * identifiers that need a general field mapping (each scheme's price source entity and each
 * condition row's quote bill), and the scheme primary keys. The second pass uses the mappings
 * built by QuoteHelper.buildBillMapping and the full schemes from getActiveSchemeInfo. It checks
 * each scheme's condition mapping entry (entryentity) and result mapping entry (entryresult),
 * first against every quote bill and then against the price source, adding one error per field
 * that is unmapped or mapped wrongly. Target fields resolved for one quote bill must also lie in
 * at most one sub-entry.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

public class QuoteStrategyMappingSubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		// A set, so an identifier shared by several bills or schemes is passed to buildBillMapping
		// only once.
		Set<String> mustMappingBills = new HashSet<>();
		// Holds the key of each dimension-mode scheme row met in the batch; the same scheme can be
		// added more than once.
		List<Long> schemePKs = new ArrayList<>(16);
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// Only new-mode bills take part, in both passes.
			if(QuoteOtherHelper.isNewMode(bill)) {
				DynamicObjectCollection conditonColl = bill.getDynamicObjectCollection("conditionentryentity");
				DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entryentity");
				// A bill with no condition rows is skipped even if it lists schemes.
				if(conditonColl.size() > 0) {
					boolean hasNewModeScheme = false;
					if(schemeColl.size() > 0) {
						for(DynamicObject s : schemeColl) {
							DynamicObject quoteScheme = s.getDynamicObject("quotescheme");
							// Empty scheme rows and schemes not in dimension mode need no mapping
							// and are ignored.
							if(quoteScheme != null && QuoteOtherHelper.isDimensionMode(quoteScheme)) {
								hasNewModeScheme = true;
								// The primary key is cast to Long, so scheme keys are expected to
								// be Long values.
								schemePKs.add((Long)quoteScheme.getPkValue());
								if(quoteScheme.getDynamicObject("pricesourceentity") != null) {
									mustMappingBills.add(quoteScheme.getDynamicObject("pricesourceentity").getString("id"));
								}
							}
						}
					}
					// Quote bills are collected only when this bill has at least one
					// dimension-mode scheme, because without one nothing below reads their
					// mapping.
					if(hasNewModeScheme) {
						conditonColl.forEach(c ->{
							if(c.getDynamicObject("quotebill")!= null) {
								mustMappingBills.add(c.getDynamicObject("quotebill").getString("number"));
							}
						});
					}
				}
			}
		}
		// Both must be non-empty: if no scheme in the batch is in dimension mode, schemePKs stays
		// empty and the whole mapping check is skipped.
		if (mustMappingBills.size() > 0 && schemePKs.size() > 0) {
			//判断映射关系是否能解析正常
			Map<String, Map<String, String>> billMapping;
			// The result maps a bill key to its own map, which takes a price-model field sign to
			// that bill's field path. The code below reads it with the bill's primary key.
			try {
				billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
			}catch(KDBizException e) {
				// A failure to build the mappings is reported on every entity in the batch, not
				// only on the one that caused it, and the return skips the per-field checks.
				for (ExtendedDataEntity data : this.dataEntities) {
					addMessage(data, e.getMessage(), ErrorLevel.Error);
				}
				return;
			}
			// Loads the full scheme rows, whose entryentity and entryresult collections hold the
			// sign columns read below.
			Map<Object, DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(schemePKs, false);
			// Repeats the filters of the first pass, so that exactly the schemes whose keys were
			// collected are looked up in schemeMap.
			for (ExtendedDataEntity data : this.dataEntities) {
				DynamicObject bill = data.getDataEntity();
				if(QuoteOtherHelper.isNewMode(bill)) {
					DynamicObjectCollection conditonColl = bill.getDynamicObjectCollection("conditionentryentity");
					DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entryentity");
					if(conditonColl.size() > 0) {
						if(schemeColl.size() > 0) {
							for(DynamicObject s : schemeColl) {
								DynamicObject quoteScheme = s.getDynamicObject("quotescheme");
								if(quoteScheme != null && QuoteOtherHelper.isDimensionMode(quoteScheme)) {
									DynamicObject quoteSchemeFull = schemeMap.get(quoteScheme.getPkValue());
									// Each quote bill on a condition row is checked against this
									// scheme, so one bad mapping gives one error per scheme and
									// quote bill pair.
									conditonColl.forEach(c -> {
										if(c.getDynamicObject("quotebill")!= null) {
											// Collects the resolved target field paths for this
											// scheme and quote bill only, for the same-entry check
											// after both entries are read.
											Set<String> entryFields = new HashSet<>();
											String quoteBill = (String) c.getDynamicObject("quotebill").getPkValue();
											MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(quoteBill);
											Map<String, String> quoteFieldMapping = billMapping.get(quoteBill);
											DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
											for(Iterator iterator = mappingEntry.iterator(); iterator.hasNext();) {
												DynamicObject mappingInfo = (DynamicObject)iterator.next();
												String quoteSign = mappingInfo.getString("quotesign");
												String quoteSignDes = mappingInfo.getString("quotesignname");
												// The price-model sign is replaced by the quote
												// bill's field path, which is empty when no general
												// mapping exists for it.
												quoteSign = quoteFieldMapping.get(quoteSign);
												if(StringUtils.isEmpty(quoteSign)) {
													String message = String.format(
															ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_1", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"),quoteBillType.getDisplayName(), quoteSignDes);
													addMessage(data, message, ErrorLevel.Error);
												}else {
													String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
													// A path counts as valid only if subEntryField
													// resolves it on the quote bill type and the path is
													// not itself the name of an entry, which would point
													// at a whole entry rather than a field.
													if(StringUtils.isEmpty(propName) || quoteBillType.getAllEntities().containsKey(quoteSign)) {
														String message = String.format(
																ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_0", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"),quoteBillType.getDisplayName(), quoteSignDes);
														addMessage(data, message, ErrorLevel.Error);
													}else {
														entryFields.add(quoteSign);
													}
												}
											}
											// The result mapping entry is checked the same way as
											// the condition entry, using the columns with the r
											// suffix.
											DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
											for(Iterator iterator = resultEntry.iterator(); iterator.hasNext();) {
												DynamicObject resultInfo = (DynamicObject)iterator.next();
												String quoteSign = resultInfo.getString("quotesignr");
												quoteSign = quoteFieldMapping.get(quoteSign);
												String quoteSignDes = resultInfo.getString("quotesignnamer");
												if(StringUtils.isEmpty(quoteSign)) {
													String message = String.format(
															ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_3", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"),quoteBillType.getDisplayName(), quoteSignDes);
													addMessage(data, message, ErrorLevel.Error);
												}else {
													String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
													if(StringUtils.isEmpty(propName) || quoteBillType.getAllEntities().containsKey(quoteSign)) {
														String message = String.format(
																ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"),quoteBillType.getDisplayName(), quoteSignDes);
														addMessage(data, message, ErrorLevel.Error);
													}else {
														entryFields.add(quoteSign);
													}
												}

											}
											if(entryFields.size() > 0) {
												Set<String> entryDuplicate = new HashSet<>();
												Map<String, EntityType> entryMap = quoteBillType.getAllEntities();
												for(String entryField : entryFields) {
													// The part before the first dot counts only if it
													// names an entry of the quote bill. For example,
													// "billentry.material" and "billentry.qty" both give
													// "billentry", and a header field with no dot gives
													// nothing, so the set has size 1 and passes.
													String[] entryFieldStr = entryField.split("\\.");
													if(entryFieldStr!= null && entryFieldStr.length > 1 && entryMap.containsKey(entryFieldStr[0])) {
														entryDuplicate.add(entryFieldStr[0]);
													}
												}
												// Fields from two or more different entries fail,
												// for example "billentry.qty" together with
												// "subentry.price" when both prefixes are entries.
												// Header fields never count.
												if(entryDuplicate.size() > 1) {
													String message = String.format(
															ResManager.loadKDString("取价单据“%1$s”的取价方案“%2$s”配置有误，“目标实体字段”必须是同一分录，请维护。", "QuoteStrategyMappingSubmitValidator_4", "mpscmm-msbd-pricemodel", new Object[0]), quoteBillType.getDisplayName(),quoteSchemeFull.getString("name"));
													addMessage(data, message, ErrorLevel.Error);
												}
											}
										}
									});


									//价格来源映射
									if(quoteScheme.getDynamicObject("pricesourceentity") != null) {
										String sourceBill = (String) quoteScheme.getDynamicObject("pricesourceentity").getPkValue();
										MainEntityType sourceBillType = EntityMetadataCache.getDataEntityType(sourceBill);
										Map<String, String> sourceFieldMapping = billMapping.get(sourceBill);

										// The same condition rows are read again, now through
										// their source sign columns and the price source's
										// mapping.
										DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
										for(DynamicObject mappingInfo : mappingEntry) {
											String sourceSign = mappingInfo.getString("sourcesign");
											sourceSign = sourceFieldMapping.get(sourceSign);
											String sourceSignDes = mappingInfo.getString("sourcesignname");
											if(StringUtils.isEmpty(sourceSign)) {
												String message = String.format(
														ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_2", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
												addMessage(data, message, ErrorLevel.Error);
											}else {
												String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
												// Uses the same validity rule as the target side:
												// the path must resolve through subEntryField and
												// must not be an entry name.
												if(StringUtils.isEmpty(propName) || sourceBillType.getAllEntities().containsKey(sourceSign)) {
													String message = String.format(
															ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
													addMessage(data, message, ErrorLevel.Error);
												}
											}
										}
										// The result rows on the source side use the sourcesignr
										// and sourcesignnamer columns.
										DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
										for(DynamicObject resultInfo : resultEntry) {
											String sourceSign = resultInfo.getString("sourcesignr");
											sourceSign = sourceFieldMapping.get(sourceSign);
											String sourceSignDes = resultInfo.getString("sourcesignnamer");
											if(StringUtils.isEmpty(sourceSign)) {
												String message = String.format(
														ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_4", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
												addMessage(data, message, ErrorLevel.Error);
											}else {
												String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
												if(StringUtils.isEmpty(propName) || sourceBillType.getAllEntities().containsKey(sourceSign)) {
													String message = String.format(
															ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_3", "mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
													addMessage(data, message, ErrorLevel.Error);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}


	}
}
