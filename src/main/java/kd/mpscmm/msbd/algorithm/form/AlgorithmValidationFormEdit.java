/*
 * Drives a test form for the bill calculation algorithms. The user picks a mapped bill type, an
 * entry key, a trigger field and a bill number, and property-change handlers and an F7 list
 * callback resolve these to a bill id. One button lists, in order, the expressions that a change
 * of the trigger field would run on the first entry. Another applies an optional new value,
 * recalculates every entry in one batch, and shows per-entry results and elapsed time. Four more
 * buttons time a batch of repeated first-entry calculations, and every calculation button reloads
 * the bill from the database by its id.
 */
package kd.mpscmm.msbd.algorithm.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.business.cache.CalculateExprLocalCache;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.algorithm.lang.ModelLang;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.algorithm.model.bill.impl.MappingBillEntryModel;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 算法可视化测试场地
 **/
public class AlgorithmValidationFormEdit extends AbstractMSBDFormPlugin {

    /**
     * Limits the bill-type F7 to configured bills and registers click handling for the bill number
     * field and all calculation buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // 只允许选择已配置映射的单据
                QFilter filter = new QFilter("id", "in", BillMappingCache.getInstance().getAllBillModelFields().keySet());
                // The cast assumes the F7 opens a list form; the mapped-bill filter replaces any
                // filter already set on it.
                ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                param.getListFilterParameter().setFilter(filter);
            }
        }, "billobj");
        addClickListeners("billno","executerange","calculate");
        addClickListeners("buttonap","buttonap1","buttonap2","buttonap3");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        // Every branch reads billobj first, so a click before a bill type is chosen throws
        // NullPointerException.
        if("billno".equals(key)){
            // 根据当前单据标识得到动态表单
            String billType = ((DynamicObject)getValue("billobj")).getString("number");
            // 创建列表f7
            ListShowParameter basedataF7Param = ShowFormHelper.createShowListForm(billType,false);
            basedataF7Param.setMultiSelect(false);
            // The selection comes back through closedCallBack under the action id
            // "billNoSelectF7".
            basedataF7Param.setCloseCallBack(new CloseCallBack(this, "billNoSelectF7"));
            getView().showForm(basedataF7Param);
        } else if("executerange".equals(key)){
            String billType = ((DynamicObject)getValue("billobj")).getString("number");
            String entryKey = getStrValue("entrykey");
            String changeProp = getStrValue("changeprop");
            DynamicObject billObj = getBillObj(billType);

            // 已有算法测试验证
            // 单据分录
            DynamicObjectCollection entires = billObj.getDynamicObjectCollection(entryKey);
            // Only the first entry is used as the sample, so a bill with no rows in this entry
            // throws.
            DynamicObject fristEntry = entires.get(0);
            // 获取模型配置
            CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(billType, entryKey);
            // The trigger field is translated from the bill's field name to the model field name;
            // an unmapped field stops here with a business error.
            String changeModelProp = config.getModelFieldBySrcField(changeProp);
            if (changeModelProp == null) {
                throw new KDBizException(ModelLang.notConfigProp(changeProp));
            }
            MappingBillEntryModel entryModel = new MappingBillEntryModel(config,billType,fristEntry);
            List<ICalculateExpr> sortedExprs = CalculateExprLocalCache.getInstance().getBillCalExprsByRealTime(entryModel,changeModelProp);
            // Earlier results are cleared first so rows from a previous run do not stay in the
            // grid.
            getModel().deleteEntryData("rangecalexpr");
            // 按照排序赋值
            for(ICalculateExpr expr : sortedExprs){
                // One row per expression, keeping the order returned by the cache.
                int i = getModel().createNewEntryRow("rangecalexpr");
                getModel().setValue("tgtfield", expr.getTargetField(),i);
                getModel().setValue("tgtcalexpr", expr.toString(),i);
            }
        } else if("calculate".equals(key)){
            String billType = ((DynamicObject)getValue("billobj")).getString("number");
            String entryKey = getStrValue("entrykey");
            String changeProp = getStrValue("changeprop");
            DynamicObject billObj = getBillObj(billType);

            // 已有算法测试验证
            // 单据分录
            DynamicObjectCollection entires = billObj.getDynamicObjectCollection(entryKey);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
            // The trigger field is looked up in the bill metadata to decide whether it belongs to
            // the header or an entry.
            IDataEntityProperty property = entityType.findProperty(changeProp);
            Object changeValue = getChangeValue(property);
            // Null means the changevalue box was empty, so the bill is calculated as loaded.
            if(changeValue != null){
                // A property whose parent is the bill entity sits on the header and is set once;
                // otherwise it is set on every entry of the collection.
                if(property.getParent() == null || property.getParent() instanceof MainEntityType){
                    property.setValueFast(billObj,changeValue);
                } else {
                    for(DynamicObject entry : entires){
                        property.setValueFast(entry,changeValue);
                    }
                }
            }

            // Entries keyed by id for the batch call; two entries with the same id would keep only
            // the later one.
            Map<Long, DynamicObject> entryIdToEntry = new HashMap<>(16);
            for(DynamicObject entry : entires){
                entryIdToEntry.put(entry.getLong("id"),entry);
            }
            // Only the batch calculation is timed, not the loading or the grid update.
            long startTime = System.currentTimeMillis();
            Map<Long, Map<String, Object>> batchEntryCalculate = AlgorithmHelper.batchEntryCalculate(billType, entryIdToEntry, changeProp);
            long endTime = System.currentTimeMillis();

            TableValueSetter tableValueSetter = new TableValueSetter("entryid","billentryseq","recalvalue");
            for(DynamicObject entry : entires){
                long entryid = entry.getLong("id");
                int seq = entry.getInt("seq");
                // An entry missing from the results gives a null map, which String.valueOf shows
                // as "null".
                Map<String, Object> map = batchEntryCalculate.get(entryid);
                tableValueSetter.addRow(new Object[]{entryid, seq, String.valueOf(map)});
            }
            // The result grid is cleared and then filled in one batch call, one row per entry.
            getModel().deleteEntryData("entryentity");
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity",tableValueSetter);
            getView().showTipNotification("cost:" + (endTime - startTime) + "ms");
        } else if("buttonap".equals(key)){
            // The four buttons differ only in how many copies of the first entry are calculated:
            // 100000, 300000, 500000 or 1000000.
            doCaculateTimes(100000) ;
        } else if("buttonap1".equals(key)){
            doCaculateTimes(300000) ;
        } else if("buttonap2".equals(key)){
            doCaculateTimes(500000) ;
        } else if("buttonap3".equals(key)){
            doCaculateTimes(1000000) ;
        }
    }

    /**
     * Builds a list holding the same first-entry object counts times, calculates it in one batch,
     * discards the results and shows only the elapsed time.
     */
    private void doCaculateTimes(int counts){
        String billType = ((DynamicObject)getValue("billobj")).getString("number");
        String entryKey = getStrValue("entrykey");
        String changeProp = getStrValue("changeprop");
        DynamicObject billObj = getBillObj(billType);
        DynamicObjectCollection entires = billObj.getDynamicObjectCollection(entryKey);
        DynamicObject entry = (DynamicObject)entires.get(0) ;
        // Capacity is preset to counts so the list is not regrown while up to a million references
        // are added.
        List<DynamicObject> entryIdToEntry = new ArrayList<>(counts);
        for(int i = 0 ; i< counts ;i++){
            entryIdToEntry.add(entry);
        }
        StringBuilder str = new StringBuilder();
        long startTime = System.currentTimeMillis();
        AlgorithmHelper.batchEntryCalculate(billType, entryIdToEntry, changeProp);
        long endTime = System.currentTimeMillis();
        long cost = endTime - startTime;
        str.append("cost:");
        str.append(cost);
        str.append("ms\n");
        getView().showMessage(str.toString());
    }

    /**
     * billid is parsed with Long.valueOf, so an empty or non-numeric value throws
     * NumberFormatException before the database is read.
     */
    private DynamicObject getBillObj(String billType) {
        String billId = getStrValue("billid");
        // 从db拿
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId),billType) ;
        if(billObj == null){
            throw new KDBizException("bill not exist!");
        }
        return billObj;
    }

    /**
     * Converts the typed text to the property's value type: decimal properties get a BigDecimal,
     * for example "12.50" becomes 12.50, and all others keep the raw string.
     */
    private Object getChangeValue(IDataEntityProperty property) {
        Object changeValue = null;
        String value = (String)getValue("changevalue");
        // Empty text means no change value, and the caller then leaves the bill untouched.
        if(StringUtils.isEmpty(value)){
            return null;
        }
        if(property instanceof DecimalProp){
            // Text that is not a number throws NumberFormatException here.
            changeValue = new BigDecimal(value);
        } else {
            changeValue = value;
        }
        return changeValue;
    }

    /**
     * Keeps the dependent pickers consistent: a new bill type refills the entry keys, a new entry
     * key refills the trigger fields, and a new bill number is resolved to a bill id.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 变更的字段标识
        String name = e.getProperty().getName();
        if("billobj".equals(name)){
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // A cleared bill type leaves the old entry key choices in place and returns before the
            // superclass handler.
            if(newValue == null){
                return;
            }
            // 清空并重新设置可选的触发字段和分录标识
            MainEntityType entry = EntityMetadataCache.getDataEntityType(newValue.getString("number"));
            Map<String, EntityType> allEntities = entry.getAllEntities();
            Map<String,LocaleString> comboValues = new HashMap<>(16);
            for (EntityType entity : allEntities.values()) {
                // Exact class comparison keeps only plain entry types; the header and any subclass
                // of EntryType are left out.
                if(!entity.getClass().equals(EntryType.class)){
                    continue;
                }
                comboValues.put(entity.getName(), entity.getDisplayName());
            }
            setComboValues("entrykey", comboValues);
            // 只有一个直接带出
            if(comboValues.size() == 1){
                // When there is exactly one entry type it is selected at once, saving the user a
                // pick.
                getModel().setValue("entrykey", comboValues.keySet().iterator().next());
            }
        } else if("entrykey".equals(name)){
            // 分录标识
            String entrykey = (String)e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(entrykey)){
                return;
            }
            // 清空并重新设置可选的触发字段
            String billType = ((DynamicObject)getValue("billobj")).getString("number");
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
            Map<String,LocaleString> comboValues = new HashMap<>(16);
            // Map values are bill field names; each is looked up on the bill type so the combo
            // shows its display name.
            Map<String, String> fieldInfos = BillMappingCache.getInstance().getBillFields(billType, entrykey);
            for(Map.Entry<String, String> infoEntry : fieldInfos.entrySet()){
                IDataEntityProperty property = billEntityType.findProperty(infoEntry.getValue());
                comboValues.put(property.getName(), property.getDisplayName());
            }
            setComboValues("changeprop", comboValues);
        } else if("billno".equals(name)){
            // 单据编号
            String billno = (String)e.getChangeSet()[0].getNewValue();
            // Only the id column is queried, since later actions reload the full bill by id.
            DynamicObject object = QueryServiceHelper.queryOne(((DynamicObject)getValue("billobj")).getString("number"), "id",
                    new QFilter("billno", "=", billno).toArray());
            if(object == null){
                // The stale id is cleared to 0 before the error, so later actions do not load the
                // previously found bill.
                getModel().setValue("billid",0L) ;
                throw new KDBizException("bill "+billno+" not exsit!");
            }
            getModel().setValue("billid",object.get("id")) ;
        }
        super.propertyChanged(e);
    }

    /**
     * 功能描述 f7回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the bill-number list callback is handled; other action ids are ignored.
        switch (actionId) {
            case "billNoSelectF7":
                this.billNoSelectF7(e.getReturnData());
                break;
            default:break;
        }
    }

    /**
     * 功能描述 将选中单据的编号回填
     */
    private void billNoSelectF7(Object returnObj) {
        // The return data is null when the list closes without confirming, and the bill number
        // then stays as it was.
        if (returnObj == null) {
            return;
        }
        ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnObj;
        if (selectRows.isEmpty()) {
            return;
        }
        // Only the first selected row is used; the billno branch of propertyChanged resolves its
        // number to the bill id.
        getModel().setValue("billno", selectRows.get(0).getBillNo());
    }

}
