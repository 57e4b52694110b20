/*
 * Performs the same dimension-field coverage check as the use-type "A" inventory check, but for
 * enabled inventory query configurations whose use type is "B", with its own message keys.
 * invConfigCheck queries those configurations, builds a map from each configuration id to its
 * inventory columns, and then, for each additional dimension field, reports whether none, all or
 * only some of the configurations include it. If nothing is enabled, the result list holds just
 * one failing entry with an empty name.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.newdim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckResult;
import kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;
import kd.mpscmm.msbd.checktool.common.helper.CheckItemHelper;

public class MatchInvConfCheckServiceImpl extends IConfigCheckItemService {

    @Override
    public List<ConfigCheckResult> check() {
        return invConfigCheck();
    }

    /**
     * 匹配库存配置检查
     *
     * @return 检查结果
     */
    private List<ConfigCheckResult> invConfigCheck() {
        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        QFilter invQf = new QFilter("enable", "=", "1");
        invQf.and("usetype", "=", "B");
        // Each entry row is returned as its own record, so one configuration id may repeat across
        // several records.
        DynamicObjectCollection invConfList = QueryServiceHelper.query("im_invqueryconf",
                "id,number,name,entryentity.invacccol,entryentity.srcbillcol",
                invQf.toArray());

        if (invConfList == null || invConfList.isEmpty()) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(
                    ResManager.loadKDString("暂无启用的匹配库存配置，请先启用后再进行检查。", "ConfigCheck_17",
                            "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }

        // Gathers every inventory column of a configuration under its id, merging the repeated
        // records; for example, two records for id 5 with columns x and y give 5 -> [x, y].
        Map<String, List<String>> invConfIdColsMap = new HashMap<>();
        for (DynamicObject invConf : invConfList) {
            String id = invConf.getString("id");
            String invCol = invConf.getString("entryentity.invacccol");
            List<String> colsList = invConfIdColsMap.computeIfAbsent(id, p -> new ArrayList<>(16));
            colsList.add(invCol);
            invConfIdColsMap.put(id, colsList);
        }
        // An empty dimension map yields an empty result list, because no per-field result is
        // created.
        Map<String, String> dimMap = CheckItemHelper.getImRealBalAddDimField();
        for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) {
            String dimField = dimEntrySet.getKey();
            String dimFieldName = dimEntrySet.getValue();
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName + "（" + dimField + "）");
            Map<String, String> containFieldMap = new HashMap<>(16);
            Map<String, String> notContainFieldMap = new HashMap<>(16);
            // Iterating over the records rather than the ids is harmless, because putting into
            // id-keyed maps removes the repeats.
            for (DynamicObject invConf : invConfList) {
                String id = invConf.getString("id");
                String name =
                        invConf.getString("name") + "（" + invConf.getString("number") + "）";
                List<String> colsList = invConfIdColsMap.get(id);
                if (colsList.contains(dimField)) {
                    containFieldMap.put(id, name);
                } else {
                    notContainFieldMap.put(id, name);
                }
            }
            // The enabled list is non-empty, so at least one map is filled: all missing gives
            // FAIL, none missing gives SUCCESS, and otherwise the result is WARNING.
            if (containFieldMap.size() == 0) {
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(
                        ResManager.loadKDString("所有匹配库存配置没有配置新增的普通维度。", "ConfigCheck_6",
                                "mpscmm-msbd-checktool", new Object[0]));
            } else if (notContainFieldMap.size() == 0) {
                configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            } else {
                configCheckResult.setCheckResult(CheckResultEnum.WARNING);
                StringBuilder errorInfo = new StringBuilder();
                // The message lists no more than five names, chosen in HashMap iteration order,
                // and appends "..." when more are missing; the total missing count is passed as
                // the second argument.
                String collect = notContainFieldMap.values().stream().limit(5)
                        .collect(Collectors.joining("、"));
                if (notContainFieldMap.size() > 5) {
                    collect = collect + "...";
                }
                errorInfo.append(ResManager.loadKDString("部分匹配库存配置没有配置新增的普通维度：{0}" +
                                "共{1}条。",
                        "ConfigCheck_3",
                        "mpscmm-msbd-checktool",
                        new Object[] {collect, notContainFieldMap.size()}));
                configCheckResult.setErrMsg(errorInfo.toString());
            }
            // Every dimension field contributes exactly one result.
            checkResults.add(configCheckResult);
        }
        return checkResults;
    }
}
