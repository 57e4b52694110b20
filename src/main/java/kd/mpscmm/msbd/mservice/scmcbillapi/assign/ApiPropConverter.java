/*
 * Writes API parameter values into a flattened bill object according to per-field assignment
 * configs. setValues walks the configs: cover-type entries go through setValue, while sum and sub
 * entries add to or subtract from the field's current BigDecimal. setValue falls back to the
 * config's default and then resolves the raw value by the target property's type (flex,
 * multi-select base data, multi-class base data or base data) before writing it. Base data lookups
 * read the caches on SCMCApiContext by entity id and key. When a value is taken as a primary key,
 * the new id-only object is put into the cache, so later calls with the same key reuse it.
 * Failures during resolution other than KDBizException are logged and rethrown as KDBizException
 * carrying the target field key.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCApiContext;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.AssignTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileApiParams;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

import org.apache.commons.lang3.math.NumberUtils;

public class ApiPropConverter {
    private final static Log log = LogFactory.getLog(ApiPropConverter.class);

    /**
     * A config whose assign type is none of cover, sum or sub is skipped, and its target field
     * keeps its value. The API value is read under the config's target field key, so the params
     * and the bill object must use the same field keys.
     */
    public static void setValues(SCMCApiContext context,
                           Map<String, ApiProxyAssignConfig> assignTarBillConfMap,
                           TileDynamicObject billTileObject,
                           TileApiParams tileApiParams){
        for (ApiProxyAssignConfig assignConfig : assignTarBillConfMap.values()) {
            String entryParamAssignType = assignConfig.getAssignType();
            String tarField = assignConfig.getTarField();
            Object apiValue = tileApiParams.getPropValue(tarField);

            // 基础字段赋值要根据赋值方式，显得复杂一些
            if (AssignTypeEnum.COVER.getType().equals(entryParamAssignType)) {
                setValue(context,billTileObject,tileApiParams,assignConfig,apiValue);
                continue;
            }

            // 累加
            if (AssignTypeEnum.SUM.getType().equals(entryParamAssignType)) {
                // The API value must be a BigDecimal or null. Null counts as zero, and so does a
                // missing current value. Example: current 10 and API 3 with negation set gives 10
                // + (-3) = 7.
                BigDecimal  apiParamVal = Optional.ofNullable((BigDecimal) apiValue).orElse(BigDecimal.ZERO);
                BigDecimal  oldVal = billTileObject.getPropValue(tarField, BigDecimal.ZERO);
                if(assignConfig.isNegation()){
                    apiParamVal = apiParamVal.negate();
                }
                BigDecimal tarVal = oldVal.add(apiParamVal);
                billTileObject.setPropValue(tarField,tarVal);
                continue;
            }

            // 累减
            if (AssignTypeEnum.SUB.getType().equals(entryParamAssignType)) {
                // This works like sum but subtracts. Example: current 10 and API 3 with negation
                // set gives 10 - (-3) = 13.
                BigDecimal  apiParamVal = Optional.ofNullable((BigDecimal) apiValue).orElse(BigDecimal.ZERO);
                BigDecimal  oldVal = billTileObject.getPropValue(tarField, BigDecimal.ZERO);
                if(assignConfig.isNegation()){
                    apiParamVal = apiParamVal.negate();
                }
                BigDecimal tarVal = oldVal.subtract(apiParamVal);
                billTileObject.setPropValue(tarField,tarVal);
            }
        }
    }

    /**
     * Resolves propValue for the property found under the config's target field and writes it. The
     * method returns without writing when both the value and the default are empty, when the value
     * is still blank, or when resolution yields null. For any other property type the raw value is
     * written as it is.
     */
    public static void setValue(SCMCApiContext context,TileDynamicObject tileDynamicObject,
                                TileApiParams tileApiParams,
                                ApiProxyAssignConfig apiProxyAssignConfig, Object propValue){
        // 参数为空时
        if(StringUtils.isBlank(propValue)){
            // 设置默认值，如果默认值不为空
            String defaultValue = apiProxyAssignConfig.getDefaultValue();
            // 若默认值为空，无法设置赋值啊
            if(StringUtils.isEmpty(apiProxyAssignConfig.getDefaultValue())){
                // With an empty default the field keeps its current value, and no error is raised.
                return;
            }
            propValue = defaultValue;
        }
        // 目标中字段名称
        String tarFieldKey = apiProxyAssignConfig.getTarField();
        // 参数类型
        String paramType = apiProxyAssignConfig.getParamType();

        IDataEntityProperty property = tileDynamicObject.findProperty(tarFieldKey);
        // 参数值为空时，或者转为实际值为空
        if(StringUtils.isBlank(propValue)){
            log.error("参数类型：{}，目标单字段名称：{}，参数值转为实际值为空", paramType,tarFieldKey);
            return;
        }
        try{
            if(property instanceof FlexProp){
                propValue = getFlexPropValue(context, tileDynamicObject, propValue, (FlexProp) property);
            }else if(property instanceof MulBasedataProp){
                propValue = getMulBaseDataValue(tileDynamicObject, context, tarFieldKey, propValue, property);
            }else if(property instanceof ItemClassProp){
                // 多类别 先取类别 然后取 真正的基础资料
                propValue = getItemClassValue(context, tileDynamicObject, tileApiParams, tarFieldKey, propValue, property);
            }else if(property instanceof BasedataProp){
                propValue = getBaseDataValue(context, tarFieldKey, propValue, property);
            }
        }catch (KDBizException kdBizException){
            throw kdBizException;
        }catch (Exception e){
            log.error("字段{}赋值发生异常:", apiProxyAssignConfig.getTarField(), e);
            throw new KDBizException(ResManager.loadKDString("字段”{0}“赋值发生异常：{1}", "ApiPropConverter_4", "mpscmm-msbd-scmcapi", new Object[]{apiProxyAssignConfig.getTarField(), e.getMessage()}));
        }
        // A null result leaves the field's current value in place.
        if (null == propValue) {
            return;
        }
        tileDynamicObject.setPropValue(tarFieldKey, propValue);
    }

    /**
     * Rebuilds the rows of the field's existing multi-select collection in place and returns that
     * same collection. The segment after the last dot decides how the value is read. For example,
     * target "entry.supplier.id" gives "id", so the values are taken as primary keys. Target
     * "entry.supplier.number" gives "number", so the values are looked up in the context cache.
     */
    private static Object getMulBaseDataValue(TileDynamicObject tileDynamicObject,
                                              SCMCApiContext context,
                                              String propName,
                                              Object propValue,
                                              IDataEntityProperty property) {
        MulBasedataProp baseDataProp = (MulBasedataProp) property;
        // 多选基础资料 要根据固定字段 id 然后设置值 或者根据参数配置提供的字段查询
        String baseEntityId = baseDataProp.getBaseEntityId();
        DynamicObjectCollection mulBaseDataColl = tileDynamicObject.getPropValue(propName);

        // 可能是子字段，取出真正字段名
        int lastIndexOf = propName.lastIndexOf(".");
        String lastKey = propName.substring(lastIndexOf + 1);
        List<DynamicObject> baseDataList;
        // 是id 或者等同于字段 特殊处理
        if(lastKey.equals(property.getName()) || lastKey.equals("id")){
            // id 特殊处理
            baseDataList = buildMulBaseDataWithId(propValue, baseEntityId, mulBaseDataColl);

        }else {
            // 根据参数提供的字段构建
            baseDataList = buildMulBaseData(context, propValue, baseDataProp, mulBaseDataColl, lastKey);
        }
        // 清空老数据 并设置新数据
        if(!baseDataList.isEmpty()){
            mulBaseDataColl.clear();
            mulBaseDataColl.addAll(baseDataList);
        }
        return mulBaseDataColl;
    }

    /**
     * Builds one row per value without reading the database. Each row's fbasedataid holds a new
     * object of the base entity with only its id set. NumberUtils.toLong turns an unparsable value
     * into 0, and a null element in a list throws on toString.
     */
    private static List<DynamicObject> buildMulBaseDataWithId(Object propValue, String baseEntityId, DynamicObjectCollection mulBaseDataColl){
        List<DynamicObject> baseDataList = new ArrayList<>(8);
        if(propValue instanceof List){
            List<Object> valList = (List<Object>) propValue;
            for (Object val : valList) {
                DynamicObject bdData = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                bdData.set("id", NumberUtils.toLong(val.toString()));
                DynamicObject newRow = new DynamicObject(mulBaseDataColl.getDynamicObjectType());
                newRow.set("fbasedataid",bdData);
                baseDataList.add(newRow);
            }
        }else{
            DynamicObject bdData = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
            bdData.set("id", NumberUtils.toLong(propValue.toString()));
            DynamicObject newRow = new DynamicObject(mulBaseDataColl.getDynamicObjectType());
            newRow.set("fbasedataid",bdData);
            baseDataList.add(newRow);
        }
        return baseDataList;
    }

    /**
     * Values are looked up in the context's base data cache for the entity, so that cache must
     * already hold them under the API values as keys. A missing entry stops the call with an error
     * naming the field, the search key and the value. A single value is cast to String before the
     * lookup.
     */
    private static List<DynamicObject> buildMulBaseData(SCMCApiContext context, Object propValue, MulBasedataProp baseDataProp, DynamicObjectCollection mulBaseDataColl,String searchKey) {
        String baseEntityId = baseDataProp.getBaseEntityId();
        Map<String, DynamicObject> bdCache = context.getBdCache(baseEntityId);

        List<DynamicObject> baseDataList = new ArrayList<>(8);
        if(propValue instanceof List){
            List<Object> valList = (List<Object>) propValue;
            for (Object apiVal : valList) {
                DynamicObject bdObj = bdCache.get(apiVal);
                if(bdObj == null){
                    throw new KDBizException(ResManager.loadKDString("多选基础资料“{0}”通过{1}={2}找不到启用的数据。", "ApiPropConverter_0", "mpscmm-msbd-scmcapi", new Object[]{baseDataProp.getDisplayName(), searchKey, apiVal}));
                }
                DynamicObject newRow = new DynamicObject(mulBaseDataColl.getDynamicObjectType());
                newRow.set("fbasedataid",bdObj);
                baseDataList.add(newRow);
            }
        }else{
            DynamicObject bdDy = context.getBdCache(baseEntityId, (String) propValue);
            if(bdDy == null){
                throw new KDBizException(ResManager.loadKDString("多选基础资料“{0}”通过{1}={2}找不到启用的数据。", "ApiPropConverter_0", "mpscmm-msbd-scmcapi", new Object[]{baseDataProp.getDisplayName(), searchKey, propValue}));
            }
            DynamicObject newRow = new DynamicObject(mulBaseDataColl.getDynamicObjectType());
            newRow.set("fbasedataid",bdDy);
            baseDataList.add(newRow);
        }
        return baseDataList;
    }

    /**
     * Returns the cached base data object for the value when there is one. Otherwise a target is
     * accepted only if it ends in the property name or "id". In that case the value is parsed as a
     * long id and wrapped in a new id-only object, which is cached under the same key so repeated
     * values share one object. Any other search key without a cache hit is an error.
     */
    private static Object getBaseDataValue(SCMCApiContext context,
                                           String propName,
                                           Object propValue,
                                           IDataEntityProperty property) {
        BasedataProp basedataProp = (BasedataProp) property;
        // 基础资料 先取缓存，缓存中没有时按 id 构建
        String baseEntityId = basedataProp.getBaseEntityId();

        String cacheKey = (String) propValue;
        Object realVal = null;
        DynamicObject cacheObj = context.getBdCache(baseEntityId,cacheKey);
        if (cacheObj != null) {
            realVal = cacheObj;
        }else {
            // 可能是子字段，取出真正字段名
            int lastIndexOf = propName.lastIndexOf(".");
            String lastKey = propName.substring(lastIndexOf + 1);
            // 不是id 也不等同于字段时 找不到数据
            if(!lastKey.equals(property.getName()) && !lastKey.equals("id")){
                throw new KDBizException(ResManager.loadKDString("基础资料“{0}”通过{1}={2}找不到启用的数据。", "ApiPropConverter_3", "mpscmm-msbd-scmcapi", new Object[]{basedataProp.getDisplayName(), lastKey, propValue}));
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
            dynamicObject.set("id", NumberUtils.toLong(propValue.toString()));
            realVal = dynamicObject;
            context.setBdCache(baseEntityId, cacheKey, dynamicObject);
        }

        return realVal;
    }

    /**
     * Multi-class base data needs its entity type first. The type comes from the API params when a
     * config's target field contains the type field key; otherwise it comes from the type field's
     * current value on the bill. A blank type raises an error showing the type field's caption, or
     * its key when the caption is blank. The value is then resolved like plain base data, but
     * against the cache of the chosen type.
     */
    private static Object getItemClassValue(SCMCApiContext context,
                                            TileDynamicObject tileDynamicObject,
                                            TileApiParams tileApiParams,
                                            String propName, Object propValue, IDataEntityProperty property) {
        // 先获取基础资料类型
        ItemClassProp itemClassProp = (ItemClassProp) property;
        String itemTypeFldKey = itemClassProp.getTypePropName();
        // 然后根据字段key，找到参数中的配置
        Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = context.getApiProxyInfo().getTarBillAssignConfMap();
        ApiProxyAssignConfig itemTypeAssignConfig = null;
        for (ApiProxyAssignConfig value : tarBillAssignConfMap.values()) {
            // This is a substring test, and the first match in the map's iteration order wins.
            // Targets that only contain the key inside a longer name therefore match too.
            if (value.getTarField().contains(itemTypeFldKey)) {
                itemTypeAssignConfig = value;
                break;
            }
        }
        String entityNumber = null;
        // 参数值中有，就取参数值的
        if (itemTypeAssignConfig != null) {
            entityNumber = (String) tileApiParams.getPropValue(itemTypeAssignConfig.getTarField());
        } else {
            // 参数值中没有，就取单据中的
            entityNumber = tileDynamicObject.getPropValue(itemTypeFldKey);
        }
        BasedataEntityType bdType = null;
        if (StringUtils.isNotBlank(entityNumber)) {
            bdType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        } else {
            ItemClassTypeProp typeProp = (ItemClassTypeProp) tileDynamicObject.findProperty(itemTypeFldKey);
            String typeCaption = typeProp.getDisplayName().toString();
            throw new KDBizException(ResManager.loadKDString("多类别基础资料类型字段“{0}”未录入。", "ApiPropConverter_1", "mpscmm-msbd-scmcapi", new Object[]{StringUtils.isNotBlank(typeCaption) ? typeCaption : itemTypeFldKey}));
        }
        // The type's name serves as the base entity id, both for the cache and for building
        // id-only objects.
        String baseEntityId = bdType.getName();

        String cacheKey = (String) propValue;
        Object realVal = null;
        DynamicObject cacheObj = context.getBdCache(baseEntityId, cacheKey);
        if (cacheObj != null) {
            realVal = cacheObj;
        }else {
            // 可能是子字段，取出真正字段名
            int lastIndexOf = propName.lastIndexOf(".");
            String lastKey = propName.substring(lastIndexOf + 1);
            if(!lastKey.equals(property.getName()) && !lastKey.equals("id")){
                throw new KDBizException(ResManager.loadKDString("多类别基础资料“{0}”通过{1}={2}找不到启用的数据。", "ApiPropConverter_2", "mpscmm-msbd-scmcapi", new Object[]{itemClassProp.getDisplayName(), lastKey, propValue}));
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
            dynamicObject.set("id", NumberUtils.toLong(propValue.toString()));
            realVal = dynamicObject;
            context.setBdCache(baseEntityId, cacheKey, dynamicObject);
        }

        return realVal;
    }

    /**
     * Only a Map is treated as a structured flex value, and it goes to a new ApiFlexValueReader
     * bound to this bill object. Any other value is written unchanged.
     */
    private static Object getFlexPropValue(SCMCApiContext context, TileDynamicObject tileDynamicObject, Object propValue, FlexProp property) {
        if (!(propValue instanceof Map)) {
            return propValue;
        }
        FlexProp flexProp = property;
        return new ApiFlexValueReader(context,tileDynamicObject).getFlexValue(flexProp, propValue);
    }
}
