/*
 * Completes purchase refund apply bills in place, one by one. The order is: business type,
 * supplier settlement values, buyer and purchase group, department, then per entry the line type,
 * material master, tax rate, base quantity and discount type, and last the currency, exchange rate
 * and amounts. One helper instance serves the whole batch, so base data loaded by key is cached
 * across its bills. Each entry's amounts are computed in a PurRefundApplyAmountInfo, written back
 * through the field names in AmountPropertyKey, and summed onto the header.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

/**
 * 采购退货申请单缺省值：销售退货申请缺省值（SalReturnApplyDefValueHelper）的采购孪生，供应商与采购组取代客户与销售组，
 * 下推后补齐表头、分录的缺省值并计算金额
 */
public class PurRefundApplyDefValueHelper {

    private static final Log log = LogFactory.getLog(PurRefundApplyDefValueHelper.class);
    /**
     * This is the parameter form id passed to SystemParamServiceHelper.getBillTypeParameter to
     * read the bill type's default business types.
     */
    private static final String PM_BILLTYPEPARAMETER = "pm_billtypeparam";
    /** 采购组 */
    private static final String OPERATORGRPTYPE_CGZ = "CGZ";
    /**
     * Percent divisor for tax and discount rates. Dividing by 100 always terminates, so the
     * unscaled divide cannot throw.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** 一批单据内的基础资料缓存 */
    private final Map<String, DynamicObject> cacheDymMap = new HashMap<>(16);

    /**
     * The constructor is private, so an instance, and with it the cache, exists only inside the
     * static batch method.
     */
    private PurRefundApplyDefValueHelper() {
    }

    /**
     * 批量设置缺省值；空列表原样返回，空单据及没有单据类型或组织的单据跳过
     */
    public static List<DynamicObject> batchSetPurRefundApplyDefValue(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return bills;
        }
        // One instance per call means every bill in this list shares the cache, which is discarded
        // afterwards.
        PurRefundApplyDefValueHelper helper = new PurRefundApplyDefValueHelper();
        for (DynamicObject bill : bills) {
            // These bills are skipped because later steps cast the bill type and org primary keys
            // without null checks.
            if (bill == null || bill.getDynamicObject("billtype") == null || bill.getDynamicObject("org") == null) {
                continue;
            }
            helper.setDefValue(bill);
        }
        return bills;
    }

    private void setDefValue(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // The default comes from the bill type parameters. If none is found, biztype is set to
        // null and the default line type below is null as well.
        if (bizType == null) {
            bizType = getDefaultBizType(bill.getDataEntityType().getName(), (Long) bill.getDynamicObject("billtype").getPkValue());
            bill.set("biztype", bizType);
        }
        setDefaultSupplierValue(bill);
        setDefaultOperatorGroup(bill);
        // 部门取业务员的主组织，必须在设置业务员后执行
        DynamicObject operator = bill.getDynamicObject("operator");
        // The department is filled only when it is empty and the operator record carries a user.
        // The user's main org id is then loaded as a bos_org.
        if (bill.getDynamicObject("dept") == null && operator != null && operator.getDynamicObject("operatorid") != null) {
            Long deptId = UserServiceHelper.getUserMainOrgId((Long) operator.getDynamicObject("operatorid").getPkValue());
            bill.set("dept", loadSingleFromCache(deptId, "bos_org"));
        }

        // The line type is looked up once per bill, since every entry shares the header business
        // type.
        DynamicObject lineType = getDefaultLineType(bizType);
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (entry.get("linetype") == null) {
                entry.set("linetype", lineType);
            }
            DynamicObject material = entry.getDynamicObject("material");
            // materialmasterid is filled from the material's masterid so that setBaseQty below can
            // read it.
            if (material != null && entry.get("materialmasterid") == null) {
                entry.set("materialmasterid", material.getDynamicObject("masterid"));
            }
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
            // A zero tax rate is treated as unset. An entry with a real 0% rate and a tax rate
            // record therefore takes the record's rate.
            if (taxRateId != null && (taxRate == null || taxRate.compareTo(BigDecimal.ZERO) == 0)) {
                entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
            }
            // This must run after materialmasterid is filled, because the unit conversion needs
            // the master's key.
            setBaseQty(entry);
            if (StringUtils.isEmpty(entry.getString("discounttype"))) {
                // "NULL" 表示无折扣
                entry.set("discounttype", "NULL");
            }
        }
        // Amounts are computed only after all entry defaults are set, so they use the filled tax
        // rates and discount types.
        processAmount(bill);
    }

    /**
     * 单据类型参数中启用的默认业务类型
     */
    private DynamicObject getDefaultBizType(String formId, Long billTypeId) {
        DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId,
                PM_BILLTYPEPARAMETER, billTypeId);
        if (billTypeParam == null) {
            return null;
        }
        // The first row that is marked default and whose business type is enabled wins. A default
        // row pointing to a disabled or missing type is passed over, and the search continues.
        for (DynamicObject row : billTypeParam.getDynamicObjectCollection("entryentity")) {
            DynamicObject bizType = row.getDynamicObject("biztypenumber");
            if (row.getBoolean("isdefault") && bizType != null) {
                DynamicObject enableBizType = loadSingleFromCache(bizType.getPkValue(), "bd_biztype");
                if (enableBizType != null && EnableStatusEnum.ENABLE.getValue().equals(enableBizType.getString("enable"))) {
                    return enableBizType;
                }
            }
        }
        return null;
    }

    /**
     * 业务类型中启用的默认行类型
     */
    private DynamicObject getDefaultLineType(DynamicObject bizType) {
        if (bizType == null) {
            return null;
        }
        // The business type is reloaded by key so that its linetypeentry rows are available.
        DynamicObject fullBizType = loadSingleFromCache(bizType.getPkValue(), "bd_biztype");
        if (fullBizType == null) {
            return null;
        }
        for (DynamicObject row : fullBizType.getDynamicObjectCollection("linetypeentry")) {
            // Only the first row marked default is considered. If its line type is disabled or
            // missing, null is returned without looking at later rows.
            if (row.getBoolean("isdefault")) {
                DynamicObject lineType = loadSingleFromCache(row.getLong("linetypeid.id"), "bd_linetype");
                if (lineType != null && EnableStatusEnum.ENABLE.getValue().equals(lineType.getString("enable"))) {
                    return lineType;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * 供应商的结算方式、结算币别；供应商没有结算方式时取启用的默认结算方式
     */
    private void setDefaultSupplierValue(DynamicObject bill) {
        DynamicObject supplier = bill.getDynamicObject("supplier");
        EntityType entityType = (EntityType) bill.getDataEntityType();
        // The property is checked on the bill's metadata first, so a form without a settletype
        // field is left alone.
        if (entityType.findProperty("settletype") != null && bill.getDynamicObject("settletype") == null) {
            DynamicObject settleType = supplier == null ? null : supplier.getDynamicObject("settlementtypeid");
            if (settleType == null) {
                QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE)
                        .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                // The fallback is an enabled bd_settlementtype marked default. If none matches,
                // settletype is set to null.
                settleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[] { filter });
            }
            bill.set("settletype", settleType);
        }
        // The supplier's currency is used only when settlecurrency is still empty. Otherwise
        // processAmount later falls back to the local currency.
        if (supplier != null && bill.get("settlecurrency") == null && supplier.getDynamicObject("settlementcyid") != null) {
            bill.set("settlecurrency", supplier.getDynamicObject("settlementcyid"));
        }
    }

    /**
     * 当前用户在单据组织可用的启用采购组中的第一个有效业务员及其业务组；已有业务员时只补业务组
     */
    private void setDefaultOperatorGroup(DynamicObject bill) {
        DynamicObject operator = bill.getDynamicObject("operator");
        // An existing operator is kept, and only its group is filled, from the operator's
        // operatorgrpid.
        if (operator != null) {
            if (bill.getDynamicObject("operatorgroup") == null) {
                bill.set("operatorgroup", loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup"));
            }
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        // 0 is taken to mean no logged-in user, so operator and group stay empty.
        if (userId == 0L) {
            return;
        }
        Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
        QFilter groupOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        // This loads the enabled purchase groups (type CGZ) that the bill's org may use. Their
        // keys restrict the operator query below.
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                new QFilter[] { groupOrgFilter, new QFilter("operatorgrouptype", "=", OPERATORGRPTYPE_CGZ),
                        new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()) });
        if (groups == null || groups.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> operators = BusinessDataServiceHelper.loadFromCache("bd_operator",
                "operatorid,operatorgrpid,opergrptype,invalid",
                new QFilter[] { new QFilter("operatorgrpid", "in", groups.keySet()),
                        new QFilter("opergrptype", "=", OPERATORGRPTYPE_CGZ), new QFilter("operatorid", "=", userId),
                        new QFilter("invalid", "=", Boolean.FALSE) });
        if (operators == null || operators.isEmpty()) {
            return;
        }
        // When several operator rows match, the first in the returned map's iteration order wins.
        DynamicObject defOperator = operators.values().iterator().next();
        bill.set("operator", defOperator);
        if (bill.getDynamicObject("operatorgroup") == null) {
            bill.set("operatorgroup", loadSingleFromCache(defOperator.get("operatorgrpid"), "bd_operatorgroup"));
        }
    }

    /**
     * 由数量按物料单位换算基本数量
     */
    private void setBaseQty(DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        DynamicObject master = entry.getDynamicObject("materialmasterid");
        // The conversion needs all four values. If any is missing, baseqty is left untouched.
        if (qty == null || unit == null || baseUnit == null || master == null) {
            return;
        }
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // A non-zero base quantity already on the entry is kept. Only a null or zero value is
        // recomputed, via BillQuantityHelper.getDesQtyConv.
        if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("baseqty", BillQuantityHelper.getDesQtyConv((Long) master.getPkValue(), unit, qty, baseUnit));
        }
    }

    /**
     * 本位币、结算币、汇率表、汇率类型、汇率的缺省值，然后计算分录与表头金额
     */
    private void processAmount(DynamicObject bill) {
        Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        // The org's accounting info supplies the base currency and rate table ids under
        // baseCurrencyID and exchangeRateTableID. Each is applied only where the bill has no
        // value.
        Map<String, Long> accountingInfo = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (accountingInfo != null) {
            if (currency == null) {
                currency = loadSingleFromCache(accountingInfo.get("baseCurrencyID"), "bd_currency");
                bill.set("currency", currency);
            }
            if (exRateTable == null) {
                exRateTable = loadSingleFromCache(accountingInfo.get("exchangeRateTableID"), "bd_exratetable");
                bill.set("exratetable", exRateTable);
            }
        }
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        // A bill with no settlement currency settles in the local currency, which later forces a
        // rate of 1.
        if (settleCurrency == null && currency != null) {
            settleCurrency = currency;
            bill.set("settlecurrency", settleCurrency);
        }
        if (currency != null && settleCurrency != null && exRateTable != null) {
            // The rate date is exratedate when present, otherwise the business date.
            Date rateDate = bill.getDate("exratedate") != null ? bill.getDate("exratedate") : bill.getDate("biztime");
            Map<String, Object> rateMap = CurrencyHelper.getExChangeRateMap((Long) settleCurrency.getPkValue(),
                    (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), rateDate);
            if (StringUtils.isEmpty(bill.getString("exchangetype"))) {
                bill.set("exchangetype", rateMap.get("exchangetype"));
            }
            BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
            // A zero rate counts as unset and is replaced.
            if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
                // Both currencies having the same primary key means there is nothing to convert,
                // so the rate is 1 whatever the rate table holds.
                exChangeRate = settleCurrency.getPkValue().equals(currency.getPkValue()) ? BigDecimal.ONE
                        : (BigDecimal) rateMap.get("exchangerate");
                bill.set("exchangerate", exChangeRate);
            }
        }
        calculateAmount4WholeBill(bill);
    }

    /**
     * 逐行计算金额写回分录，并合计到表头；没有分录时表头合计不变
     */
    private void calculateAmount4WholeBill(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // With no entries, the header totals are neither recomputed nor zeroed.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // One key object is shared by all entries, since it holds only constant field names.
        AmountPropertyKey key = new AmountPropertyKey();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        BigDecimal curTotalAmount = BigDecimal.ZERO;
        BigDecimal curTotalTaxAmount = BigDecimal.ZERO;
        BigDecimal curTotalAllAmount = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            PurRefundApplyAmountInfo amountInfo = initAmountInfo(bill, entry, key);
            calculateAmount(amountInfo);
            // Every computed value is written back to the entry under its field name. This also
            // overwrites price and priceandtax.
            amountInfo.getAmountKV().forEach(entry::set);
            totalAmount = totalAmount.add(amountInfo.getAmount());
            totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
            totalAllAmount = totalAllAmount.add(amountInfo.getAmountAndTax());
            curTotalAmount = curTotalAmount.add(amountInfo.getCurAmount());
            curTotalTaxAmount = curTotalTaxAmount.add(amountInfo.getCurTaxAmount());
            curTotalAllAmount = curTotalAllAmount.add(amountInfo.getCurAmountAndTax());
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);
        bill.set("curtotalamount", curTotalAmount);
        bill.set("curtotaltaxamount", curTotalTaxAmount);
        bill.set("curtotalallamount", curTotalAllAmount);
        log.info("采购退货申请单金额计算完成，价税合计：" + totalAllAmount);
    }

    private PurRefundApplyAmountInfo initAmountInfo(DynamicObject bill, DynamicObject entry, AmountPropertyKey key) {
        PurRefundApplyAmountInfo amountInfo = new PurRefundApplyAmountInfo();
        amountInfo.setPropertyKey(key);
        amountInfo.setTax(bill.getBoolean("istax"));
        DynamicObject currency = bill.getDynamicObject("currency");
        // Without a currency, the precision defaults to 10 decimal places.
        amountInfo.setCurrencyAmtPrecision(currency == null ? 10 : currency.getInt("amtprecision"));
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        amountInfo.setSettleAmtPrecision(settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));
        amountInfo.setExChangeRate(bill.getBigDecimal("exchangerate"));
        // This flag tells calculateAmount whether the local-currency conversion uses an indirect
        // rate.
        amountInfo.setIndirectExRate(ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype")));
        amountInfo.setQty(entry.getBigDecimal(key.qty));
        amountInfo.setPrice(entry.getBigDecimal(key.price));
        amountInfo.setPriceAndTax(entry.getBigDecimal(key.priceAndTax));
        BigDecimal taxRate = entry.getBigDecimal(key.taxRate);
        // A null tax rate becomes zero so that calculateAmount can use it without a null check.
        amountInfo.setTaxRate(taxRate == null ? BigDecimal.ZERO : taxRate);
        amountInfo.setDiscountType(entry.getString(key.discountType));
        amountInfo.setDiscountRate(entry.getBigDecimal(key.discountRate));
        return amountInfo;
    }

    /**
     * 金额计算规则同销售退货申请：含税按含税单价、不含税按单价计算，折扣类型 A-折扣率(%)，B/C-单位折扣额；
     * 本位币金额按汇率换算（间接汇率相除），结果按属性标识放入 amountKV
     */
    private void calculateAmount(PurRefundApplyAmountInfo info) {
        BigDecimal qty = info.getQty();
        BigDecimal price = info.getPrice();
        BigDecimal priceAndTax = info.getPriceAndTax();
        BigDecimal taxRate = info.getTaxRate().divide(HUNDRED);
        BigDecimal onePlusTax = BigDecimal.ONE.add(taxRate);
        String discountType = info.getDiscountType();
        BigDecimal discountRate = info.getDiscountRate();
        // A discount applies only with a type other than blank or "NULL" and a non-zero rate.
        // Otherwise discountAmount stays zero.
        boolean hasDiscount = !StringUtils.isBlank(discountType) && !"NULL".equals(discountType)
                && discountRate != null && discountRate.compareTo(BigDecimal.ZERO) != 0;
        int amtScale = info.getSettleAmtPrecision();
        int priceScale = info.getSettlePricePrecision();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal discountAmount = BigDecimal.ZERO;
        BigDecimal amountAndTax = BigDecimal.ZERO;
        boolean hasQty = qty != null && qty.compareTo(BigDecimal.ZERO) != 0;
        // Worked example, tax-inclusive: qty 2, priceandtax 113, tax 13%, precision 2, discount A
        // 10%. amountAndTax is 226.00, discount 22.60, net 203.40, tax 203.40/1.13×0.13 = 23.40,
        // amount 180.00.
        if (info.isTax() && priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
            // The unit price is backed out of the tax-inclusive price, so it is overwritten even
            // when the entry already had one.
            price = priceAndTax.divide(onePlusTax, priceScale, RoundingMode.HALF_UP);
            if (hasQty) {
                amountAndTax = qty.multiply(priceAndTax).setScale(amtScale, RoundingMode.HALF_UP);
                if (hasDiscount && "A".equals(discountType)) {
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate.divide(HUNDRED)).setScale(amtScale, RoundingMode.HALF_UP);
                } else if (hasDiscount && ("B".equals(discountType) || "C".equals(discountType))) {
                    discountAmount = qty.multiply(discountRate).setScale(amtScale, RoundingMode.HALF_UP);
                }
                amountAndTax = amountAndTax.subtract(discountAmount);
                // Tax is taken from the discounted total at 10 decimals before rounding. Amount is
                // the remainder, so amount plus tax always equals the total exactly.
                taxAmount = amountAndTax.divide(onePlusTax, 10, RoundingMode.HALF_UP).multiply(taxRate)
                        .setScale(amtScale, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount);
            }
        } else if (!info.isTax() && price != null && price.compareTo(BigDecimal.ZERO) != 0) {
            priceAndTax = price.multiply(onePlusTax).setScale(priceScale, RoundingMode.HALF_UP);
            if (hasQty) {
                amount = qty.multiply(price).setScale(amtScale, RoundingMode.HALF_UP);
                if (hasDiscount && "A".equals(discountType)) {
                    BigDecimal rate = discountRate.divide(HUNDRED);
                    discountAmount = qty.multiply(priceAndTax).multiply(rate).setScale(amtScale, RoundingMode.HALF_UP);
                    // For a rate discount, the amount is reduced by the rate, while discountAmount
                    // is reported on the tax-inclusive price.
                    amount = qty.multiply(price).multiply(BigDecimal.ONE.subtract(rate)).setScale(amtScale, RoundingMode.HALF_UP);
                } else if (hasDiscount && ("B".equals(discountType) || "C".equals(discountType))) {
                    discountAmount = qty.multiply(discountRate).multiply(onePlusTax).setScale(amtScale, RoundingMode.HALF_UP);
                    amount = qty.multiply(price.subtract(discountRate)).setScale(amtScale, RoundingMode.HALF_UP);
                }
                taxAmount = amount.multiply(taxRate).setScale(amtScale, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
            }
        } else {
            // A missing or zero price in the chosen mode zeroes both prices and leaves all amounts
            // at zero. A zero quantity keeps the prices but also leaves all amounts at zero.
            price = BigDecimal.ZERO;
            priceAndTax = BigDecimal.ZERO;
        }
        info.setPrice(price);
        info.setPriceAndTax(priceAndTax);
        info.setAmount(amount);
        info.setTaxAmount(taxAmount);
        info.setDiscountAmount(discountAmount);
        info.setAmountAndTax(amountAndTax);

        BigDecimal exRate = info.getExChangeRate();
        // Without a non-zero rate, the local-currency fields of info are not set here and keep
        // whatever the info object already held.
        if (exRate != null && exRate.compareTo(BigDecimal.ZERO) != 0) {
            int curScale = info.getCurrencyAmtPrecision();
            boolean indirect = info.getIndirectExRate();
            // Tax is converted on its own. The other local amount is then derived by difference or
            // sum, so local amount plus local tax equals the local total.
            BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exRate, indirect, curScale, RoundingMode.HALF_UP);
            if (info.isTax()) {
                info.setCurAmountAndTax(CurrencyHelper.convert(amountAndTax, exRate, indirect, curScale, RoundingMode.HALF_UP));
                info.setCurAmount(info.getCurAmountAndTax().subtract(curTaxAmount));
            } else {
                info.setCurAmount(CurrencyHelper.convert(amount, exRate, indirect, curScale, RoundingMode.HALF_UP));
                info.setCurAmountAndTax(info.getCurAmount().add(curTaxAmount));
            }
            info.setCurTaxAmount(curTaxAmount);
        }

        // These puts fill the map that calculateAmount4WholeBill writes back onto the entry.
        AmountPropertyKey key = info.getPropertyKey();
        info.put(key.price, info.getPrice());
        info.put(key.priceAndTax, info.getPriceAndTax());
        info.put(key.discountAmount, info.getDiscountAmount());
        info.put(key.amount, info.getAmount());
        info.put(key.taxAmount, info.getTaxAmount());
        info.put(key.amountAndTax, info.getAmountAndTax());
        info.put(key.curAmount, info.getCurAmount());
        info.put(key.curTaxAmount, info.getCurTaxAmount());
        info.put(key.curAmountAndTax, info.getCurAmountAndTax());
    }

    private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
        // A null key, or a key whose text is "0", is treated as empty and returns null without a
        // query.
        if (pkId == null || "0".equals(pkId.toString())) {
            return null;
        }
        // HashMap.computeIfAbsent records nothing when the loader returns null, so a missing
        // record is queried again on the next request.
        return cacheDymMap.computeIfAbsent(entityNo + "_" + pkId,
                k -> BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo));
    }

    /**
     * 金额属性标识：采购退货申请单分录上参与金额计算的字段
     */
    static class AmountPropertyKey {
        final String qty = "qty";
        final String price = "price";
        final String priceAndTax = "priceandtax";
        final String taxRate = "taxrate";
        final String discountType = "discounttype";
        final String discountRate = "discountrate";
        final String discountAmount = "discountamount";
        final String amount = "amount";
        final String taxAmount = "taxamount";
        final String amountAndTax = "amountandtax";
        final String curAmount = "curamount";
        final String curTaxAmount = "curtaxamount";
        final String curAmountAndTax = "curamountandtax";
    }
}
