/*
 * Finds the invoice business type record (bd_invoicebiztype) that matches an invoice type and the
 * cloud of a given application. Both lookups turn the application number into its cloud id through
 * AppMetadataCache. They then query enabled records whose multi-valued invoice types contain the
 * requested master id and whose business clouds contain that cloud id. The single lookup falls
 * back to one fixed default record when inputs are missing, the app is unknown or nothing matches.
 * The batch lookup instead returns null for bad input or an unknown app, and an empty map when
 * nothing matches.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class InvoiceBiztypeHelper {

    // 默认业务发票类型：固定ID
    private static final long INVOICEBIZTYPEID = 1533341968170710016L;

    private static final String ENTITYNAME = "bd_invoicebiztype";

    /**
     * 
     * 根据发票类型和服务商应用编码获取业务发票类型
     * 
     * @param invoicetypeId 发票类型ID
     * @param appNmuber 服务商应用Number
     * @return 业务发票类型
     */
    @SdkDeprecated
    public static DynamicObject getInvoiceBizType(Long invoicetypeId, String appNmuber) {
        DynamicObject invoicebiztype = null;
        // The enabled filter is added to every query in this method, including every fallback.
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // An invoice type id of 0 is treated the same as a missing one.
        if (invoicetypeId == null || invoicetypeId == 0 || CommonUtils.isNull(appNmuber) || appNmuber == null) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[] {qFilter1.and(qFilterEnable)});
            return invoicebiztype;
        }

        AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
        if (appInfo == null) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            return BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[] {qFilter1.and(qFilterEnable)});
        }
        // Records are matched by the application's cloud id, not by the application number itself.
        String bizCloudId = appInfo.getCloudId();

        // Matches against the master id of each invoice type in the multi-valued "mulinvoicetype"
        // field.
        QFilter qFilter = new QFilter("mulinvoicetype.fbasedataid.masterid", "=", invoicetypeId);
        QFilter qFilterNmuber = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[] {qFilter.and(qFilterNmuber).and(qFilterEnable)});

        if (invoicebiztype == null) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[] {qFilter1.and(qFilterEnable)});
        }
        return invoicebiztype;
    }

    /**
     * 根据发票类型和服务商应用编码获取业务发票类型
     * 
     * @param invoicetypeIds 发票类型ID
     * @param appNmuber 服务商应用Number
     * @return 业务发票类型
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> invoicetypeIds, String appNmuber) {
        DynamicObject invoicebiztype = null;
        Map<Long, DynamicObject> invoiceBiztypes = null;
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // An empty id list or a blank application number gives null rather than an empty map.
        if (invoicetypeIds.size() == 0 || CommonUtils.isNull(appNmuber)) {
            return null;
        }

        // 根据编码获取应用id
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
        if (appInfo == null) {
            return null;
        }
        String bizCloudId = appInfo.getCloudId();

        // An "in" filter fetches the records for all requested invoice types in one query.
        QFilter qFilter = new QFilter("mulinvoicetype.fbasedataid.masterid", "in", invoicetypeIds);
        QFilter qFilterNmuber = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);

        // 拿发票类型进行查找业务发票类型
        Map<Object, DynamicObject> invoicebiztypes =
            BusinessDataServiceHelper.loadFromCache(ENTITYNAME, new QFilter[] {qFilter.and(qFilterNmuber).and(qFilterEnable)});
        // 如果查不到业务发票类型则返回空集合

        List<DynamicObject> dynamicObjects = invoicebiztypes.values().stream().collect(Collectors.toList());
        // No matching record gives an empty map.
        if (dynamicObjects.size() == 0) {
            invoiceBiztypes = new HashMap<>();
        } else {
            invoiceBiztypes = new HashMap<>();
            // One record can cover several invoice types, so each covered master id that was
            // requested maps to that record; e.g. ids [10,20] and a record covering 10 and 30 give
            // {10: record}. If two records cover the same id, the one iterated later wins.
            for (DynamicObject dyn : dynamicObjects) {
                DynamicObjectCollection mulinvoicetypes = dyn.getDynamicObjectCollection("mulinvoicetype");
                for (DynamicObject mulinvoicetype : mulinvoicetypes) {
                    DynamicObject bd_invoicetype = mulinvoicetype.getDynamicObject("fbasedataid");
                    if (bd_invoicetype != null && invoicetypeIds.contains((Long)bd_invoicetype.get("masterid"))) {
                        invoiceBiztypes.put((Long)bd_invoicetype.get("masterid"), dyn);
                    }
                }
            }
        }

        return invoiceBiztypes;

    }

}
