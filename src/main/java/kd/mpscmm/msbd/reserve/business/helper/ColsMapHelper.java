/*
 * Looks up reserve field mappings between a business object and a standard model, falling back for
 * mapping lookups to a default built from the object's own metadata, and lists the reserve schemes
 * defined for a request bill. The release-bill lookup differs from the others by failing hard when
 * no mapping exists.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预留映射配置（msmod_reservemapping）的查找：业务对象（billobj）到标准模型（stdobj：msmod_std_inv_field 标准库存、
 * msmod_std_request_bill 标准需求单、msmod_releasebill 预留释放单）的字段映射
 */
public class ColsMapHelper {

    private static final String MAPPING = "msmod_reservemapping";

    private ColsMapHelper() {
    }

    /** 映射配置，没有时为 null */
    public static ColsMap findBillColMap(String formId, String stdObj) {
        // Reads through the cache-backed single-row load, matching both the business object and
        // the standard object.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(MAPPING,
                new QFilter("billobj", "=", formId).and("stdobj", "=", stdObj).toArray());
        return mapping == null ? null : new ColsMap(mapping);
    }

    /** 映射配置，没有时为该对象的默认映射 */
    public static ColsMap findBillColMaps(String formId, String stdObj) {
        ColsMap colsMap = findBillColMap(formId, stdObj);
        // The fallback treats formId as a balance entity and builds same-name fields plus
        // lock-quantity pairs, whatever stdObj was asked for.
        return colsMap == null ? ColsMap.getDefaultColsMap(formId) : colsMap;
    }

    /**
     * Produces one entry per form id, each with its own fallback, so the result never holds a null
     * value.
     */
    public static Map<String, ColsMap> findBillColMaps(Set<String> formIds, String stdObj) {
        Map<String, ColsMap> result = new HashMap<>(formIds.size());
        for (String formId : formIds) {
            result.put(formId, findBillColMaps(formId, stdObj));
        }
        return result;
    }

    /** 预留释放单映射，没有配置时报错 */
    public static ColsMap findReleaseBillColMap(String formId) {
        ColsMap colsMap = findBillColMap(formId, "msmod_releasebill");
        if (colsMap == null) {
            // The message is a localised text with the form id filled in, raised as a business
            // exception.
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s没有预留释放映射配置。", "ColsMapHelper_0",
                    "mpscmm-mscommon-reserve"), formId));
        }
        return colsMap;
    }

    /** 需求单可用的预留方案（方案的需求单据为该单据） */
    public static List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        // Matches schemes by their billobj value only.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("msmod_reserve_scheme", "id,number,name,billobj",
                new QFilter("billobj", "=", billName).toArray());
        List<ComboItem> items = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            // Each item shows the scheme name and carries the scheme's primary key as a string
            // value; an empty list is returned when no scheme matches.
            items.add(new ComboItem(new LocaleString(scheme.getString("name")), String.valueOf(scheme.getPkValue())));
        }
        return items;
    }
}
