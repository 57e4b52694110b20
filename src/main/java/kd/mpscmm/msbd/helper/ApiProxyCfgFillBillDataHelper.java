/*
 * Fills the "tarparamexample" column of each "assignentry" row with a sample value taken from a
 * bill the user picked in a popup list. fillBillData reads the picked id from the close callback
 * and loads that bill by the target entity's number. It then resolves each row's field key to a
 * property and reads the value from the header, or from row 0 of the owning entry or subentry.
 * Flex values go through resolutionFlexValueToText and all others through resolveExampleData, and
 * an empty result falls back to the default text for the row's parameter type.
 */
package kd.mpscmm.msbd.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.enums.TargetEntryParamTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCApiContext;
import kd.mpscmm.msbd.mservice.scmcbillapi.assign.ApiFlexValueReader;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 单据数据填充帮助类
 */
public class ApiProxyCfgFillBillDataHelper {

    /**
     * 填充单据数据
     *
     * @param view  当前视图
     * @param event 拉起动态表单CallBack事件
     */
    public static void fillBillData(IFormView view, ClosedCallBackEvent event) {
        IDataModel model = view.getModel();
        // 拉起动态表单页面选中的单据ID
        ListSelectedRowCollection col = (ListSelectedRowCollection) event.getReturnData();
        // With no returned selection, the example column is left unchanged.
        if (col == null || col.isEmpty()) {
            return;
        }
        // Only the first selected row is used, and its primary key is cast to Long.
        Long billId = (Long) col.get(0).getPrimaryKeyValue();
        // 当前动作目标实体
        DynamicObject tarbill = (DynamicObject) model.getValue("targetbill");
        // 从页面获取映射关系配置的目标单参数，为了获取当前值的下标
        DynamicObjectCollection tarEntry = model.getEntryEntity("assignentry");
        // Each entry keeps its own grid index, so the order in which the HashMap is iterated never
        // changes which row gets which value.
        Map<DynamicObject, Integer> paramMap = new HashMap<>(16);
        // count is advanced for every row, collection rows included, so it stays equal to the
        // row's position in tarEntry.
        int count = 0;
        for (DynamicObject tarKey : tarEntry) {
            //目标实体参数类型为集合时，生成json: [{},{}]
            if (TargetEntryParamTypeEnum.ENTRIES.getType().equals(tarKey.get("tarparamtype"))) {
                // Collection-type parameters get a literal two-element placeholder and are kept
                // out of paramMap, so no bill value is read for them.
                model.setValue("tarparamexample", "[{},{}]", count);
                count++;
                continue;
            }
            paramMap.put(tarKey, count);
            count++;
        }
        //拉取的单据数据
        DynamicObject tarBillData = BusinessDataServiceHelper.loadSingle(tarbill.getString("number"),
                new QFilter("id", "=", billId).toArray());
        MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(tarbill.getString("number"));
        for (Map.Entry<DynamicObject, Integer> filedSeqEntry : paramMap.entrySet()) {
            DynamicObject tarFieldKeyCfg = filedSeqEntry.getKey();
            String filedKey = (String) tarFieldKeyCfg.get("tarbillassignfieldkey");
            String paramType = (String) tarFieldKeyCfg.get("tarparamtype");
            int rowIndex = filedSeqEntry.getValue();

            // filedKey may be a dotted path, and resolveExampleData later reads its last segment.
            IDataEntityProperty property = RowDataModel.findProperty(tarEntityType, filedKey);

            Object tarFiledValue = getBilFiledObject(property, tarBillData);
            // A null flex value skips this branch and reaches resolveExampleData, which returns
            // the type default for null.
            if (tarFiledValue != null && property instanceof FlexProp) {
                String flexValueText = resolutionFlexValueToText(view, property, tarBillData, (DynamicObject) tarFiledValue);
                // A null result means the base data the flex field depends on was empty, and a tip
                // has already been shown.
                if (StringUtils.isEmpty(flexValueText)) {
                    flexValueText = TargetEntryParamTypeEnum.getDefaultValueByType(paramType);
                }
                model.setValue("tarparamexample", flexValueText, rowIndex);
                continue;
            }
            //解析数据为String
            String exampleDataStr = resolveExampleData(tarFiledValue, paramType, filedKey, property);
            model.setValue("tarparamexample", exampleDataStr, rowIndex);
        }
    }

    /**
     * 获取字段值
     *
     * @param property    字段
     * @param tarBillData 单据数据
     * @return 字段值
     */
    private static Object getBilFiledObject(IDataEntityProperty property, DynamicObject tarBillData) {
        // Header fields are read directly from the bill, entry fields from entry row 0, and
        // subentry fields from subentry row 0 under entry row 0. Any empty collection, or any
        // other parent type, yields null.
        DynamicObjectCollection subEntry = null;
        String subEntryKey = null;
        IDataEntityType parent = property.getParent();
        if (parent instanceof BillEntityType) {
            return property.getValueFast(tarBillData);
        }
        if (parent instanceof SubEntryType) {
            String entryKey = parent.getParent().getName();
            subEntryKey = parent.getName();
            DynamicObjectCollection entry = tarBillData.getDynamicObjectCollection(entryKey);
            if (!entry.isEmpty()) {
                subEntry = ((DynamicObject) entry.get(0)).getDynamicObjectCollection(subEntryKey);
            }
            if (subEntry != null && !subEntry.isEmpty()) {
                return ((DynamicObject) subEntry.get(0)).get(property);
            }
        } else if (parent instanceof EntryType) {
            String entryKey = parent.getName();
            DynamicObjectCollection entry = tarBillData.getDynamicObjectCollection(entryKey);
            if (!entry.isEmpty()) {
                return ((DynamicObject) entry.get(0)).get(property);
            }
        }
        return null;
    }

    /**
     * Follows the same header, entry and subentry rules as getBilFiledObject but returns the row
     * object instead of a value. Any non-header, non-subentry parent is treated as an entry.
     */
    private static DynamicObject getFirstRowOfProperty(IDataEntityProperty property, DynamicObject tarBillData) {
        IDataEntityType parent = property.getParent();
        if (parent instanceof BillEntityType) {
            return tarBillData;
        }
        DynamicObjectCollection rows;
        if (parent instanceof SubEntryType) {
            rows = tarBillData.getDynamicObjectCollection(parent.getParent().getName());
            if (rows.isEmpty()) {
                return null;
            }
            rows = ((DynamicObject) rows.get(0)).getDynamicObjectCollection(parent.getName());
        } else {
            rows = tarBillData.getDynamicObjectCollection(parent.getName());
        }
        return rows.isEmpty() ? null : (DynamicObject) rows.get(0);
    }

    /**
     * 将弹性域字段值解析为以弹性域字段编码为键的json文本
     *
     * @param view         请求页面
     * @param property     弹性域字段定义
     * @param tarBillData  单据数据
     * @param tarFiledValue 字段弹性域值，参考样例如下：
     *                     {
     *                     "id": 0,
     *                     "number": "WL-026",
     *                     "name": "资料5",
     *                     "value": "{'1f5d3bb2-67d9-bd67-d9c4-4c46b24da57d':[{'id':111,'masterid':111}]...}"
     *                     }
     * @return 弹性域值json文本，依赖的基础资料未录入时返回null
     */
    private static String resolutionFlexValueToText(IFormView view, IDataEntityProperty property, DynamicObject tarBillData, DynamicObject tarFiledValue) {
        IDataEntityType tarEntityType = tarBillData.getDataEntityType();
        String basePropertyKey = ((FlexProp) property).getBasePropertyKey();
        // The flex field's layout depends on the base data field named by getBasePropertyKey,
        // which is looked up on the whole bill type.
        BasedataProp baseProp = (BasedataProp) RowDataModel.findProperty((MainEntityType) tarEntityType, basePropertyKey);
        DynamicObject billRow = getFirstRowOfProperty(property, tarBillData);
        // Only the first row is read, matching getBilFiledObject, so the sample comes from the
        // header or row 0 of the owning entry or subentry.
        Object baseObj = billRow == null ? null : billRow.get(baseProp);
        // The instanceof check also rejects null, covering both an empty base field and a missing
        // row.
        if (!(baseObj instanceof DynamicObject)) {
            String errMsg = ResManager.loadKDString("弹性域字段{0}依赖的基础资料字段{1}未录入。", "ApiProxyCfgFillBillDataHelper_0", "mpscmm-msbd-scmcapi", new Object[]{property.getDisplayName().toString(), baseProp.getDisplayName().toString()});
            view.showTipNotification(errMsg);
            return null;
        }
        // The reader builds the flex entity type for the chosen base data value, which supplies
        // the flex properties iterated below.
        FlexEntityTypeReader flexEntityTypeReader = new FlexEntityTypeReader(tarEntityType.getName());
        FlexEntityType flexEntityType = flexEntityTypeReader.read((FlexProp) property, baseProp, (DynamicObject) baseObj);
        String flexValueJson = tarFiledValue.getString("value");
        // The stored value is a JSON map keyed by flex field ids, as in the sample in the method's
        // doc comment.
        Map flexEntityMap = (Map) SerializationUtils.fromJsonString(flexValueJson, Map.class);
        // 需要处理的弹性域字段，因为弹性域字段字段编码是弹性域字段id，需要转成弹性域字段编码，方便后续替换成文本值
        Map<String, List<String>> flexFieldMap = new HashMap<>(8);
        // First pass renames each key from flex field id to GL name. Type "3" keeps the raw value,
        // and every other type is wrapped as {"id": value}. For example {"f1": 111} with GL name
        // "FZ01" becomes {"FZ01": {"id": 111}}. The original id and type are kept in flexFieldMap
        // for the second pass.
        for (FlexProperty flexProperty : flexEntityType.getFlexProperties()) {
            String flexField = flexProperty.getFlexField();
            String number = flexProperty.getGLName();
            String flexValueType = flexProperty.getValueType();
            // A flex field absent from the stored JSON still gets its GL-name key, holding null or
            // {"id": null}.
            Object remove = flexEntityMap.remove(flexField);
            List<String> flexFieldAndType = Arrays.asList(flexField, flexValueType);
            if ("3".equals(flexValueType)) {
                flexEntityMap.put(number, remove);
            } else {
                Map<String, Object> newMap = new HashMap<>();
                newMap.put("id", remove);
                flexEntityMap.put(number, newMap);
            }
            flexFieldMap.put(number, flexFieldAndType);
        }
        // The bill, the row the flex field lives in and the bill id are handed to
        // ApiFlexValueReader, which resolves the renamed map into a flex value object.
        TileDynamicObject billentry = new TileDynamicObject(tarBillData, billRow, tarBillData.getLong("id"));
        ApiFlexValueReader apiFlexValueReader = new ApiFlexValueReader(new SCMCApiContext(), billentry);
        Object flexValue = apiFlexValueReader.getFlexValue((FlexProp) property, flexEntityMap);
        // Second pass turns ids into readable numbers. For the example above, {"FZ01": {"id":
        // 111}} becomes {"FZ01": {"number": …}}, with the number read from the resolved object
        // under "$$auxpty__" plus the original field id. Type "3" values are put back unchanged.
        for (Map.Entry<String, List<String>> flexFieldEntry : flexFieldMap.entrySet()) {
            String name = flexFieldEntry.getKey();
            List<String> flexFieldAndType = flexFieldEntry.getValue();
            String flexField = flexFieldAndType.get(0);
            String flexValueType = flexFieldAndType.get(1);
            Object remove = flexEntityMap.remove(name);
            if ("3".equals(flexValueType)) {
                flexEntityMap.put(name, remove);
            } else {
                Map<String, Object> newMap = new HashMap<>();
                DynamicObject flexObj = ((DynamicObject) flexValue).getDynamicObject("$$auxpty__" + flexField);
                newMap.put("number", flexObj.get("number"));
                flexEntityMap.put(name, newMap);
            }
        }
        // The returned JSON is keyed by GL names, not by the flex field ids stored on the bill.
        return SerializationUtils.toJsonString(flexEntityMap);
    }

    /**
     * 解析数据为String类型
     *
     * @param tarFiledValue 目标字段值
     * @param paramType     目标字段类型
     * @param filedKey      目标字段key
     * @param property      目标字段所属类型及属性类
     * @return 字段值文本
     */
    private static String resolveExampleData(Object tarFiledValue, String paramType, String filedKey, IDataEntityProperty property) {
        // A null value, such as one from an empty entry, becomes the default text for the
        // parameter type.
        if (tarFiledValue == null) {
            return TargetEntryParamTypeEnum.getDefaultValueByType(paramType);
        }
        if (tarFiledValue instanceof DynamicObject) {
            // The last segment of the field key decides what is printed. If it equals the property
            // name, the whole object's string form is returned. Otherwise that sub-field is read.
            // For example, key "material.number" resolved to a property named "material" returns
            // the material's "number".
            String[] keys = filedKey.split("\\.");
            String dataObjectSubKey = keys[keys.length - 1];
            if (property.getName().equals(dataObjectSubKey)) {
                return String.valueOf(tarFiledValue);
            }
            return String.valueOf(((DynamicObject) tarFiledValue).get(dataObjectSubKey));
        } else if (tarFiledValue instanceof Date) {
            // Dates print as date only unless the parameter type is DATETIME, which adds the time.
            // A new formatter is built on each call.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            if (TargetEntryParamTypeEnum.DATETIME.getType().equals(paramType)) {
                sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            return sd.format(tarFiledValue);
        } else if (tarFiledValue instanceof Long || tarFiledValue instanceof Integer || tarFiledValue instanceof Float) {
            // 返回 long、int、float 注意精度不一致
            return String.valueOf(tarFiledValue);
        } else if (tarFiledValue instanceof BigDecimal) {
            // 返回 BigDecimal
            return ((BigDecimal) tarFiledValue).toPlainString();
        } else if (tarFiledValue instanceof String) {
            //空字符串返回参数类型的默认值
            if (StringUtils.isEmpty((String) tarFiledValue)) {
                return TargetEntryParamTypeEnum.getDefaultValueByType(paramType);
            }
            return (String) tarFiledValue;
        }
        // Any other type, such as Boolean, falls back to its String.valueOf form.
        return String.valueOf(tarFiledValue);
    }
}
