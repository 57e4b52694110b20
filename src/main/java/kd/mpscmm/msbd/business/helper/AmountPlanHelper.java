/*
 * Regenerates and recalculates a bill's payment or receipt plan entries from the amount condition
 * selected on the bill. Every field is reached through the context's property mapping, which turns
 * logical keys such as ENTRY_ID into the bill's real field names, while the PLANTYPE entry holds
 * the plan type itself ("purchase" or "sales"). The two change methods fetch condition rows
 * through getAmountConditinoEntryInfo and write them as plan rows. They then call
 * calAmountPlanForDynamicObject, which derives amounts from rates or rates from amounts against
 * the bill's tax-inclusive total. The view variants write through IDataModel and refresh the form,
 * while the DynamicObject variants set fields on the data entity directly.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 金额计划辅助类，可直接调用金额条件字段表变更、付款/收款计划表重新生成及计算
 *
 */
public class AmountPlanHelper {
 
    /**
     * 付款/收款计划表单据标识(付款计划表/收款计划表）
     */
    public static final String ENTRY_ID = "entrynum";
    /**
     * 含税总金额
     */
    public static final String TOTALALLAMOUNT = "totalallamount";
    /**
     * 业务日期
     */
    public static final String BIZTIME = "biztime";
    /**
     * 金额条件/收款类型（合同存在字段表标识）
     */
    public static final String AMOUNTCONDITION = "amountcondition";
    /**
     * 按比例支付（合同存在字段表标识）
     */
    public static final String ISPAYRATE = "ispayrate";
    /**
     * 结算币别（合同存在字段表标识）
     */
    public static final String SETTLECURRENCY = "settlecurrency";
    /**
     * 付款/收款事项（付款/收款计划表分录）
     */
    public static final String ENTRY_ITEMNAME = "itemname";
    /**
     * 计划金额（付款/收款计划表分录）
     */
    public static final String ENTRY_AMOUNT = "amount";
    /**
     * 比例（付款/收款计划表分录）
     */
    public static final String ENTRY_RATE = "rate";
    /**
     * 预付（付款/收款计划表分录）
     */
    public static final String ENTRY_ISPREPAY = "isprepay";
    /**
     * 预计支付日期（付款/收款计划表分录）
     */
    public static final String ENTRY_AMOUNTDATE = "amountdate";
    /**
     * 付款/收款计划表分录-变更类型
     */
    public static final String CHANGETYPE = "changetype";
    /**
     * 付款方案类型(purchase：采购 or sales：销售)
     */
    public static final String PLANTYPE = "plantype";
    /**
     *付款计划表中控制发运
     */
    public static final String CONTROL_SEND ="controlsend";
    /**
     *付款计划表中预付控制策略
     */
    public static final String PREPAYCTRLSTRATEGY ="prepayctrlstrategy";
    /**
     * 百分之一百 表示 100
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 【废弃】
     * 用于界面改变金额条件，付款计划表、收款计划表 重新设置
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void changeAmountConditionForView(CommonContext context, IFormView view) {
        // Without a context or a mapping no field key can be resolved, so the view is left
        // unchanged.
        if (context == null) {
            return;
        }
        Map<String, String> properytMapping = context.getProperytMapping();
        if (properytMapping == null) {
            return;
        }
        IDataModel model = view.getModel();
        // 单据数据包
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        // 实体Id
        String entityId = context.getEntityId();
        // 付款/收款计划 单据标识
        String entryNoKey = properytMapping.get(ENTRY_ID);
        // 是否按比例
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        // 金额条件/收款类型
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
        // 项目名称
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        // 是否预付
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        // 比率
        String rateKey = properytMapping.get(ENTRY_RATE);
        // 金额
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        // 付款/收款 日期
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        // 变更的标识字段
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        //付款方案类型
        String plantTypeKey = properytMapping.get(PLANTYPE);

        //获取金额条件
        DynamicObject amountCondition = (DynamicObject) model.getValue(amountConditionKey);
        // With no condition selected, both the plan rows and the by-rate flag keep their current
        // values.
        if (amountCondition == null) {
            return;
        }
        // A condition basis of "B" means planning by amount, and any other basis means by rate;
        // this flag picks the branch that calAmountPlanForDynamicObject takes.
        model.setValue(isPayRateKey, !"B".equals(amountCondition.get("basis")));
        /**
         * 重新赋值当前支付条件付款计划表
         */
        int startRowIndex = 0;
        // 判断是否为变更单
        boolean isChangeBill = MetadataUtils.isChangeBill(entityId);
        // On a change bill, existing rows are kept but marked "C" so the recalculation skips them,
        // and rows of change type "A" are removed. startRowIndex counts the kept rows so that new
        // rows are written after them. Example: types null, "A", null make rows 0 and 2 "C",
        // delete row 1, and leave startRowIndex at 2.
        if (isChangeBill) {
            // 存放要删除的行号
            List<Integer> newRowIndexs = new ArrayList<>(10);
            int entryRowCount = model.getEntryRowCount(entryNoKey);
            for (int i = 0; i < entryRowCount; i++) {
                String rowChangeType = (String) model.getValue(changeTypeKey, i);
                if (!"A".equals(rowChangeType)) {
                    // 改为 更改(C)
                    model.setValue(changeTypeKey, "C", i);
                    // 计数
                    startRowIndex++;
                } else {
                    // 新建的直接删除
                    newRowIndexs.add(i);
                }
            }
            if (newRowIndexs.size() > 0) {
                // The indexes are deleted in one call after the loop, so indexes gathered while
                // looping still point at the right rows.
                model.deleteEntryRows(entryNoKey, newRowIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
        } else {
            // On an ordinary bill the whole plan is discarded before regeneration.
            model.deleteEntryData(entryNoKey);
        }
        // 获取金额条件明细
        List<Map<String, Object>> amountConditinoEntryInfo = getAmountConditinoEntryInfo(properytMapping, bill);
        // With no condition detail the method returns before recalculation and view refresh, so an
        // ordinary bill is left with an empty plan.
        if (null == amountConditinoEntryInfo || amountConditinoEntryInfo.size() == 0) {
            return;
        }
        // 批量新建行
        model.batchCreateNewEntryRow(entryNoKey, amountConditinoEntryInfo.size());
        model.beginInit();
        for (int i = 0; i < amountConditinoEntryInfo.size(); i++) {
            int rowIndex = startRowIndex + i;
            Map<String, Object> amountEntryInfo = amountConditinoEntryInfo.get(i);
            // 项目名称
            model.setValue(itemNameKey, amountEntryInfo.get("itemname"), rowIndex);
            // 是否预付
            model.setValue(isPrePayKey, amountEntryInfo.get("ispre"), rowIndex);
            // 比率
            model.setValue(rateKey, amountEntryInfo.get("rate"), rowIndex);
            // 金额
            model.setValue(amountKey, amountEntryInfo.get("amount"), rowIndex);
            // 付款/收款日期
            Date amtDate = (Date) amountEntryInfo.get("date");
            // When a detail row has no date, the plan row's date field is not written.
            if (null != amtDate) {
                model.setValue(amountDateKey, amtDate, rowIndex);
            }
            //销售计划中 控制发运标识和预非付控制方式 赋值
            if("sales".equals(plantTypeKey)){
                String controlSendKey = properytMapping.get(CONTROL_SEND);
                String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                // Control-send and pre-pay strategy are copied only when the mapping names a field
                // for them, because not every bill has these fields.
                if(!CommonUtils.isNull(controlSendKey)){
                    model.setValue(controlSendKey, amountEntryInfo.get(CONTROL_SEND), rowIndex);
                }
                if(!CommonUtils.isNull(prePayCtrlStrategyKey)){
                    model.setValue(prePayCtrlStrategyKey, amountEntryInfo.get(PREPAYCTRLSTRATEGY), rowIndex);
                }
            }

        }
        model.endInit();

        /**
         * 重新计算付款计划表/收款计划表
         */
        calAmountPlanForView(context, view);
        // The plan entry is refreshed after recalculation so the form shows the newly created
        // rows.
        view.updateView(entryNoKey);
    }

    /**
     * 【废弃】
     * 用于界面改变金额条件，付款计划表、收款计划表 重新设置
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void changeAmountConditionForDynamicObject(CommonContext commonContext, DynamicObject bill) {
        // Only the bill is checked here; the mapping is read straight from the context.
        if (bill == null) {
            return;
        }
        Map<String, String> properytMapping = commonContext.getProperytMapping();

        //付款计划表/收款计划表标识
        String entryNoKey = properytMapping.get(ENTRY_ID);
        //金额条件标识
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
        //付款/收款事项（付款/收款计划表分录）
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        //预付（付款/收款计划表分录）
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        //比例（付款/收款计划表分录）
        String rateKey = properytMapping.get(ENTRY_RATE);
        //计划金额（付款/收款计划表分录）
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        //预计支付日期（付款/收款计划表分录）
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String plantTypeKey = properytMapping.get(PLANTYPE);

        DynamicObjectCollection amountPlanEntrys = bill.getDynamicObjectCollection(entryNoKey);
        // A bill that already has plan rows is not rebuilt from its condition; only its amounts
        // and rates are recalculated. This variant therefore generates rows only for an empty
        // plan.
        if (amountPlanEntrys != null && !amountPlanEntrys.isEmpty()) {
            //已有计划，直接重计算
            calAmountPlanForDynamicObject(commonContext, bill);
            return;
        }

        DynamicObject amountCondition = (DynamicObject) bill.get(amountConditionKey);
        if (amountCondition == null) {
            return;
        }

        //获取金额条件明细
        List<Map<String, Object>> amountConditinoEntryInfos = getAmountConditinoEntryInfo(properytMapping, bill);
        if (null == amountConditinoEntryInfos || amountConditinoEntryInfos.size() == 0) {
            return;
        }

        // This check comes after getAmountConditinoEntryInfo, which has already written the
        // by-rate flag onto the bill.
        if (amountPlanEntrys == null) {
            return;
        }

        for (Map<String, Object> amountConditionEntry : amountConditinoEntryInfos) {
            // addNew appends a row to the plan collection, so plan rows follow the order of the
            // condition detail.
            DynamicObject amountPlanentry = amountPlanEntrys.addNew();
            amountPlanentry.set(itemNameKey, amountConditionEntry.get("itemname"));
            amountPlanentry.set(isPrePayKey, amountConditionEntry.get("ispre"));
            amountPlanentry.set(rateKey, amountConditionEntry.get("rate"));
            amountPlanentry.set(amountKey, amountConditionEntry.get("amount"));
            Date date = (Date) amountConditionEntry.get("date");
            if (date != null) {
                amountPlanentry.set(amountDateKey, date);
            }
            //销售计划中 控制发运标识和预非付控制方式 赋值
            if("sales".equals(plantTypeKey)){
                String controlSendKey = properytMapping.get(CONTROL_SEND);
                String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                if(!CommonUtils.isNull(controlSendKey)){
                    // The literal keys "controlsend" and "prepayctrlstrategy" match the map keys
                    // written by the sales branch of getAmountConditinoEntryInfo.
                    amountPlanentry.set(controlSendKey, amountConditionEntry.get("controlsend"));
                }
                if(!CommonUtils.isNull(prePayCtrlStrategyKey)){
                    amountPlanentry.set(prePayCtrlStrategyKey, amountConditionEntry.get("prepayctrlstrategy"));
                }
            }

        }

        //重新计算
        calAmountPlanForDynamicObject(commonContext, bill);
    }

    /**
     * 【废弃】
     * 用于界面 主动重算 付款计划表、收款计划表
     */
    @SdkDeprecated
    public static void calAmountPlanForView(CommonContext context, IFormView view) {
        // Both the context and the view are required; without either there is nothing to
        // recalculate or refresh.
        if (context == null || view == null) {
            return;
        }

        // The calculation runs on the data entity behind the model, so the amount and rate cells
        // are refreshed afterwards for the form to show the new values.
        DynamicObject bill = (DynamicObject) view.getModel().getDataEntity(true);
        Map<String, String> properytMapping = context.getProperytMapping();
        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }
        // 分录标识
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        // 计划金额
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        // 比率
        String rateKey = properytMapping.get(ENTRY_RATE);

        //重新计算
        calAmountPlanForDynamicObject(context, bill);
        // Every row is refreshed, including "C" rows that the calculation left unchanged.
        int entryRowCount = view.getModel().getEntryRowCount(amountPlanEntryKey);
        for (int i = 0; i < entryRowCount; i++) {
            //设置计算后的付款计划金额和比率
            view.updateView(amountKey, i);
            view.updateView(rateKey, i);
        }
    }

    /**
     * 【废弃】
     * 用于服务 计算付款计划表、收款计划表
     */
    @SdkDeprecated
    public static void calAmountPlanForDynamicObject(CommonContext context, DynamicObject bill) {
        // Any missing input returns without touching the plan.
        if (bill == null || context == null) {
            return;
        }
        Map<String, String> properytMapping = context.getProperytMapping();
        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }
        // 分录标识
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        // 计划金额
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        // 比率
        String rateKey = properytMapping.get(ENTRY_RATE);
        // 结算币别
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        // 是否按比例
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        // 金额条件-变更类型
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        // 含税总金额
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);

        // An empty plan has nothing to distribute, so no totals are computed.
        DynamicObjectCollection amountPlanEntry = bill.getDynamicObjectCollection(amountPlanEntryKey);
        if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
            return;
        }
        // 是否按比例
        boolean isPayRate = bill.getBoolean(isPayRateKey);
        // 当前合同金额
        BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
        // A missing total counts as zero, so every by-rate amount comes out as zero.
        if (totalAllAmount == null) {
            totalAllAmount = BigDecimal.ZERO;
        }
        //获取结算币种
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        //币种精度
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        // In the by-rate branch, amount = total × rate / 100, rounded HALF_UP to the currency
        // precision. Rows marked "C" are skipped entirely: they are neither summed nor
        // overwritten.
        if (isPayRate) {//按比例

            /**
             * 先得到当前单据所有比率
             */
            BigDecimal rateTotal = BigDecimal.ZERO;
            // This first pass sums the rates of the non-"C" rows; the second pass uses the sum to
            // decide whether the last row absorbs rounding.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }
                if (rate != null) {
                    rateTotal = rateTotal.add(rate);
                }
            }
            //总计算金额
            BigDecimal amountTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }
                BigDecimal amount;
                // A null or zero rate gives a zero amount even on the last row, so that row does
                // not take the remainder.
                if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    // The row at the last index of the collection takes total minus the earlier
                    // amounts only when the rates sum to exactly 100. Example: total 10, precision
                    // 2, rates 33.33, 33.33, 33.34 give 3.33, 3.33, then 10 − 6.66 = 3.34. If that
                    // last row is marked "C", it is skipped and no row takes the remainder.
                    if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(HUNDRED) == 0) {
                        amount = totalAllAmount.subtract(amountTotal);
                    } else {
                        amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    }
                }
                amountTotal = amountTotal.add(amount);
                entry.set(amountKey, amount);
            }
        } else {//按金额
            // 计算总支付金额
            BigDecimal amountTotal = BigDecimal.ZERO;
            // In the by-amount branch, the first pass sums the non-"C" amounts after rounding each
            // to the currency precision. This sum is compared with the total to decide whether the
            // last row absorbs rate rounding.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }
                if (amount != null) {
                    amount = amount.setScale(precision, RoundingMode.HALF_UP);
                    amountTotal = amountTotal.add(amount);
                }
            }
            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }
                BigDecimal rate;
                // The rate is zero for a missing or zero amount, and also when the total is zero,
                // which keeps the division below from dividing by zero.
                if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.ZERO.compareTo(amount) == 0) {
                    rate = BigDecimal.ZERO;
                } else {
                    // When the rounded amounts add up exactly to the total, the last row's rate is
                    // 100 minus the earlier rates. Example: total 3 with amounts 1, 1, 1 gives
                    // 33.33, 33.33, then 33.34. In this case the last row's amount is written back
                    // as stored, without rescaling.
                    if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount) == 0) {
                        rate = HUNDRED.subtract(rateTotal);
                    } else {
                        amount = amount.setScale(precision, RoundingMode.HALF_UP);
                        // Rates are kept to 2 decimal places, whatever the currency precision.
                        rate = amount.multiply(HUNDRED).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
                    }
                }
                rateTotal = rateTotal.add(rate);
                entry.set(rateKey, rate);
                // The amount is written back too, so rounded amounts replace the stored ones on
                // rows that took the division branch.
                entry.set(amountKey, amount);
            }
        }
    }

    /**
     * 获取金额条件明细
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getAmountConditinoEntryInfo(Map<String, String> properytMapping, DynamicObject bill) {
        // A null return means "no detail"; both callers treat it the same as an empty list.
        if (bill == null) {
            return null;
        }
        // 金额条件/收款类型
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
        // 含税总金额
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);
        // 业务日期
        String bizTimeKey = properytMapping.get(BIZTIME);
        // 付款方案类型
        String planType = properytMapping.get(PLANTYPE);
        // 是否按比例支付
        String isPayRateKey = properytMapping.get(ISPAYRATE);

        // This list is used only by the sales branch; the purchase branch replaces it with the
        // service result. For any other plan type it stays empty, and callers stop on it after the
        // by-rate flag is set.
        List<Map<String, Object>> amountConditionEntrys = new ArrayList<>(10);
        DynamicObject amountCondition = bill.getDynamicObject(amountConditionKey);

        if (amountCondition == null) {
            return null;
        }

        // The condition's primary key is read as a Long and used both for the cached load and for
        // the service call.
        Long amountConditionId = (Long) amountCondition.getPkValue();
        // For purchase, the plan rows come from the "bd" PayConditionService, given the condition
        // id, the bill's business date and its tax-inclusive total. Each returned map holds
        // "itemname" as a Long id and may hold a "date".
        if ("purchase".equals(planType)) {
            // 业务日期
            Date bizTime;
            // 当前单据合同金额
            BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
            // 业务日期
            bizTime = (Date) bill.get(bizTimeKey);
            // 加载付款条件
            amountCondition = BusinessDataServiceHelper.loadSingleFromCache(amountConditionId, "bd_paycondition");
            // 获取付款条件的付款计划数据
            amountConditionEntrys = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "sbd", "PayConditionService", "getPayPlanData", new Object[]{amountConditionId, bizTime, null, null, null, totalAllAmount});
            //无付款计划数据直接返回
            if(null == amountConditionEntrys || amountConditionEntrys.size() == 0){
                // An empty service result returns before the by-rate flag is written onto the
                // bill.
                return null;
            }
            // Distinct item ids are gathered so that all item records load in one cached query
            // instead of one per row.
            Set<Long> itemNamePks = new HashSet<>();
            for(Map<String, Object> oneEntry : amountConditionEntrys){
                if(oneEntry.get("itemname")!= null) {
                    itemNamePks.add((Long) oneEntry.get("itemname"));
                }
            }
            Map<Object, DynamicObject> itemNameMap = new HashMap<>(16);
            if(itemNamePks.size() != 0){
                // The result is keyed by primary key, so the Long ids from the service rows look
                // up their item records directly.
                itemNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",new QFilter[] {
                        new QFilter("id", "in", itemNamePks.toArray())});
            }
            // 处理计划明细
            for (Map<String, Object> oneAmountConditionEntry : amountConditionEntrys) {
                // 支付日期
                Date date = (Date) oneAmountConditionEntry.get("date");

                // 项目名称
                Long itemname = (Long) oneAmountConditionEntry.get("itemname");

                // A row without a date takes the bill's business date; the map is changed in
                // place, so callers see the filled date.
                if (date == null) {
                    date = bizTime;
                    oneAmountConditionEntry.put("date", date);
                }
                if(itemname != null){
                    // The id is replaced by the loaded item record, which is null when no record
                    // matched.
                    oneAmountConditionEntry.put("itemname", itemNameMap.get(itemname));
                }
            }
        } else if ("sales".equals(planType)) {
            // For sales, the detail comes from the receipt condition's own "entry" rows, not from
            // a service call.
            amountCondition = BusinessDataServiceHelper.loadSingleFromCache(amountConditionId, "bd_reccondition");
            DynamicObjectCollection entitys = amountCondition.getDynamicObjectCollection("entry");
            String basis = amountCondition.getString("basis");
            // A condition without entry rows returns null before the by-rate flag is set.
            if (entitys == null || entitys.size() == 0) {
                return null;
            }
            for (int i = 0; i < entitys.size(); i++) {

                DynamicObject row = entitys.get(i);

                Map<String, Object> map = new HashMap<>();
                DynamicObject itemName = (DynamicObject) row.get("itemname");
                boolean ispre = row.getBoolean("ispre");
                String controlsend = row.getString("controlsend");
                String prePayCtrlStrategy = row.getString("prepayctrlstrategy");
                map.put("ispre", ispre);
                map.put("itemname", itemName == null ? null : itemName);
                map.put("controlsend", controlsend);
                map.put("prepayctrlstrategy", prePayCtrlStrategy);
                // With basis "B", the fixed amount is copied and the rate is set to zero;
                // otherwise the rate is copied and the amount is set to zero. The later
                // recalculation fills the zeroed side.
                if ("B".equals(basis)) {
                    BigDecimal amount = row.getBigDecimal("amount");
                    map.put("amount", amount);

                    map.put("rate", BigDecimal.ZERO);
                } else {
                    BigDecimal rate = row.getBigDecimal("rate");
                    map.put("rate", rate);
                    map.put("amount", BigDecimal.ZERO);
                }
                amountConditionEntrys.add(map);

            }
        }
        //不按金额(B)即按比例，置为true
        bill.set(isPayRateKey, !"B".equals(amountCondition.get("basis")));
        // In the purchase branch, amountCondition has been reloaded from bd_paycondition, so the
        // flag written just above follows that record's basis.
        return amountConditionEntrys;
    }
}
