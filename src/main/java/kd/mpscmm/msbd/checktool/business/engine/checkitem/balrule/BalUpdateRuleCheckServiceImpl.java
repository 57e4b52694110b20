/*
 * Warns when the active balance update rules of one balance table match a dimension in different
 * ways. balRuleCheck loads the table's dimension fields and the active rules, letting an enabled
 * extension stand in for its base rule. For each dimension it groups the rules by the match type
 * in each rule's field mapping. Subclasses only name the balance table; the mapping cache fills
 * during a run, and check empties it at the end.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.balrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckResult;
import kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;
import kd.mpscmm.msbd.checktool.common.helper.CheckItemHelper;

/**
 * 余额更新规则检查
 *
 */
public class BalUpdateRuleCheckServiceImpl extends IConfigCheckItemService {

    /**
     * Cache from rule id to that rule's field mapping, so each rule's mapping is loaded once per
     * run although it is read once per dimension.
     */
    private Map<String, Map<String, BalanceFieldMapItem>> balanceFieldMapItemIdMap = new HashMap<>(16);

    /**
     * Subclasses return the balance table number that scopes the dimension lookup and both rule
     * queries.
     */
    protected String getBalanceTableNumber() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ConfigCheckResult> check() {
        List<ConfigCheckResult> checkResults;
        try {
            checkResults = balRuleCheck();
        } finally {
            // Cleared in finally so a reused instance never serves mappings from an earlier run,
            // even after an exception.
            balanceFieldMapItemIdMap.clear();
        }
        return checkResults;
    }

    protected List<ConfigCheckResult> balRuleCheck() {

        // 传入余额表编码，查询对应的余额表分录维度
        Map<String, String> dimMap = CheckItemHelper.getBalTableDimField(getBalanceTableNumber());
        // 查询余额更新规则扩展，规则类型为2，且启用
        QFilter balExtQf = new QFilter("balancetablenumber", QCP.equals, getBalanceTableNumber());
        balExtQf.and("devtype", QCP.equals, "2");
        balExtQf.and("custstatus", QCP.equals, "1");
        DynamicObjectCollection balUpdateRuleExtList = QueryServiceHelper.query("bal_balanceupdaterule", "id,masterid", balExtQf.toArray());
        // Ids of base rules that have an enabled type-2 extension; the query below leaves these
        // base rules out so their extensions take their place.
        Set<String> masteridSet = balUpdateRuleExtList.stream().map(p -> p.getString("masterid")).collect(Collectors.toSet());

        // 再查询余额更新规则
        QFilter balQf = new QFilter("balancetablenumber", QCP.equals, getBalanceTableNumber());
        if (!masteridSet.isEmpty()) {
            balQf.and("id", QCP.not_in, masteridSet);
        }
        balQf.and("custstatus", QCP.equals, "1");
        // A blank masterid is stored as a single space, so both null and a space count as a rule
        // without a master.
        QFilter balQfStatusNull = new QFilter("masterid", QCP.is_null, null).or("masterid", QCP.equals, " ");
        QFilter balQfStatusNotNull = new QFilter("masterid", QCP.is_notnull, null).and("masterid", QCP.not_equals, " ").and("masterid.custstatus", QCP.equals, "1");
        // Example: base rule 100 with an enabled extension E whose masterid is 100 gives
        // masteridSet {100}. Rule 100 is excluded by id, and E passes only if its master 100 is
        // itself enabled.
        balQf.and(balQfStatusNotNull.or(balQfStatusNull));
        DynamicObjectCollection balUpdateRuleList = QueryServiceHelper.query("bal_balanceupdaterule", "id,masterid,number,name", balQf.toArray());

        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) {
            // 循环余额表分录维度，判断余额更新规则的匹配方式是否一致
            String dimField = dimEntrySet.getKey();
            String dimFieldName = dimEntrySet.getValue();
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName + "（" + dimField + "）");
            Map<String, List<DynamicObject>> valRuleListMap = new HashMap<>(16);
            for (DynamicObject balUpdateRule : balUpdateRuleList) {
                String id = balUpdateRule.getString("id");
                Map<String, BalanceFieldMapItem> balItemMap = getBalFieldItemMap(id);
                BalanceFieldMapItem balanceFieldMapItem = balItemMap.get(dimField);
                String valType = "";
                if (balanceFieldMapItem != null) {
                    valType = balanceFieldMapItem.getValType();
                } else {
                    // 维度未配置映射时，按默认的匹配方式处理
                    valType = "4";
                }
                List<DynamicObject> ruleList = valRuleListMap.computeIfAbsent(valType, p -> new ArrayList<>(8));
                ruleList.add(balUpdateRule);
            }
            // One group means every rule uses the same match type; with no rules at all the map
            // stays empty and the result keeps its default FAIL with no message.
            if (valRuleListMap.size() == 1) {
                // 匹配方式只有一种来源，则表示没问题
                configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            } else if (valRuleListMap.size() > 1) {
                // 匹配方式不同，警告
                configCheckResult.setCheckResult(CheckResultEnum.WARNING);
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(ResManager.loadKDString("余额更新规则的匹配方式不一致：",
                        "ConfigCheck_12", "mpscmm-msbd-checktool"));
                for (Map.Entry<String, List<DynamicObject>> ruleDataEntry : valRuleListMap.entrySet()) {
                    String key = ruleDataEntry.getKey();
                    List<DynamicObject> ruleList = ruleDataEntry.getValue();
                    // Each match type gets one line listing at most five rules as name (number),
                    // then an ellipsis if there are more, then the total count and the match type
                    // name.
                    String collect = ruleList.stream().limit(5).map(p -> p.getString("name") + "（" + p.getString("number") + "）").collect(Collectors.joining("、"));
                    errorInfo.append(collect);
                    if (ruleList.size() > 5) {
                        errorInfo.append("...");
                    }
                    errorInfo.append(ResManager.loadKDString("共{0}条",
                            "ConfigCheck_9", "mpscmm-msbd-checktool", ruleList.size()));
                    String matchName = CheckItemHelper.getBalUpRuleMatchTypeName(key);
                    errorInfo.append(matchName);
                    errorInfo.append("\r\n");
                }
                configCheckResult.setErrMsg(errorInfo.toString());
            }
            checkResults.add(configCheckResult);
        }
        return checkResults;
    }


    /**
     * Returns the cached mapping for the rule id, loading it through CheckItemHelper and storing
     * it on first use.
     */
    private Map<String, BalanceFieldMapItem> getBalFieldItemMap(String id) {
        Map<String, BalanceFieldMapItem> balanceFieldMapItemMap = balanceFieldMapItemIdMap.get(id);
        if (balanceFieldMapItemMap == null) {
            balanceFieldMapItemMap = CheckItemHelper.getBalFieldItemMap(id);
            balanceFieldMapItemIdMap.put(id, balanceFieldMapItemMap);
        }
        return balanceFieldMapItemMap;
    }


}
