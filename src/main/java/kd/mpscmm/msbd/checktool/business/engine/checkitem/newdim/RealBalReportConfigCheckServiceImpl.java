/*
 * Checks the enabled instant-inventory report data source configuration (repo im_real_bal_repo,
 * report im_real_bal_rpt) against each additional dimension field from CheckItemHelper.
 * reportConfigCheck loads that configuration and finds the column map attached to its
 * im_inv_realbalance source entry. It then checks that every dimension field appears among the
 * map's source columns and records the report column each one maps to. A second pass checks that
 * the configuration's column entries give each recorded report column the calculation type "A". A
 * missing configuration or a missing column map stops the check with one failing result; otherwise
 * the per-dimension results come first, followed by the per-report-column results.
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

public class RealBalReportConfigCheckServiceImpl extends IConfigCheckItemService {

    @Override
    public List<ConfigCheckResult> check() {
        return reportConfigCheck();
    }

    /**
     * 即时库存报表数据源检查
     *
     * @return 检查结果
     */
    private List<ConfigCheckResult> reportConfigCheck() {
        // This is null when no configuration matches the filter, a case handled just below.
        DynamicObject reportConf = getEnableReportConf();
        List<ConfigCheckResult> checkResults = new ArrayList<>(16);
        if (reportConf == null) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(
                    ResManager.loadKDString("暂无启用的即时库存报表数据源配置，请先启用后再进行检查。",
                            "ConfigCheck_10", "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }
        // 获取报表实体数据源
        DynamicObjectCollection srcEntryCollection = reportConf.getDynamicObjectCollection(
                "srcentry");
        String entity = "";
        long reportFieldConfId = 0;
        // Takes the column map id from the first im_inv_realbalance source row that has one; rows
        // for other entities, or rows without a column map, are skipped.
        for (DynamicObject srcEntry : srcEntryCollection) {
            DynamicObject srcEntity = srcEntry.getDynamicObject("srcentity");
            if (srcEntity != null) {
                entity = srcEntity.getString("id");
            }
            if (!"im_inv_realbalance".equals(entity)) {
                continue;
            }
            DynamicObject colMap = srcEntry.getDynamicObject("colmap");
            if (colMap != null) {
                reportFieldConfId = colMap.getLong("id");
                break;
            }
        }

        Set<String> reportRepoNewFieldSet = new HashSet<>(16);
        // Zero means no qualifying source row was found, because the id is only assigned from a
        // non-null column map.
        if (reportFieldConfId == 0) {
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setCheckResult(CheckResultEnum.FAIL);
            configCheckResult.setErrMsg(
                    ResManager.loadKDString("报表实体数据源配置，未配置即时库存余额表类型的实体对象。",
                            "ConfigCheck_7", "mpscmm-msbd-checktool", new Object[0]));
            checkResults.add(configCheckResult);
            return checkResults;
        }

        QFilter balQf = new QFilter("id", "=", reportFieldConfId);
        DynamicObject reportColMap = QueryServiceHelper.queryOne("scmc_report_colmap",
                "id,number,name,mapinfo_tag", balQf.toArray());
        String info = reportColMap.getString("mapinfo_tag");
        // mapinfo_tag holds a JSON object whose srccol and repocol arrays are read in parallel, so
        // a source column's report column sits at the same index; for example, srccol [f1, f2]
        // with repocol [r1, r2] maps f2 to r2.
        JSONObject mapInfo = JSONObject.parseObject(info);
        JSONArray srcColInfo = mapInfo.getJSONArray("srccol");
        JSONArray repoColInfo = mapInfo.getJSONArray("repocol");
        Map<String, String> dimMap = CheckItemHelper.getImRealBalAddDimField();
        String reportColName =
                reportColMap.getString("name") + "（" + reportColMap.getString("number")
                        + "）";
        for (Map.Entry<String, String> dimEntrySet : dimMap.entrySet()) {
            String dimField = dimEntrySet.getKey();
            String dimFieldName = dimEntrySet.getValue();
            ConfigCheckResult configCheckResult = new ConfigCheckResult(
                    dimFieldName + "（" + dimField + "）");
            // Starts as SUCCESS and is changed to FAIL only when the dimension field is missing
            // from the source columns.
            configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);
            if (!srcColInfo.contains(dimField)) {
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(
                        ResManager.loadKDString("报表字段映射配置没有配置新增的普通维度：{0}。",
                                "ConfigCheck_1", "mpscmm-msbd-checktool",
                                new Object[] {reportColName}));
            } else {
                int dimFieldIndex = srcColInfo.indexOf(dimField);
                String reportColField = (String)repoColInfo.get(dimFieldIndex);
                // This is a set, so two dimension fields mapped to the same report column produce
                // only one result in the second pass.
                reportRepoNewFieldSet.add(reportColField);
            }
            checkResults.add(configCheckResult);
        }
        // With no mapped report column there is nothing for the calculation-type pass to check, so
        // only the per-dimension results are returned.
        if (reportRepoNewFieldSet.isEmpty()) {
            return checkResults;
        }
        //获取报表数据源调整
        Map<String, String> colsCalTypeMap = getReportColsConf(reportConf);
        String reportName = reportConf.getString("name") + "（" + reportConf.getString("number")
                + "）";
        MainEntityType realBalRepoEntity = MetadataServiceHelper.getDataEntityType(
                "im_real_bal_repo");
        // The report entity's field metadata supplies the display names; a column not found there
        // is labelled with its raw key.
        Map<String, IDataEntityProperty> fields = realBalRepoEntity.getFields();
        for (String reportRepoNewField : reportRepoNewFieldSet) {
            IDataEntityProperty iDataEntityProperty = fields.get(reportRepoNewField);
            String dimFieldName = reportRepoNewField;
            if (iDataEntityProperty != null) {
                dimFieldName =
                        iDataEntityProperty.getDisplayName().getLocaleValue() + "（"
                                + reportRepoNewField + "）";
            }
            ConfigCheckResult configCheckResult = new ConfigCheckResult(dimFieldName);
            configCheckResult.setCheckResult(CheckResultEnum.SUCCESS);

            String calType = colsCalTypeMap.get(reportRepoNewField);
            // Any calculation type other than "A" fails the column, including the case where the
            // column has no row in colsentry and the lookup returns null.
            if (StringUtils.isEmpty(calType) || !"A".equals(calType)) {
                configCheckResult.setCheckResult(CheckResultEnum.FAIL);
                configCheckResult.setErrMsg(
                        ResManager.loadKDString("报表数据源配置没有调整新增的普通维度的计算类型为维度：{0}。",
                                "ConfigCheck_8", "mpscmm-msbd-checktool",
                                new Object[] {reportName}));
            }
            checkResults.add(configCheckResult);
        }
        return checkResults;
    }

    /**
     * Maps each report column key listed in colsentry to its calculation type; if a column is
     * listed twice, the last row's value wins.
     */
    private Map<String, String> getReportColsConf(DynamicObject reportConf) {
        DynamicObjectCollection colsEntryCollection = reportConf.getDynamicObjectCollection(
                "colsentry");
        Map<String, String> colsCalTypeMap = new HashMap<>();
        for (DynamicObject colsEntry : colsEntryCollection) {
            String repoCol = colsEntry.getString("repo_col");
            String calType = colsEntry.getString("caltype");
            colsCalTypeMap.put(repoCol, calType);
        }

        return colsCalTypeMap;
    }

    /**
     * 获取启用的即时库存报表数据源配置
     *
     * @return 报表数据源配置
     */
    private DynamicObject getEnableReportConf() {
        // The selected fields include the colsentry and srcentry properties that reportConfigCheck
        // and getReportColsConf read from the loaded object.
        QFilter balReportQf = new QFilter("repo", "=", "im_real_bal_repo");
        balReportQf.and("report", "=", "im_real_bal_rpt");
        balReportQf.and("status", "=", "1");
        return BusinessDataServiceHelper.loadSingle("scmc_report_conf"
                , "id,number,name,colsentry.repo_col,colsentry.caltype,srcentry"
                        + ".srcentity,srcentry.colmap",
                balReportQf.toArray());
    }

}
