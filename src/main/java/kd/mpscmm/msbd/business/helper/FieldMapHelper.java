/*
 * Looks up the enabled mapping record between a source bill and a target entity, then turns that
 * record's colsmap rows into a field-to-field map. The lookup returns null unless exactly one
 * mapping matches. The second method expects a non-null record from it.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通用映射配置（sbs_billfieldmapping）工具类
 */
public class FieldMapHelper {

    /**
     * 来源单据到目标业务实体的有效映射；不存在或不唯一时返回 null
     */
    public static DynamicObject getFieldMapObj(String sourceEntity, String targetEntity) {
        QFilter sourceFilter = new QFilter("sourcebill", "=", sourceEntity);
        QFilter targetFilter = new QFilter("targetobj", "=", targetEntity);
        QFilter enableFilter = new QFilter("isenable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
                "id,sourcebill,targetobj,isenable,targetobjcol,sourcebillcol",
                new QFilter[] { sourceFilter, targetFilter, enableFilter });
        // Zero matches and several matches are treated the same way, so an ambiguous configuration
        // yields no mapping rather than an arbitrary one.
        if (mappings == null || mappings.size() != 1) {
            return null;
        }
        return mappings.values().iterator().next();
    }

    /**
     * 映射的字段对应关系：keyBy 为 "target" 时为 目标字段→来源字段，否则为 来源字段→目标字段；没有来源字段的行不计
     */
    public static Map<String, String> getFieldMapByObj(DynamicObject fieldMapObj, String keyBy) {
        Map<String, String> fieldMap = new HashMap<>(16);
        // fieldMapObj must not be null, because its entry collection is read without a guard.
        for (DynamicObject row : fieldMapObj.getDynamicObjectCollection("colsmap")) {
            String targetCol = row.getString("targetobjcol");
            String sourceCol = row.getString("sourcebillcol");
            if (StringUtils.isBlank(targetCol) || StringUtils.isBlank(sourceCol)) {
                continue;
            }
            // Any keyBy other than "target", including null, keys the map by source column. When
            // two rows share a key, the later row overwrites the earlier one.
            if ("target".equals(keyBy)) {
                fieldMap.put(targetCol, sourceCol);
            } else {
                fieldMap.put(sourceCol, targetCol);
            }
        }
        return fieldMap;
    }
}
