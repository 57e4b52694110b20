/*
 * Validates price scheme groups on submit in two passes over the same batch. The first pass checks
 * each group on its own: the number's format, then, unless mulprice is manual, either its
 * scheme-sorting entry rows or its bill-field setup, depending on the price source. The second
 * pass loads every referenced scheme for the whole batch with one call through QuoteHelper. For
 * scheme-sourced groups it then gathers the entry fields those schemes use and rejects a group
 * whose fields span more than one entry of its quote entity. Both passes add errors to the same
 * entity, and neither pass stops the other.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

public class PriceSchemeGroupSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject quoteSchemeGroup = (DynamicObject) data.getDataEntity();
            String number = quoteSchemeGroup.getString("number");
            // A blank number skips both format checks, which also keeps charAt(0) below from
            // running on an empty string.
            if (StringUtils.isNotBlank(number)) {
                //校验编码是否为英文字母不可有中文
                boolean containChinese = AdvancedPricingHelper.checkEngLetter(number);
                // A false result from checkEngLetter is reported as a number that does not use
                // only letters, digits and underscores.
                if (!containChinese) {
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，请采用英文字母、数字和下划线进行命名。", "PriceSchemeGroupSubmitValidator_0", "mpscmm-msbd-pricemodel")
                            , number);
                    this.addErrorMessage(data, errorMsg);
                }
                //判断首字母是否为数字
                boolean isNum = Character.isDigit(number.charAt(0));
                // This runs even when the previous check already failed, so one number can collect
                // two messages.
                if (isNum) {
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，禁止取价方案组编码使用数字开头。", "PriceSchemeGroupSubmitValidator_4", "mpscmm-msbd-pricemodel")
                            , number);
                    this.addErrorMessage(data, errorMsg);
                }
            }
            // 【手工录入】的取价方案组，不需要录入分录
            if (MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) continue;
            // Groups with a manual mulprice continue to the next entity here, so none of the entry
            // or bill-field checks below apply to them.
            String priceSource = quoteSchemeGroup.getString("pricesource");
            // ‘方案排序’分录数据检查
            if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
                // An empty scheme-sorting entry gives one error; otherwise every row is checked
                // and each row with no scheme gets its own message.
                if (entry.size() <= 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("“方案排序”分录没有录入数据不允许提交。", "PriceSchemeGroupSubmitValidator_1", "mpscmm-msbd-pricemodel"));
                } else {
                    // '取价方案'不允许为空
                    for (int row = 0; row < entry.size(); row++) {
                        DynamicObject entryrow = (DynamicObject) entry.get(row);
                        DynamicObject scheme = entryrow.getDynamicObject("quotescheme");
                        if (scheme == null) {
                            // Row numbers in the message are 1-based, so index 0 is reported as
                            // row 1.
                            String msg = String.format(ResManager.loadKDString("“方案排序”分录中第%1$s行的取价方案为空，不允许提交。", "PriceSchemeGroupSubmitValidator_5", "mpscmm-msbd-pricemodel")
                                    , row + 1);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
            }
            // ‘取价单据字段’数据检查
            if (PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)) {
                String quoteSign = quoteSchemeGroup.getString("quotesign");
                if (StringUtils.isBlank(quoteSign)) {
                    this.addErrorMessage(data, ResManager.loadKDString("“取价单据字段”不能为空。 ", "PriceSchemeGroupSubmitValidator_2", "mpscmm-msbd-pricemodel"));
                } else {
                    // '取价单据字段'数据类型检查
                    String quoteSignEntity = quoteSchemeGroup.getDynamicObject("quoteentity").getString("number");
                    // Resolves the quote-sign field against the metadata of the entity chosen in
                    // quoteentity; quoteentity must be set whenever the price source is bill
                    // field, because its number is read directly here.
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(quoteSignEntity);
                    IDataEntityProperty quoteSignType = DataSetHelper.findPropertys(entityType, quoteSign);
                    // A sign that matches no property gets the same message as a property of the
                    // wrong type.
                    if (quoteSignType == null) {
                        this.addMessage(data, ResManager.loadKDString("请选择数值类型或字符类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
                    } else {
                        // Only property types assignable to BigDecimal or String pass; a null
                        // type, or for example a Long or Date type, is rejected.
                        Class<?> type = quoteSignType.getPropertyType();
                        // 取价单据字段不是文本或数值类型不允许提交
                        if(type == null || (
                                !BigDecimal.class.isAssignableFrom(type)
                                        && !String.class.isAssignableFrom(type))){
                            this.addMessage(data, ResManager.loadKDString("请选择数值类型或字符类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel"),
                                    ErrorLevel.Error);
                        }
                        // 取价单据字段为字符类型时，不能设置为手工可改
                        if(type != null && String.class.isAssignableFrom(type)
                                && MulPriceEnum.CAN_MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))){
                            // A String-typed field passes the type check above but is still
                            // rejected when mulprice is the can-manual value.
                            this.addMessage(data, ResManager.loadKDString("手工可改时请选择数值类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_7", "mpscmm-msbd-pricemodel"),
                                    ErrorLevel.Error);
                        }
                    }
                }
            }
        }
        // 取价方案组提交校验：所对应的'取价方案'必须是同一分录
        List<DynamicObject> quoteSchemeGroups = new ArrayList<>(this.dataEntities.length);
        // Collects every group in the batch so that the schemes referenced by all of them are
        // fetched in a single call.
        for (ExtendedDataEntity data : this.dataEntities) {
            quoteSchemeGroups.add((DynamicObject) data.getDataEntity());
        }
        // The map is keyed by scheme id and read below with each row's scheme id; rows whose
        // scheme is not in the map add no fields.
        Map<Object, DynamicObject> schemeMap = QuoteHelper.getAllSchemeMapBySchemeGroups(quoteSchemeGroups);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject quoteSchemeGroup = (DynamicObject) data.getDataEntity();
            DynamicObject quoteEntity = quoteSchemeGroup.getDynamicObject("quoteentity");
            // 取价对象必须存在
            if (quoteEntity == null) {
                // Groups without a quote entity are skipped because the entry metadata below is
                // read from it.
                continue;
            }
            if (QuoteHelper.isDimensionModeBySchemeGroup(quoteSchemeGroup)) {
                // 【维度取价】模式，无需校验
                continue;
            }
            // Holds the field paths of all schemes in this group together, so the same-entry rule
            // applies across the group's schemes and not only within each one.
            Set<String> entryFields = new HashSet<>();
            // 【手工录入】的取价方案组，不需要校验
            if (MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) continue;
            String priceSource = quoteSchemeGroup.getString("pricesource");
            // ‘方案排序’分录数据采集现有的字段属性
            if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
                // An empty entry was already reported in the first pass, so it is skipped here;
                // groups with any other price source leave entryFields empty and fall past the
                // size check below.
                if (entry.size() <= 0) {
                    continue;
                } else {
                    for (int row = 0; row < entry.size(); row++) {
                        DynamicObject entryrow = (DynamicObject) entry.get(row);
                        DynamicObject scheme = entryrow.getDynamicObject("quotescheme");
                        if (scheme != null && schemeMap.get(scheme.getLong("id")) != null) {
                            DynamicObject curScheme = schemeMap.get(scheme.getLong("id"));
                            // 收集取价方案中使用的分录字段
                            entryFields.addAll(QuoteHelper.collectSchemeEntryFields(curScheme));
                        }
                    }
                }
            }
            // 检查取价字段是否分布在多个分录中
            if (entryFields.size() > 0) {
                Set<String> entryDuplicate = new HashSet<>();
                // The keys of getAllEntities are the entity names that the field path segments are
                // compared against.
                Map<String, EntityType> entryMap = EntityMetadataCache.getDataEntityType(quoteEntity.getString("number")).getAllEntities();
                for (String entryField : entryFields) {
                    // Paths with no dot are ignored, and only the first two segments are tested,
                    // so either may carry the entry name. Example: "billentry.material" and
                    // "subentry.qty", where both prefixes are entities of the quote entity, give
                    // {billentry, subentry} and fail below, while "billentry.material" with
                    // "billentry.qty" give one name and pass.
                    String[] entryFieldStr = entryField.split("\\.");
                    if (entryFieldStr != null && entryFieldStr.length > 1) {
                        if (entryMap.containsKey(entryFieldStr[0])) {
                            entryDuplicate.add(entryFieldStr[0]);
                        }
                        if (entryMap.containsKey(entryFieldStr[1])) {
                            entryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }
                // A set size above one means the group's schemes draw fields from at least two
                // different entries.
                if (entryDuplicate.size() > 1) {
                    this.addMessage(data, ResManager.loadKDString("取价方案必须是同一分录，请维护。", "PriceSchemeGroupSubmitValidator_6", "mpscmm-msbd-pricemodel")
                            , ErrorLevel.Error);
                }
            }
        }
    }
}
