/*
 * For each added dimension field of the real-time inventory balance, checks whether the enabled
 * balance update rules for that balance table have changed the field's match type. check runs
 * balRuleCheck and then clears the per-instance cache of rule field mappings. balRuleCheck picks
 * the rules to check, groups them by match type for each dimension through getBalFieldItemMap, and
 * turns each grouping into one result. When no rule qualifies, it returns a single failing result
 * with an empty item name instead of per-dimension results.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.newdim;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckResult;
import kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;
import kd.mpscmm.msbd.checktool.common.helper.CheckItemHelper;

/**
 * 即时库存余额表余额更新规则检查
 * 校验已启用的余额更新规则是否调整了新增维度字段的匹配方式
 *
 */
public class RealInvBalUpdateRuleCheckServiceImpl extends IConfigCheckItemService {

    /**
     * Cache from rule id to that rule's field-map items keyed by field. getBalFieldItemMap fills
     * it on demand, so a rule's mapping is loaded at most once and reused across every dimension
     * loop in one run.
     */
    private Map<String, Map<String, BalanceFieldMapItem>> balanceFieldMapItemIdMap = new HashMap<>(16);

    @Override
    public List<ConfigCheckResult> check() {
        try {
            return balRuleCheck();
        } finally {
            // Clearing in finally empties the cache even when the check throws, so the next run on
            // the same instance reloads the mappings.
            balanceFieldMapItemIdMap.clear();
        }
    }

    private List<ConfigCheckResult> balRuleCheck() {
        // 已启用的扩展规则，其原规则需排除
        QFilter balExtQf = new QFilter("balancetablenumber", "=", "im_inv_realbalance");
        // Rules with devtype 2 that are enabled are extensions, and their masterid values name the
        // base rules they replace.
        balExtQf.and("devtype", "=", "2");
        balExtQf.and("custstatus", "=", "1");
        DynamicObjectCollection balUpdateRuleExtList = QueryServiceHelper.query("bal_balanceupdaterule", "id,masterid", balExtQf.toArray());
        Set<String> masteridSet = balUpdateRuleExtList.stream().map(row -> row.getString("masterid")).collect(Collectors.toSet());
        // 查询生效的条件 + 余额表就是实时库存
        QFilter balQf = new QFilter("balancetablenumber", "=", "im_inv_realbalance");
        if (!masteridSet.isEmpty()) {
            // The not-in filter is added only when there are ids to exclude. Base rules that have
            // an enabled extension are dropped, so only the extension is checked.
            balQf.and("id", "not in", masteridSet);
        }
        balQf.and("custstatus", "=", "1");
        QFilter balQfStatusNull = new QFilter("masterid", "is null", null).or("masterid", "=", " ");// 没有原规则
        QFilter balQfStatusNotNull = new QFilter("masterid", "is not null", null).and("masterid", "!=", " ").and("masterid.custstatus", "=", "1");// 原规则已启用
        // A rule is kept if it has no base rule (masterid null or a single space) or if its base
        // rule is also enabled.
        balQf.and(balQfStatusNotNull.or(balQfStatusNull));
        DynamicObjectCollection balUpdateRuleList = QueryServiceHelper.query("bal_balanceupdaterule", "id,masterid,number,name", balQf.toArray());
        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        // With no qualifying rule there is nothing to group, so one FAIL result stands in for all
        // dimensions.
        if (balUpdateRuleList == null || balUpdateRuleList.isEmpty()) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(ResManager.loadKDString("暂无启用的余额更新规则，请先启用后再进行检查。", "ConfigCheck_18", "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }
        // 实时库存的新增维度字段
        Map<String, String> dimMap = CheckItemHelper.getImRealBalAddDimField();
        for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) { // 按维度字段逐一生成检查结果
            String dimField = dimEntrySet.getKey(); // 维度字段
            String dimFieldName = dimEntrySet.getValue(); // 维度字段名称
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName + "（" + dimField + "）");
            Map<String, List<DynamicObject>> valRuleListMap = new HashMap<>(16);
            for (DynamicObject balUpdateRule : balUpdateRuleList) {
                String id = balUpdateRule.getString("id");
                Map<String, BalanceFieldMapItem> balItemMap = getBalFieldItemMap(id);
                BalanceFieldMapItem balanceFieldMapItem = balItemMap.get(dimField);
                // A field missing from a rule's mapping falls into the same type-4 bucket as rules
                // whose mapping reports type 4.
                String valType = "";
                if (balanceFieldMapItem != null) {
                    valType = balanceFieldMapItem.getValType();
                } else {
                    valType = "4";// 未配置映射的字段按类型4处理
                }
                List<DynamicObject> ruleList = valRuleListMap.computeIfAbsent(valType, k -> new ArrayList<>(8));
                ruleList.add(balUpdateRule);
            }
            // Outcomes depend on the buckets. A single bucket "4" gives FAIL, and a single other
            // bucket gives SUCCESS. Two or more buckets give WARNING. For example, three rules
            // with types 1, 1 and 4 give buckets {1: two rules, 4: one rule}, which is a WARNING.
            // There is always at least one bucket, because the rule list is not empty here.
            if (valRuleListMap.size() == 1 && valRuleListMap.containsKey("4")) { //所有规则都未调整匹配方式，则失败
                // 失败
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(ResManager.loadKDString("所有余额更新规则都没有调整匹配方式。","ConfigCheck_0", "mpscmm-msbd-checktool", new Object[0]));
            } else if (valRuleListMap.size() == 1 && !valRuleListMap.containsKey("4")) {
                // 成功
                configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            } else {
                // 警告
                configCheckResult.setCheckResult(CheckResultEnum.WARNING);

                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(ResManager.loadKDString("余额更新规则的匹配方式不一致：","ConfigCheck_12", "mpscmm-msbd-checktool", new Object[0]));

                for (Map.Entry<String, List<DynamicObject>> ruleDataEntry : valRuleListMap.entrySet()) {
                    String key = ruleDataEntry.getKey();
                    List<DynamicObject> ruleList = ruleDataEntry.getValue();
                    // Each bucket adds up to five rules as name(number) joined by 、. It then adds
                    // "..." if the bucket has more than five, the count, the match type's display
                    // name and a CRLF. For example, seven type-1 rules list five names, then
                    // "...", then a count of 7.
                    String collect = ruleList.stream().limit(5).map(rule -> rule.getString("name") + "（" + rule.getString("number") + "）").collect(Collectors.joining("、"));
                    errorInfo.append(collect);
                    if (ruleList.size() > 5) { // 最多列5条
                        errorInfo.append("...");
                    }
                    errorInfo.append(ResManager.loadKDString("共{0}条","ConfigCheck_9", "mpscmm-msbd-checktool", new Object[]{ruleList.size()}));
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

    private Map<String, BalanceFieldMapItem> getBalFieldItemMap(String id) {
        // On a cache miss, loads the rule's mapping through CheckItemHelper and stores it under
        // the rule id.
        Map<String, BalanceFieldMapItem> balanceFieldMapItemMap = balanceFieldMapItemIdMap.get(id);
        if (balanceFieldMapItemMap == null) {
            balanceFieldMapItemMap = CheckItemHelper.getBalFieldItemMap(id);
            balanceFieldMapItemIdMap.put(id, balanceFieldMapItemMap);
        }
        return balanceFieldMapItemMap;
    }
}
