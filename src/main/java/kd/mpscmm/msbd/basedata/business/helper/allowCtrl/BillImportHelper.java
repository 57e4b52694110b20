/*
 * Supports import and API entry of bills. It normalises an imported value into a map that names
 * its lookup property, loads the base data row that matches it, and gives organisation permission
 * lists and org-control filters for base data and its groups. Lookups that take the caller's cache
 * map store their results under composite keys, so repeated rows of one import query the database
 * once.
 */
package kd.mpscmm.msbd.basedata.business.helper.allowCtrl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 引入（导入及 API）辅助：引入值的格式化、按引入值取基础资料、组织权限与基础资料管控范围；
 * 取过的数据放在调用方的缓存里，同一次引入的各行只查询一次
 */
public class BillImportHelper {

    /**
     * 当前用户在该组织视图下有权限的组织id
     */
    public static List<Long> getHasPermissionOrg(String entityKey, String viewType) {
        List<Long> orgIds = new ArrayList<>(16);
        List<Map<String, String>> orgs = OrgViewServiceHelper.getAllPermissionOrgs(entityKey, viewType);
        // No permission data is treated as no organisations, so the caller always gets a list.
        if (orgs == null) {
            return orgIds;
        }
        for (Map<String, String> org : orgs) {
            // Each org's "id" text is parsed to a Long.
            orgIds.add(Long.valueOf(org.get("id")));
        }
        return orgIds;
    }

    /**
     * 引入数据中 key 对应的基础资料：按引入属性（importprop，默认 编码→id→…）的值在 entity 中查找，可再加过滤；
     * 找不到时返回 null
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String key, String entity,
            String fields, QFilter filter, Map<String, Object> cache) {
        Map<?, ?> valueMap = format4ImportAndApi(sourceData.get(key));
        // Arrays never get an importprop, so a multi-select value always returns null here.
        if (valueMap == null || valueMap.get("importprop") == null) {
            return null;
        }
        Object importProp = valueMap.get("importprop");
        // importprop names the key that holds the lookup value. For example, {"number":"C01"} gets
        // importprop "number", so the lookup value is "C01".
        Object value = valueMap.get(importProp);
        if (value == null) {
            return null;
        }
        // The key joins entity, fields, property, value and the filter's text. With the example
        // above it reads entity_fields_number_C01_filter, so the same value under another filter
        // gets its own entry.
        String cacheKey = entity + "_" + fields + "_" + importProp + "_" + value + "_" + filter;
        // containsKey is used, not a null check, so a value that found no row is cached as null
        // and not queried again.
        if (cache.containsKey(cacheKey)) {
            return (DynamicObject) cache.get(cacheKey);
        }
        QFilter valueFilter = new QFilter((String) importProp, "=", value);
        QFilter[] filters = filter == null ? new QFilter[] { valueFilter } : new QFilter[] { valueFilter, filter };
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(entity, fields, filters);
        cache.put(cacheKey, baseData);
        return baseData;
    }

    /**
     * 组织可使用的 entity 基础资料的过滤条件（基础资料管控）
     */
    public static QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String key, String entity,
            Map<String, Object> cache) {
        // The key is built from the org id and key, not from entity, so a caller must pass a
        // distinct key for each entity it asks about.
        String cacheKey = org.getPkValue() + "_" + key + "_basedataorgfilter";
        QFilter orgFilter = (QFilter) cache.get(cacheKey);
        if (orgFilter == null) {
            orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, (Long) org.getPkValue());
            cache.put(cacheKey, orgFilter);
        }
        return orgFilter;
    }

    /**
     * 组织可使用的 entity 分类（entity + "group"）的创建组织；返回可修改的集合
     */
    public static Set<Long> getGroupOrgId(String entity, Long orgId) {
        Set<Long> orgIds = new HashSet<>(16);
        String groupEntity = entity + "group";
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(groupEntity, orgId);
        for (DynamicObject group : QueryServiceHelper.query(groupEntity, "createorg",
                new QFilter[] { orgFilter })) {
            // Groups with no create org or a zero id are skipped. The Set removes duplicates when
            // several groups share a create org.
            if (group.get("createorg") != null && group.getLong("createorg") != 0L) {
                orgIds.add(group.getLong("createorg"));
            }
        }
        return orgIds;
    }

    /**
     * 引入值格式化：对象引入时补上引入属性 importprop（取值为 m.get(m.get("importprop"))），
     * 多选引入时放在 sourceData 下；其他值返回 null
     */
    public static Map<?, ?> format4ImportAndApi(Object sourceData) {
        // A fastjson JSONObject is also a Map, so it must be tested before the Map branch.
        // Converting it to a new map leaves the original JSONObject unchanged.
        if (sourceData instanceof JSONObject) {
            return format4Api(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
        } else if (sourceData instanceof Map) {
            // A plain Map is changed in place: the caller's map gains the importprop entry.
            return format4Api((Map) sourceData);
        } else if (sourceData instanceof JSONArray) {
            List list = new ArrayList<>(((JSONArray) sourceData).size());
            Map<Object, Object> propMap = new HashMap<>(((JSONArray) sourceData).size());
            JSONArray ids = (JSONArray) sourceData;
            for (int i = 0; i < ids.size(); i++) {
                list.add(ids.get(i));
            }
            // The elements are only copied under "sourceData", with no importprop added.
            propMap.put("sourceData", list);
            return propMap;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> format4Api(Map sourceData) {
        // 给importprop 一个默认值：编码、id、业务员编码、业务员名称、电话，后者优先
        if (sourceData != null && sourceData.get("importprop") == null) {
            // Each check overwrites the earlier one. For example, {"number":"C01","id":5} ends
            // with importprop "id". A map that already has importprop is left unchanged.
            if (sourceData.get("number") != null) {
                sourceData.put("importprop", "number");
            }
            if (sourceData.get("id") != null) {
                sourceData.put("importprop", "id");
            }
            if (sourceData.get("operatornumber") != null) {
                sourceData.put("importprop", "operatornumber");
            }
            if (sourceData.get("operatorname") != null) {
                sourceData.put("importprop", "operatorname");
            }
            if (sourceData.get("phone") != null) {
                sourceData.put("importprop", "phone");
            }
        }
        return sourceData;
    }
}
