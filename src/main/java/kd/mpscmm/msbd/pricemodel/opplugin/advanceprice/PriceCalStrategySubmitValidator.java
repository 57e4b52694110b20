/*
 * Checks a price calculation strategy on submit and adds one error message per broken rule instead
 * of stopping at the first. For each bill it first looks for repeated values in the factor and
 * formula entries via validator. Next it requires each formula row to have a quote sign or process
 * factor, and each quote sign to resolve to a BigDecimal field of the quote entity. It then
 * requires at least one quote sign. Finally it maps the quote signs and the fields of the
 * referenced scheme groups to entry names of the quote entity and rejects more than one entry, for
 * each side separately and for both combined.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

public class PriceCalStrategySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // These three sets are created once and reused across bills. Each is cleared before use
        // for a bill, so one bill's values never reach the next.
        Set<String> factorEntryDuplicate = new HashSet<>(16);
        Set<String> calEntryFields = new HashSet<>(16);
        Set<Long> schemeGroupPKs = new HashSet<>(16);

        for (ExtendedDataEntity strategy : this.dataEntities) {
            // Duplicate checks run first: scheme groups within the factor entry, then quote signs
            // and process factors within the formula entry. Each repeat yields its own message.
            DynamicObject bill = strategy.getDataEntity();

            // 计算因子字段
            validator("factor", "quoteschemegroup", strategy);
            // 计算公式字段
            validator("calformula", "quotesign", strategy);
            validator("calformula", "processfactor", strategy);

            // 计算公式分录保存时根据过程因子字段以及取价单据字段不可为空的原则提示
            DynamicObjectCollection calFormulaList = bill.getDynamicObjectCollection("calformula");
            for (int i = 0; i < calFormulaList.size(); i++) {
                DynamicObject calFormula = (DynamicObject)calFormulaList.get(i);
                DynamicObject processFactor = calFormula.getDynamicObject("processfactor");
                String quoteSign = calFormula.getString("quotesign");
                // A row passes if it has either value; a missing or empty quote sign together with
                // no process factor is an error. The row number is i + 1, so the first entry row
                // is reported as row 1.
                if ((processFactor == null) && ((quoteSign == null) || ("".equals(quoteSign)))) {
                    String tipMsg = String.format(ResManager.loadKDString("“计算公式”第%s行，请至少录入“取价单据字段”或“过程因子”。",
                            "PriceCalStrategySubmitValidator_0", "mpscmm-msbd-pricemodel",
                            new Object[0]), i + 1);
                    addMessage(strategy, tipMsg, ErrorLevel.Error);
                }
                // 取价单据字段类型必须为数值型
                if(StringUtils.isNotBlank(quoteSign)) {
                    String quoteSignEntity = bill.getDynamicObject("quoteentity").getString("number");
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(quoteSignEntity);
                    quoteSign = AdvancedPricingHelper.subEntryField(quoteSign, entityType);
                    if(StringUtils.isEmpty(quoteSign)){
                        String tipMsg = String.format(ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"), i + 1);
                        addMessage(strategy, tipMsg, ErrorLevel.Error);
                    }else {
                        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
                        IDataEntityProperty iDataEntityProperty = allFields.get(quoteSign);
                        if(iDataEntityProperty == null){
                            String tipMsg = String.format(ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                    "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"), i + 1);
                            addMessage(strategy, tipMsg, ErrorLevel.Error);
                        }else {
                            Class<?> type = iDataEntityProperty.getPropertyType();
                            if(type == null || !BigDecimal.class.isAssignableFrom(type)){
                                String tipMsg = String.format(ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                        "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"), i + 1);
                                addMessage(strategy, tipMsg, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }

            // 计算公式里的记录必须有取价单据字段，否则不能保存
            DynamicObjectCollection calFormulas = bill.getDynamicObjectCollection("calformula");
            // At least one formula row must carry a quote sign. A bill whose rows all rely on
            // process factors, or that has no formula rows at all, gets an error.
            boolean resultFieldExists = false;
            for (DynamicObject calFormula : calFormulas) {
                if (StringUtils.isNotEmpty(calFormula.getString("quotesign"))) {
                    resultFieldExists = true;
                    break;
                }
            }
            if (!resultFieldExists) {
                String tipMsg = ResManager.loadKDString("请维护”计算公式“分录的“取价单据字段”。",
                        "PriceCalStrategySubmitValidator_5", "mpscmm-msbd-pricemodel",
                        new Object[0]);
                addMessage(strategy, tipMsg, ErrorLevel.Error);
            }

            // 计算公式的取价单据字段必须属于同一分录
            calEntryFields.clear();
            // After this loop, calEntryFields holds the distinct non-empty quote signs of this
            // bill.
            for (DynamicObject calFormula : calFormulas) {
                if (StringUtils.isNotEmpty(calFormula.getString("quotesign"))) {
                    calEntryFields.add(calFormula.getString("quotesign"));
                }
            }

            // Records whether either single-side entry check below has already reported; if so,
            // the combined check at the end is skipped, so the bill gets no third message.
            boolean isDuplicateCheck = false;
            Set<String> calEntryDuplicate = new HashSet<>();
            DynamicObject quoteEntity = bill.getDynamicObject("quoteentity");
            // quoteentity is read here for every bill; an empty one gives no entries.
            Map<String, EntityType>  entryMap  = quoteEntity == null ? new HashMap<>(16)
                    : EntityMetadataCache.getDataEntityType(quoteEntity.getString("number")).getAllEntities();
            // Each sign is split on dots, and only its first two segments are looked up among the
            // quote entity's entities; a sign without a dot adds nothing. Example: billentry.qty
            // and billentry.price give {billentry}, size 1, and pass. billentry.qty and
            // subentry.price give {billentry, subentry}, size 2, and fail.
            if(calEntryFields.size() > 0 ){
                for (String entryField : calEntryFields) {
                    String[] entryFieldStr = entryField.split("\\.");
                    if (entryFieldStr != null && entryFieldStr.length > 1) {
                        if (entryMap.containsKey(entryFieldStr[0])){
                            calEntryDuplicate.add(entryFieldStr[0]);
                        }
                        if (entryMap.containsKey(entryFieldStr[1])){
                            calEntryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }
                if (calEntryDuplicate.size() > 1) {
                    addMessage(strategy,
                            ResManager.loadKDString("“取价单据字段”必须是同一分录，请维护。",
                                    "PriceCalStrategySubmitValidator_6", "mpscmm-msbd-pricemodel",
                                    new Object[0]), ErrorLevel.Error);
                    isDuplicateCheck = true;
                }
            }

            // 计算因子引用的字段必须属于同一分录
            DynamicObjectCollection factorEntry = bill.getDynamicObjectCollection("factor");
            // Collects the scheme group ids from the factor rows. Rows without a group are
            // skipped, and the set drops repeats.
            schemeGroupPKs.clear();
            for (DynamicObject factor : factorEntry) {
                if (factor.getDynamicObject("quoteschemegroup") != null) {
                    schemeGroupPKs.add(factor.getDynamicObject("quoteschemegroup")
                            .getLong("id"));
                }
            }

            Map<Object, DynamicObject> schemeGroupsMap =
                    QuoteHelper.getActiveGroupFullInfo(schemeGroupPKs, false);
            // The helper's map values are copied into a list because getAllSchemeMapBySchemeGroups
            // takes a list. Only groups returned by getActiveGroupFullInfo take part in the checks
            // below.
            List<DynamicObject> schemeGroupList = new ArrayList<>(schemeGroupsMap.size());
            schemeGroupsMap.forEach((k, v) -> {
                schemeGroupList.add(v);
            });

            Map<Object, DynamicObject> schemeMap =
                    QuoteHelper.getAllSchemeMapBySchemeGroups(schemeGroupList);
            Set<String> factorEntryFields = new HashSet<>();
            // Entry fields referenced by every scheme of those groups are pooled into one set.
            schemeMap.forEach((key, value) -> {
                factorEntryFields.addAll(QuoteHelper.collectSchemeEntryFields(value));
            });
            factorEntryDuplicate.clear();

            // 取价方案组中设定的表达式字段
            for (DynamicObject quoteSchemeGroup : schemeGroupList) {
                // Groups whose price source equals the BILLFIELD value also contribute their own
                // non-blank quote sign, so their fields are checked the same way as scheme fields.
                if (PriceSourceEnum.BILLFIELD.getValue().equals(quoteSchemeGroup.getString("pricesource"))) {
                    String quoteSign = quoteSchemeGroup.getString("quotesign");
                    if (!StringUtils.isBlank(quoteSign)) {
                        factorEntryFields.add(quoteSign);
                    }
                }
            }
            // 判断取价方案中设定的表达式字段是否为同一分录下
            if(factorEntryFields.size() > 0){
                // Uses the same dot splitting and the same entryMap as the formula signs. More
                // than one entry name among the factor fields is an error.
                for (String entryField : factorEntryFields) {
                    String[] entryFieldStr = entryField.split("\\.");
                    if (entryFieldStr != null && entryFieldStr.length > 1) {
                        if (entryMap.containsKey(entryFieldStr[0])){
                            factorEntryDuplicate.add(entryFieldStr[0]);
                        }
                        if (entryMap.containsKey(entryFieldStr[1])){
                            factorEntryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }
                if (factorEntryDuplicate.size() > 1) {
                    addMessage(strategy, ResManager
                            .loadKDString("计算因子必须是同一分录，请维护。",
                                    "PriceCalStrategySubmitValidator_7",
                                    "mpscmm-msbd-pricemodel", new Object[0]),
                            ErrorLevel.Error);
                    isDuplicateCheck = true;
                }
            }
            // 取价方案组与取价单据字段不可跨分录设置
            if(!isDuplicateCheck){
                factorEntryDuplicate.addAll(calEntryDuplicate);
                if(factorEntryDuplicate.size() > 1) {
                    addMessage(strategy, ResManager
                                    .loadKDString("计算因子和“取价单据字段”必须是同一分录，请维护。",
                                            "PriceCalStrategySubmitValidator_8",
                                            "mpscmm-msbd-pricemodel", new Object[0]),
                            ErrorLevel.Error);
                }
            }

        }


    }



    /**
     * Reports repeated values of fieldSymbol within the entry entrySymbol of one bill, one message
     * per repeat. A String value is its own key, and a DynamicObject value is keyed by its primary
     * key cast to Long. The map keeps the row number of the first occurrence, so A, A, A gives
     * messages pairing rows 2 and 1, then 3 and 1.
     */
    private void validator(String entrySymbol, String fieldSymbol, ExtendedDataEntity strategy) {
        Map<String, Integer> quoteEntityFieldColl = new HashMap<>(16);
        String tipMsg;
        DynamicObject bill = strategy.getDataEntity();
        int rowFormulaIndex = 1;
        DynamicObjectCollection calFormulaList = bill.getDynamicObjectCollection(entrySymbol);
        for (DynamicObject row : calFormulaList) {
            String fieldSymbolKey = null;
            Object fieldSymbolObj = row.get(fieldSymbol);
            // Rows with no value are skipped and do not advance rowFormulaIndex, so reported
            // numbers count filled rows only: for A, empty, A the repeat is reported as row 2
            // against row 1.
            if (fieldSymbolObj != null && !"".equals(fieldSymbolObj)) {
                if(fieldSymbolObj instanceof String) {
                    fieldSymbolKey = (String) fieldSymbolObj;
                }else if (fieldSymbolObj instanceof DynamicObject) {
                    Object pkValue = ((DynamicObject) fieldSymbolObj)
                            .getPkValue();
                    fieldSymbolKey = String.valueOf((Long)pkValue);
                }

                Integer integer = quoteEntityFieldColl.get(fieldSymbolKey);
                if (integer != null) {
                    tipMsg = null;

                    // The message text is chosen by fieldSymbol, and validate calls this method
                    // with exactly these three symbols.
                    if ("quotesign".equals(fieldSymbol)) {
                        tipMsg = String.format(ResManager.loadKDString("计算公式分录取价单据字段第%1$d行与%2$d行重复，不允许存在相同的取价单据字段。",
                                "PriceCalStrategySubmitValidator_1", "mpscmm-msbd-pricemodel",
                                new Object[0]), rowFormulaIndex, integer);
                    } else
                    if ("quoteschemegroup".equals(fieldSymbol)) {
                        tipMsg = String.format(ResManager.loadKDString("计算因子分录取价方案组第%1$d行与%2$d行重复，不允许存在相同的取价方案组。",
                                "PriceCalStrategySubmitValidator_2", "mpscmm-msbd-pricemodel",
                                new Object[0]), rowFormulaIndex, integer);
                    } else
                    if ("processfactor".equals(fieldSymbol)) {
                        tipMsg = String.format(ResManager.loadKDString("计算公式分录过程因子第%1$d行与%2$d行重复，不允许存在相同的过程因子。",
                                "PriceCalStrategySubmitValidator_3", "mpscmm-msbd-pricemodel",
                                new Object[0]), rowFormulaIndex, integer);
                    }
                    addMessage(strategy, tipMsg, ErrorLevel.Error);
                } else {
                    quoteEntityFieldColl.put(fieldSymbolKey, rowFormulaIndex);
                }
                rowFormulaIndex++;
            }
        }
    }
}
