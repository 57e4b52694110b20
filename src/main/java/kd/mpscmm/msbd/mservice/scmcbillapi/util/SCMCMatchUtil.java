/*
 * Matches API request parameters to source bill rows, and maps rows of pushed-down target bills
 * back to the source rows they came from. matchSrcParamCollect builds a per-task key from the
 * match values and pools each field's values, and getSrcMatchDataMap queries the source bill type
 * with those pools and keeps the rows whose own key was collected. After push-down,
 * groupTarBillDataBySrcInfo reads each target bill's link entity and keys tile objects by source
 * bill id and entry id. setTaskTarData then rebuilds a key from each task's push-down rows and
 * attaches the tiles stored under it.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ScmcApiParamInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * @Description 匹配源单数据
 */
public class SCMCMatchUtil {

    /**
     * 收集匹配源单字段
     */
    public static void matchSrcParamCollect(Map<String, Set<Object>> paramListMap, Map<Long, String> paramKeyTaskIdMap,
                                            Map<Long, ScmcApiParamInfo> taskIdToParamInfoMap) {
        // Fills both caller-supplied maps in place. The task key is the match values joined in the
        // match map's iteration order with no separator, so values "A01" and 5 give "A015". It
        // only lines up with the key built later from fieldSet when both walk the fields in the
        // same order.
        for (Map.Entry<Long, ScmcApiParamInfo> apiParamInfoEntry : taskIdToParamInfoMap.entrySet()) {
            ScmcApiParamInfo scmcApiParamInfo = apiParamInfoEntry.getValue();
            Long taskId = apiParamInfoEntry.getKey();
            Map<String, Object> matchSrcMap = scmcApiParamInfo.getMatchSrcMap();
            StringBuilder uniqueKey = new StringBuilder();
            for (Map.Entry<String, Object> paramEntry : matchSrcMap.entrySet()) {
                String key = paramEntry.getKey();
                Object value = paramEntry.getValue();
                uniqueKey.append(value);
                // Values of one field from every task share a single set, so repeated values
                // collapse and the set can be used directly as an IN list.
                Set<Object> paramSet = paramListMap.computeIfAbsent(key, p -> new HashSet<>(16));
                paramSet.add(value);
            }
            // Keyed by task id, so two tasks with identical match values keep separate entries
            // that carry the same key string.
            paramKeyTaskIdMap.put(taskId, uniqueKey.toString());

        }
    }

    /**
     * 获取匹配源单数据
     */
    public static Map<String, List<ListSelectedRow>> getSrcMatchDataMap(Map<String, Set<Object>> paramListMap,
                                                                        Collection<String> matchScrUniqueKeys, Set<String> fieldSet, String srcBillType, String srcEntryKey) {
        // The always-true seed lets every parameter be and-ed the same way; with an empty
        // parameter map the query has no parameter condition at all.
        QFilter qFilter = new QFilter("1", "=", 1);
        for (Map.Entry<String, Set<Object>> paramListEntry : paramListMap.entrySet()) {
            String paramKey = paramListEntry.getKey();
            Set<Object> value = paramListEntry.getValue();
            // An IN per field over the pooled values also returns mixed combinations. With tasks
            // (A,1) and (B,2), a row (A,2) passes the filter, but its key "A2" was never
            // collected, so the key check below drops it.
            qFilter.and(paramKey, "in", value);
        }
        String selectedFields = String.join(",", fieldSet);
        // The bill id is aliased as billid so it is read under one fixed name further down.
        selectedFields += ",id as billid";
        // Entry ids are added only when an entry key is given and differs from the bill type;
        // otherwise matching stays at bill level and rows carry no entry data.
        if (!StringUtils.isEmpty(srcEntryKey)
                && !srcEntryKey.equals(srcBillType)) {
            selectedFields += "," + srcEntryKey + ".id as entryid";
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(srcBillType, selectedFields, qFilter.toArray());
        // An empty query result throws here. The same message is thrown again after filtering when
        // rows came back but none carried a collected key.
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("根据匹配源单参数查询不到单据，请确认参数是否正确。", "SCMCBotpApiServiceImpl_6", "mpscmm-msbd-scmcapi"));
        }
        Map<String, List<ListSelectedRow>> srcBillMap = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            Object id = obj.get("billid");
            StringBuilder uniqueKey = new StringBuilder();
            // The row key concatenates the row's values in fieldSet order; a null field value
            // appends the text "null".
            for (String fieldKey : fieldSet) {
                uniqueKey.append((Object) obj.get(fieldKey));
            }
            if (matchScrUniqueKeys.contains(uniqueKey.toString())) {
                ListSelectedRow currentRow = new ListSelectedRow();
                currentRow.setPrimaryKeyValue(id);
                if (!StringUtils.isEmpty(srcEntryKey)
                        && !srcEntryKey.equals(srcBillType)) {
                    Object entryId = obj.get("entryid");
                    currentRow.setEntryEntityKey(srcEntryKey);
                    currentRow.setEntryPrimaryKeyValue(entryId);
                }
                // Rows sharing a key are grouped, so one task key can map to several source bills
                // or entries.
                List<ListSelectedRow> selectedRowList = srcBillMap.computeIfAbsent(uniqueKey.toString(), k -> new ArrayList<>(16));
                selectedRowList.add(currentRow);
            }
        }
        if (srcBillMap.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("根据匹配源单参数查询不到单据，请确认参数是否正确。", "SCMCBotpApiServiceImpl_6",
                    "mpscmm-msbd-scmcapi"));
        }
        return srcBillMap;
    }

    /**
     * 根据API匹配源单信息查询出源单数据主键
     */
    public static List<ListSelectedRow> getSrcBillSelectedRow(Map<String, Object> matchSrcMap, ApiProxyInfo apiProxyInfo) {
        // Handles a single parameter set with exact equality conditions, so every returned row
        // already matches and no key filtering is needed. The result is never empty, because an
        // empty query throws.
        QFilter qFilter = new QFilter("1", "=", 1);
        for (Map.Entry<String, Object> srcEntry : matchSrcMap.entrySet()) {
            String srcName = srcEntry.getKey();
            Object apiVal = srcEntry.getValue();
            qFilter.and(srcName, "=", apiVal);
        }
        String selectedFields = "id as billid";
        String srcEntryKey = apiProxyInfo.getSrcEntryKey();
        String srcBillType = apiProxyInfo.getSrcBillType();
        if (!StringUtils.isEmpty(srcEntryKey)
                && !srcEntryKey.equals(srcBillType)) {
            selectedFields += "," + srcEntryKey + ".id as entryid";
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(srcBillType, selectedFields, qFilter.toArray());
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("根据匹配源单参数查询不到单据，请确认参数是否正确。", "SCMCBotpApiServiceImpl_6",
                    "mpscmm-msbd-scmcapi"));
        }
        List<ListSelectedRow> listSelectedRows = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            ListSelectedRow currentRow = new ListSelectedRow();
            Object id = obj.get("billid");
            currentRow.setPrimaryKeyValue(id);
            if (!StringUtils.isEmpty(srcEntryKey)
                    && !srcEntryKey.equals(srcBillType)) {
                Object entryId = obj.get("entryid");
                currentRow.setEntryEntityKey(srcEntryKey);
                currentRow.setEntryPrimaryKeyValue(entryId);
            }
            listSelectedRows.add(currentRow);
        }
        return listSelectedRows;
    }


    /**
     * 根据源单单id和分录id进行分组
     *
     * @param pushBills 下推生成的目标单
     * @return key => 源单id_源单分录id，源单id与分录id相同时 key = 源单id
     */
    public static Map<String, List<TileDynamicObject>> groupTarBillDataBySrcInfo(ApiProxyInfo apiProxyInfo, List<DynamicObject> pushBills) {
        // qtyEntry stays null when there is no master quantity config, so every instanceof check
        // on it in the helpers is false and they fall back to one tile per link row.
        MainEntityType targetMainType = MetadataServiceHelper.getDataEntityType(apiProxyInfo.getTarBillType());
        ApiProxyAssignConfig masterQtyConfig = apiProxyInfo.getMasterQtyConfig();
        IDataEntityType qtyEntry = null;
        if (masterQtyConfig != null) {
            IDataEntityProperty masterQtyProperty = RowDataModel.findProperty(targetMainType, masterQtyConfig.getTarField());
            qtyEntry = masterQtyProperty.getParent();
        }
        String targetEntryKey = apiProxyInfo.getTarEntryKey();
        Map<String, EntityType> allEntities = targetMainType.getAllEntities();
        EntityType targetEntryEntity = allEntities.get(targetEntryKey);
        // The link entity is the link-entry type whose parent is the target entry. Its rows hold
        // the source bill id in <link>_sbillid and the source entry id in <link>_sid. If several
        // qualify, findAny may return any one of them.
        Optional<EntityType> linkTypeOptional = allEntities.values().stream()
                .filter(p -> p instanceof LinkEntryType && p.getParent().getName().equals(targetEntryKey)).findAny();
        if (!linkTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("{0}找不到{1}的关联表实体配置。", "SCMCMatchUtil_0",
                    "mpscmm-msbd-scmcapi", targetMainType.getDisplayName(), targetEntryEntity.getDisplayName()));
        }
        EntityType linkType = linkTypeOptional.get();
        String linkTypeKey = linkType.getName();
        String linkSrcIdKey = linkTypeKey + "_sbillid";
        String linkEntryIdKey = linkTypeKey + "_sid";
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = new HashMap<>(16);
        for (DynamicObject pushBill : pushBills) {
            // The branch follows the kind of target entity: sub-entry, then entry, otherwise the
            // bill head. Each bill's map is merged into the shared result, so lists under one key
            // gather tiles from several bills.
            if (targetEntryEntity instanceof SubEntryType) {
                // 目标实体是子单据体
                Map<String, List<TileDynamicObject>> subEntryTileData = getSubEntryTileData(targetEntryEntity, linkTypeKey,
                        linkSrcIdKey, linkEntryIdKey, pushBill);
                mergeTileData(billIdEntryIdMap, subEntryTileData);
            } else if (targetEntryEntity instanceof EntryType) {
                // 目标实体是分录
                Map<String, List<TileDynamicObject>> entryTileData = getEntryTileData(qtyEntry, targetEntryKey,
                        linkTypeKey, linkSrcIdKey, linkEntryIdKey, pushBill);
                mergeTileData(billIdEntryIdMap, entryTileData);
            } else {
                // 目标实体是单据头
                Map<String, List<TileDynamicObject>> billHeadTileData = getBillHeadTileData(qtyEntry,
                        linkTypeKey, linkSrcIdKey, linkEntryIdKey, pushBill);
                mergeTileData(billIdEntryIdMap, billHeadTileData);
            }
        }
        return billIdEntryIdMap;
    }

    /**
     * When links sit on the head, every link row of the bill receives all the quantity tiles of
     * that bill. Tiles come from all sub-entry rows under every entry row, from every entry row,
     * or, without a quantity entity, one per link row with the head as its row.
     */
    private static Map<String, List<TileDynamicObject>> getBillHeadTileData(IDataEntityType qtyEntry,
                                                                            String linkTypeKey, String linkSrcIdKey, String linkEntryIdKey, DynamicObject pushBill) {
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = new HashMap<>(16);
        if (qtyEntry instanceof SubEntryType) {
            String qtyEntryKey = qtyEntry.getName();
            // 父实体必须是分录
            IDataEntityType parent = qtyEntry.getParent();
            String entryKey = parent.getName();
            DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(entryKey);
            List<TileDynamicObject> subTileDyObjList = new ArrayList<>(16);
            for (DynamicObject entry : entryCollection) {
                DynamicObjectCollection qtyEntryCollection = entry.getDynamicObjectCollection(qtyEntryKey);
                // Entry rows with no sub-entry rows add no tiles.
                if (qtyEntryCollection.isEmpty()) {
                    continue;
                }
                List<TileDynamicObject> subTileDyObjs = batchGetEntryTileData(pushBill, qtyEntryCollection);
                subTileDyObjList.addAll(subTileDyObjs);
            }
            DynamicObjectCollection linkCollection = pushBill.getDynamicObjectCollection(linkTypeKey);
            for (DynamicObject linkData : linkCollection) {
                String key = getLinkKey(linkData, linkSrcIdKey, linkEntryIdKey);
                // The same tile list is appended under every link key. With 2 link rows and 3
                // quantity rows, both keys receive the same 3 tile instances.
                List<TileDynamicObject> tileDynamicObjects = billIdEntryIdMap.computeIfAbsent(key, p -> new ArrayList<>(8));
                tileDynamicObjects.addAll(subTileDyObjList);
            }
        } else if (qtyEntry instanceof EntryType) {
            String qtyEntryKey = qtyEntry.getName();
            DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(qtyEntryKey);
            List<TileDynamicObject> entryTileDyObjs = batchGetEntryTileData(pushBill, entryCollection);
            // 父数据包
            DynamicObjectCollection linkCollection = pushBill.getDynamicObjectCollection(linkTypeKey);
            for (DynamicObject linkData : linkCollection) {
                String key = getLinkKey(linkData, linkSrcIdKey, linkEntryIdKey);
                List<TileDynamicObject> tileDynamicObjects = billIdEntryIdMap.computeIfAbsent(key, p -> new ArrayList<>(8));
                tileDynamicObjects.addAll(entryTileDyObjs);
            }
        } else {
            Map<String, List<TileDynamicObject>> linkDataMap = getLinkDataMap(pushBill, pushBill,
                    linkTypeKey, linkSrcIdKey, linkEntryIdKey);
            billIdEntryIdMap.putAll(linkDataMap);
        }
        return billIdEntryIdMap;
    }


    /**
     * 将目标单数据按源单行封装到对应的任务参数中
     */
    public static void setTaskTarData(Map<String, List<TileDynamicObject>> billIdEntryIdMap,
                                      Map<Long, ScmcApiParamInfo> taskIdToParamInfoMap) {
        // Tasks with no push-down rows are skipped. The key is the primary key, plus "_" and the
        // entry key value whenever an entry entity key is set. A key absent from the map yields
        // null, which is passed on as is.
        for (Map.Entry<Long, ScmcApiParamInfo> scmcApiInfoEntry : taskIdToParamInfoMap.entrySet()) {
            ScmcApiParamInfo scmcApiParamInfo = scmcApiInfoEntry.getValue();
            List<ListSelectedRow> pushDownRows = scmcApiParamInfo.getPushDownRows();
            if (pushDownRows == null || pushDownRows.isEmpty()) {
                continue;
            }
            for (ListSelectedRow listSelectedRow : pushDownRows) {
                StringBuilder uniqueKey = new StringBuilder();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                uniqueKey.append(primaryKeyValue);
                String entryEntityKey = listSelectedRow.getEntryEntityKey();
                if (StringUtils.isNotEmpty(entryEntityKey)) {
                    Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                    uniqueKey.append("_").append(entryPrimaryKeyValue);
                }
                List<TileDynamicObject> tileDynamicObjects = billIdEntryIdMap.get(uniqueKey.toString());
                scmcApiParamInfo.addTarBillObjList(tileDynamicObjects);
            }
        }
    }

    /**
     * Links sit on each target entry row. With quantities in a sub-entry, each link row of an
     * entry row gets tiles for that row's sub-entry rows; otherwise each link row gets one tile
     * pairing the bill with that entry row.
     */
    private static Map<String, List<TileDynamicObject>> getEntryTileData(IDataEntityType qtyEntry,
                                                                         String targetEntryKey, String linkTypeKey, String linkSrcIdKey,
                                                                         String linkEntryIdKey, DynamicObject pushBill) {
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = new HashMap<>(16);
        if (qtyEntry instanceof SubEntryType) {
            String qtyEntryKey = qtyEntry.getName();
            DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(targetEntryKey);
            for (DynamicObject entry : entryCollection) {
                DynamicObjectCollection linkCollection = entry.getDynamicObjectCollection(linkTypeKey);
                DynamicObjectCollection qtyEntryCollection = entry.getDynamicObjectCollection(qtyEntryKey);
                // An entry row without sub-entry rows is skipped before its link rows are read, so
                // those link rows produce no key at all.
                if (qtyEntryCollection.isEmpty()) {
                    continue;
                }
                List<TileDynamicObject> subTileDyObjs = batchGetEntryTileData(pushBill, qtyEntryCollection);
                for (DynamicObject linkData : linkCollection) {
                    String key = getLinkKey(linkData, linkSrcIdKey, linkEntryIdKey);
                    List<TileDynamicObject> tileDynamicObjects = billIdEntryIdMap.computeIfAbsent(key, p -> new ArrayList<>(8));
                    tileDynamicObjects.addAll(subTileDyObjs);
                }
            }
        } else {
            DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(targetEntryKey);
            for (DynamicObject entry : entryCollection) {
                Map<String, List<TileDynamicObject>> linkDataMap = getLinkDataMap(pushBill, entry,
                        linkTypeKey, linkSrcIdKey, linkEntryIdKey);
                mergeTileData(billIdEntryIdMap, linkDataMap);
            }
        }
        return billIdEntryIdMap;
    }

    private static List<TileDynamicObject> batchGetEntryTileData(DynamicObject pushBill,
                                                                 DynamicObjectCollection qtyEntryCollection) {
        List<TileDynamicObject> subTileDyObjs = new ArrayList<>();
        // 批量为数量所在分录行获取ID
        long[] ids = DB.genGlobalLongIds(qtyEntryCollection.size());
        int i = 0;
        for (DynamicObject qtyEntryData : qtyEntryCollection) {
            subTileDyObjs.add(new TileDynamicObject(pushBill, qtyEntryData, ids[i]));
            i++;
        }
        return subTileDyObjs;
    }

    /**
     * 子单据体数据
     */
    private static Map<String, List<TileDynamicObject>> getSubEntryTileData(EntityType subEntryEntity, String linkTypeName,
                                                                            String linkSrcIdKey, String linkEntryIdKey, DynamicObject pushBill) {
        // Walks every row of the parent entry and, inside it, every sub-entry row. Link rows are
        // read from each sub-entry row, and that sub-entry row becomes the tile's row.
        String subEntryEntityKey = subEntryEntity.getName();
        IDataEntityType entryParent = subEntryEntity.getParent();
        String entryKey = entryParent.getName();
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = new HashMap<>(16);
        DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entryCollection) {
            DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection(subEntryEntityKey);
            for (DynamicObject subEntry : subEntryColl) {
                // 子单据体
                Map<String, List<TileDynamicObject>> linkDataMap = getLinkDataMap(pushBill, subEntry,
                        linkTypeName, linkSrcIdKey, linkEntryIdKey);
                mergeTileData(billIdEntryIdMap, linkDataMap);
            }
        }
        return billIdEntryIdMap;
    }


    /**
     * The key of a link row: the source bill id, plus "_entryId" only when the entry id differs
     * from the bill id.
     */
    private static String getLinkKey(DynamicObject linkData, String linkSrcIdKey, String linkEntryIdKey) {
        // Bill id "100" with entry id "100" gives "100"; bill id "100" with entry id "205" gives
        // "100_205".
        String srcId = linkData.getString(linkSrcIdKey);
        String srcEntryId = linkData.getString(linkEntryIdKey);
        String key = srcId;
        if (!srcId.equals(srcEntryId)) {
            key += "_" + srcEntryId;
        }
        return key;
    }

    /**
     * Appends each list of the source map to the list under the same key in the target map.
     */
    private static void mergeTileData(Map<String, List<TileDynamicObject>> billIdEntryIdMap,
                                      Map<String, List<TileDynamicObject>> tileData) {
        // Lists from later maps are appended to an existing list, never replace it.
        tileData.forEach((k, v) -> billIdEntryIdMap.computeIfAbsent(k, p -> new ArrayList<>(8)).addAll(v));
    }

    /**
     * In the bill-head case headObj and linkParentObj are the same object. Each link row gets its
     * own tile with a fresh global id, so two link rows with the same key yield two tiles in one
     * list.
     */
    private static Map<String, List<TileDynamicObject>> getLinkDataMap(DynamicObject headObj, DynamicObject linkParentObj,
                                                                       String linkTypeKey, String linkSrcIdKey, String linkEntryIdKey) {
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = new HashMap<>(16);
        DynamicObjectCollection linkCollection = linkParentObj.getDynamicObjectCollection(linkTypeKey);
        // One tile per link row, keyed by its source bill and entry.
        for (DynamicObject linkData : linkCollection) {
            String key = getLinkKey(linkData, linkSrcIdKey, linkEntryIdKey);
            List<TileDynamicObject> tileDynamicObjects = billIdEntryIdMap.computeIfAbsent(key, p -> new ArrayList<>(8));
            tileDynamicObjects.add(new TileDynamicObject(headObj, linkParentObj, DB.genGlobalLongId()));
        }
        return billIdEntryIdMap;
    }
}
