/*
 * Checks that every field of a report's field entity is configured the same way across all column
 * mappings used by the report's enabled data source configuration. doCheck loads the first enabled
 * configuration for the subclass's two entity keys and gathers the column mappings its source
 * entries reference. parseToMapEntryKey turns each mapping's JSON into a field-to-kind map, and
 * each non-excluded field's mappings are sorted into empty, source-column and default-value
 * groups. checkColFieldMap turns mixed groups, or all-empty ones, into WARNING results. Subclasses
 * supply only the entity keys and the field names to skip.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.rpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckResult;
import kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;

public abstract class AbstractInvReportCheckServiceImpl extends IConfigCheckItemService {
    /**
     * Kinds of setting a mapping gives one field, as produced by parseToMapEntryKey: 0 means
     * neither a source column nor a default value, 1 a source column, 2 a default value only.
     */
    private static final int COLCFG_NONE = 0;
    private static final int COLCFG_SRCCOL = 1;
    private static final int COLCFG_DEFVALUE = 2;

    /**
     * 数据体标识
     */
    protected abstract String reportEntity();

    /**
     * 数据体字段属性标识
     */
    protected abstract String reportFieldEntity();

    /**
     * 忽略字段
     */
    protected Set<String> excludeField() {
        // Returns a new mutable set on each call, so subclasses can call super and add their own
        // names to it.
        return new HashSet<>(16);
    }

    @Override
    public List<ConfigCheckResult> check() {
        // Only KDBizException becomes a result, with a null name and the message; other exceptions
        // propagate to the caller.
        try {
            return doCheck();
        } catch (KDBizException e) {
            ConfigCheckResult bizFailInfo = new ConfigCheckResult(null);
            bizFailInfo.setErrMsg(e.getMessage());
            return Collections.singletonList(bizFailInfo);
        }
    }

    /**
     * 执行检查
     * <pre>
     * 检查中间层字段属性字段在各字段映射中的配置是否一致。
     * </pre>
     */
    private List<ConfigCheckResult> doCheck() {
        // Matches configurations for this report and field entity with status "1"; only the first
        // value the loaded map yields is used below.
        QFilter fs = new QFilter("report", "=", reportEntity()).and("repo", "=", reportFieldEntity()).and("status", "=",
            "1");
        Map<Object, DynamicObject> confInfo = BusinessDataReader.loadFromCache("scmc_report_conf", fs.toArray());
        // The message names the report by its display name.
        if (confInfo == null || confInfo.size() == 0) {
            MainEntityType repoEntity = MetadataServiceHelper.getDataEntityType(reportEntity());
            throw new KDBizException(
                ResManager.loadKDString("暂无启用{0}数据源配置，请先启用后再进行检查。", "InvReportCheck_7",
                    "mpscmm-msbd-checktool", repoEntity.getDisplayName().getLocaleValue()));
        }
        DynamicObject reportConf = confInfo.values().iterator().next();
        Set<IDataEntityProperty> validateDims = new HashSet<>(16);
        Set<String> excludeField = excludeField();
        MainEntityType repoFieldEntity = MetadataServiceHelper.getDataEntityType(reportFieldEntity());
        Map<String, IDataEntityProperty> allFields = repoFieldEntity.getAllFields();
        // Every property from getAllFields is checked unless its name is excluded; a null
        // exclusion set excludes nothing.
        for (IDataEntityProperty prop : allFields.values()) {
            String repoCol = prop.getName();
            if (excludeField != null && excludeField.contains(repoCol)) {
                continue;
            }
            validateDims.add(prop);
        }
        // Collecting into a set means a mapping shared by several source entries is counted once;
        // entries without a colmap are skipped.
        Set<Long> mapIds = new HashSet<>(16);
        DynamicObjectCollection srcEntries = reportConf.getDynamicObjectCollection("srcentry");
        for (DynamicObject srcentry : srcEntries) {
            DynamicObject colmap = srcentry.getDynamicObject("colmap");
            if (colmap != null) {
                mapIds.add(colmap.getLong("id"));
            }
        }
        if (mapIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报表数据源配置的实体数据源未配置字段映射。",
                "InvReportCheck_8", "mpscmm-msbd-checktool", new Object[0]));
        }
        // The keys of mapObjs are reused by parseToMapEntryKey, so the lookup by id below finds
        // the matching record.
        Map<Object, DynamicObject> mapObjs = BusinessDataReader.loadFromCache("scmc_report_colmap",
            new QFilter("id", "in", mapIds).toArray());
        Map<Object, Map<String, Integer>> idToKeyObject = parseToMapEntryKey(mapObjs);
        List<ConfigCheckResult> results = new ArrayList<>(16);
        // Each mapping goes into exactly one list per field, and a mapping whose JSON does not
        // mention the field counts as empty. Example: for field qty, mapping A has a source
        // column, B a default and C no entry, giving src [A], def [B], none [C].
        for (IDataEntityProperty property : validateDims) {
            List<DynamicObject> noneConfigList = new ArrayList<>(16);
            List<DynamicObject> srcConfigList = new ArrayList<>(16);
            List<DynamicObject> defValueConfigList = new ArrayList<>(16);
            for (Map.Entry<Object, Map<String, Integer>> idToKeyObjectEntry : idToKeyObject.entrySet()) {
                Object id = idToKeyObjectEntry.getKey();
                DynamicObject colMapObj = mapObjs.get(id);
                Map<String, Integer> keyMap = idToKeyObjectEntry.getValue();
                Integer type = keyMap.get(property.getName());
                if (type == null) {
                    noneConfigList.add(colMapObj);
                } else {
                    switch (type) {
                        case COLCFG_NONE:
                            noneConfigList.add(colMapObj);
                            break;
                        case COLCFG_SRCCOL:
                            srcConfigList.add(colMapObj);
                            break;
                        case COLCFG_DEFVALUE:
                            defValueConfigList.add(colMapObj);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Fields that are set the same way in every mapping add no results.
            results.addAll(checkColFieldMap(property, noneConfigList, srcConfigList, defValueConfigList));
        }
        return results;
    }

    /**
     * 检查字段属性
     */
    private List<ConfigCheckResult> checkColFieldMap(IDataEntityProperty property,
        List<DynamicObject> noneConfigList, List<DynamicObject> srcConfigList,
        List<DynamicObject> defValueConfigList) {
        // 1，统计非空的配置类别数
        int count = 0;
        // Counts how many of the three kinds occur for this field.
        List<?>[] lists = new List<?>[] {noneConfigList, srcConfigList, defValueConfigList};
        for (List<?> list : lists) {
            if (!list.isEmpty()) {
                count++;
            }
        }
        // 2，只有一种配置
        if (count == 1) {
            if (!noneConfigList.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("报表字段映射配置都为空。", "InvReportCheck_1", "mpscmm-msbd-checktool"));
                return createWarnResults(property, msg);
            }
            return Collections.emptyList();
        }
        // 3，配置不一致
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("报表字段映射配置不一致：", "InvReportCheck_2", "mpscmm-msbd-checktool"));
        msg.append("\n");
        if (srcConfigList != null && !srcConfigList.isEmpty()) {
            msg.append(buildTips(srcConfigList));
            msg.append(ResManager.loadKDString("共{0}条配置的来源字段。", "InvReportCheck_3", "mpscmm-msbd-checktool",
                srcConfigList.size()));
            msg.append("\n");
        }
        if (defValueConfigList != null && !defValueConfigList.isEmpty()) {
            msg.append(buildTips(defValueConfigList));
            msg.append(ResManager.loadKDString("共{0}条配置的默认值。", "InvReportCheck_4", "mpscmm-msbd-checktool",
                defValueConfigList.size()));
            msg.append("\n");
        }
        if (noneConfigList != null && !noneConfigList.isEmpty()) {
            msg.append(buildTips(noneConfigList));
            msg.append(ResManager.loadKDString("共{0}条配置为空。", "InvReportCheck_5", "mpscmm-msbd-checktool",
                noneConfigList.size()));
            msg.append("\n");
        }

        return createWarnResults(property, msg);
    }

    /**
     * 创建一个报警警告的检测结果
     */
    private List<ConfigCheckResult> createWarnResults(IDataEntityProperty property, StringBuilder msg) {
        // The result is named after the field's display name, so each warning points to one field.
        ConfigCheckResult checkResult = new ConfigCheckResult(property.getDisplayName().getLocaleValue());
        checkResult.setErrMsg(msg.toString());
        checkResult.setCheckResult(CheckResultEnum.WARNING);
        return Collections.singletonList(checkResult);
    }

    /**
     * 解析出每条映射配置每个字段的值
     * <pre>
     * 0，已经添加仓存字段，但是没有来源字段和默认值
     * 1，已经添加仓存字段，配置了来源字段
     * 2，已经添加仓存字段，没有来源字段但配置了默认值
     * </pre>
     */
    private Map<Object, Map<String, Integer>> parseToMapEntryKey(Map<Object, DynamicObject> mapObjs) {
        // <字段映射ID,<仓存字段，配置类型>>
        Map<Object, Map<String, Integer>> idToKeyObject = new HashMap<>(16);
        // Every mapping gets an entry even when mapinfo_tag is empty; its empty map then makes
        // every field count as empty for that mapping.
        for (Map.Entry<Object, DynamicObject> mapObjsEntryKey : mapObjs.entrySet()) {
            Map<String, Integer> mapEntryMap = new HashMap<>(16);
            DynamicObject mapObj = mapObjsEntryKey.getValue();
            String mapInfoString = mapObj.getString("mapinfo_tag");
            if (!StringUtils.isEmpty(mapInfoString)) {
                JSONObject mapInfo = JSONObject.parseObject(mapInfoString);
                JSONArray repoCols = mapInfo.getJSONArray("repocol");
                JSONArray srcCols = mapInfo.getJSONArray("srccol");
                JSONArray defVals = mapInfo.getJSONArray("defval");
                // repocol, srccol and defval are parallel arrays indexed alike, and the loop
                // length comes from repocol. A non-empty source column wins over a default, so
                // srccol "x" with defval "0" gives 1.
                int len = repoCols.size();
                for (int i = 0; i < len; i++) {
                    String colMap = repoCols.getString(i);
                    if (!StringUtils.isEmpty(srcCols.getString(i))) {
                        mapEntryMap.put(colMap, COLCFG_SRCCOL);
                    } else if (!StringUtils.isEmpty(defVals.getString(i))) {
                        mapEntryMap.put(colMap, COLCFG_DEFVALUE);
                    } else {
                        mapEntryMap.put(colMap, COLCFG_NONE);
                    }
                }
            }
            idToKeyObject.put(mapObjsEntryKey.getKey(), mapEntryMap);
        }
        return idToKeyObject;
    }

    /**
     * 构建对象配置列表提示
     */
    private String buildTips(List<DynamicObject> configs) {
        List<String> infos = new ArrayList<>(16);
        int size = 0;
        String delimiter = ResManager.loadKDString("、", "InvReportCheck_0", "mpscmm-msbd-checktool");
        for (DynamicObject config : configs) {
            // The check runs before adding, so at most six names are kept: with seven configs, six
            // are joined and "..." is appended; with exactly six, there is no ellipsis.
            if (size > 5) {
                return String.join(delimiter, infos) + "...";
            }
            // Each entry shows the mapping's name followed by its number in brackets.
            String format = ResManager.loadKDString("{0}（{1}）", "InvReportCheck_6", "mpscmm-msbd-checktool",
                config.getString("name"), config.getString("number"));
            infos.add(format);
            size++;
        }
        return String.join(delimiter, infos);
    }

}
