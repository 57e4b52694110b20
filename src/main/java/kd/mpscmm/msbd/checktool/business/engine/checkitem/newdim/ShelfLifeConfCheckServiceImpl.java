/*
 * Checks the enabled shelf-life analysis report data source configuration against the added
 * dimension fields of the real-time inventory balance, in two passes. The first pass finds the
 * field mapping of the real-time balance source entry. It emits one result per dimension, failing
 * any dimension whose source column is unmapped and collecting the report columns that are mapped.
 * The second pass emits one result per collected report column, failing any column whose
 * calculation type in the configuration's column entries is not "A". A missing configuration or
 * source mapping yields a single failing result with an empty item name.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.newdim;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckResult;
import kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;
import kd.mpscmm.msbd.checktool.common.helper.CheckItemHelper;

/**
 * 保质期分析表报表数据源配置新增普通维度检查
 * 校验报表字段映射是否配置了新增维度，以及报表数据源配置中对应字段的计算类型是否为维度
 *
 */
public class ShelfLifeConfCheckServiceImpl extends IConfigCheckItemService {

    @Override
    public List<ConfigCheckResult> check() {
        return shelfLifeConfigCheck();
    }

    private List<ConfigCheckResult> shelfLifeConfigCheck() {
        DynamicObject reportConf = getEnableReportConf();
        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        // No enabled configuration matched the filter in getEnableReportConf, so no check can run.
        if (reportConf == null) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(ResManager.loadKDString("暂无启用的保质期分析表报表数据源配置，请先启用后再进行检查。","ConfigCheck_11", "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }

        DynamicObjectCollection srcEntryCollection = reportConf.getDynamicObjectCollection("srcentry");
        // entity keeps its value across entries, so an entry with no source entity is judged by
        // the previous entry's id.
        String entity = "";
        long reportFieldConfId = 0;
        for (DynamicObject srcEntry : srcEntryCollection) {
            DynamicObject srcEntity = srcEntry.getDynamicObject("srcentity");
            if (srcEntity != null) {
                entity = srcEntity.getString("id");
            }
            // Only real-time balance entries count. The first one with a column map supplies the
            // mapping id and stops the loop; entries without a map are skipped.
            if (!"im_inv_realbalance".equals(entity)) {
                continue;
            }
            DynamicObject colMap = srcEntry.getDynamicObject("colmap");
            if (colMap != null) {
                reportFieldConfId = colMap.getLong("id");
                break;
            }
        }


        Set<String> reportRepoNewFieldSet = new HashSet<>(16);// 新增维度对应的报表字段
        // A mapping id of 0 means no real-time balance entry with a column map was found.
        if (reportFieldConfId == 0) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(ResManager.loadKDString("报表实体数据源配置，未配置即时库存余额表类型的实体对象。","ConfigCheck_7", "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        } else {
            Map<String, String> dimMap = CheckItemHelper.getImRealBalAddDimField();// 普通维度字段
            QFilter balQf = new QFilter("id", "=", reportFieldConfId);
            DynamicObject reportColMap = QueryServiceHelper.queryOne("scmc_report_colmap", "id,number,name,mapinfo_tag", balQf.toArray());
            // mapinfo_tag holds JSON with parallel srccol and repocol arrays, and a source field's
            // report column sits at the same index. For example, srccol ["a","b"] and repocol
            // ["x","y"] map source "b" to report column "y".
            String info = reportColMap.getString("mapinfo_tag");
            JSONObject mapInfo = JSONObject.parseObject(info);
            JSONArray srcColInfo = mapInfo.getJSONArray("srccol");
            JSONArray repoColInfo = mapInfo.getJSONArray("repocol");
            String reportColName = reportColMap.getString("name") + "（" + reportColMap.getString("number") + "）";
            for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) { // 按维度字段逐一生成检查结果
                String dimField = dimEntrySet.getKey(); // 维度字段
                String dimFieldName = dimEntrySet.getValue(); // 维度字段名称
                ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName + "（" + dimField + "）");
                // Each result starts as SUCCESS and becomes FAIL only when its dimension is absent
                // from srccol.
                configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);

                if (!srcColInfo.contains(dimField)) {
                    configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                    configCheckResult.setErrMsg(ResManager.loadKDString("报表字段映射配置没有配置新增的普通维度：{0}。", "ConfigCheck_1", "mpscmm-msbd-checktool", new Object[]{reportColName}));
                } else {
                    int dimFieldIndex = srcColInfo.indexOf(dimField);
                    String reportColField = (String) repoColInfo.get(dimFieldIndex);
                    // The set merges duplicates, so two dimensions mapped to the same report
                    // column produce a single calculation-type result.
                    reportRepoNewFieldSet.add(reportColField);
                }
                checkResults.add(configCheckResult);
            }
        }
        // When no dimension was mapped, only the first-pass results are returned and the
        // calculation types are not read.
        if (reportRepoNewFieldSet.isEmpty()) {
            return checkResults;
        }
        // 开始校验 实体字段的计算类型
        Map<String, String> colsCalTypeMap = getReportColsConf(reportConf); // 报表字段：计算类型
        String reportName = reportConf.getString("name") + "（" + reportConf.getString("number") + "）";
        // 实体字段的显示名称
        MainEntityType realBalRepoEntity = MetadataServiceHelper.getDataEntityType("im_shelf_life_repo");
        Map<String, IDataEntityProperty> fields = realBalRepoEntity.getFields();
        for (String reportRepoNewField : reportRepoNewFieldSet) {
            // Field display names come from im_shelf_life_repo metadata. A field missing there is
            // labelled by its bare key.
            IDataEntityProperty iDataEntityProperty = fields.get(reportRepoNewField);
            String dimFieldName = reportRepoNewField; // 维度字段名称
            if (iDataEntityProperty != null) {
                dimFieldName = iDataEntityProperty.getDisplayName().getLocaleValue() + "（" + reportRepoNewField + "）";
            }
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName);
            configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            String calType = colsCalTypeMap.get(reportRepoNewField);
            // Only "A" passes. A null, empty or other value fails, and so does a column absent
            // from colsentry; for example, a column with caltype "B" gives FAIL.
            if (StringUtils.isEmpty(calType) || !"A".equals(calType)) { // 计算类型为空或不是维度
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(ResManager.loadKDString("报表数据源配置没有调整新增的普通维度的计算类型为维度：{0}。", "ConfigCheck_8", "mpscmm-msbd-checktool", new Object[]{reportName}));
            }
            checkResults.add(configCheckResult);
        }
        return checkResults;
    }

    /**
     * Builds a map from report column to calculation type out of colsentry. When repo_col repeats,
     * the last entry's type wins.
     */
    private Map<String, String> getReportColsConf(DynamicObject reportConf) {
        DynamicObjectCollection colsEntryCollection = reportConf.getDynamicObjectCollection("colsentry");
        Map<String, String> colsCalTypeMap = new HashMap<>();
        for (DynamicObject colsEntry : colsEntryCollection) {
            String repoCol = colsEntry.getString("repo_col");
            String calType = colsEntry.getString("caltype"); // A维度
            colsCalTypeMap.put(repoCol, calType);
        }
        return colsCalTypeMap;
    }

    private DynamicObject getEnableReportConf() {
        // Selects configurations for the im_shelf_life_repo entity and the im_shelf_life_rpt
        // report with status 1. Only the listed properties are loaded, which includes the
        // colsentry and srcentry fields the checks read.
        QFilter balReportQf = new QFilter("repo", "=", "im_shelf_life_repo");
        balReportQf.and("report", "=", "im_shelf_life_rpt");
        balReportQf.and("status", "=", "1");
        return BusinessDataServiceHelper.loadSingle("scmc_report_conf", "id,number,name,colsentry.repo_col,colsentry.caltype,srcentry.srcentity,srcentry.colmap", balReportQf.toArray());
    }
}
