/*
 * Builds a cache of base-data lookups before the API objects are put together. First, the
 * target-bill assignment configs are resolved against the target bill's metadata, and only
 * base-data, multi-select base-data and item-class type fields are kept. Next, the incoming
 * parameter maps are scanned to collect every supplied value, grouped by base-data entity and
 * lookup field. Last, one query per group fetches the matching ids and stores them in the shared
 * SCMCApiContext. The three steps must run in that order because each one reads the map filled by
 * the step before it.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCApiContext;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.BaseDataQueryInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ScmcApiParamInfo;

public class BaseDataPrepare {
    private static final Log log = LogFactory.getLog(BaseDataPrepare.class);

    /**
     * Shared context: it supplies the API proxy configuration and receives the cached base-data
     * objects through setBdCache.
     */
    private SCMCApiContext scmcApiContext;

    /**
     * Parameter sets whose head and entry maps are scanned for lookup values.
     */
    private Collection<ScmcApiParamInfo> scmcApiParamInfoList;

    /**
     * Filled by initBaseDataPropConfig and read by initBaseDataQueryInfoMap; maps each kept
     * assignment config to its resolved target-bill property.
     */
    private Map<ApiProxyAssignConfig, DynamicProperty> baseDataConfigMap = new HashMap<>(16);

    /**
     * Query groups keyed by entity id joined directly to the lookup field name, e.g. entity E1 and
     * field number give the key E1number, so all values for one entity and field end up in a
     * single query.
     */
    private Map<String, BaseDataQueryInfo> entityQueryInfoMap = new HashMap<>(16);

    public BaseDataPrepare(SCMCApiContext apiPropConvertContext, Collection<ScmcApiParamInfo> paramInfoList) {
        this.scmcApiContext = apiPropConvertContext;
        this.scmcApiParamInfoList = paramInfoList;
    }

    /**
     * Call once after construction; the maps are never cleared, so a second call would scan into
     * the same groups again.
     */
    public void parseAndCache() {
        try {
            this.initBaseDataPropConfig();

            this.initBaseDataQueryInfoMap();

            this.loadBaseDataAndCache();
        } catch (Exception e) {
            //基础资料缓存的处理失败，不影响后续正常的流程，只是说，在后续拼装API对象时，db查询，每次可能都是需要走db的。
            log.error("BaseDataPrepare.parseAndCache基础资料缓存时发生异常：", e);
        }

    }

    /**
     * 获取参数中基础资料字段的查询信息
     */
    private void initBaseDataQueryInfoMap() {
        for (Map.Entry<ApiProxyAssignConfig, DynamicProperty> assignConfigPropertyEntry : baseDataConfigMap.entrySet()) {
            DynamicProperty property = assignConfigPropertyEntry.getValue();
            ApiProxyAssignConfig assignConfig = assignConfigPropertyEntry.getKey();
            // Type fields are kept in the config map only so that getItemClassPropApiValue can
            // find the config that holds the entity name for an item-class field; they are not
            // queried themselves.
            if(property instanceof ItemClassTypeProp){
                continue;
            }else if (property instanceof ItemClassProp) {
                this.getItemClassPropApiValue((ItemClassProp)property, assignConfig);
                continue;
            }else{
                // What remains are base-data and multi-select base-data fields, whose entity id
                // comes from the metadata.
                this.getBaseDataPropApiValue(assignConfig, property);
            }

        }

    }


    /**
     * 基于API参数 获取基础资料字段清单
     */
    private void initBaseDataPropConfig() {
        // 获取api方案的目标单赋值配置
        Map<String, ApiProxyAssignConfig> matchTarBillConfMap = this.scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
        // 目标API对象（单据对象）
        MainEntityType tarDataEntityType = MetadataServiceHelper.getDataEntityType(this.scmcApiContext.getApiProxyInfo().getTarBillType());
        // 基础资料字段，可能是文本字段映射 基础字段，也可能是配置类、项目类（分支）字段
        for (ApiProxyAssignConfig apiProxyAssignConfig : matchTarBillConfMap.values()) {
            // Resolves the dotted target field against the target bill type; the kind of property
            // returned decides whether the config is kept.
            DynamicProperty property = RowDataModel.findProperty(tarDataEntityType, apiProxyAssignConfig.getTarField());
            if(property instanceof FlexProp){
                continue;
            }else if(property instanceof BasedataProp
                    ||property instanceof MulBasedataProp
                    ||property instanceof ItemClassTypeProp){
                // Only these property kinds are kept; a config whose field resolves to any other
                // property, or to none, is left out of the cache.
                this.baseDataConfigMap.put(apiProxyAssignConfig, property);
            }

        }
    }

    /**
     * 加载基础资料数据
     */
    private void loadBaseDataAndCache() {

        for (Map.Entry<String, BaseDataQueryInfo> baseDataQueryInfoEntry : entityQueryInfoMap.entrySet()) {

            BaseDataQueryInfo baseDataQueryInfo = baseDataQueryInfoEntry.getValue();
            String baseEntityId = baseDataQueryInfo.getEntityName();
            // The cast expects every grouped name to be a base-data entity; for item-class fields
            // that name is the value passed for the type field.
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseEntityId);
            String forbidStatusKey = basedataEntityType.getForbidStatus();

            String searchKey = baseDataQueryInfo.getSearchKey();
            QFilter qFilter = new QFilter(searchKey, "in", baseDataQueryInfo.getSearchValueSet());
            // The forbid-status condition is added only when the entity defines such a field and
            // that field is stored in the database; rows whose value is "0" are then left out.
            if (StringUtils.isNotBlank(forbidStatusKey) && !basedataEntityType.getProperty(forbidStatusKey).isDbIgnore()) {
                qFilter.and(forbidStatusKey, "!=", "0");
            }
            // Only id and the lookup field are read, because that is all the cache entry needs.
            DynamicObjectCollection queryBdColl = QueryServiceHelper.query(baseEntityId,
                    "id," + searchKey, qFilter.toArray());
            for (DynamicObject bdData : queryBdColl) {
                String searchKeyVal = bdData.getString(searchKey);
                // A new empty object of the entity type, carrying only the id, is cached under the
                // entity id and the lookup value read from the row.
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                newDynamicObject.set("id", bdData.get("id"));
                scmcApiContext.setBdCache(baseEntityId, searchKeyVal, newDynamicObject);
            }

        }

    }


    /**
     * 获取配置类或项目类字段对应各参数的值
     */
    private void getItemClassPropApiValue(ItemClassProp property, ApiProxyAssignConfig assignConfig) {
        // 参数名部分包含 字段“编码”，“名称”,得到对应字段
        String propName = assignConfig.getTarField();
        // The lookup field is the last dot-separated segment of the target field, e.g.
        // material.number gives number; a name without a dot is used whole. Configs ending in id
        // are not grouped for a query.
        int lastIndexOf = propName.lastIndexOf(".");
        String lastKey = propName.substring(lastIndexOf + 1);
        if (lastKey.equals("id")) {
            return;
        }
        // 查找对应类型字段的赋值配置
        String typePropName = property.getTypePropName();
        // The type field's config is found by substring match on its target field, so the first
        // match in HashMap iteration order is used when several target fields contain the type
        // property name.
        Optional<ApiProxyAssignConfig> first =
                baseDataConfigMap.keySet().stream().filter(p -> p.getTarField().contains(typePropName)).findFirst();
        if (!first.isPresent()) {
            return;
        }
        // For each parameter set, the type field's value in the same row, or in the head, names
        // the base-data entity that the item-class value is looked up in.
        for (ScmcApiParamInfo scmcApiParamInfo : scmcApiParamInfoList) {
            Map<String, Object> billHeadInfo = scmcApiParamInfo.getBillHeadInfo();
            Map<String, List<Map<String, Object>>> entryBillInfo = scmcApiParamInfo.getEntryBillInfo();

            IDataEntityType parent = property.getParent();
            ApiProxyAssignConfig typePropConfig = first.get();
            // 是否是单据体
            if (parent instanceof EntryType) {
                String entryName = parent.getName();
                // 分录体 判断是否为子分录
                if (parent instanceof SubEntryType) {
                    // Sub-entry rows are stored under the entry name and the sub-entry name joined
                    // by a dot, e.g. entry.subentry, which is the key format used by
                    // entryBillInfo.
                    IDataEntityType entryEntity = parent.getParent();
                    String entryKey = entryEntity.getName();
                    entryName = entryKey + "." + parent.getName();
                }
                List<Map<String, Object>> entryList = entryBillInfo.get(entryName);
                // 单据体可能为空
                if (entryList == null) {
                    continue;
                }
                for (Map<String, Object> entryData : entryList) {
                    // Rows with an empty type value are skipped, since without it the entity to
                    // query is unknown.
                    Object typePropVal = entryData.get(typePropConfig.getTarField());
                    if (ObjectUtils.isEmpty(typePropVal)) {
                        continue;
                    }
                    Object apiValue = entryData.get(assignConfig.getTarField());
                    // 不同基础资料加同样的编码时，有可能会出现问题
                    String uniqueKey = typePropVal + lastKey;
                    BaseDataQueryInfo baseDataQueryInfo =
                            entityQueryInfoMap.computeIfAbsent(uniqueKey, k -> new BaseDataQueryInfo());
                    baseDataQueryInfo.setSearchKey(lastKey);
                    // The type value must be a String; any other type fails the cast, and
                    // parseAndCache's catch then abandons the whole cache build.
                    baseDataQueryInfo.setEntityName((String) typePropVal);
                    baseDataQueryInfo.addSearchValue(apiValue);
                }
            } else {
                // Head-level item-class field: the type value and the search value are both read
                // from the head map.
                Object typePropVal = billHeadInfo.get(typePropConfig.getTarField());
                if (ObjectUtils.isEmpty(typePropVal)) {
                    continue;
                }
                Object apiValue = billHeadInfo.get(assignConfig.getTarField());
                String uniqueKey = typePropVal + lastKey;
                BaseDataQueryInfo baseDataQueryInfo =
                        entityQueryInfoMap.computeIfAbsent(uniqueKey, k -> new BaseDataQueryInfo());
                baseDataQueryInfo.setSearchKey(lastKey);
                baseDataQueryInfo.setEntityName((String) typePropVal);
                baseDataQueryInfo.addSearchValue(apiValue);
            }



        }


    }

    /**
     * 获取基础资料、多选基础资料字段各参数的值
     */
    private void getBaseDataPropApiValue(ApiProxyAssignConfig assignConfig, DynamicProperty property) {
        // 参数名部分包含 字段“编码”，“名称”,得到对应字段
        String propName = assignConfig.getTarField();

        int lastIndexOf = propName.lastIndexOf(".");
        String lastKey = propName.substring(lastIndexOf + 1);
        if (lastKey.equals("id")) {
            return;
        }
        for (ScmcApiParamInfo scmcApiParamInfo : scmcApiParamInfoList) {
            Map<String, Object> billHeadInfo = scmcApiParamInfo.getBillHeadInfo();
            Map<String, List<Map<String, Object>>> entryBillInfo = scmcApiParamInfo.getEntryBillInfo();

            String baseEntityId = "";
            // The entity id comes from the property metadata, so unlike item-class fields, every
            // value of this field goes into one group.
            if(property instanceof BasedataProp){
                baseEntityId = ((BasedataProp) property).getBaseEntityId();
            }else if(property instanceof MulBasedataProp){
                baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            }

            IDataEntityType parent = property.getParent();
            //API值
            String uniqueKey = baseEntityId + lastKey;
            // The group is created and named before any rows are read, so it exists even when the
            // entry list is absent and no value is added to it.
            BaseDataQueryInfo baseDataQueryInfo =
                    entityQueryInfoMap.computeIfAbsent(uniqueKey, k -> new BaseDataQueryInfo());

            baseDataQueryInfo.setSearchKey(lastKey);
            baseDataQueryInfo.setEntityName(baseEntityId);
            if (parent instanceof EntryType) {
                String entryName = parent.getName();
                // 分录体 判断是否为子分录
                if (parent instanceof SubEntryType) {
                    IDataEntityType entryEntity = parent.getParent();
                    String entryKey = entryEntity.getName();
                    entryName = entryKey + "." + parent.getName();
                }
                List<Map<String, Object>> entryList = entryBillInfo.get(entryName);
                // 单据体可能为空
                if (entryList == null) {
                    continue;
                }
                for (Map<String, Object> entryData : entryList) {
                    // Each row's value is added as read, with no empty check here.
                    Object apiValue = entryData.get(assignConfig.getTarField());
                    baseDataQueryInfo.addSearchValue(apiValue);
                }
            } else {
                Object apiValue = billHeadInfo.get(assignConfig.getTarField());
                baseDataQueryInfo.addSearchValue(apiValue);
            }
        }
    }


}
