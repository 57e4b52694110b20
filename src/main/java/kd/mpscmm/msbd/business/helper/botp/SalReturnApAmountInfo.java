/*
 * Carries the amount, price, tax, discount and exchange-rate values of one detail line, along with
 * that line's DynamicObject and entity name, and can flatten part of them into a map. The entry
 * object and entity name are fixed by the constructor, while every other field starts at a default
 * and is changed through setters. convertMap reads the fields as they stand when it is called, so
 * it has to run after the setters have filled in the values.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

class SalReturnApAmountInfo {
    /**全局零值*/
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**明细行信息*/
    DynamicObject entryInfo;
    /**单据实体名*/
    String entityName;

    /**含税标识*/
    private boolean isTax = true;
    /**数量*/
    private BigDecimal qty = ZERO;
    /**单价*/
    private BigDecimal price = ZERO;
    /**含税单价*/
    private BigDecimal priceAndTax = ZERO;
    /**税率*/
    private BigDecimal taxRate = ZERO;
    /**折扣类型*/
    private String discountType = "";
    /**折扣率*/
    private BigDecimal discountRate = ZERO;
    /**本位币金额精度*/
    private int settleAmtPrecision = 10;
    /**本位币单价精度*/
    private int settlePricePrecision = 10;
    /**原币金额精度*/
    private int currencyAmtPrecision = 10;
    /**汇率*/
    private BigDecimal exChangeRate = ZERO;
    /**不含税金额*/
    private BigDecimal amount = ZERO;
    /**税额*/
    private BigDecimal taxAmount = ZERO;
    /**折扣额*/
    private BigDecimal discountAmount = ZERO;
    /**含税金额*/
    private BigDecimal amountAndTax = ZERO;
    /**原币不含税金额*/
    private BigDecimal curAmount = ZERO;
    /**原币税额*/
    private BigDecimal curTaxAmount = ZERO;
    /**原币含税金额*/
    private BigDecimal curAmountAndTax = ZERO;
    /**汇率类型*/
    private String exchangeType = "";

    /**
     * Stores the entity name and entry object as given, with no null check. This class has no
     * setter for either, so they stay fixed for the object's life. All other fields keep their
     * defaults: BigDecimal values are ZERO, isTax is true, discountType and exchangeType are
     * empty, and each precision is 10.
     */
    public SalReturnApAmountInfo(String entityName, DynamicObject entryInfo) {
        this.entryInfo = entryInfo;
        this.entityName = entityName;
    }
    /**
     * Builds a new HashMap on each call with twelve entries under lowercase keys. The precisions,
     * the three cur amounts, exchangeType, entityName and entryInfo are left out, and isTax is
     * boxed to a Boolean.
     */
    public Map<String,Object> convertMap(){
        Map<String,Object> amountMap = new HashMap<>();
        // The map holds the field values current at this call. Later setter calls replace the
        // fields but do not change a map already returned, and a caller may edit the returned map
        // without affecting this object.
        amountMap.put("istax",this.isTax);
        amountMap.put("exchangerate", this.exChangeRate);
        amountMap.put("qty",this.qty);
        amountMap.put("price",this.price);
        amountMap.put("priceandtax",this.priceAndTax);
        amountMap.put("taxrate",this.taxRate);
        amountMap.put("discounttype",this.discountType);
        amountMap.put("discountrate",this.discountRate);
        amountMap.put("discountamount",this.discountAmount);
        // amount, taxamount and amountandtax take the non-cur amount fields, so the cur values are
        // never exported.
        amountMap.put("amount",this.amount);
        amountMap.put("taxamount",this.taxAmount);
        amountMap.put("amountandtax",this.amountAndTax);
        return amountMap;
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
     * Setters store their argument as given, so a null set here appears in the convertMap result
     * as a null value rather than ZERO.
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

    /**
     * Precisions are stored without range checks and are left out of convertMap, so they are read
     * only through their getters.
     */
    public void setSettleAmtPrecision(int settleAmtPrecision) {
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

    public String getExchangeType() {
        return exchangeType;
    }

    /**
     * exchangeType defaults to empty and is kept only on this object, because convertMap does not
     * export it.
     */
    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns the same DynamicObject instance that was passed to the constructor, not a copy.
     */
    public DynamicObject getEntryInfo() {
        return entryInfo;
    }
}
