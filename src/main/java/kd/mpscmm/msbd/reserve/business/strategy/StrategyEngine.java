/*
 * Runs a reserve strategy. Its rule entries are sorted by rule_seq, each referenced reserve
 * inventory rule is run through RuleEngine, and the resulting DataSet goes to a result handler
 * chosen by the entry's rule_way. The batch execute works on a list of RequestBillEntryParam. It
 * drops entries that already succeeded, sets up the fields entries must not update from the first
 * rule that has a requirement type, and after each rule may call a rule plugin. The deprecated
 * single-entry execute builds one EntryReserveResult instead, merging each non-failed rule result
 * into it and grading it as failed, partial or full after every rule.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.ResultHandlerFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.RuleResultHandlerFactory;

/**
 * @description: 策略引擎
 */

public final class StrategyEngine {
    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(StrategyEngine.class);

    /**
     * 预留策略执行器<br/>
     * 执行规则效果：
     * 1.按规则序号依次执行全部规则，每执行一个规则后更新预留结果（全部预留、部分预留或失败）。
     *
     * @param context      预留上下文
     * @param strategy     预留策略动态对象
     * @param requestEntry 需求单分录动态对象
     * @return EntryReserveResult 单条需求分录预留的所有结果
     * @see EntryReserveResult 每条需求分录预留的所有结果
     * @see StdInvResult 库存预留结果
     */
    @Deprecated
    public static EntryReserveResult execute(ReserveContext context, DynamicObject strategy, DynamicObject requestEntry) {
        // The trace span is closed by try-with-resources whether the loop finishes or a rule
        // throws. Every rule runs in rule_seq order, and the loop does not stop once the entry is
        // fully reserved, so each later handler is still given the accumulated result.
        try (TraceSpan strategyEngineSpan = Tracer.create("StrategyEngine", "execute")) {

            // 本次目标需求单分录策略规则集合
            DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
            // 本次目标需求单分录策略规则集合升序(基于rule_seq)
            DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
            //单条需求分录预留结果
            EntryReserveResult strategyResult = new EntryReserveResult();
            //设置序号、行id
            strategyResult.setSeq(requestEntry.getInt("seq"));
            strategyResult.setEntryId(requestEntry.getPkValue());

            //遍历策略规则集合，遇到规则符合则进行预留
            for (int i = 0; i < orderRuleEntryList.size(); i++) {
                //规则
                DynamicObject value = ((DynamicObject) orderRuleEntryList.get(i)).getDynamicObject("reserve_inv_rule");
                // Each rule is loaded from cache separately by the key of the referenced rule, so
                // there is one load per rule entry.
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), "msmod_reserve_inv_rule");
                //使用规则引擎执行规则
                DataSet ruleDataSet = RuleEngine.execute(context, rule, requestEntry);
                // The rule entry itself is passed so the handler choice can read its rule_way.
                processRuleResult(context, strategyResult, (DynamicObject) orderRuleEntryList.get(i), requestEntry, ruleDataSet, rule);
            }
            return strategyResult;
        }
    }

    /**
     * 处理规则结果
     *
     * @param context        预留上下文
     * @param strategyResult 策略预留结果
     * @param ruleEntry      规则明细
     * @param requestEntry   需求分录
     * @param ruleDataSet    规则数据集
     */
    private static void processRuleResult(ReserveContext context, EntryReserveResult strategyResult, DynamicObject ruleEntry, DynamicObject requestEntry, DataSet ruleDataSet, DynamicObject rule) {
        // 获取结果处理方式
        String ruleWay = ruleEntry.getString("rule_way");
        // 通过结果处理类型，获取结果处理大类
        EntryReserveResult ruleResult = ResultHandlerFactory.getHandler(ruleWay).handle(strategyResult, context, ruleDataSet, requestEntry, rule);
        // A Failed rule result adds nothing, but the status is still recomputed from the totals
        // gathered so far, so one failing rule does not undo earlier reservations.
        if (ReserveResultType.Failed != ruleResult.getReserveResultType()) {
            mergeResult(strategyResult, ruleResult);
        }
        // This runs after every rule, whether or not that rule failed, so the result type always
        // reflects the cumulative totals.
        validateStrategyResult(context, strategyResult, requestEntry);
    }

    /**
     * 合并结果
     *
     * @param strategyResult 策略预留结果
     * @param ruleResult     规则预留结果
     */
    private static void mergeResult(EntryReserveResult strategyResult, EntryReserveResult ruleResult) {
        // Only rule results whose base quantity is above zero are appended, and their qty, base
        // qty and second qty are added to the running totals. Example: totals at base 5 and a rule
        // result with base 3 give base 8. A result with base 0 is skipped even if its qty is not
        // zero.
        List<StdInvResult> strategyResults = strategyResult.getStdInvResultList();
        List<StdInvResult> ruleResults = ruleResult.getStdInvResultList();
        for (int j = 0; j < ruleResults.size(); j++) {
            if (ruleResults.get(j).getBaseQty().compareTo(BigDecimal.ZERO) > 0) {
                strategyResults.add(ruleResults.get(j));
                strategyResult.setReservedQty(strategyResult.getReservedQty().add(ruleResults.get(j).getQty()));
                strategyResult.setReservedBaseQty(strategyResult.getReservedBaseQty().add(ruleResults.get(j).getBaseQty()));
                strategyResult.setReservedQty2nd(strategyResult.getReservedQty2nd().add(ruleResults.get(j).getQty2nd()));
            }
        }
    }

    /**
     * 校验结果集是否全部预留完成
     *
     * @param context        预留上下文
     * @param strategyResult 策略预留结果
     * @param requestEntry   需求分录
     */
    private static void validateStrategyResult(ReserveContext context, EntryReserveResult strategyResult, DynamicObject requestEntry) {
        //校验执行规则后，单条分录需求是否被全部预留
        int compareResult = strategyResult.getReservedBaseQty().compareTo(context.getAllQty(requestEntry, "base_qty"));

        // Grading compares only base quantities against the entry's full base_qty taken from the
        // context. Example with 10 required: reserved 0 gives Failed with the no-stock message,
        // reserved 4 gives PartSuccess, and reserved 10 or 12 gives FullSuccess. Both success
        // cases clear any earlier message.
        int isReserved = strategyResult.getReservedBaseQty().compareTo(BigDecimal.ZERO);
        if (isReserved <= 0) {
            strategyResult.setErrorMsg(ResManager.loadKDString("未找到可用库存。", "StrategyEngine_0", "mpscmm-mscommon-reserve"));
            strategyResult.setReserveResultType(ReserveResultType.Failed);
        } else if (compareResult < 0) {
            strategyResult.setReserveResultType(ReserveResultType.PartSuccess);
            strategyResult.setErrorMsg("");
        } else if (compareResult >= 0) {
            strategyResult.setReserveResultType(ReserveResultType.FullSuccess);
            strategyResult.setErrorMsg("");
        }
    }

    /**
     * 预留策略执行器（批量）<br/>
     *
     * @param context     预留上下文
     * @param entryParams 需求单分录参数集合
     * @param strategy    预留策略动态对象
     */
    public static void execute(ReserveContext context, List<RequestBillEntryParam> entryParams, DynamicObject strategy) {
        // Entries that already succeeded are removed through the iterator from the caller's own
        // list, so the list shrinks for the caller too. The remaining entries have their previous
        // results cleared, so this strategy starts from nothing.
        Iterator<RequestBillEntryParam> it = entryParams.iterator();
        while (it.hasNext()) {
            RequestBillEntryParam next = it.next();
            if (next.isSuccess()) {
                it.remove();
            } else {
                next.clearResult();
            }
        }

        // With no entries left, no rules are loaded or run and calQtyStore is not called.
        if (entryParams.isEmpty()) {
            return;
        }
        // 本次目标需求单分录策略规则集合
        DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
        // 本次目标需求单分录策略关联的规则
        Map<Object, DynamicObject> ruleMap = getRuleMap(ruleEntryList);
        // 本次目标需求单分录策略规则集合升序(基于rule_seq)
        DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
        // Holds the requirement type of the first rule that has one. Once it is set, the no-update
        // fields are not computed again for later rules.
        String reqtype = null;
        //遍历策略规则集合
        for (int i = 0; i < orderRuleEntryList.size(); i++) {
            //规则
            DynamicObject value = ((DynamicObject) orderRuleEntryList.get(i)).getDynamicObject("reserve_inv_rule");
            String ruleWay = ((DynamicObject) orderRuleEntryList.get(i)).getString("rule_way");
            // Rules come from the map that getRuleMap loaded in one query. Rule entries with no
            // rule reference, or whose rule was not found, are skipped.
            DynamicObject rule = value == null ? null : ruleMap.get(value.getPkValue());
            if (rule == null) {
                continue;
            }
            //规则需求类型
            String ruleReqtype = rule.getString("reqtype");

            // Only the first rule with a non-empty reqtype reaches this branch. The rule must have
            // demandsrcobj set, and the entry key is read from the first param's bill entry, so
            // all params are expected to share one entry type.
            if (StringUtils.isEmpty(reqtype) && StringUtils.isNotEmpty(ruleReqtype)) {
                //需求类型赋值,第一个使用的规则需求类型
                reqtype = ruleReqtype;
                //获取规则关联的需求单标识
                String formId = (String) rule.getDynamicObject("demandsrcobj").getPkValue();
                //获取分录的名称
                String entryKey = entryParams.get(0).getBillEntry().getDataEntityType().getName();
                //通过需求类型标识、需求单标识获取不需要更新的字段集合
                setNoUpdateFieldsByRequireTypes(entryParams, formId, entryKey, ruleReqtype);
            }

            //使用规则引擎执行规则
            DataSet invDataSet = RuleEngine.executeBatch(context, rule, entryParams);
            //处理结果
            processRuleResult(context, entryParams, invDataSet, ruleWay, rule, strategy.getLong("id"));

            // After the result handler, a rule flagged use_plugin passes the whole param list to
            // the plugin named in rule_plugin. The plugin therefore sees this rule's results
            // before the next rule runs.
            boolean userPlugin = rule.getBoolean("use_plugin");
            if (userPlugin) {
                RuleResultHandlerFactory.getResultHandlerPlugin(rule.getString("rule_plugin")).handle(context, entryParams);
            }
        }
        // calQtyStore runs once per remaining entry, after all rules have run.
        for (RequestBillEntryParam entryParam : entryParams) {
            entryParam.calQtyStore();
        }
    }

    /**
     * Adds to each entry the fields it must not update, based on that entry's requirement type.
     * The qualified key joins the entry key, the reqtype field name and id with dots; for example,
     * entry key billentry and field reqtype give billentry.reqtype.id. Any exception, including a
     * failing service call or a key that is not a Long, is logged and rethrown as a KDBizException
     * with the same message.
     */
    private static void setNoUpdateFieldsByRequireTypes(List<RequestBillEntryParam> entryParams, String formId, String entryKey, String ruleReqtype) {
        try {
            // 获取需求类型标识集合
            Set<Long> reqIdSet = new HashSet<>(16);
            StringBuilder require = new StringBuilder(entryKey);
            String requireQualikey = require.append(".").append(ruleReqtype).append(".id").toString();
            for (RequestBillEntryParam entryParam : entryParams) {
                DynamicObject billEntry = entryParam.getBillEntry();
                DynamicObject requiretype = billEntry.getDynamicObject(ruleReqtype);
                if (requiretype == null) {
                    continue;
                }
                // Duplicate requirement types collapse in the set, so the service receives each id
                // once.
                reqIdSet.add((Long) requiretype.getPkValue());
            }
            // 1.通过需求类型标识集合,获取不需要更新的字段集合
            Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFieldsByRequireTypes", new Object[]{formId, entryKey, requireQualikey, reqIdSet});
            //2.添加分录不需要更新字段
            for (RequestBillEntryParam entryParam : entryParams) {
                DynamicObject billEntry = entryParam.getBillEntry();
                DynamicObject requiretype = billEntry.getDynamicObject(ruleReqtype);
                if (requiretype == null) {
                    continue;
                }
                // The service result is looked up by the entry's requirement type key. A missing
                // or empty value leaves the entry unchanged.
                String noUpdateInvFields = noUpdateFiledsMap.get(requiretype.getPkValue());
                if (null != noUpdateInvFields && !noUpdateInvFields.isEmpty()) {
                    List<String> updateInvFieldsList = getNoUpdateFieldsList(noUpdateInvFields);
                    for (String noUpdateInvField : updateInvFieldsList) {
                        entryParam.addNoUpdFields(noUpdateInvField);
                    }
                }
            }
        } catch (Exception e) {

            log.error(e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * <h1>获取规则Map</h1>
     *
     * @param ruleEntryList 策略的规则分录集合
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getRuleMap(DynamicObjectCollection ruleEntryList) {
        // Collects the distinct keys of all referenced rules and loads them in one cached query.
        // With no references it returns an empty map without querying. The returned map is keyed
        // by rule key, which is how the batch execute looks rules up.
        Set<Object> ruleIds = new HashSet<>(ruleEntryList.size());
        for (DynamicObject ruleEntry : ruleEntryList) {
            DynamicObject rule = ruleEntry.getDynamicObject("reserve_inv_rule");
            if (rule != null) {
                ruleIds.add(rule.getPkValue());
            }
        }
        if (ruleIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", new QFilter("id", "in", ruleIds).toArray());
    }

    /**
     * 处理规则结果
     *
     * @param context     上下文
     * @param entryParams 需求单分录
     * @param readData    规则数据集
     * @param ruleWay     结果处理方式
     * @param rule        规则
     * @param strategyId  策略id
     */
    private static void processRuleResult(ReserveContext context, List<RequestBillEntryParam> entryParams, DataSet readData, String ruleWay, DynamicObject rule, Long strategyId) {
        // 通过结果处理类型，获取结果处理大类
        ResultHandlerFactory.getHandler(ruleWay).handle(entryParams, context, readData, rule, strategyId);
    }

    /**
     * 获取更新非空字段集合
     *
     * @param noUpdateInvFields 不需要更新字段信息json串
     * @return List<>不需要更新字段集合
     */
    private static List<String> getNoUpdateFieldsList(String noUpdateInvFields) {
        // Returns the list stored under the setnull key of the JSON text. Text that does not look
        // like JSON, or JSON without that key, gives an empty list. Example: {"setnull":["a","b"]}
        // gives [a, b].
        List<String> updateInvFieldsList = new ArrayList(4);
        boolean jsonType = getJSONType(noUpdateInvFields);
        if (!jsonType) {
            return updateInvFieldsList;
        }
        Map<String, List<String>> updateInvFieldsMap = (Map) SerializationUtils.fromJsonString(noUpdateInvFields, Map.class);
        updateInvFieldsList = updateInvFieldsMap.get("setnull");
        if (null == updateInvFieldsList) {
            updateInvFieldsList = new ArrayList(4);
        }
        return updateInvFieldsList;
    }

    /**
     * 判断Json类型
     *
     * @param jsonText json字符串
     * @return result，True:Json类型
     */
    private static boolean getJSONType(String jsonText) {
        // This is only a shape check after trimming. Text wrapped in braces or in brackets counts
        // as JSON, while null or blank text does not. Example: "  {x}  " gives true and "abc"
        // gives false.
        boolean result = false;
        //判断是否为空
        if (StringUtils.isNotBlank(jsonText)) {
            //去掉首尾空格
            jsonText = jsonText.trim();
            //判断类型
            if (jsonText.startsWith("{") && jsonText.endsWith("}")) {
                result = true;
            } else if (jsonText.startsWith("[") && jsonText.endsWith("]")) {
                result = true;
            }
        }
        return result;
    }
}
