/*
 * Checks the enabled inventory query configurations with use type "A" against every additional
 * dimension field from CheckItemHelper.getImRealBalAddDimField, and produces one ConfigCheckResult
 * per dimension field. check delegates to invConfigCheck. That method queries the configurations
 * once and groups each configuration's inventory columns by id. It then sorts every configuration
 * into one of two groups for each dimension field: those that contain the field and those that
 * lack it. When no configuration is enabled, it returns a single failing result with an empty name
 * instead.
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

public class InvConfCheckServiceImpl extends IConfigCheckItemService {

    @Override
    public List<ConfigCheckResult> check() {
        return invConfigCheck();
    }

    /**
     * 库存查询配置检查
     *
     * @return 检查结果
     */
    private List<ConfigCheckResult> invConfigCheck() {
        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        QFilter invQf = new QFilter("enable", "=", "1");
        invQf.and("usetype", "=", "A");
        // The query flattens the entry rows, so a configuration with several entries comes back as
        // several rows that share one id; the grouping below relies on this.
        DynamicObjectCollection invConfList = QueryServiceHelper.query("im_invqueryconf",
                "id,number,name,entryentity.invacccol,entryentity.srcbillcol",
                invQf.toArray());

        if (invConfList == null || invConfList.isEmpty()) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(
                    ResManager.loadKDString("暂无启用的库存查询配置，请先启用后再进行检查。", "ConfigCheck_2",
                            "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }

        // Collects all inventory columns of each configuration id across its rows; for example,
        // rows (1, colA) and (1, colB) give 1 -> [colA, colB].
        Map<String, List<String>> invConfIdColsMap = new HashMap<>();
        for (DynamicObject invConf : invConfList) {
            String id = invConf.getString("id");
            String invCol = invConf.getString("entryentity.invacccol");
            List<String> colsList = invConfIdColsMap.computeIfAbsent(id, p -> new ArrayList<>(16));
            colsList.add(invCol);
            invConfIdColsMap.put(id, colsList);
        }
        // If this map is empty, the loop below never runs and an empty list is returned.
        Map<String, String> dimMap = CheckItemHelper.getImRealBalAddDimField();
        for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) {
            String dimField = dimEntrySet.getKey();
            String dimFieldName = dimEntrySet.getValue();
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName + "（" + dimField + "）");
            Map<String, String> containFieldMap = new HashMap<>(16);
            Map<String, String> notContainFieldMap = new HashMap<>(16);
            // Rows of the same configuration are visited again here, but both maps are keyed by
            // id, so each configuration is counted once.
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
            // The list is non-empty here, so at least one map has entries and exactly one outcome
            // applies: FAIL when no configuration has the field, SUCCESS when all have it, WARNING
            // for a mix.
            if (containFieldMap.size() == 0) {
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(
                        ResManager.loadKDString("所有库存查询配置没有配置新增的普通维度。", "ConfigCheck_4",
                                "mpscmm-msbd-checktool", new Object[0]));
            } else if (notContainFieldMap.size() == 0) {
                configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            } else {
                configCheckResult.setCheckResult(CheckResultEnum.WARNING);
                StringBuilder errorInfo = new StringBuilder();
                // At most five missing names are shown, joined with "、", and HashMap order decides
                // which five; for example, 7 missing configurations give 5 names, then "...", then
                // the count 7.
                String collect = notContainFieldMap.values().stream().limit(5)
                        .collect(Collectors.joining("、"));
                if (notContainFieldMap.size() > 5) {
                    collect = collect + "...";
                }
                errorInfo.append(ResManager.loadKDString("部分库存查询配置没有配置新增的普通维度：{0}" +
                                "共{1}条。",
                        "ConfigCheck_5",
                        "mpscmm-msbd-checktool",
                        new Object[] {collect, notContainFieldMap.size()}));
                configCheckResult.setErrMsg(errorInfo.toString());
            }
            // One result is added for each dimension field, whatever its outcome.
            checkResults.add(configCheckResult);
        }
        return checkResults;
    }

}
