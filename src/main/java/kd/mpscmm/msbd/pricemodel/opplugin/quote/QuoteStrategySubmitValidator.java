/*
 * Checks quote strategies at submit in two passes over the batch. The first pass requires a
 * termination description on each scheme-order row that has a scheme, and on each
 * calculation-order row that has a calculation strategy, and reports the row number counted from
 * 1. The second pass requires condition rows when the isnewmode flag is set. It also requires at
 * least one scheme-order or calculation-order row, with a message chosen by the entity type's
 * name.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 取价策略提交校验器
 */
public class QuoteStrategySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity strategy : this.dataEntities) {
            DynamicObject bill = strategy.getDataEntity();

            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");// 方案排序 分录
            if (entryEntity != null && entryEntity.size() > 0) {
                // The message shows i + 1, so the first row is reported as row 1. Rows without a
                // scheme are skipped, so blank rows never need a termination.
                for (int i = 0; i < entryEntity.size(); ++i) {
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject scheme = entry.getDynamicObject("quotescheme");
                    if (scheme == null) {
                        continue;
                    }

                    // 取到价格终止
                    String termination = entry.getString("terminationsigndesc");
                    if (StringUtils.isEmpty(termination)) {
                        String msg = String.format(ResManager.loadKDString("请录入“方案排序”分录第%s行的“取到价格终止”。",
                                "QuoteStrategySubmitValidator_0", "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                        this.addMessage(strategy, msg, ErrorLevel.Error);
                    }
                }
            }

            DynamicObjectCollection calEntry = bill.getDynamicObjectCollection("calentry");// 计算排序 分录
            if (calEntry != null && calEntry.size() > 0) {
                // This loop works like the scheme-order loop, but reads the calstrategy and
                // quotetermsigndesc columns.
                for (int i = 0; i < calEntry.size(); ++i) {
                    DynamicObject entry = calEntry.get(i);
                    DynamicObject calStrategy = entry.getDynamicObject("calstrategy");
                    if (calStrategy == null) {
                        continue;
                    }

                    // 取到价格终止
                    String termination = entry.getString("quotetermsigndesc");
                    if (StringUtils.isEmpty(termination)) {
                        String msg = String.format(ResManager.loadKDString("请录入“计算排序”分录第%s行的“取到价格终止”。",
                                "QuoteStrategySubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                        this.addMessage(strategy, msg, ErrorLevel.Error);
                    }
                }
            }
        }
        // Unlike the first pass, this pass calls size() on the three collections directly, so it
        // relies on them being present.
        for (ExtendedDataEntity strategy : this.dataEntities) {
            DynamicObject bill = strategy.getDataEntity();

            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");// 方案排序 分录
            DynamicObjectCollection calEntry = bill.getDynamicObjectCollection("calentry");// 计算排序 分录
            DynamicObjectCollection conditionEntry = bill.getDynamicObjectCollection("conditionentryentity");
            // An isnewmode bill with no condition rows gets an error.
            if (isDimensionMode(bill) && conditionEntry.size() <= 0) {
                this.addMessage(strategy, ResManager.loadKDString("请录入“前置条件”。", "QuoteStrategySubmitValidator_4", "mpscmm-msbd-pricemodel", new Object[0]),
                        ErrorLevel.Error);
            }

            String name = bill.getDataEntityType().getName();

            // The error comes only when both order entries are empty. Either one alone is enough
            // to pass.
            if (entryEntity.size() <= 0 && calEntry.size() <= 0) {
                // For pm_quotestrategy and sm_quotestrategy the message names both entries. Any
                // other entity type is told only to enter the scheme order.
                if ("pm_quotestrategy".equals(name) || "sm_quotestrategy".equals(name)) {
                    this.addMessage(strategy, ResManager.loadKDString("请录入“方案排序”或“计算排序”。",
                            "QuoteStrategySubmitValidator_3", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                } else {
                    this.addMessage(strategy, ResManager.loadKDString("请录入“方案排序”。",
                            "QuoteStrategySubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Reads the isnewmode flag of the bill itself.
     */
    private boolean isDimensionMode(DynamicObject bill){
        return bill.getBoolean("isnewmode");
    }

}
