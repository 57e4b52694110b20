/*
 * Builds the working state for one pricing calculation strategy from its strategy record.
 * generateStrategeInfo first runs the parent setup. It then turns each "factor" entry into a
 * scheme group, which is kept both in an ordered list and in a map keyed by id. Formula entries
 * are loaded only when an aggregate termination expression exists, and their quote signs are added
 * to the inherited result lists. Last, an extension hook may rewrite the quote filters. The
 * getters return populated data only after generateStrategeInfo has run, and they hand out the
 * live collections.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

public class QuoteCalcInfo extends QuoteProcessInfo {

    /**
     * 核价对象对应的报价策略
     */
    private DynamicObject quoteStratege;
    /**
     * 核价策略
     */
    private DynamicObject calcStratege;
    /**
     * 报价方案分组
     */
    private List<QuoteSchemeGroupInfo> schemeGroupInfos = new ArrayList<>(16);
    /**
     * 预估公式（报价计算公式）
     */
    private List<QuoteCalcFormulaInfo> formulaInfos = new ArrayList<>(16);

    /**
     * 分组mapping（id为键值）
     */
    private Map<Long, QuoteSchemeGroupInfo> groupMapping = new HashMap<>(16);

    /**
     * 计算结果
     */
    private Map<String, Object> addResult = new HashMap<>();


    /**
     * Populates this object and returns it for chaining. Later steps read inherited state such as
     * terminationSignInit, getQuoteType() and the current filters, so they are placed after
     * super.generateProcessInfo.
     */
    public QuoteCalcInfo generateStrategeInfo(DynamicObject calcStratege, QuoteStrategySeqInfo strategeSeq,
                                              DynamicObject quoteStratege) {
        super.generateProcessInfo(calcStratege, strategeSeq);

        // 赋值报价策略
        this.quoteStratege = quoteStratege;

        // 赋值核价报价策略
        this.calcStratege = calcStratege;

        //赋值计算策略默认计算状态
        this.terminationSignX = terminationSignInit;

        // 报价方案分组
        DynamicObjectCollection groupEntrys = calcStratege.getDynamicObjectCollection("factor");

        // 通过实体元数据获取报价方案分组中的报价字段信息，获取后将对应属性类型保存
        MainEntityType quotebillType = EntityMetadataCache.getDataEntityType(getQuoteType());

        // Entries are kept in the collection's order. If two entries share a group id, the map
        // keeps the later one while the list keeps both.
        for (DynamicObject groupEntry : groupEntrys) {
            DynamicObject quoteSchemeGroup = groupEntry.getDynamicObject("quoteschemegroup");
            Long id = (Long) quoteSchemeGroup.getPkValue();
            String number = quoteSchemeGroup.getString("number");
            String name = quoteSchemeGroup.getString("name");
            String mulPrice = quoteSchemeGroup.getString("mulprice");
            String quoteSign = quoteSchemeGroup.getString("quotesign");
            String priceSource = quoteSchemeGroup.getString("pricesource");
            boolean require = groupEntry.getBoolean("required");

            // A group with a quote sign is kept only when that field resolves to a known property
            // type on the quote entity. If dataType is null, the group is left out of both the
            // list and the map without any error.
            if (StringUtils.isNotEmpty(quoteSign)) {
                IDataEntityProperty property = DataSetHelper.findPropertys(quotebillType, quoteSign);
                DataType dataType = DataSetHelper.transferDataType(property);

                if (dataType != null) {
                    QuoteSchemeGroupInfo groupInfo = new QuoteSchemeGroupInfo(quoteStratege, id, number, name, mulPrice, quoteSign, priceSource, require, dataType);
                    groupMapping.put(id, groupInfo);
                    schemeGroupInfos.add(groupInfo);
                }
            } else {
                // A group without a quote sign uses the constructor that leaves its result type at
                // the BigDecimal default.
                QuoteSchemeGroupInfo groupInfo = new QuoteSchemeGroupInfo(quoteStratege, id, number, name, mulPrice, quoteSign, priceSource, require);
                groupMapping.put(id, groupInfo);
                schemeGroupInfos.add(groupInfo);
            }
        }

        //加载计算策略解析表信息
        if (StringUtils.isNotEmpty(terminationSignInit)) {//若存在汇总表达式，加载所有解析表计算公式
            // When terminationSignInit is empty, no formula entry is read and formulaInfos stays
            // empty.
            DynamicObjectCollection formulaEntrys = calcStratege.getDynamicObjectCollection("calformula");
            for (DynamicObject formulaEntry : formulaEntrys) {
                String formula = formulaEntry.getString("formula");
                String quoteSign = formulaEntry.getString("quotesign");
                DynamicObject processFactor = formulaEntry.getDynamicObject("processfactor");
                QuoteCalcFormulaInfo formulaInfo = new QuoteCalcFormulaInfo(quoteSign, formula, processFactor, formulaEntry);
                // quoteResults and quoteResultsAlias grow in step, so the same index gives a sign
                // and its alias. Neither list is checked for duplicates. A formula with no quote
                // sign is still added to formulaInfos.
                if (StringUtils.isNotEmpty(quoteSign)) {//如果存在报价字段标识字段，拼接
                    quoteResults.add(quoteSign);
                    quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
                }
                formulaInfos.add(formulaInfo);
            }
        }

        // 过滤器扩展
        QuoteFilterParam extParam = new QuoteFilterParam(getPricePosition(), getQuotePreFilter(), getQuoteSrcFilter(), null, getCalcStratege());
        // The hook may change the filters inside extParam. A non-empty result list is taken to
        // mean that it did, so the filters are copied back from the parameter object.
        List<Boolean> extResult = QuoteExtHelper.callResetFilter(extParam);
        // 报价策略预过滤条件描述
        if (extResult != null && extResult.size() > 0) {
            setQuoteSrcFilter(extParam.getSourceFilter());
            setQuotePreFilter(extParam.getQuotePreFilter());
            // Descriptions are joined with " and ". For example, an existing "A" plus an extension
            // description "B" gives "A and B". An empty existing description is simply replaced.
            if (StringUtils.isEmpty(quotePreConditonDesc)) {
                quotePreConditonDesc = extParam.getQuotePreFilterDesc();
            } else {
                quotePreConditonDesc = new StringBuilder(quotePreConditonDesc).append(" ").append("and").append(" ")
                        .append(extParam.getQuotePreFilterDesc()).toString();
            }
            // The parsed pre-filters are rebuilt from the new pre-filter so that they match the
            // text that was just set.
            quotePreFilters = PriceHelper.transferToQFilters(extParam.getQuotePreFilter());
        }

        return this;
    }

    public List<QuoteSchemeGroupInfo> getSchemeGroupInfos() {
        return schemeGroupInfos;
    }

    public List<QuoteCalcFormulaInfo> getFormulaInfos() {
        return formulaInfos;
    }

    public Map<Long, QuoteSchemeGroupInfo> getGroupMapping() {
        return groupMapping;
    }

    /**
     * Returns the inherited list, which includes any formula quote signs appended during
     * generateStrategeInfo.
     */
    @Override
    public List<String> getQuoteResults() {
        return quoteResults;
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    /**
     * Nothing in this class fills the map. Callers receive the mutable instance and write into it
     * directly.
     */
    public Map<String, Object> getAddResult() {
        return addResult;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }
}
