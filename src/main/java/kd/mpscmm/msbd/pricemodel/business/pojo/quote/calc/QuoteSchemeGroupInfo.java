/*
 * Holds the configuration of one quote scheme group and collects its calculation results. Merging
 * dimensions and aliases adds the group's quote field sign, or its alias, to the lists built by
 * the parent collection. The result maps start empty and are filled by callers through the
 * getters. updateFeatureResult keeps one record per feature value under each main key.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;

/**
 * @description: 报价方案分组
 */
public class QuoteSchemeGroupInfo extends QuoteSchemeColl {

    /**
     * Primary key of the group record, used as the key of QuoteCalcInfo's group map.
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;

    /**
     * 乘以费率键
     */
    private String mulPrice;

    /**
     * 报价字段标识
     */
    private String quoteFieldSign;

    /**
     * Set only in the constructors through PriceHelper.getLeftName. setQuoteFieldSign does not
     * recompute it.
     */
    private String quoteFieldSignAlias;
    /**
     * 取价来源
     */
    private String priceSource;
    /**
     * 必要计算因子
     */
    private boolean isRequire;

    /**
     * 结果类型
     */
    private DataType resultType = DataType.BigDecimalType;

    /**
     * 计算之后分组计算结果
     */
    private Map<String, Object> groupResult = new HashMap<>();

    /**
     * 结果特征值明细
     */
    private Map<String, Object> featureResult = new HashMap<>();

    /**
     * 结果特征值明细
     */
    private Map<String, List<FeatureValueInfo>> featureValueResult = new HashMap<>();


    /**
     * Used when the group has no resolvable quote field. resultType keeps its BigDecimalType
     * default, and the alias is still derived from whatever sign is passed.
     */
    public QuoteSchemeGroupInfo(DynamicObject quoteStratege, Long id, String number, String name, String mulprice, String quoteFieldSign, String pricesource, boolean isRequire) {
        super(quoteStratege);
        this.id = id;
        this.number = number;
        this.mulPrice = mulprice;
        this.quoteFieldSign = quoteFieldSign;
        this.quoteFieldSignAlias = PriceHelper.getLeftName(quoteFieldSign);
        this.priceSource = pricesource;
        this.isRequire = isRequire;
        this.name = name;
    }


    /**
     * Same as the other constructor, but resultType is the data type resolved from the quote
     * entity's property.
     */
    public QuoteSchemeGroupInfo(DynamicObject quoteStratege, Long id, String number, String name, String mulprice, String quoteFieldSign, String pricesource, boolean isRequire, DataType dataType) {
        super(quoteStratege);
        this.id = id;
        this.number = number;
        this.mulPrice = mulprice;
        this.quoteFieldSign = quoteFieldSign;
        this.quoteFieldSignAlias = PriceHelper.getLeftName(quoteFieldSign);
        this.priceSource = pricesource;
        this.isRequire = isRequire;
        this.name = name;
        this.resultType = dataType;
    }

    /**
     * Mutates and returns the same list that was passed in, after the parent merge. For example,
     * ["a"] with sign "b" becomes a list ending in "b", and a second call adds no duplicate.
     */
    @Override
    public List<String> mergeDimension(List<String> dimensionSet) {
        super.mergeDimension(dimensionSet);
        if (StringUtils.isNotEmpty(quoteFieldSign) && !dimensionSet.contains(this.quoteFieldSign)) {
            dimensionSet.add(quoteFieldSign);
        }
        return dimensionSet;
    }

    /**
     * The guard checks that the sign is non-empty, while the duplicate check uses the alias, so
     * the alias is added at most once.
     */
    @Override
    public List<String> mergeAlias(List<String> alias) {
        super.mergeAlias(alias);
        if (StringUtils.isNotEmpty(quoteFieldSign) && !alias.contains(this.quoteFieldSignAlias)) {
            alias.add(quoteFieldSignAlias);
        }
        return alias;
    }

    public String getMulPrice() {
        return mulPrice;
    }

    public void setMulPrice(String mulPrice) {
        this.mulPrice = mulPrice;
    }

    public String getQuoteFieldSign() {
        return quoteFieldSign;
    }

    public void setQuoteFieldSign(String quoteFieldSign) {
        this.quoteFieldSign = quoteFieldSign;
    }

    public String getPriceSource() {
        return priceSource;
    }

    public void setPricesource(String pricesource) {
        this.priceSource = pricesource;
    }

    public Long getId() {
        return id;
    }

    public String getQuoteFieldSignAlias() {
        return quoteFieldSignAlias;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getGroupResult() {
        return groupResult;
    }

    public boolean isRequire() {
        return isRequire;
    }

    public Map<String, Object> getFeatureResult() {
        return featureResult;
    }

    public Map<String, List<FeatureValueInfo>> getFeatureValueResult() {
        return featureValueResult;
    }

    public DataType getResultType() {
        return resultType;
    }

    /**
     * Upserts a feature record under mainKey, and the list for that key is created on first use.
     * Null and empty feature values both count as "", so they match each other. Every matching
     * record is replaced, not only the first. For example, records [(null, x)] with a new "" value
     * become [new]. If nothing matches, the new record is appended.
     */
    public void updateFeatureResult(FeatureValueInfo newValue, String mainKey) {
        List<FeatureValueInfo> records = getFeatureValueResult().computeIfAbsent(mainKey, s -> new ArrayList<>());
        boolean isExists = false;

        for (int i = 0; i < records.size(); i++) {
            FeatureValueInfo existRecord = records.get(i);
            String sepRecordfeatureValue = StringUtils.isEmpty(existRecord.getFeatureValue()) ? "" : existRecord.getFeatureValue();
            String curFeatureValue = StringUtils.isEmpty(newValue.getFeatureValue()) ? "" : newValue.getFeatureValue();

            if (sepRecordfeatureValue.equals(curFeatureValue)) {
                records.set(i, newValue);
                isExists = true;
            }
        }

        if (!isExists) {
            records.add(newValue);
        }
    }
}
