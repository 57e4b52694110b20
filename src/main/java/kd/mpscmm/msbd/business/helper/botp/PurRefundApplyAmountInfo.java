/*
 * Holds the amount, price, tax, discount, exchange-rate and precision values of one refund apply
 * line as a mutable bean, together with an AmountPropertyKey and a free-form map of extra amount
 * fields. It has no calculation logic: callers fill it through setters and read it back through
 * getters, and nothing here keeps the amounts consistent with each other. The extra-field map is
 * created on the first accepted put and is null until then.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 采购退款申请单金额属性信息
 */
class PurRefundApplyAmountInfo {
    //含税标识
    private boolean isTax = true;
    //数量
    private BigDecimal qty = BigDecimal.ZERO;
    //单价
    private BigDecimal price = BigDecimal.ZERO;
    //含税单价
    private BigDecimal priceAndTax = BigDecimal.ZERO;
    //税率
    private BigDecimal taxRate = BigDecimal.ZERO;
    //折扣类型
    private String discountType = "";
    //折扣率
    private BigDecimal discountRate = BigDecimal.ZERO;
    //本位币金额精度
    private int settleAmtPrecision = 10;
    //本位币单价精度
    private int settlePricePrecision = 10;
    //原币金额精度
    private int currencyAmtPrecision = 10;
    //汇率
    private BigDecimal exChangeRate = BigDecimal.ZERO;
    //不含税金额
    private BigDecimal amount = BigDecimal.ZERO;
    //税额
    private BigDecimal taxAmount = BigDecimal.ZERO;
    //折扣额
    private BigDecimal discountAmount = BigDecimal.ZERO;
    //含税金额
    private BigDecimal amountAndTax = BigDecimal.ZERO;
    //原币不含税金额
    private BigDecimal curAmount = BigDecimal.ZERO;
    //原币税额
    private BigDecimal curTaxAmount = BigDecimal.ZERO;
    //原币含税金额
    private BigDecimal curAmountAndTax = BigDecimal.ZERO;
    //金额属性KEY
    private PurRefundApplyDefValueHelper.AmountPropertyKey propertyKey;
    //全量属性字段
    private Map<String,Object> amountKV;

    /**
     * Leaves every field at its declared default: quantity, prices, rates and amounts are
     * BigDecimal.ZERO, isTax is true, discountType is empty, each precision is 10, indirectExRate
     * is false, and propertyKey and amountKV are null.
     */
    public PurRefundApplyAmountInfo() {
    }

    /**
     * getter方法
     */
    public boolean isTax() {
        return isTax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    /**
     * setter方法
     */
    public void setTax(boolean isTax) {
        this.isTax = isTax;
    }

    /**
     * Each setter stores its argument as given, with no null check. If null is set, the matching
     * BigDecimal getter returns null instead of the ZERO default.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        // Precisions are stored without range checks, and the default of 10 applies until a caller
        // sets another value.
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    /**
     * This boolean getter uses a get prefix rather than is. Its backing field is declared below
     * the accessors and defaults to false.
     */
    public boolean getIndirectExRate() {
        return indirectExRate;
    }

    public void setIndirectExRate(boolean indirectExRate) {
        this.indirectExRate = indirectExRate;
    }

    //间接汇率
    private boolean indirectExRate;

    /**
     * Returns null until setPropertyKey is called.
     */
    public PurRefundApplyDefValueHelper.AmountPropertyKey getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(PurRefundApplyDefValueHelper.AmountPropertyKey propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * Returns the map itself, not a copy, so changes made through it affect this object. It is
     * null until put has stored at least one entry.
     */
    public Map<String, Object> getAmountKV() {
        return amountKV;
    }

    public void put(String key,Object value){
        // A null key is ignored silently and neither creates the map nor adds an entry. Null
        // values, however, are stored.
        if(key == null){
            return;
        }
        // The map is created here on the first accepted put, with initial capacity 16. Later puts
        // reuse it and overwrite any existing value for the same key.
        if(this.amountKV == null){
            this.amountKV = new HashMap<>(16);
        }
        this.amountKV.put(key,value);
    }
}
