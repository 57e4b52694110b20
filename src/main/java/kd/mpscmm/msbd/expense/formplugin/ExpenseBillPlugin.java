/*
 * Drives the expense allocation bill form. billexpenseentry holds bill-level expenses, one row per
 * price type and currency, and rowexpenseentry holds their shares per line of a source bill that
 * is read from the parent page's view. An edit on a bill-level row is pushed to the detail rows
 * sharing its price type and currency, or creates one detail row per source line when none exist
 * yet. Edits on detail rows are summed back up through ExpenseBillHelper. The page cache keeps
 * previous field values for undoing rejected edits, and a "stopChange" flag makes propertyChanged
 * ignore those programmatic writes.
 */
package kd.mpscmm.msbd.expense.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.PriceCategoryEnum;

/**
 * 费用分摊插件
 */
public class ExpenseBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener{

    private final Log log = LogFactory.getLog(ExpenseBillPlugin.class);
    /**
     * The value is the old price type's primary key as text, or "0" when the field was empty.
     * changePriceType and the "pricetypechange" confirm handler parse it back to restore the
     * bill-level row.
     */
    private static final String CACHE_PRICETYPEID="cache_pricetype_id";//记住上一次页面上已选中的 费用类型
    /**
     * Uses the same "0"-for-empty text format. changeCurrency reads it to put the old currency
     * back when the new one duplicates another row or is cleared.
     */
    private static final String CACHE_CURRENCYID="cache_currency_id";//记住上一次页面上已选中的币种
    /**
     * changePriceTypeRow reads this value to restore the detail row. It also uses it as the old
     * dimension, subtracting the row's previous amount from the bill-level totals.
     */
    private static final String CACHE_PRICETYPEID_ROW="cache_pricetype_id_row";//记住上一次单行页面上已选中的 费用类型
    /**
     * changeCurrencyRow reads this value both to restore a rejected currency and to rebuild the
     * totals of the old price type and currency pair without this row.
     */
    private static final String CACHE_CURRENCYID_ROW="cache_currency_id_row";//记住上一次单行页面上已选中的币种
    /**
     * Holds the previous source line id as text, or "0". changeBizBillEntryId restores it when the
     * new line would duplicate another detail row.
     */
    private static final String CACHE_BIZBILLENTRYID_ROW="cache_bizbillentry_id_row";//记住上一次单行页面上已选中的 来源单据行
    /**
     * Maps an entry name to "true" only while the plugin itself deletes rows of that entry, then
     * back to "false". afterDeleteRow and beforeDoOperation check it, so a programmatic deletion
     * neither re-sums totals nor asks for confirmation again.
     */
    private Map<String,String> entryEnableDel=new HashMap<>(2);
    /**
     * Holds bill-level sums of the detail rows, computed in beforeDeleteRow without the rows about
     * to be deleted. afterDeleteRow writes them into billexpenseentry, so it relies on
     * beforeDeleteRow having run for the same deletion.
     */
    private Map<String, Map<String, Object>> rowExpsSumMap=new HashMap<>(2);
    /**
     * Filled with the source entity's alias on load and on create. The "field not mapped" tips
     * insert it as their first placeholder.
     */
    private static final String CACHE_BILLNAME = "cache_billname";//来源单据名称缓存

    /**
     * @注册事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Wires the form's events to this plugin. Toolbar items and the r_matnum click reach
        // click(), and the basedata fields below reach beforeF7Select before their selection list
        // opens. Each control is looked up by key and skipped when the layout does not contain it.
        super.registerListener(e);
        this.addClickListeners("loadjson");// 按钮
        Toolbar advcontoolbarap1 = this.getView().getControl("advcontoolbarap1");
        if (advcontoolbarap1 != null) {
            advcontoolbarap1.addItemClickListener(this);
        }
        if(advcontoolbarap1!=null){
            advcontoolbarap1.addClickListener(this);
        }
        Toolbar advcontoolbarap2 = this.getView().getControl("advcontoolbarap2");
        if (advcontoolbarap2 != null) {
            advcontoolbarap2.addItemClickListener(this);
        }
        // r_matnum is a text field. Clicking it opens the source-line picker through click and
        // materialF7 rather than a basedata list.
        TextEdit material = this.getControl("r_matnum");
        if(material != null){
            material.addClickListener(this);
        }
        BasedataEdit expsitm = this.getControl("r_expsitm");
        if(expsitm != null){
            expsitm.addBeforeF7SelectListener(this);
        }
        BasedataEdit priceType = this.getControl("pricetype");
        if(priceType != null){
            priceType.addBeforeF7SelectListener(this);
        }
        BasedataEdit priceType_r = this.getControl("r_pricetype");
        if(priceType_r != null){
            priceType_r.addBeforeF7SelectListener(this);
        }
        // The supplier fields are registered as well, but beforeF7Select adds no filter for them;
        // they fall into its default case.
        BasedataEdit supplier = this.getControl("expssup");
        if(supplier != null){
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier_r = this.getControl("r_expssup");
        if(supplier_r != null){
            supplier_r.addBeforeF7SelectListener(this);
        }
        BasedataEdit taxrate = this.getControl("taxrate");
        if(taxrate != null){
            taxrate.addBeforeF7SelectListener(this);
        }
        BasedataEdit taxrate_r = this.getControl("r_taxrate");
        if(taxrate_r != null){
            taxrate_r.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
    }


    @Override
    public void afterLoadData(EventObject e) {
        // Runs for saved and new bills alike. Without a reachable parent view there is no source
        // bill, so the recalculation, the alias cache and the context flag are all skipped.
        DynamicObject bizBill = getBizBillObj();
        if (bizBill == null) {
            return;
        }
        String bizBillEntity = bizBill.getDataEntityType().getName();
        DynamicObject expenseBill = this.getModel().getDataEntity();
        //判断当前费用分摊单是否需要重算费用
        List<DynamicObject> expenseBills = new ArrayList<DynamicObject>(2);
        expenseBills.add(expenseBill);
        String expsStatus = expenseBill.getString("billstatus");
        // Recalculation is only considered for a bill that already has a primary key and whose
        // billstatus is "A". A bill in any other status keeps its stored entries untouched.
        if (!CommonUtils.isNull(expenseBill.getPkValue()) && "A".equals(expsStatus)) {
            //拼装【通用映射配置】中来源单据和目标业务实体
            Set<Long> bizBillIds = new HashSet<>(2);
            bizBillIds.add(bizBill.getLong("id"));
            List<DynamicObject> bizBills = new ArrayList<DynamicObject>(2);
            bizBills.add(bizBill);
            try {
                // fieldMap is the source-to-target field mapping for the source entity. The same
                // map, id set and one-element lists go to both needReCal and doReCalExpense, so
                // both calls judge and recalculate the same single bill.
                Map<String, String> fieldMap = ExpenseBillHelper.getFieldMap(bizBillEntity);
                //判断当前费用分摊单是否需要重算费用
                Map<Long, Boolean> reCalMap = ExpenseBillHelper.needReCal(fieldMap, bizBillEntity, bizBillIds, bizBills, expenseBills);
                // The result is keyed by source bill id. Only this bill's flag decides whether the
                // helper recalculates.
                if (!CommonUtils.isNull(reCalMap) && reCalMap.get(bizBill.getLong("id"))) {
                    //需要重算时，重新计算并更新页面
                    List<DynamicObject> reCalExpenseLst = ExpenseBillHelper.doReCalExpense(fieldMap, bizBillEntity, bizBillIds, bizBills, expenseBills);

                    if (!CommonUtils.isNull(reCalExpenseLst) && reCalExpenseLst.size() > 0) {
                        // Only one expense bill was passed in, so the first recalculated bill is
                        // the one to use. Both entry collections of the current bill are replaced
                        // wholesale and both grids are redrawn.
                        DynamicObject reCalExps = reCalExpenseLst.get(0);
                        DynamicObjectCollection recalBillExps = reCalExps.getDynamicObjectCollection("billexpenseentry");
                        DynamicObjectCollection recalRowExps = reCalExps.getDynamicObjectCollection("rowexpenseentry");
                        expenseBill.set("billexpenseentry", recalBillExps);
                        expenseBill.set("rowexpenseentry", recalRowExps);
                        this.getView().updateView("billexpenseentry");
                        this.getView().updateView("rowexpenseentry");
                    }
                }
            } catch (Exception ex) {
                // Any failure during the check or the recalculation reaches the user as this one
                // localized business error, which ends the load handling.
                String msg = ResManager.loadKDString("重算费用异常。", "ExpenseBillPlugin_13", "mpscmm-msbd-expense", new Object[0]);
                throw new KDBizException(msg);
            }
        }
        // Cached after the recalculation, so that later tip messages can name the source bill by
        // its alias.
        this.getPageCache().put(CACHE_BILLNAME, ExpenseBillHelper.getEntityAlias(bizBillEntity));
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.valueOf(true));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // For a new bill, header fields are copied from the source bill before any row defaults
        // are set.
        DynamicObject bizBill = getBizBillObj();
        if(bizBill==null){return;}
        String bizBillEntity=bizBill.getDataEntityType().getName();
        this.getPageCache().put(CACHE_BILLNAME, ExpenseBillHelper.getEntityAlias(bizBillEntity));
        //将上游单据的值映射到费用分摊
        this.getModel().setValue("bizbillid",bizBill.getLong("id"));
        this.getModel().setValue("bizbillentity",bizBillEntity);

        // getBillFieldByMap returns the source field name mapped to the given target field, or an
        // empty string when no mapping exists. A missing bill number mapping ends the setup right
        // after bizbillid and bizbillentity are set, so org and the row defaults stay empty.
        String bizBillNoStr=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "bizbillno", null);
        if(StringUtils.isEmpty(bizBillNoStr)){
            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“单据编号”未映射，请维护。", "ExpenseBillPlugin_0", "mpscmm-msbd-expense",
                    new Object[] {this.getPageCache().get(CACHE_BILLNAME)}));
            return;
        }
        String bizbillno = bizBill.getString(bizBillNoStr);
        this.getModel().setValue("bizbillno",bizbillno);

        String orgStr=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "bizorg", null);
        this.getModel().setValue("org", bizBill.getDynamicObject(orgStr));

        //单据字段：供应商字段可能为空
        DynamicObject supplier=null;
        // The supplier is taken from the header only when the configured source field is a plain
        // name. A dotted path points into the source lines, and generateRowExpsByShare reads it
        // there line by line.
        String expsSupOrigFld=ExpenseBillHelper.getOriginalBillField(bizBillEntity, "expensesupplier");
        if(!StringUtils.isEmpty(expsSupOrigFld)&&!expsSupOrigFld.contains(".")){
            supplier=bizBill.getDynamicObject(expsSupOrigFld);
        }
        //单据字段：币种可能为空
        DynamicObject currency=null;
        String currencyStr=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "currency", null);
        // A missing currency mapping ends the method with a tip. Existing rows are then left
        // without currency and supplier.
        if(StringUtils.isEmpty(currencyStr)){
            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“币种”未映射，请维护。", "ExpenseBillPlugin_1", "mpscmm-msbd-expense",
                    new Object[] {this.getPageCache().get(CACHE_BILLNAME)}));
            return;
        }
        currency=bizBill.getDynamicObject(currencyStr);
        // Stamps currency and supplier on every bill-level row that already exists when the new
        // bill is created. Rows added later get the same defaults through afterAddRow.
        int entryRowCount = getModel().getEntryRowCount("billexpenseentry");
        for(int i=0;i<entryRowCount;i++){
            this.getModel().setValue("currency", currency,i);
            this.getModel().setValue("expssup", supplier,i);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The cast holds for every field registered for this event. Filters added to the list
        // parameter's QFilter list narrow what the user can pick.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        this.getModel().getValue("bizbillentity").toString();
        int row = e.getRow();
        IDataModel model = this.getModel();
        DynamicObject bizBill = getBizBillObj();
        // Without a source bill, no filter is added for any field.
        if(bizBill==null){return;}
        // Business date from the header, used by both tax-rate cases below.
        Date bizTime=(Date)model.getValue("biztime");

        switch (fieldKey){
        case "pricetype":
        case "r_pricetype":
            // Price types are limited to the expense category, for both the bill-level field and
            // the detail field.
            QFilter fltr1 = new QFilter("pricecategory", "=",PriceCategoryEnum.EXPENSE.getValue());// 过滤费用类型
            showParameter.getListFilterParameter().getQFilters().add(fltr1);// 通过getQFilters来拿到过滤条件
            break;
        //根据结算组织的数据权限过滤费用项目
        case "r_expsitm":
            // Expense items must be leaf nodes. When the row has a settlement org with a primary
            // key, that org's basedata permission filter for er_expenseitemedit is and-ed in as
            // well; otherwise all leaf items are offered.
            DynamicObject settleOrg = (DynamicObject) model.getValue("r_settleorg",row);// 取结算组织
            QFilter qf = new QFilter("isleaf", "=", true);// 添加并使用QFilter
            if(!CommonUtils.isNull(settleOrg) && !CommonUtils.isNull(settleOrg.getPkValue())){
                qf.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",settleOrg.getLong("id")));
            }
            showParameter.getListFilterParameter().getQFilters().add(qf);// 通过getQFilters来拿到过滤条件
            break;
        case "taxrate":
            // A tax rate qualifies when activedate <= biztime and expdate is empty or later than
            // biztime. For example, a rate active from day 1 with expdate day 10 is offered for a
            // biztime of day 9 but not for day 10.
            QFilter activeQfilter=new QFilter("activedate", "<=", bizTime);
            QFilter expQfilter=new QFilter("expdate", ">", bizTime);
            expQfilter=QFilter.isNull("expdate").or(expQfilter);
            QFilter qFilter = expQfilter.and(activeQfilter);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);// 通过getQFilters来拿到过滤条件
            break;
        case "r_taxrate":
            // Applies the same validity window as taxrate, this time to the detail-row tax rate.
            QFilter r_activeQfilter=new QFilter("activedate", "<=", bizTime);
            QFilter r_expQfilter=new QFilter("expdate", ">", bizTime);
            r_expQfilter=QFilter.isNull("expdate").or(r_expQfilter);
            QFilter r_qFilter = r_expQfilter.and(r_activeQfilter);
            showParameter.getListFilterParameter().getQFilters().add(r_qFilter);// 通过getQFilters来拿到过滤条件
            break;
        default:
            break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Writes that restore or clear values set "stopChange" to "true" around their setValue
        // calls. Returning here keeps those writes from starting another round of checks and
        // sharing.
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A change set may hold several rows. Each change is handled with its own row index.
        for(ChangeData changeData : changeSet){
            Object newValue = changeData.getNewValue();// 新值
            Object oldValue = changeData.getOldValue();// 旧值
            DynamicObject oldValueDO = null;
            if(oldValue instanceof DynamicObject){
                oldValueDO = (DynamicObject)oldValue;
            }
            int rowIndex = changeData.getRowIndex();
            // A change is ignored when nothing really changed: both values null, equal values, or
            // two basedata objects with the same primary key. The return leaves the whole handler,
            // so later entries of the same change set are not handled.
            if((newValue == null && oldValue == null)
                    || (newValue != null && newValue.equals(oldValue))
                    || (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue()))){
                return;
            }
            // These detail-row values are used only by the r_settleorg case below.
            DynamicObject priceType = (DynamicObject)this.getModel().getValue("r_pricetype",rowIndex);
            DynamicObject currency = (DynamicObject)this.getModel().getValue("r_currency",rowIndex);
            switch(fieldKey){
            case "pricetype":
                // The old value is cached before the handler runs, because the handler reads it
                // back to undo a rejected edit. An empty old value is cached as "0".
                if(oldValueDO==null){
                    this.getPageCache().put(CACHE_PRICETYPEID,String.valueOf(0L));
                }else{
                    this.getPageCache().put(CACHE_PRICETYPEID,String.valueOf(oldValueDO.getPkValue()));
                }
                changePriceType(newValue,oldValue,rowIndex);
                break;
            case "currency":
                if(oldValueDO==null){
                    this.getPageCache().put(CACHE_CURRENCYID,String.valueOf(0L));
                }else{
                    this.getPageCache().put(CACHE_CURRENCYID,String.valueOf(oldValueDO.getPkValue()));
                }
                changeCurrency(fieldKey,newValue, oldValue, rowIndex);
                break;
            case "priceval":
                // The old bill-level price value is cached under the row index itself, for example
                // key "2" for row 2. The "pricevaluechange" No branch restores it from there and
                // removes the key.
                if(oldValue==null){
                    this.getPageCache().put(String.valueOf(rowIndex),BigDecimal.ZERO.toString());
                }else{
                    this.getPageCache().put(String.valueOf(rowIndex),oldValue.toString());
                }
                changePriceValue(newValue,oldValue,rowIndex);
                break;
            // Supplier, advance flag and tax rate changes are copied onto the detail rows that
            // share this bill row's price type and currency, or detail rows are generated when
            // none share them. Only the supplier case redraws the bill grid as well.
            case "expssup":
                billExpsShare("expssup",oldValue,newValue,rowIndex);
                this.getView().updateView("rowexpenseentry");
                this.getView().updateView("billexpenseentry");
                break;
            case "isadvanced":
                billExpsShare("isadvanced",oldValue,newValue,rowIndex);
                this.getView().updateView("rowexpenseentry");
                break;
            case "taxrate":
                billExpsShare("taxrate",oldValue,newValue,rowIndex);
                this.getView().updateView("rowexpenseentry");
                break;
            // Detail price type and currency changes cache the old value under their own keys,
            // separate from the bill-level keys, so edits in the two grids never overwrite each
            // other's restore value.
            case "r_pricetype":
                if(oldValueDO==null){
                    this.getPageCache().put(CACHE_PRICETYPEID_ROW,String.valueOf(0L));
                }else{
                    this.getPageCache().put(CACHE_PRICETYPEID_ROW,String.valueOf(oldValueDO.getPkValue()));
                }
                changePriceTypeRow(newValue,rowIndex);
                break;
            case "r_currency":
                if(oldValueDO==null){
                    this.getPageCache().put(CACHE_CURRENCYID_ROW,String.valueOf(0L));
                }else{
                    this.getPageCache().put(CACHE_CURRENCYID_ROW,String.valueOf(oldValueDO.getPkValue()));
                }
                changeCurrencyRow(newValue,rowIndex);
                break;
            // The detail price value has no restore cache. changePriceValueRow only rounds it,
            // recalculates the row and re-sums.
            case "r_priceval":
                changePriceValueRow(newValue,rowIndex);
                break;
            case "r_settleorg":
                // A new settlement org re-derives the row's expense item from the row's price
                // type. When no mapping exists, initExpsItem returns an empty expense item object,
                // and that object is written as it is.
                DynamicObject expsItemObj = initExpsItem(priceType,newValue);
                this.getModel().setValue("r_expsitm", expsItemObj, rowIndex);
                break;
            case "r_matnum":
                // The material number cannot be cleared by typing. An empty value puts the old
                // text back.
                if(StringUtils.isEmpty((String)newValue)){
                    this.getPageCache().put("stopChange","true");
                    this.getModel().setValue("r_matnum", oldValue, rowIndex);
                    this.getPageCache().put("stopChange","false");
                }
                break;
            case "r_bizentryid":
                // A source line id of null or 0 is reverted the same way. A real id is first
                // cached as the restore value, and then the row is filled from that source line.
                if(newValue==null||newValue.equals(0L)){
                    this.getPageCache().put("stopChange","true");
                    this.getModel().setValue("r_bizentryid", oldValue, rowIndex);
                    this.getPageCache().put("stopChange","false");
                    break;
                }
                if(oldValue==null){
                    this.getPageCache().put(CACHE_BIZBILLENTRYID_ROW,String.valueOf(0L));
                }else{
                    this.getPageCache().put(CACHE_BIZBILLENTRYID_ROW,String.valueOf(oldValue));
                }
                changeBizBillEntryId(newValue,rowIndex);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        // Only the r_matnum key is acted on. Other registered clicks fall through after the base
        // class has handled them.
        Control button = (Control) evt.getSource();
        switch(button.getKey()){
        case "r_matnum":
            materialF7();
            break;
        default:break;
        }
    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e){
        // Checks only that the source entity maps a currency field. The tip is informational and
        // the event is not cancelled here; afterAddRow then fills the new row's defaults.
        String bizBillEntity = this.getModel().getValue("bizbillentity").toString();
        Set<String> needChkFlds=new HashSet<>(8);
        needChkFlds.add("currency");
        String checkMsg = ExpenseBillHelper.checkExist(bizBillEntity, needChkFlds, null);
        if(!CommonUtils.isNull(checkMsg)){
            getView().showTipNotification(checkMsg);
            return;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Nothing happens when the event carries no rows. Otherwise rows of either grid get
        // supplier and currency defaults from the source bill.
        if(rowDataEntities==null||rowDataEntities.length<1){return;}
        String entryName = e.getEntryProp().getName();
        initExpsRow(entryName, rowDataEntities);
        return;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the picker opened by materialF7 is handled here. Its return data is empty when the
        // user closed it without confirming a choice.
        if("r_matnum".equals(e.getActionId())){
            Object returnData = e.getReturnData();
            if(CommonUtils.isNull(returnData)){// 判断用户是否对返回对框选择　点击了确定
                return;
            }
            IDataModel model = this.getModel();
            // The current detail row is read before any rows are added, so the first selected
            // source line goes into the row the user clicked.
            int currentRowIndex = model.getEntryCurrentRowIndex("rowexpenseentry");
            String bizBillEntity= this.getModel().getValue("bizbillentity").toString();
            ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;// 返回值强转成ListSelectedRowCollection类型（集合）
            List<Long> bizEntryIds=new ArrayList<>(8);
            for (int j = 0; j < coreBillCollection.size(); j++) {
                ListSelectedRow listSelectedRow = coreBillCollection.get(j);
                // A selected row that carries an entry primary key contributes that source line
                // id.
                if (listSelectedRow != null && listSelectedRow.getEntryPrimaryKeyValue() != null) {
                    bizEntryIds.add((Long) listSelectedRow.getEntryPrimaryKeyValue());
                } else if (listSelectedRow != null && listSelectedRow.isPkLongType() == true) {
                    DynamicObject bizBill = getBizBillObj();
                    if(bizBill==null){return;}
                    String bizEntryNameStr ="";
                    Map<String, String> billentryExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"billentry");
                    if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("msg"))){
                        getView().showTipNotification(billentryExist.get("msg"));
                        return;
                    }
                    if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("bizfield"))){
                        bizEntryNameStr =billentryExist.get("bizfield");
                    }
                    DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(bizEntryNameStr);
                    for(DynamicObject bizEntry:bizBillEntrys){
                        bizEntryIds.add(bizEntry.getLong("id"));
                    }
                }
            }
            //选中多行时，增加对应行数
            int newRowStart = model.getEntryRowCount("rowexpenseentry");
            // One selection reuses the current row, and n selections append n-1 rows at the end.
            // Ids go first to the current row, then to newRowStart+k-1. For example, with current
            // row 1, 4 rows before, and 3 ids, the ids land in rows 1, 4 and 5.
            if(bizEntryIds.size()>1){
                EntryGrid rowEntryGrid = this.getView().getControl("rowexpenseentry");
                rowEntryGrid.getModel().batchCreateNewEntryRow("rowexpenseentry", bizEntryIds.size()-1);
            }
            for(int k=0;k<bizEntryIds.size();k++){
                // Each setValue on r_bizentryid passes through propertyChanged to
                // changeBizBillEntryId. That call fills material, calculation value, settlement
                // org and main bill fields for the row.
                model.setValue("r_bizentryid", bizEntryIds.get(k), k==0 ? currentRowIndex : newRowStart+k-1);
            }
            DynamicObject data = model.getDataEntity(true);
            DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
            DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
            EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
            // After all rows are filled, every detail row is summed by every price type and
            // currency pair, and the totals are rewritten into billexpenseentry.
            Map<String, Map<String,Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpEntrys);
            ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap);
            this.getView().updateView("rowexpenseentry");
            this.getView().updateView("billexpenseentry");
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] delIndexs = e.getRowIndexs();
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        // Only detail-row deletions need this. The sums are computed now, while the row indexes
        // still address the rows being deleted, and kept for afterDeleteRow.
        if("rowexpenseentry".equals(e.getEntryProp().getName())){
            int[] delRows = e.getRowIndexs();
            List<Integer> rowIndexs=new ArrayList<>(8);
            for(int del:delRows){
                rowIndexs.add(del);
            }
            Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumExcludeDelRows(rowExpEntrys, rowIndexs);
            this.rowExpsSumMap.clear();
            this.rowExpsSumMap=rowExpMap;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // The re-sum runs only for deletions the user started. When delRowExpsEntry deletes detail
        // rows the flag is "true", and this step is skipped.
        if("rowexpenseentry".equals(e.getEntryProp().getName())
                &&!"true".equals(this.entryEnableDel.get("rowexpenseentry"))){
            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
            DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
            EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
            // Uses the sums prepared in beforeDeleteRow, so the bill-level totals no longer count
            // the deleted rows.
            ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, this.rowExpsSumMap);
            this.getView().updateView("billexpenseentry");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // The bill grid's selection is read for every callback, but only the delete confirmation
        // uses it.
        EntryGrid entryEntity = this.getView().getControl("billexpenseentry");
        int[] billExpsSelected=entryEntity.getSelectRows();
        String customVaule = evt.getCustomVaule();
        switch (key) {
        // After confirmation, the detail rows shared with each selected bill row are deleted
        // first, while those bill rows can still be read. The bill rows are then deleted with the
        // flag set, so beforeDoOperation lets the deletion through without asking again.
        case "billexpsdelelte":
            if ("Yes".equals(evt.getResultValue())) {
                delRowExpsEntry(billExpsSelected, 0L, true);
                this.getView().updateView("rowexpenseentry");
                this.entryEnableDel.put("billexpenseentry", "true");
                this.getModel().deleteEntryRows("billexpenseentry", billExpsSelected);
                this.entryEnableDel.put("billexpenseentry", "false");
            }
            break;
        case "pricetypechange":
            if(StringUtils.isEmpty(customVaule)){
                return;
            }
            // The custom value is the bill-level row index passed by changePriceType. The old
            // price type id comes from the page cache.
            int rowIndex= Integer.parseInt(customVaule);
            Long priceTypeId=Long.valueOf(this.getPageCache().get(CACHE_PRICETYPEID));
            // On No, the old price type is written back while changes are suppressed. A cached "0"
            // means the field was empty, so it is restored as null.
            if ("No".equals(evt.getResultValue())) {
                this.getPageCache().put("stopChange","true");
                if(priceTypeId.equals(0L)){
                    this.getModel().setValue("pricetype", null,rowIndex);
                }else{
                    this.getModel().setValue("pricetype", priceTypeId,rowIndex);
                }
                this.getPageCache().put("stopChange","false");
                break;
            }
            // On Yes, the detail rows sharing the old price type and the row's currency are
            // deleted. billExpsDel false makes delRowExpsEntry use the cached old id rather than
            // the price type now on the row. priceTypeConfirm then refills the row's defaults from
            // the new price type.
            int[] delIndex=new int[1];
            delIndex[0]=rowIndex;
            delRowExpsEntry(delIndex,priceTypeId,false);
            priceTypeConfirm(rowIndex);
            break;
        case "pricevaluechange":
            if(StringUtils.isEmpty(customVaule)){
                return;
            }
            // The custom value is the JSON map built in changePriceValue, holding "rowindex" and
            // "newvalue".
            Map<String, Object> dataInfo = (Map<String, Object>) SerializationUtils.fromJsonString(customVaule, Map.class);
            int rowIndex1= Integer.parseInt(dataInfo.get("rowindex").toString());

            if ("No".equals(evt.getResultValue())) {
                // On No, the cached old value for that row is written back without triggering
                // change handling, and its cache key is removed.
                BigDecimal priceValue=new BigDecimal(this.getPageCache().get(String.valueOf(rowIndex1)));
                this.getPageCache().put("stopChange","true");
                this.getModel().setValue("priceval", priceValue,rowIndex1);
                this.getPageCache().put("stopChange","false");
                this.getPageCache().remove(String.valueOf(rowIndex1));
                break;
            }
            Object newValueObj = dataInfo.get("newvalue");
            // On Yes, a missing new value counts as zero. billExpsShare finds the shared rows
            // through this row's current price type and currency, so null is enough as the old
            // value.
            BigDecimal priceValue = newValueObj==null ? BigDecimal.ZERO : new BigDecimal(newValueObj.toString());
            DynamicObject currency=(DynamicObject)this.getModel().getValue("currency", rowIndex1);
            IDataModel model = this.getModel();
            billExpsShare("priceval",null,priceValue,rowIndex1);//rowIndex1为单据费用的行
            this.getView().updateView("rowexpenseentry");
            this.getView().updateView("priceval",rowIndex1);
            this.getView().updateView("caltypeval",rowIndex1);
            this.getView().updateView("amount",rowIndex1);
            break;
        default:break;
        }
    }

    /**
     * 按费用类型带出计费方式、含税和税率，费用类型为空时清空相关字段
     * @param rowIndex
     */
    private void priceTypeConfirm(int rowIndex) {
        // Brings a bill-level row in line with its price type. An empty price type clears the
        // price value, calculation type, calculation value, amount, tax flag and tax rate.
        IDataModel model =this.getModel();
        DynamicObject priceType = (DynamicObject)this.getModel().getValue("pricetype", rowIndex);
        if(priceType==null){
            model.setValue("priceval", null, rowIndex);
            model.setValue("caltype", null, rowIndex);
            model.setValue("caltypeval", null, rowIndex);
            model.setValue("amount", null, rowIndex);
            model.setValue("istax", null, rowIndex);
            model.setValue("taxrate", null, rowIndex);
        }else if(priceType instanceof DynamicObject){
            // The value fields are cleared while changes are suppressed, which keeps
            // propertyChanged from spreading the cleared price value to shared detail rows.
            this.getPageCache().put("stopChange","true");
            model.setValue("priceval", null, rowIndex);
            model.setValue("caltypeval", null, rowIndex);
            model.setValue("amount", null, rowIndex);
            this.getPageCache().put("stopChange","false");

            // calctype and istax are copied from the price type. The default tax rate is used only
            // when checkTaxRateID finds it valid for the header org and business date; otherwise
            // 0L is written. When the price type has no default tax rate, the row's current rate
            // stays.
            DynamicObject calType=priceType.getDynamicObject("calctype");
            model.setValue("caltype", calType, rowIndex);
            Boolean isTax = priceType.getBoolean("istax");
            model.setValue("istax", isTax, rowIndex);
            DynamicObject taxRate=priceType.getDynamicObject("taxrate");
            if(taxRate!=null){
                boolean taxIsExist=checkTaxRateID((Long)taxRate.getPkValue());
                if(taxIsExist){
                    model.setValue("taxrate", taxRate, rowIndex);
                }else{
                    model.setValue("taxrate", 0L, rowIndex);
                }
            }
        }
    }

    /**
     *切换费用类型->已有费用共享行->选择【是】->删除费用共享行 批量删除分录时，更新费用分摊分录的影响
     */
    private void delRowExpsEntry(int[] billExpsSelected,Long priceTypeId,boolean billExpsDel) {
        // For each given bill-level row, finds the detail rows with the same price type and
        // currency, and then deletes all of them in a single call.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");

        //需要找到priceTypeId 对应 的 币种，批量删除这些 行费用
        List<Integer> rowExpsIndex=new ArrayList<>(8);
        for(int i=0;i<billExpsSelected.length; i++) {
            //按费用类型、币种找出对应的费用共享行
            DynamicObject priceType = ((DynamicObject)billExpEntrys.get(billExpsSelected[i])).getDynamicObject("pricetype");
            // With billExpsDel true, each selected row's own price type is used. With false, the
            // passed priceTypeId applies to every row, so callers can name a price type that has
            // already been replaced on the row.
            if(billExpsDel){
                priceTypeId = priceType==null?0L:priceType.getLong("id");
            }
            DynamicObject currency = ((DynamicObject)billExpEntrys.get(billExpsSelected[i])).getDynamicObject("currency");
            Long currencyId = currency==null?0L:currency.getLong("id");

            List<Integer> shareRow = existShared(priceTypeId, currencyId, rowExpEntrys);
            if(shareRow.size()<=0){
                continue;
            }
            rowExpsIndex.addAll(shareRow);

        }
        // Nothing is deleted when no detail row shares the given rows' dimensions.
        if(rowExpsIndex.size()<=0){
            return;
        }
        int[] rowExps = new int[rowExpsIndex.size()];
        for(int j=0;j<rowExpsIndex.size();j++) {
            rowExps[j] = (int)rowExpsIndex.get(j);
        }
        // The flag is "true" only for the length of this deletion, so afterDeleteRow skips its
        // re-sum.
        this.entryEnableDel.put("rowexpenseentry", "true");
        this.getModel().deleteEntryRows("rowexpenseentry", rowExps);
        this.entryEnableDel.put("rowexpenseentry", "false");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only the "deleteentry" operation is intercepted.
        if("deleteentry".equals(key)){
            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
            DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");

            EntryGrid entry = (EntryGrid)this.getControl("billexpenseentry");
            int[] billExpsSelected = entry.getSelectRows();
            // Returns early when the deletion comes from the confirmed callback itself, or when
            // there are no detail rows that could be affected.
            if("true".equals(entryEnableDel.get("billexpenseentry"))){return;}
            if(rowExpEntrys.size()<=0){return;}

            // Collects 1-based numbers of the selected bill rows that have shared detail rows. The
            // set is formatted into the message as it stands; for example, selected rows 0 and 2
            // give "[1, 3]".
            Set<Integer> sharedBillExpsIndex=new HashSet<>(8);
            for(int i=0;i<billExpsSelected.length; i++) {
                DynamicObject priceType = ((DynamicObject)billExpEntrys.get(billExpsSelected[i])).getDynamicObject("pricetype");
                DynamicObject currency = ((DynamicObject)billExpEntrys.get(billExpsSelected[i])).getDynamicObject("currency");
                Long priceTypeId = priceType==null?0L:priceType.getLong("id");
                Long currencyId = currency==null?0L:currency.getLong("id");

                List<Integer> shareRow = existShared(priceTypeId, currencyId, rowExpEntrys);
                if(shareRow.size()<=0){
                    continue;
                }
                sharedBillExpsIndex.add(billExpsSelected[i]+1);
            }
            if(sharedBillExpsIndex.size()<=0){return;}
            // The operation is cancelled. The deletion is then redone in confirmCallBack, which
            // removes the shared detail rows before the bill rows.
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("billexpsdelelte", this);
            String msg =String.format(ResManager.loadKDString("第%1$s行，删除时会联动删除对应的行费用，确认要继续吗？", "ExpenseBillPlugin_3", "mpscmm-msbd-expense",
                    new Object[] {}),sharedBillExpsIndex);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        DynamicObject expsBill = this.getView().getModel().getDataEntity();
        DynamicObjectCollection billExpEntrys = expsBill.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpsEntryColl = expsBill.getDynamicObjectCollection("rowexpenseentry");
        // After a save, the state of every detail row is set to dirty. Other operations leave the
        // states alone.
        if (e.getOperateKey().equals("save")) {
            //将行费用分录标记为已修改
            for (DynamicObject rowEntry : rowExpsEntryColl) {
                rowEntry.getDataEntityState().setDirty(true);
            }
        }
    }

    private void initExpsRow(String entryName,RowDataEntity[] rowDataEntities){
        // The field names depend on which grid the new rows belong to. For any other entry name
        // both names stay empty.
        String entrySupplierProp="";
        String entryCurrencyProp="";
        if("billexpenseentry".equals(entryName)){
            entrySupplierProp="expssup";
            entryCurrencyProp="currency";
        }
        if("rowexpenseentry".equals(entryName)){
            entrySupplierProp="r_expssup";
            entryCurrencyProp="r_currency";
        }
        // bizbillentity must already be set on the header, as afterCreateNewData does.
        String bizBillEntity = this.getModel().getValue("bizbillentity").toString();
        DynamicObject bizBill = getBizBillObj();
        if(bizBill==null){return;}
        //单据字段：供应商字段可能为空
        DynamicObject supplier=null;
        String expsSupOrigFld=ExpenseBillHelper.getOriginalBillField(bizBillEntity, "expensesupplier");
        if(!StringUtils.isEmpty(expsSupOrigFld)&&!expsSupOrigFld.contains(".")){
            supplier=bizBill.getDynamicObject(expsSupOrigFld);
        }
        //单据字段：币种可能为空
        DynamicObject currency=null;
        // checkExistByFld returns a map. Its "msg" entry holds a tip when the field is not mapped,
        // and its "bizfield" entry holds the mapped source field otherwise. The same pattern
        // recurs below for billentry, material, unit, qty, amountandtax and settleorg.
        Map<String, String> currencyExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"currency");
        if(currencyExist!=null&&!StringUtils.isEmpty(currencyExist.get("msg"))){
            getView().showTipNotification(currencyExist.get("msg"));
            return;
        }
        if(currencyExist!=null&&!StringUtils.isEmpty(currencyExist.get("bizfield"))){
            String currencyStr =currencyExist.get("bizfield");
            currency=bizBill.getDynamicObject(currencyStr);
        }
        // Every added row gets the same supplier and currency.
        for(RowDataEntity rowDataEntity : rowDataEntities){
            int rowIndex = rowDataEntity.getRowIndex();
            this.getModel().setValue(entrySupplierProp, supplier, rowIndex);
            this.getModel().setValue(entryCurrencyProp, currency, rowIndex);
        }
    }

    //==================主表格=================================================================================================
    //费用类型变更
    private void changePriceType(Object newValue,Object oldValue,int rowIndex) {
        IDataModel model = this.getModel();
        // A bill-level row may not repeat the price type and currency pair of another bill-level
        // row.
        Map<String, String> existRslt = isExistInBillEntry("pricetype", newValue, rowIndex);
        if(existRslt.get("isexist").equals("true")){
            getView().showTipNotification(existRslt.get("msg"));
        }
        // A duplicate or a cleared price type puts the cached old value back. The tip has already
        // been shown for the duplicate case.
        if (existRslt.get("isexist").equals("true") || newValue == null) {
            //重复或清空时恢复原费用类型
            String priceTypeId = this.getPageCache().get(CACHE_PRICETYPEID);
            this.getPageCache().put("stopChange","true");
            if("0".equals(priceTypeId)){
                this.getModel().setValue("pricetype", null,rowIndex);
            }else{
                this.getModel().setValue("pricetype", Long.parseLong(priceTypeId),rowIndex);
            }
            this.getPageCache().put("stopChange","false");
            return;
        }

        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        DynamicObject currency=(DynamicObject)this.getModel().getValue("currency", rowIndex);
        Long currencyId = currency==null?0L:currency.getLong("id");
        // The old price type id stays 0 when the row had none, as on its first selection.
        Long oldPriceTypeId=0L;
        if(oldValue instanceof DynamicObject){
            oldPriceTypeId =Long.valueOf(((DynamicObject) oldValue).getPkValue().toString());
        }
        // Detail rows can depend on the old price type only when detail rows exist and the row had
        // a price type. When some of them share the old type and the current currency, the user
        // must confirm, and confirmCallBack carries out the rest.
        if(rowExpEntrys!=null&&rowExpEntrys.size()>0&&oldPriceTypeId.compareTo(0L)!=0){
            //检查是否存在行费用共享
            List<Integer> shareRow = existShared(oldPriceTypeId, currencyId, rowExpEntrys);
            if(shareRow!=null&&shareRow.size()>0){
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("pricetypechange", this);
                String msg =String.format(ResManager.loadKDString("费用类型切换后，将删除对应的行费用，是否继续？", "ExpenseBillPlugin_4", "mpscmm-msbd-expense",
                        new Object[] {}));
                this.getView().showConfirm(msg,"",MessageBoxOptions.YesNo,ConfirmTypes.Default,confirmCallBack,null,String.valueOf(rowIndex));
            }else{
                // Without shared rows, defaults are refilled and billExpsShare receives the old
                // value, which it uses to look up detail rows.
                priceTypeConfirm(rowIndex);
                //模型变更时影响费用分摊
                billExpsShare("pricetype",oldValue,newValue,rowIndex);
            }
        }else{
            priceTypeConfirm(rowIndex);
            //模型变更时影响费用分摊
            billExpsShare("pricetype",oldValue,newValue,rowIndex);
        }
        // Both grids are redrawn, including when a confirmation is still pending.
        this.getView().updateView("rowexpenseentry");
        this.getView().updateView("billexpenseentry");
    }

    //币种变更
    private void changeCurrency(String fieldKey,Object newValue,Object oldValue,int rowIndex) {
        // Uses the same duplicate rule as the price type: the pair of the row's price type and the
        // new currency.
        Map<String, String> existRslt = isExistInBillEntry("currency", newValue, rowIndex);
        if(existRslt.get("isexist").equals("true")){
            getView().showTipNotification(existRslt.get("msg"));
        }
        if (existRslt.get("isexist").equals("true") || newValue == null) {
            String currencyId = this.getPageCache().get(CACHE_CURRENCYID);
            this.getPageCache().put("stopChange","true");
            if("0".equals(currencyId)){
                this.getModel().setValue("currency", null,rowIndex);
            }else{
                this.getModel().setValue("currency", Long.parseLong(currencyId),rowIndex);
            }
            this.getPageCache().put("stopChange","false");
            return;
        }
        // billExpsShare looks up shared detail rows by the old currency and writes the new one
        // onto them.
        billExpsShare(fieldKey,oldValue,newValue,rowIndex);
        this.getView().updateView("rowexpenseentry");
        this.getView().updateView("billexpenseentry");
    }

    //费用值变更
    private void changePriceValue(Object newValue,Object oldValue,int rowIndex) {
        IDataModel model=this.getModel();
        // Without a price type, the new value stays on this row only.
        DynamicObject priceType=(DynamicObject)model.getValue("pricetype", rowIndex);
        DynamicObject currency=(DynamicObject)model.getValue("currency", rowIndex);
        if(priceType == null){
            return;
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        // When detail rows share this row's price type and currency, the new value is not spread
        // until the user confirms. The row index and the value travel as JSON in the confirm's
        // custom value.
        if(rowExpEntrys!=null&&rowExpEntrys.size()>0){
            //检查是否存在行费用共享
            Long priceTypeId=Long.valueOf(priceType.getPkValue().toString());
            Long currencyId = currency==null?0L:currency.getLong("id");
            List<Integer> shareRow = existShared(priceTypeId, currencyId, rowExpEntrys);
            if(shareRow!=null&&shareRow.size()>0){
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("pricevaluechange", this);
                String msg =String.format(ResManager.loadKDString("计费基价修改后，将批量修改行费用的计费基价，是否继续？", "ExpenseBillPlugin_5", "mpscmm-msbd-expense",
                        new Object[] {}));
                Map<String, Object> dataInfo = new HashMap<String, Object>(2);
                dataInfo.put("rowindex", rowIndex);
                dataInfo.put("newvalue", (BigDecimal)newValue);
                this.getView().showConfirm(msg,"",MessageBoxOptions.YesNo,ConfirmTypes.Default,confirmCallBack,null,SerializationUtils.toJsonString(dataInfo));
            }else{
                // Without shared rows, billExpsShare goes on to generate detail rows.
                billExpsShare("priceval",oldValue,newValue,rowIndex);
            }
        }else{
            billExpsShare("priceval",oldValue,newValue,rowIndex);
        }
        this.getView().updateView("rowexpenseentry");
        this.getView().updateView("priceval",rowIndex);
        this.getView().updateView("caltypeval",rowIndex);
        this.getView().updateView("amount",rowIndex);
    }

    //==================明细表格=================================================================================================
   //费用类型变更
    private void changePriceTypeRow(Object newValue,int rowIndex) {
        // Detail-row counterpart of changePriceType. It refills the row from the new price type
        // and its source line, then moves the row's amount between bill-level totals.
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        // This is the cached old price type of this detail row, "0" when there was none. It is
        // used both to restore and to subtract old sums.
        String priceTypeId = this.getPageCache().get(CACHE_PRICETYPEID_ROW);
        //不允许清空费用类型，恢复原值
        if (newValue == null) {
            this.getPageCache().put("stopChange", "true");
            if ("0".equals(priceTypeId)) {
                this.getModel().setValue("r_pricetype", null,rowIndex);
            } else {
                this.getModel().setValue("r_pricetype", Long.parseLong(priceTypeId), rowIndex);
            }
            this.getPageCache().put("stopChange", "false");
            return;
        }

        //----------以下分支:只有选择费用类型,必定触发--------------------------------------------------------------------------------------------------------//
        //选择费用类型时 必定触发单据费用叠加行费用，对叠加共享行费用产生影响。
        if (newValue instanceof DynamicObject) {
            DynamicObject priceType = (DynamicObject) newValue;
            // The combination of source line, price type and currency must be unique among detail
            // rows. A duplicate is reverted to the cached value.
            Map<String, String> existRslt = isExistInRowEntry("r_pricetype", newValue, rowIndex);
            if(existRslt.get("isexist").equals("true")){
                getView().showTipNotification(existRslt.get("msg"));
                this.getPageCache().put("stopChange", "true");
                if ("0".equals(priceTypeId)) {
                    this.getModel().setValue("r_pricetype", null,rowIndex);
                } else {
                    this.getModel().setValue("r_pricetype", Long.parseLong(priceTypeId), rowIndex);
                }
                this.getPageCache().put("stopChange", "false");
                return;
            }
            // The value fields are cleared while changes are suppressed, so the cleared price
            // value does not run changePriceValueRow.
            this.getPageCache().put("stopChange", "true");
            model.setValue("r_priceval", null, rowIndex);
            model.setValue("r_caltypeval", null, rowIndex);
            model.setValue("r_unit", null, rowIndex);
            model.setValue("r_amount", null, rowIndex);
            model.setValue("r_istax", null, rowIndex);
            model.setValue("r_taxrate", null, rowIndex);
            model.setValue("r_expsitm", null, rowIndex);
            this.getPageCache().put("stopChange", "false");

            // The calculation type is copied from the price type. The tax rate is checked the same
            // way as at bill level.
            DynamicObject calType = priceType.getDynamicObject("calctype");
            model.setValue("r_caltype", calType, rowIndex);
            //税率根据价格模型上的默认税率带出，税率不可用时置空
            DynamicObject taxRate = priceType.getDynamicObject("taxrate");
            if (taxRate != null) {
                boolean taxIsExist = checkTaxRateID((Long) taxRate.getPkValue());
                if (taxIsExist) {
                    model.setValue("r_taxrate", taxRate, rowIndex);
                } else {
                    model.setValue("r_taxrate", 0L, rowIndex);
                }
            }
            Boolean isTax = priceType.getBoolean("istax");
            model.setValue("r_istax", isTax, rowIndex);
            //明细行按计费基础从来源单据行带出计费值
            if (calType != null) {
                // The calculation value comes from the source line this detail row points to.
                // Without a source bill the method returns before re-summing.
                DynamicObject bizBill = getBizBillObj();
                if(bizBill==null){return;}
                String bizBillEntity = this.getModel().getValue("bizbillentity").toString();
                String entryProp = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "billentry", null);
                DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(entryProp);
                if (bizBillEntrys != null && bizBillEntrys.size() > 0) {
                    //单据明细行ID
                    Long bizEntryId = (Long) model.getValue("r_bizentryid", rowIndex);
                    // A row without a source line (id 0) gets no calculation value and no expense
                    // item.
                    if (!bizEntryId.equals(0L)) {
                        for (int i = 0; i < bizBillEntrys.size(); i++) {
                            if (bizEntryId.equals((Long) ((DynamicObject) bizBillEntrys.get(i)).get("id"))) {
                                // The full calculation type is loaded from cache to read calcbase.
                                // Empty means an amount-based price with no unit, "qty" takes the
                                // line's unit and quantity, "amountandtax" takes the line's amount
                                // with tax, and any other key takes the mapped field of that name.
                                DynamicObject calTypeObj = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(
                                        "msbd_calctype",
                                        new QFilter[] { new QFilter("id", "=", calType.getPkValue()) });
                                if (calTypeObj != null) {
                                    String calcbase = calTypeObj.getString("calcbase");
                                    if (StringUtils.isEmpty(calcbase)) {
                                        model.setValue("r_unit", null, rowIndex);
                                        model.setValue("r_caltypeval", null, rowIndex);
                                    } else if ("qty".equals(calcbase)) {
                                        String unitStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "unit", null);
                                        if (StringUtils.isEmpty(unitStr)) {
                                            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“计费单位”未映射，请维护。", "ExpenseBillPlugin_6", "mpscmm-msbd-expense",
                                                    new Object[] {this.getPageCache().get(CACHE_BILLNAME)}));
                                            return;
                                        }
                                        DynamicObject unit = ((DynamicObject) bizBillEntrys.get(i)).getDynamicObject(unitStr);

                                        String qtyStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "qty", null);
                                        if (StringUtils.isEmpty(qtyStr)) {
                                            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“数量”未映射，请维护。", "ExpenseBillPlugin_7", "mpscmm-msbd-expense",
                                                    new Object[] {this.getPageCache().get(CACHE_BILLNAME)}));
                                            return;
                                        }
                                        BigDecimal qty = ((DynamicObject) bizBillEntrys.get(i)).getBigDecimal(qtyStr);
                                        model.setValue("r_unit", unit, rowIndex);
                                        // Absolute values are stored, so a quantity of -5 on the
                                        // source line gives 5.
                                        model.setValue("r_caltypeval", qty.abs(), rowIndex);

                                    } else if ("amountandtax".equals(calcbase)) {
                                        model.setValue("r_unit", null, rowIndex);
                                        String amoutandtaxStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "amountandtax", null);
                                        if (StringUtils.isEmpty(amoutandtaxStr)) {
                                            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“价税合计”未映射，请维护。", "ExpenseBillPlugin_8", "mpscmm-msbd-expense",
                                                    new Object[] {this.getPageCache().get(CACHE_BILLNAME)}));
                                            return;
                                        }
                                        BigDecimal amountAndTax = ((DynamicObject) bizBillEntrys.get(i)).getBigDecimal(amoutandtaxStr);
                                        model.setValue("r_caltypeval", amountAndTax.abs(), rowIndex);
                                    } else {

                                        String calcbaseStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, calcbase, null);
                                        if (StringUtils.isEmpty(calcbaseStr)) {
                                            // getPropertyAlias supplies a display name for the
                                            // tip. The raw calcbase key is shown when no alias
                                            // exists.
                                            String calcBaseLocal= ExpenseBillHelper.getPropertyAlias(calcbase);
                                            if (StringUtils.isEmpty(calcBaseLocal)) {
                                                calcBaseLocal=calcbase;
                                            }
                                            getView().showTipNotification(ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。", "ExpenseBillPlugin_9", "mpscmm-msbd-expense",
                                                    new Object[] {this.getPageCache().get(CACHE_BILLNAME),calcBaseLocal}));
                                            return;
                                        }
                                        BigDecimal otherbase = ((DynamicObject) bizBillEntrys.get(i)).getBigDecimal(calcbaseStr);
                                        model.setValue("r_caltypeval", otherbase.abs(), rowIndex);
                                    }
                                    // expsCalculate recomputes this row's amount from the values
                                    // just set.
                                    ExpenseBillHelper.expsCalculate((DynamicObject) rowExpEntrys.get(rowIndex));
                                }
                                // The expense item is derived from the new price type and the
                                // row's settlement org. With no org, only the generic mapping is
                                // looked up.
                                Object settleOrg_row = model.getValue("r_settleorg", rowIndex);
                                DynamicObject expsItem = null;
                                if (settleOrg_row == null) {
                                    expsItem = initExpsItem(priceType, null);
                                } else {
                                    expsItem = initExpsItem(priceType, settleOrg_row);
                                }
                                model.setValue("r_expsitm", expsItem, rowIndex);
                            }
                        }
                    }
                }
            }
        }
        //----------以下分支:每次触发费用类型事件--------------------------------------------------------------------------------------------------------//


        //汇总明细行费用并更新到单据行 先减再加
        Object priceType = model.getValue("r_pricetype", rowIndex);
        // This part runs for every non-null change. The row's currency is part of both the old and
        // the new dimension.
        DynamicObject currency = (DynamicObject) model.getValue("r_currency", rowIndex);

        Long currencyId = 0L;
        if (currency != null) {
            currencyId = Long.valueOf(currency.getPkValue().toString());
        }
        // Moves the row between bill-level totals. For old type A, new type B and currency X, the
        // A/X total is first rebuilt without this row, and then the B/X total is rebuilt including
        // it.
        EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
        //先把旧的减去,并更新上单据行
        Map<String, Map<String, Object>> rowExpMap_old = ExpenseBillHelper.rowExpsSumExcludeCurrent(rowExpEntrys,
                Long.valueOf(priceTypeId), currencyId, rowIndex);
        ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap_old);

        //再加上新的,并更新上单据行
        if (priceType instanceof DynamicObject) {
            DynamicObject priceType_new = (DynamicObject) priceType;
            Long priceTypeId_new = Long.valueOf(priceType_new.getPkValue().toString());
            Map<String, Map<String, Object>> rowExpMap_new = ExpenseBillHelper.rowExpsSumByDimension(rowExpEntrys, priceTypeId_new, currencyId);
            ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap_new);
        }
        this.getView().updateView("billexpenseentry");

    }
    //币种变更
    private void changeCurrencyRow(Object newValue,int rowIndex) {
        // Detail-row counterpart of changeCurrency. The cached old currency is read before the
        // duplicate check so that it can be restored.
        String currencyId = this.getPageCache().get(CACHE_CURRENCYID_ROW);
        Map<String, String> existRslt = isExistInRowEntry("r_currency", newValue, rowIndex);
        if(existRslt.get("isexist").equals("true")){
            getView().showTipNotification(existRslt.get("msg"));
        }
        // A duplicate or a cleared currency reverts to the cached value, with changes suppressed.
        if (existRslt.get("isexist").equals("true") || newValue == null) {
            this.getPageCache().put("stopChange", "true");
            if ("0".equals(currencyId)) {
                this.getModel().setValue("r_currency", null,rowIndex);
            } else {
                this.getModel().setValue("r_currency", Long.parseLong(currencyId), rowIndex);
            }
            this.getPageCache().put("stopChange", "false");
            return;
        }
        IDataModel model = this.getModel();
        //有费用类型才能进行费用共享
        DynamicObject priceType = (DynamicObject)model.getValue("r_pricetype", rowIndex);
        // Without a price type, the row belongs to no bill-level total, so nothing is re-summed.
        if(priceType == null){
            return;
        }
        Long priceTypeId = Long.valueOf(priceType.getPkValue().toString());
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");

        //汇总明细行费用并更新到单据行
        EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
        //先把旧的减去,并更新上单据行
        Map<String, Map<String, Object>> rowExpMap_old = ExpenseBillHelper.rowExpsSumExcludeCurrent(rowExpEntrys,
                priceTypeId, Long.valueOf(currencyId), rowIndex);
        // The old currency comes from the cache. The totals of the old price type and currency
        // pair are therefore rebuilt without this row before the new pair is summed.
        ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap_old);

        //再加上新的,并更新上单据行
        DynamicObject calType = (DynamicObject)model.getValue("r_caltype", rowIndex);
        // Without a calculation type, the row is not recalculated and the new pair's totals are
        // not rebuilt.
        if(calType==null){
            return;
        }
        String calcbase = calType.getString("calcbase");
        DynamicObject currency_new = (DynamicObject)model.getValue("r_currency", rowIndex);
        // An empty calcbase means the price value is itself an amount. It is rounded HALF_UP to
        // the new currency's amtprecision, or to 10 decimals without a currency; for example,
        // 12.345 at precision 2 becomes 12.35.
        if(StringUtils.isEmpty(calcbase)){
            int amtprecision = 10;
            if(currency_new!=null){
                amtprecision = currency_new.getInt("amtprecision");
            }
            BigDecimal priceValRow = ((BigDecimal)model.getValue("r_priceval", rowIndex)).setScale(amtprecision, RoundingMode.HALF_UP);
            this.getPageCache().put("stopChange","true");
            model.setValue("r_priceval", priceValRow);
            this.getPageCache().put("stopChange","false");
        }
        // The amount is recomputed in the new currency before it is added to the new pair's
        // totals.
        ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(rowIndex));
        Long currencyId_new =0L;
        if(currency_new!=null){
            currencyId_new =Long.valueOf(currency_new.getPkValue().toString());
        }
        Map<String, Map<String, Object>> rowExpMap_new = ExpenseBillHelper.rowExpsSumByDimension(rowExpEntrys, priceTypeId, currencyId_new);
        ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap_new);

        this.getView().updateView("r_amount",rowIndex);
        this.getView().updateView("billexpenseentry");
    }
    //费用基价变更
    private void changePriceValueRow(Object newValue,int rowIndex) {

        // A cleared price value zeroes the row amount without touching the bill-level totals.
        if(newValue == null){
            this.getView().getModel().setValue("r_amount", BigDecimal.ZERO,rowIndex);
            return;
        }else{
            newValue =(BigDecimal)newValue;
            IDataModel model = this.getModel();

            //有计费基础：无精度，不需要处理newValue。无计费基础：按币种金额精度处理。
            DynamicObject calType = (DynamicObject)model.getValue("r_caltype", rowIndex);
            // Without a calculation type, the value is kept unrounded and nothing is summed.
            if(calType==null){
                return;
            }
            String calcbase = calType.getString("calcbase");
            // Amount-based prices are rounded to the currency's amount precision, using the same
            // rule as in changeCurrencyRow.
            if(StringUtils.isEmpty(calcbase)){
                DynamicObject currencyObj = (DynamicObject)model.getValue("r_currency", rowIndex);
                int amtprecision = 10;
                if(currencyObj!=null){
                    amtprecision=currencyObj.getInt("amtprecision");
                }
                newValue =((BigDecimal)newValue).setScale(amtprecision, RoundingMode.HALF_UP);
                this.getPageCache().put("stopChange","true");
                model.setValue("r_priceval", newValue);
                this.getPageCache().put("stopChange","false");
            }

            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
            //无币种无法确定金额精度
            DynamicObject currency=(DynamicObject)this.getModel().getValue("r_currency", rowIndex);
            // The amount precision and the bill-level pair both need a currency.
            if(currency==null){
                return;
            }
            ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(rowIndex));

            DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
            EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
            //汇总明细行费用并更新到单据行
            DynamicObject priceType = (DynamicObject)this.getModel().getValue("r_pricetype", rowIndex);
            // Only rows that have both a price type and a currency feed a bill-level total, and
            // that pair's total is rebuilt.
            if(priceType==null){return;}//无费用类型，不更新单据行
            Long priceTypeId = Long.valueOf(priceType.getPkValue().toString());
            Long currencyId = Long.valueOf(currency.getPkValue().toString());
            Map<String, Map<String, Object>> rowExpMap_new = ExpenseBillHelper.rowExpsSumByDimension(rowExpEntrys, priceTypeId, currencyId);
            ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap_new);

            this.getView().updateView("r_priceval",rowIndex);
            this.getView().updateView("r_amount",rowIndex);
            this.getView().updateView("billexpenseentry");
        }
    }

    private void changeBizBillEntryId(Object newValue,int rowIndex) {
        // Fills a detail row from the source line it now points to: material, calculation value,
        // settlement org, expense item and main bill references.
        IDataModel model = this.getModel();
        Map<String, String> existRslt = isExistInRowEntry("r_bizentryid", newValue, rowIndex);
        if(existRslt.get("isexist").equals("true")){
            getView().showTipNotification(existRslt.get("msg"));
            // A duplicate source line, price type and currency combination reverts to the cached
            // line id, where "0" becomes null.
            String bizBillEntryId = this.getPageCache().get(CACHE_BIZBILLENTRYID_ROW);
            this.getPageCache().put("stopChange", "true");
            if ("0".equals(bizBillEntryId)) {
                this.getModel().setValue("r_bizentryid", null, rowIndex);
            } else {
                this.getModel().setValue("r_bizentryid", Long.parseLong(bizBillEntryId), rowIndex);
            }
            this.getPageCache().put("stopChange", "false");
            return;
        }
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        DynamicObject bizBill = getBizBillObj();
        String bizBillEntity = this.getModel().getValue("bizbillentity").toString();
        String bizEntryNameStr ="";
        Map<String, String> billentryExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"billentry");
        if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("msg"))){
            getView().showTipNotification(billentryExist.get("msg"));
            return;
        }
        if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("bizfield"))){
            bizEntryNameStr =billentryExist.get("bizfield");
        }
        //单据明细行
        DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryNameStr);
        // The source line is found by id among the lines of the source bill held by the parent
        // view. An id that is not found leaves the row unchanged.
        Long bizBillEntryId = (Long)newValue;
        for(int k=0;k<bizEntrys.size();k++){
            if(bizBillEntryId.equals((Long)((DynamicObject)bizEntrys.get(k)).getLong("id"))){
                //物料编码
                String materialStr="";
                Map<String, String> materialExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"material");
                if(materialExist!=null&&!StringUtils.isEmpty(materialExist.get("msg"))){
                    getView().showTipNotification(materialExist.get("msg"));
                    return;
                }
                if(materialExist!=null&&!StringUtils.isEmpty(materialExist.get("bizfield"))){
                    materialStr =materialExist.get("bizfield");
                }
                DynamicObject material  =((DynamicObject)bizEntrys.get(k)).getDynamicObject(materialStr);
                if(material!=null){
                    // The row keeps the material's master record and its number, not the source
                    // line's material itself.
                    DynamicObject matMaster=material.getDynamicObject("masterid");
                    model.setValue("r_matnum",matMaster.get("number"),rowIndex);
                    model.setValue("r_mat",matMaster,rowIndex);
                }
                //计费基础
                DynamicObject calType = (DynamicObject)model.getValue("r_caltype", rowIndex);
                // The calculation value is filled only when the row already has a calculation
                // type. The cases follow changePriceTypeRow, with unit, quantity and amount fields
                // taken through checkExistByFld.
                if(!CommonUtils.isNull(calType)){
                    String calcbase = calType.getString("calcbase");
                    if(StringUtils.isEmpty(calcbase)){
                        model.setValue("r_unit", null, rowIndex);
                        model.setValue("r_caltypeval", null, rowIndex);
                    } else if("qty".equals(calcbase)){
                        String unitStr="";
                        Map<String, String> unitExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"unit");
                        if(unitExist!=null&&!StringUtils.isEmpty(unitExist.get("msg"))){
                            getView().showTipNotification(unitExist.get("msg"));
                            return;
                        }
                        if(unitExist!=null&&!StringUtils.isEmpty(unitExist.get("bizfield"))){
                            unitStr =unitExist.get("bizfield");
                        }
                        DynamicObject unit = ((DynamicObject)bizEntrys.get(k)).getDynamicObject(unitStr);
                        String qtyStr="";
                        Map<String, String> qtyExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"qty");
                        if(qtyExist!=null&&!StringUtils.isEmpty(qtyExist.get("msg"))){
                            getView().showTipNotification(qtyExist.get("msg"));
                            return;
                        }
                        if(qtyExist!=null&&!StringUtils.isEmpty(qtyExist.get("bizfield"))){
                            qtyStr =qtyExist.get("bizfield");
                        }
                        BigDecimal qty = ((DynamicObject)bizEntrys.get(k)).getBigDecimal(qtyStr);
                        model.setValue("r_unit", unit, rowIndex);
                        model.setValue("r_caltypeval", qty.abs(), rowIndex);
                    } else if("amountandtax".equals(calcbase)){
                        String amoutandtaxStr="";
                        Map<String, String> amountandtaxExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"amountandtax");
                        if(amountandtaxExist!=null&&!StringUtils.isEmpty(amountandtaxExist.get("msg"))){
                            getView().showTipNotification(amountandtaxExist.get("msg"));
                            return;
                        }
                        if(amountandtaxExist!=null&&!StringUtils.isEmpty(amountandtaxExist.get("bizfield"))){
                            amoutandtaxStr =amountandtaxExist.get("bizfield");
                        }
                        BigDecimal amountAndTax = ((DynamicObject)bizEntrys.get(k)).getBigDecimal(amoutandtaxStr);
                        model.setValue("r_unit", null, rowIndex);
                        model.setValue("r_caltypeval", amountAndTax.abs(), rowIndex);
                    } else{
                        String calcbaseStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, calcbase, null);
                        Map<String, String> calcbaseExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,calcbase);
                        if(calcbaseExist!=null&&!StringUtils.isEmpty(calcbaseExist.get("msg"))){
                            getView().showTipNotification(calcbaseExist.get("msg"));
                            return;
                        }
                        if(calcbaseExist!=null&&!StringUtils.isEmpty(calcbaseExist.get("bizfield"))){
                            calcbaseStr =calcbaseExist.get("bizfield");
                        }
                        BigDecimal otherbase = ((DynamicObject)bizEntrys.get(k)).getBigDecimal(calcbaseStr);
                        model.setValue("r_caltypeval", otherbase.abs(), rowIndex);
                    }
                    ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(rowIndex));
                }
                // The settlement org comes from the mapped line field and drives the expense item
                // below.
                String settleOrgStr="";
                Map<String, String> settleorgExist = ExpenseBillHelper.checkExistByFld(bizBillEntity,"settleorg");
                if(settleorgExist!=null&&!StringUtils.isEmpty(settleorgExist.get("msg"))){
                    getView().showTipNotification(settleorgExist.get("msg"));
                    return;
                }
                if(settleorgExist!=null&&!StringUtils.isEmpty(settleorgExist.get("bizfield"))){
                    settleOrgStr =settleorgExist.get("bizfield");
                }
                DynamicObject settleOrg =  ((DynamicObject)bizEntrys.get(k)).getDynamicObject(settleOrgStr);
                model.setValue("r_settleorg", settleOrg,rowIndex);
                //明细行按费用类型和结算组织带出费用项目
                DynamicObject priceType_row = (DynamicObject)model.getValue("r_pricetype", rowIndex);
                if(priceType_row!=null){
                    DynamicObject expsItemObj = initExpsItem(priceType_row,settleOrg);
                    model.setValue("r_expsitm", expsItemObj, rowIndex);
                }
                // For these two source entity keys, the source bill itself is recorded as the main
                // bill: its entity key, id, bill number, this line's id and the line's seq. For
                // any other source, the main bill fields are copied from mapped fields on the
                // line.
                if("pm_purorderbill".equals(bizBillEntity)||"sm_salorder".equals(bizBillEntity)){
                    model.setValue("mainbillentity",bizBillEntity,rowIndex);
                    Long bizBillId =(Long)bizBill.getPkValue();
                    model.setValue("mainbillid",bizBillId,rowIndex);
                    model.setValue("mainbillentryid",bizBillEntryId,rowIndex);
                    String bizBillNoFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "bizbillno", null);
                    model.setValue("mainbillnumber", bizBill.getString(bizBillNoFld), rowIndex);
                    String mainBillEntrySeqFld =ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillentryseq", null);
                    model.setValue("mainbillentryseq",((DynamicObject)bizEntrys.get(k)).getString("seq"), rowIndex);
                }else{
                    String mainBillEntityFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillentity", null);
                    model.setValue("mainbillentity", ((DynamicObject)bizEntrys.get(k)).getString(mainBillEntityFld), rowIndex);
                    String mainBillIdFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillid", null);
                    model.setValue("mainbillid", ((DynamicObject)bizEntrys.get(k)).getLong(mainBillIdFld), rowIndex);
                    String mainBillEntryIdFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillentryid", null);
                    model.setValue("mainbillentryid", ((DynamicObject)bizEntrys.get(k)).getLong(mainBillEntryIdFld), rowIndex);
                    String mainBillNumberFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillnumber", null);
                    model.setValue("mainbillnumber", ((DynamicObject)bizEntrys.get(k)).getString(mainBillNumberFld), rowIndex);
                    String mainBillEntrySeqFld=ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "mainbillentryseq", null);
                    model.setValue("mainbillentryseq", ((DynamicObject)bizEntrys.get(k)).getString(mainBillEntrySeqFld), rowIndex);
                }
            }
        }
    }

    //费用类型变更==================主表格=================================================================================================
    //若是已有主表格费用替换的费用类型，只让添加非重复的费用类型，重复校验：费用类型+币种
    private Map<String,String> isExistInBillEntry(String fieldKey,Object newValue,int rowIndex) {
        // Returns "isexist" as "true" or "false", plus a "msg" when true. Callers compare the
        // string, so the key is always set.
        Map<String,String> result = new HashMap<String, String>(8);
        if(CommonUtils.isNull(fieldKey)||newValue==null){
            result.put("isexist","false");
            return result;
        }
        Long priceTypeId=0L;
        Long currencyId=0L;
        DynamicObject newValueDO=null;
        if(newValue instanceof DynamicObject){
            newValueDO = (DynamicObject)newValue;
        }
        // A price type change checks the new price type with the row's currency. A currency change
        // checks the row's price type with the new currency. When both halves are empty there is
        // nothing to compare.
        if("pricetype".equals(fieldKey)){
            Object currency =this.getModel().getValue("currency", rowIndex);
            DynamicObject currencyDO =null;
            if(currency!=null){
                currencyDO=(DynamicObject)currency;
                currencyId=(Long)currencyDO.getPkValue();
            }
            if(newValueDO==null&&currencyDO==null){
                result.put("isexist","false");
                return result;
            }
            if(newValueDO!=null){
                priceTypeId=(Long)newValueDO.getPkValue();
            }
        }else if("currency".equals(fieldKey)){
            DynamicObject priceType =(DynamicObject)this.getModel().getValue("pricetype", rowIndex);
            DynamicObject priceTypeDO =null;
            if(priceType!=null){
                priceTypeDO = priceType;
                priceTypeId=(Long)priceTypeDO.getPkValue();
            }
            if(newValueDO==null&&priceTypeDO==null){
                result.put("isexist","false");
                return result;
            }
            if(newValueDO!=null){
                currencyId=(Long)newValueDO.getPkValue();
            }
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        // A bill with a single row cannot hold a duplicate.
        if(CommonUtils.isNull(billExpEntrys)||billExpEntrys.size()==1){
            result.put("isexist","false");
            return result;
        }
        boolean isExist=false;
        for(int i=0;i<billExpEntrys.size(); i++) {
            if(i==rowIndex){continue;}
            DynamicObject priceType_o = ((DynamicObject)billExpEntrys.get(i)).getDynamicObject("pricetype");
            DynamicObject currency_o = ((DynamicObject)billExpEntrys.get(i)).getDynamicObject("currency");
            Long priceTypeId_o=0L;
            Long currencyId_o=0L;
            if(priceType_o!=null){
                priceTypeId_o=(Long)priceType_o.getPkValue();
            }
            if(currency_o!=null){
                currencyId_o=(Long)currency_o.getPkValue();
            }
            // Other rows that lack either the price type or the currency are never counted as
            // duplicates.
            if(priceTypeId_o.equals(0L)||currencyId_o.equals(0L)){continue;}
            // All rows are scanned. When several match, the message names the last match, 1-based;
            // matches at indexes 0 and 2 report row 3.
            if(priceTypeId.equals(priceTypeId_o)&&currencyId.equals(currencyId_o)){
                result.put("isexist","true");
                String msg = String.format(ResManager.loadKDString("当前输入的行不能与第%1$s行的数据重复，请重新输入。（重复数据：“费用类型”、“币种”都一致的数据。）", "ExpenseBillPlugin_11", "mpscmm-msbd-expense",new Object[0]),i+1);
                result.put("msg",msg);
                isExist=true;
            }
        }
        if(!isExist){
            result.put("isexist","false");
        }
        return result;
    }

    //若是根据费用共享添加行，只让添加非重复的行费用，重复校验：来源单据行+费用类型+币种
    private Map<String,String> isExistInRowEntry(String fieldKey,Object newValue,int rowIndex) {
        // Works like isExistInBillEntry, but the key is the triple of source line id, price type
        // and currency.
        Map<String,String> result = new HashMap<String, String>(8);
        if(CommonUtils.isNull(fieldKey)||newValue==null){
            result.put("isexist","false");
            return result;
        }
        Long priceTypeId=0L;
        Long currencyId=0L;
        Long bizBillEntryId=0L;
        DynamicObject newValueDO=null;
        if(newValue instanceof DynamicObject){
            newValueDO = (DynamicObject)newValue;
        }else if(newValue instanceof Long){
            bizBillEntryId=(Long)newValue;
        }
        if("r_pricetype".equals(fieldKey)){
            Object currency =this.getModel().getValue("r_currency", rowIndex);
            DynamicObject currencyDO =null;
            if(currency!=null){
                currencyDO=(DynamicObject)currency;
                currencyId=(Long)currencyDO.getPkValue();
            }
            Object bizBillEntry = this.getModel().getValue("r_bizentryid", rowIndex);
            if(bizBillEntry!=null) {
                bizBillEntryId =(Long)bizBillEntry;
            }
            if(newValueDO!=null){
                priceTypeId=(Long)newValueDO.getPkValue();
            }
        }else if("r_currency".equals(fieldKey)){
            DynamicObject priceType =(DynamicObject)this.getModel().getValue("r_pricetype", rowIndex);
            DynamicObject priceTypeDO =null;
            if(priceType!=null){
                priceTypeDO = priceType;
                priceTypeId=(Long)priceTypeDO.getPkValue();
            }
            if(newValueDO==null&&priceTypeDO==null){
                result.put("isexist","false");
                return result;
            }
            Object bizBillEntry = this.getModel().getValue("r_bizentryid", rowIndex);
            if(bizBillEntry!=null) {
                bizBillEntryId =(Long)bizBillEntry;
            }
            if(newValueDO!=null){
                currencyId=(Long)newValueDO.getPkValue();
            }
        }else if("r_bizentryid".equals(fieldKey)){
            if(newValue instanceof Long) {
                bizBillEntryId = (Long) newValue;
            }
            Object currency =this.getModel().getValue("r_currency", rowIndex);
            DynamicObject currencyDO =null;
            if(currency!=null){
                currencyDO=(DynamicObject)currency;
                currencyId=(Long)currencyDO.getPkValue();
            }
            DynamicObject priceType =(DynamicObject)this.getModel().getValue("r_pricetype", rowIndex);
            DynamicObject priceTypeDO =null;
            if(priceType!=null){
                priceTypeDO = priceType;
                priceTypeId=(Long)priceTypeDO.getPkValue();
            }
        }
        // A triple with any part 0 is never a duplicate, for example a row that has no source line
        // yet.
        if(priceTypeId.equals(0L)||currencyId.equals(0L)||bizBillEntryId.equals(0L)){
            result.put("isexist","false");
            return result;
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        if(CommonUtils.isNull(rowExpEntrys)||rowExpEntrys.size()==1){
            result.put("isexist","false");
            return result;
        }
        boolean isExist =false;
        for(int i=0;i<rowExpEntrys.size(); i++) {
            if(i==rowIndex){continue;}
            DynamicObject priceType_o = ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_pricetype");
            DynamicObject currency_o = ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_currency");
            Long priceTypeId_o=0L;
            Long currencyId_o=0L;
            if(priceType_o!=null){
                priceTypeId_o=(Long)priceType_o.getPkValue();
            }
            if(currency_o!=null){
                currencyId_o=(Long)currency_o.getPkValue();
            }
            Long bizBillEntryId_o=((DynamicObject)rowExpEntrys.get(i)).getLong("r_bizentryid");
            if(priceTypeId.equals(priceTypeId_o)&&currencyId.equals(currencyId_o)&&bizBillEntryId.equals(bizBillEntryId_o)){
                result.put("isexist","true");
                String msg =String.format(ResManager.loadKDString("当前输入的行与第%1$s行的“物料编码”、“费用类型”和“币种”组合值重复，请重新输入。", "ExpenseBillPlugin_12", "mpscmm-msbd-expense",new Object[0]),i+1);
                result.put("msg",msg);
                isExist=true;
            }
        }
        if(!isExist){
            result.put("isexist","false");
        }
        return result;
    }

    //从来源单据的分录中选择物料行
    private void materialF7() {
        // Opens a list of the source entity limited to this source bill and its lines. The choice
        // returns to closedCallBack under the action id r_matnum.
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("rowexpenseentry");//当前实体表格的行索引
        String bizBillEntity = this.getModel().getValue("bizbillentity").toString();
        Long bizBillId=(Long)this.getModel().getValue("bizbillid");
        String billentryStr = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "billentry", null);
        DynamicObject bizBillObj = getBizBillObj();
        if(bizBillObj==null){return;}
        DynamicObjectCollection bizBillEntrys = bizBillObj.getDynamicObjectCollection(billentryStr);
        Set<Long> bizEntryIds = new HashSet<>(8);
        for(DynamicObject bizEntry:bizBillEntrys){
            bizEntryIds.add(bizEntry.getLong("id"));
        }
        // The true argument makes the list multi-select, which is why closedCallBack handles
        // several returned lines.
        ListShowParameter lsp =ShowFormHelper.createShowListForm(bizBillEntity, true,2);
        ListFilterParameter lfp = new ListFilterParameter();
        // Both filters come from the source bill in the parent view: its id and the ids of its
        // current lines.
        lfp.setFilter(new QFilter("id", "=", bizBillId));
        lfp.setFilter(new QFilter(billentryStr + ".id", "in",bizEntryIds));
        lsp.setListFilterParameter(lfp);//通过获取listFilterParameter对象来设置页面过滤条件
        lsp.setCustomParam("ismergerows", Boolean.FALSE);//选择来源单据时，不合并分录行
        // The callback id equals the field key, and closedCallBack matches on that key.
        CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "r_matnum");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }
    //==================主表格变更->影响：费用分摊子单据（费用类型，币种，付款供应商，预付）=================================================================================================
    //billIndex：单据费用的行
    private void billExpsShare(String changeKey,Object oldValue,Object newValue,int billIndex) {
        // Pushes a change on bill-level row billIndex down to the detail rows that share its price
        // type and currency. When no such rows exist, it generates them.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");

        // The share key is the bill row's current price type and currency.
        DynamicObject priceType = (DynamicObject)((DynamicObject)billExpEntrys.get(billIndex)).get("pricetype");
        DynamicObject currency = (DynamicObject)((DynamicObject)billExpEntrys.get(billIndex)).get("currency");
        EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
        Map<String, IDataEntityProperty> billExpFieldMap = billExpEtryType.getFields();
        EntryType rowExpEtryType = (EntryType)rowExpEntrys.getDynamicObjectType();
        Map<String, IDataEntityProperty> rowExpFieldMap = rowExpEtryType.getFields();

        //变更的是币种或费用类型时，按旧值查找共享行
        if("currency".equals(changeKey)){
            currency=(DynamicObject)oldValue;
        }
        if("pricetype".equals(changeKey)){
            priceType=(DynamicObject)oldValue;
        }
        // When the changed field is part of the key, the old value is used. Changing currency X to
        // Y on price type A therefore finds the A/X detail rows, which are then moved to Y.
        Long priceTypeId = priceType==null?0L:priceType.getLong("id");
        Long currencyId = currency==null?0L:currency.getLong("id");
        List<Integer> shareRow = existShared(priceTypeId, currencyId, rowExpEntrys);
        // With shared rows present, they are updated in place. With none, generateRowExpsByShare
        // creates rows for this bill row.
        if(shareRow.size()>0){
            DynamicObject calTypeObj=((DynamicObject)billExpEntrys.get(billIndex)).getDynamicObject("caltype");
            // Without a calculation type on the bill row, the shared rows are left unchanged.
            if(CommonUtils.isNull(calTypeObj)){return;}
            String calcbase = calTypeObj.getString("calcbase");
            for(int i=0;i<shareRow.size(); i++) {
                //新值写到共享行-币种，付款供应商，预付
                if(changeKey.equals("currency")){
                    ((DynamicObject)rowExpEntrys.get( shareRow.get(i))).set("r_"+changeKey, newValue);
                    // After the currency is rewritten, an amount-based price is re-rounded to the
                    // new currency's amtprecision and the row amount is recomputed.
                    if(StringUtils.isEmpty(calcbase)){
                        BigDecimal priceValRow = ((DynamicObject)rowExpEntrys.get( shareRow.get(i))).getBigDecimal("r_priceval");
                        if (newValue != null) {
                            int amtprecision=((DynamicObject)newValue).getInt("amtprecision");
                            BigDecimal priceValRowPrecision =priceValRow.setScale(amtprecision, RoundingMode.HALF_UP);
                            ((DynamicObject)rowExpEntrys.get( shareRow.get(i))).set("r_priceval", priceValRowPrecision);
                        }
                    }
                    ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(shareRow.get(i))
                            );
                }else if(changeKey.equals("priceval")){
                    // For a price value with a non-empty calcbase, each shared row gets the same
                    // unit price. setValue runs the normal change handling on that row, and
                    // expsCalculate recomputes it. Other keys such as supplier, advance flag and
                    // tax rate are set directly, without events.
                    if(StringUtils.isEmpty(calcbase)){
                        //按金额分摊，在下方统一处理
                    }else{
                        getModel().setValue("r_"+changeKey,newValue,shareRow.get(i));
                        ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(shareRow.get(i))
                                );
                    }
                }else{
                    ((DynamicObject)rowExpEntrys.get( shareRow.get(i))).set("r_"+changeKey, newValue);
                }
            }
            //按金额的计费基础：金额汇总后，默认最后一行的金额=单据值-前面所有行的汇总。
            if((changeKey.equals("priceval"))&&StringUtils.isEmpty(calcbase)){
                // An amount-based price value is divided among the shared rows in proportion to
                // their source lines' amount with tax.
                Set<Long> bizEntryIds = new HashSet<>(8);
                for(int j=0;j<shareRow.size(); j++) {
                    Long bizEntryId = ((DynamicObject)rowExpEntrys.get(shareRow.get(j))).getLong("r_bizentryid");
                    bizEntryIds.add(bizEntryId);
                }
                if(bizEntryIds.size()>0){
                    String srcEntity =this.getModel().getValue("bizbillentity").toString();
                    String bizSelProps = ExpenseBillHelper.getSelectProps(srcEntity);
                    String bizBillEntryStr ="";
                    Map<String, String> billentryExist = ExpenseBillHelper.checkExistByFld(srcEntity,"billentry");
                    if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("msg"))){
                        getView().showTipNotification(billentryExist.get("msg"));
                        return;
                    }
                    if(billentryExist!=null&&!StringUtils.isEmpty(billentryExist.get("bizfield"))){
                        bizBillEntryStr =billentryExist.get("bizfield");
                    }
                    String amountandtaxStr = "";
                    Map<String, String> amountandtaxExist = ExpenseBillHelper.checkExistByFld(srcEntity,"amountandtax");
                    if(amountandtaxExist!=null&&!StringUtils.isEmpty(amountandtaxExist.get("msg"))){
                        getView().showTipNotification(amountandtaxExist.get("msg"));
                        return;
                    }
                    if(amountandtaxExist!=null&&!StringUtils.isEmpty(amountandtaxExist.get("bizfield"))){
                        amountandtaxStr =amountandtaxExist.get("bizfield");
                    }
                    // Allocation needs both the entry and the amount field mapped. Otherwise the
                    // shared rows keep their values.
                    if(!StringUtils.isEmpty(bizBillEntryStr)&&!StringUtils.isEmpty(amountandtaxStr)){
                        QFilter[] bizEntryFltr = new QFilter[]{
                                new QFilter(bizBillEntryStr+".id", "in",bizEntryIds)
                        };
                        // Reads only the source lines referenced by the shared rows, using the
                        // select properties from getSelectProps.
                        DataSet bizEntrys = QueryServiceHelper.queryDataSet("ExpsQueryBizBill", srcEntity, bizSelProps, bizEntryFltr, null);
                        Throwable e = null;
                        try{
                            if (bizEntrys != null) {
                                // A copy is iterated to total the amounts, which leaves the
                                // original data set for the allocation pass.
                                DataSet bizEntrysAllAmount = bizEntrys.copy();
                                BigDecimal allAmount = BigDecimalUtil.ZERO;
                                for (Row row : bizEntrysAllAmount) {
                                   allAmount = allAmount.add(row.getBigDecimal(bizBillEntryStr+"."+amountandtaxStr));
                                }
                                bizEntrysAllAmount.close();
                                // When the total amount is zero or negative, no allocation is
                                // made.
                                if(allAmount.compareTo(BigDecimal.ZERO)>0){
                                    int amtprecision = 10;
                                    if(currency!=null){
                                        amtprecision = currency.getInt("amtprecision");
                                        newValue=((BigDecimal)newValue).setScale(amtprecision, RoundingMode.HALF_UP);
                                    }
                                    BigDecimal allPriceVal=(BigDecimal) newValue;
                                    // A zero bill value sets both price value and amount to zero
                                    // on every shared row.
                                    if(allPriceVal.compareTo(BigDecimal.ZERO)==0){
                                        for(int k=0;k<shareRow.size();k++){
                                            ((DynamicObject)rowExpEntrys.get(shareRow.get(k))).set("r_priceval", BigDecimal.ZERO);
                                            ((DynamicObject)rowExpEntrys.get(shareRow.get(k))).set("r_amount", BigDecimal.ZERO);
                                        }
                                    } else {
                                        // Example: total 10 at precision 2 over lines of 1, 1 and
                                        // 1 (sum 3). The first two rows get 10*1/3 = 3.33 each,
                                        // and the last gets 10-6.66 = 3.34, so the parts add up
                                        // exactly.
                                        BigDecimal addPriceVal = BigDecimalUtil.ZERO;
                                        int count=bizEntrys.count(bizBillEntryStr+".id", false);//行数
                                        for (Row row : bizEntrys) {//物料行(每一个物料行都有独立的分摊行)
                                            for(int m=0;m<rowExpEntrys.size();m++){
                                                // Each source line is matched to the shared detail
                                                // row that points to it.
                                                if(shareRow.contains(m)&&row.getLong(bizBillEntryStr+".id")==((DynamicObject)rowExpEntrys.get(m)).getLong("r_bizentryid")){
                                                    // A row gets a share only while the running sum has
                                                    // not yet reached the total on the total's sign
                                                    // side. Once it has, later rows get zero.
                                                    if ((allPriceVal.compareTo(BigDecimal.ZERO) > 0 && allPriceVal.compareTo(addPriceVal) > 0)||
                                                            (allPriceVal.compareTo(BigDecimal.ZERO) < 0 && allPriceVal.compareTo(addPriceVal) < 0)) {
                                                        // Rows before the last are pro-rated. If adding a
                                                        // share would reach or pass the total, the row gets
                                                        // the exact remainder instead; for example, total
                                                        // 0.01 over two equal lines gives 0.01 and then 0.
                                                        if(count!=1){
                                                            BigDecimal bizAmtTax = row.getBigDecimal(bizBillEntryStr + "." + amountandtaxStr);
                                                            BigDecimal rowExpsPriceVal = allPriceVal.multiply(bizAmtTax).divide(allAmount, amtprecision, RoundingMode.HALF_UP);
                                                            BigDecimal addAmountTemp = addPriceVal.add(rowExpsPriceVal);
                                                            if ((addAmountTemp.compareTo(allPriceVal) == 0)||
                                                                    (allPriceVal.compareTo(BigDecimal.ZERO)>0&&addAmountTemp.compareTo(allPriceVal) > 0)||
                                                                    (allPriceVal.compareTo(BigDecimal.ZERO)<0&&addAmountTemp.compareTo(allPriceVal) < 0)) {
                                                                ((DynamicObject) rowExpEntrys.get(m)).set("r_priceval", allPriceVal.subtract(addPriceVal));
                                                            } else {
                                                                ((DynamicObject) rowExpEntrys.get(m)).set("r_priceval", rowExpsPriceVal);
                                                            }
                                                            addPriceVal = addPriceVal.add(rowExpsPriceVal);
                                                        }else{
                                                            BigDecimal rowExpsPriceVal=allPriceVal.subtract(addPriceVal);
                                                            ((DynamicObject) rowExpEntrys.get(m)).set("r_priceval", rowExpsPriceVal);
                                                        }
                                                    }else{
                                                        ((DynamicObject) rowExpEntrys.get(m)).set("r_priceval", BigDecimal.ZERO);
                                                    }
                                                    ExpenseBillHelper.expsCalculate((DynamicObject)rowExpEntrys.get(m)
                                                            );
                                                }
                                            }
                                            // count tracks how many source lines are left, so
                                            // count 1 marks the last one, which takes the
                                            // remainder.
                                            count=count-1;
                                        }
                                    }
                                    bizEntrys.close();
                                }
                            }
                        }catch (Throwable e1){
                            // The data set is closed in finally. A failure while closing after an
                            // error is attached as suppressed to that error.
                            e = e1;
                            throw e1;
                        } finally {
                            if (bizEntrys != null) {
                                if (e != null) {
                                    try {
                                        bizEntrys.close();
                                    } catch (Throwable e1) {
                                        e.addSuppressed(e1);
                                    }
                                } else {
                                    bizEntrys.close();
                                }
                            }
                        }
                    }
                }
            }

            // For price value and currency changes, the bill row's totals are rebuilt from its
            // shared rows. The row's current currency is used, so a changed currency is summed
            // under its new value.
            Long crrcyId =0L;
            DynamicObject crrcy=(DynamicObject)((DynamicObject)billExpEntrys.get(billIndex)).get("currency");
            if(crrcy!=null){
                crrcyId=crrcy.getLong("id");
            }
            //费用值或币种变化时，汇总明细行费用并更新到单据行
            if((changeKey.equals("priceval"))||(changeKey.equals("currency"))){
                Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByDimension(rowExpEntrys, priceTypeId, crrcyId);
                ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap);
            }
        } else {
            generateRowExpsByShare(billIndex);
        }
    }

    private void generateRowExpsByShare(int billIndex){
        // Creates one detail row per source bill line for bill-level row billIndex, and then
        // rebuilds every bill-level total.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection billExpEntrys = data.getDynamicObjectCollection("billexpenseentry");
        DynamicObjectCollection rowExpEntrys = data.getDynamicObjectCollection("rowexpenseentry");
        EntryType billExpEtryType = (EntryType)billExpEntrys.getDynamicObjectType();
        Map<String, IDataEntityProperty> billExpFieldMap = billExpEtryType.getFields();
        EntryType rowExpEtryType = (EntryType)rowExpEntrys.getDynamicObjectType();
        Map<String, IDataEntityProperty> rowExpFieldMap = rowExpEtryType.getFields();
        DynamicObject priceTypeObj = (DynamicObject)((DynamicObject)billExpEntrys.get(billIndex)).get("pricetype");
        DynamicObject currencyObj = (DynamicObject)((DynamicObject)billExpEntrys.get(billIndex)).get("currency");
        BigDecimal priceValue = (BigDecimal)((DynamicObject)billExpEntrys.get(billIndex)).get("priceval");
        // Generation requires a price type, a currency and a non-zero price value on the bill row.
        if(!(priceTypeObj!=null&&currencyObj!=null&&priceValue.compareTo(BigDecimal.ZERO)!=0)){
            return;
        }
        Object bizBillId = this.getModel().getValue("bizbillid");

        String srcEntity =this.getModel().getValue("bizbillentity").toString();
        String bizSelProps = ExpenseBillHelper.getSelectProps(srcEntity);

        DynamicObject calTypeObj=((DynamicObject)billExpEntrys.get(billIndex)).getDynamicObject("caltype");
        if(CommonUtils.isNull(calTypeObj)){return;}
        String calcbase = calTypeObj.getString("calcbase");
        String amountandtaxStr = "";
        // An empty or "amountandtax" calcbase needs the amount-with-tax mapping. A missing mapping
        // shows a tip and nothing is generated.
        if(StringUtils.isEmpty(calcbase)||"amountandtax".equals(calcbase)){
            Map<String, String> fieldExist = ExpenseBillHelper.checkExistByFld(srcEntity,"amountandtax");
            if(fieldExist!=null&&!StringUtils.isEmpty(fieldExist.get("msg"))){
                getView().showTipNotification(fieldExist.get("msg"));
                return;
            }
            if(fieldExist!=null&&!StringUtils.isEmpty(fieldExist.get("bizfield"))){
                amountandtaxStr =fieldExist.get("bizfield");
            }
        }

        DynamicObject bizBill = getBizBillObj();
        String bizBillEntryStr ="";
        Map<String, String> fieldExist = ExpenseBillHelper.checkExistByFld(srcEntity,"billentry");
        if(fieldExist!=null&&!StringUtils.isEmpty(fieldExist.get("msg"))){
            getView().showTipNotification(fieldExist.get("msg"));
            return;
        }
        if(fieldExist!=null&&!StringUtils.isEmpty(fieldExist.get("bizfield"))){
            bizBillEntryStr =fieldExist.get("bizfield");
        }
        DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(bizBillEntryStr);
        BigDecimal allAmount = BigDecimalUtil.ZERO;
        // The total amount is needed only for amount-based prices, which are pro-rated by line
        // amount.
        if(StringUtils.isEmpty(calcbase)){
            for(int i=0; i<bizBillEntrys.size();i++){
                allAmount = allAmount.add(((DynamicObject)bizBillEntrys.get(i)).getBigDecimal(amountandtaxStr));
            }
        }
        BigDecimal addPriceVal =BigDecimalUtil.ZERO;

        String expsSupStr="";//根据费用共享映射支付供应商，写到分摊单
        String expsSupOrigFld =ExpenseBillHelper.getOriginalBillField(srcEntity, "expensesupplier");//获取付款供应商配置的字段
        // A dotted supplier mapping is a per-line field. getSplitStrs gives the part used on each
        // source line.
        if(!StringUtils.isEmpty(expsSupOrigFld)&&expsSupOrigFld.contains(".")){
            expsSupStr = ExpenseBillHelper.getSplitStrs(expsSupOrigFld);
        }

        for(int i=0; i<bizBillEntrys.size();i++){
            // Each source line gets its own detail row, added to the collection before its fields
            // are set.
            DynamicObject rowExpEntry = rowExpEntrys.addNew();
            for (String prop : rowExpFieldMap.keySet()) {
                // A detail field is copied from the bill row field named by its key without the
                // first two characters; for example, r_taxrate takes taxrate. Detail fields
                // without such a counterpart are skipped here.
                if(!billExpFieldMap.containsKey(prop.substring(2))){continue;}
                if(StringUtils.isEmpty(calcbase)&&prop.equals("r_priceval")){
                    // An amount-based price value is pro-rated as in billExpsShare. When the total
                    // amount is zero or negative, or the total has already been reached,
                    // r_priceval is left unset on that row.
                    if (allAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    BigDecimal allPriceVal = ((DynamicObject)billExpEntrys.get(billIndex)).getBigDecimal(prop.substring(2));//有可能是金额
                    int amtprecision = 10;
                    if(currencyObj!=null){
                        amtprecision = currencyObj.getInt("amtprecision");
                        allPriceVal=allPriceVal.setScale(amtprecision, RoundingMode.HALF_UP);
                    }
                    if (!((allPriceVal.compareTo(BigDecimal.ZERO) > 0 && allPriceVal.compareTo(addPriceVal) > 0)||
                            (allPriceVal.compareTo(BigDecimal.ZERO) < 0 && allPriceVal.compareTo(addPriceVal) < 0))) {
                        continue;
                    }
                    // Rows before the last get their share, capped at the remainder. The last row
                    // always gets the bill value minus everything already allocated; for example,
                    // 10 over three equal lines gives 3.33, 3.33 and 3.34.
                    if(i!=(bizBillEntrys.size()-1)){
                        BigDecimal bizAmtTax = (bizBillEntrys.get(i)).getBigDecimal(amountandtaxStr);
                        BigDecimal rowExpsPriceVal = allPriceVal.multiply(bizAmtTax).divide(allAmount, amtprecision, RoundingMode.HALF_UP);
                        //累计分摊的金额加上本次金额后，是否已达到单据值
                        BigDecimal addAmountTemp = addPriceVal.add(rowExpsPriceVal);
                        if (addAmountTemp.compareTo(allPriceVal) == 0 ||
                                (allPriceVal.compareTo(BigDecimal.ZERO) > 0 && addAmountTemp.compareTo(allPriceVal) > 0) ||
                                (allPriceVal.compareTo(BigDecimal.ZERO) < 0 && addAmountTemp.compareTo(allPriceVal) < 0)) {
                            rowExpsPriceVal = allPriceVal.subtract(addPriceVal);
                            rowExpEntry.set(prop, rowExpsPriceVal);
                            addPriceVal = allPriceVal;
                        } else {
                            rowExpEntry.set(prop, rowExpsPriceVal);
                            addPriceVal = addPriceVal.add(rowExpsPriceVal);
                        }
                    }else{
                        //金额汇总后，默认最后一行的金额=单据值-前面所有行的汇总。
                        BigDecimal rowExpsPriceVal=allPriceVal.subtract(addPriceVal);
                        rowExpEntry.set(prop, rowExpsPriceVal);
                    }
                } else{
                    rowExpEntry.set(prop,((DynamicObject)billExpEntrys.get(billIndex)).get(prop.substring(2)));
                    //支付供应商：单据费用行无值时取来源单据行的值
                    if("r_expssup".equals(prop)&&((DynamicObject)billExpEntrys.get(billIndex)).get(prop.substring(2))==null&&!StringUtils.isEmpty(expsSupStr)){
                        rowExpEntry.set(prop,((DynamicObject)bizBillEntrys.get(i)).getDynamicObject(expsSupStr));
                    }
                }
            }
            // Links the detail row to its source line, which is part of the duplicate key and of
            // later allocation matching.
            rowExpEntry.set("r_bizentryid", ((DynamicObject)bizBillEntrys.get(i)).get("id"));
            //物料
            String matStr ="";
            Map<String, String> materialExist = ExpenseBillHelper.checkExistByFld(srcEntity,"material");
            if(materialExist!=null&&!StringUtils.isEmpty(materialExist.get("msg"))){
                getView().showTipNotification(materialExist.get("msg"));
                return;
            }
            if(materialExist!=null&&!StringUtils.isEmpty(materialExist.get("bizfield"))){
                matStr =materialExist.get("bizfield");
            }
            // As in changeBizBillEntryId, the row stores the material's master record and its
            // number.
            DynamicObject mat=((DynamicObject)bizBillEntrys.get(i)).getDynamicObject(matStr);
            if(mat!=null){
                DynamicObject matMaster=mat.getDynamicObject("masterid");
                rowExpEntry.set("r_mat", matMaster);
                rowExpEntry.set("r_matnum", matMaster.getString("number"));
            }
            // A unit is stored only for non-amount bases such as quantity.
            if(StringUtils.isEmpty(calcbase)||calcbase.equals("amountandtax")){
                //金额-计费基础：不做处理
            }else{
                String unitStr ="";
                Map<String, String> unitExist = ExpenseBillHelper.checkExistByFld(srcEntity,"unit");
                if(unitExist!=null&&!StringUtils.isEmpty(unitExist.get("msg"))){
                    getView().showTipNotification(unitExist.get("msg"));
                    return;
                }
                if(unitExist!=null&&!StringUtils.isEmpty(unitExist.get("bizfield"))){
                    unitStr =unitExist.get("bizfield");
                }
                rowExpEntry.set("r_unit", ((DynamicObject)bizBillEntrys.get(i)).get(unitStr));
            }

            // A non-empty calcbase copies that field's absolute value from the source line as the
            // calculation value.
            if(StringUtils.isEmpty(calcbase)){
                //金额-计费基础：不做处理
            }else{
                String calcbaseStr ="";
                Map<String, String> calcbaseExist = ExpenseBillHelper.checkExistByFld(srcEntity,calcbase);
                if(calcbaseExist!=null&&!StringUtils.isEmpty(calcbaseExist.get("msg"))){
                    getView().showTipNotification(calcbaseExist.get("msg"));
                    return;
                }
                if(calcbaseExist!=null&&!StringUtils.isEmpty(calcbaseExist.get("bizfield"))){
                    calcbaseStr =calcbaseExist.get("bizfield");
                }
                rowExpEntry.set("r_caltypeval", ((BigDecimal)((DynamicObject)bizBillEntrys.get(i)).get(calcbaseStr)).abs());
            }
            // The settlement org is optional. Without a mapping, the expense item falls back to
            // the generic price type mapping.
            String settleOrgFld =ExpenseBillHelper.getBillFieldByMap(srcEntity, "settleorg", null);
            DynamicObject settleOrg=null;
            if(!StringUtils.isEmpty(settleOrgFld)){
                settleOrg=((DynamicObject)bizBillEntrys.get(i)).getDynamicObject(settleOrgFld);
            }
            rowExpEntry.set("r_settleorg", settleOrg);
            //明细行按费用类型和结算组织带出费用项目
            DynamicObject expsItemObj =initExpsItem(priceTypeObj,settleOrg);
            rowExpEntry.set("r_expsitm", expsItemObj);

            // Main bill references follow the same two cases as in changeBizBillEntryId.
            if("pm_purorderbill".equals(srcEntity)||"sm_salorder".equals(srcEntity)){
                rowExpEntry.set("mainbillentity",srcEntity);
                Long bizBillId1=(Long) bizBill.getPkValue();
                rowExpEntry.set("mainbillid",bizBillId1);
                String bizBillNoFld=ExpenseBillHelper.getBillFieldByMap(srcEntity, "bizbillno", null);
                rowExpEntry.set("mainbillnumber", bizBill.getString(bizBillNoFld));
                rowExpEntry.set("mainbillentryid", (Long)((DynamicObject)bizBillEntrys.get(i)).getPkValue());
                rowExpEntry.set("mainbillentryseq",((DynamicObject)bizBillEntrys.get(i)).getString("seq"));
            } else{
                String mainBillEntityFld=ExpenseBillHelper.getBillFieldByMap(srcEntity, "mainbillentity", null);
                rowExpEntry.set("mainbillentity", ((DynamicObject)bizBillEntrys.get(i)).getString(mainBillEntityFld));

                String mainBillIdFld=ExpenseBillHelper.getBillFieldByMap(srcEntity, "mainbillid", null);
                rowExpEntry.set("mainbillid", ((DynamicObject)bizBillEntrys.get(i)).getLong(mainBillIdFld));

                String mainBillNumberFld=ExpenseBillHelper.getBillFieldByMap(srcEntity, "mainbillnumber", null);
                rowExpEntry.set("mainbillnumber", ((DynamicObject)bizBillEntrys.get(i)).getString(mainBillNumberFld));

                String mainBillEntryIdFld=ExpenseBillHelper.getBillFieldByMap(srcEntity, "mainbillentryid", null);
                rowExpEntry.set("mainbillentryid", ((DynamicObject)bizBillEntrys.get(i)).getLong(mainBillEntryIdFld));

                String mainBillEntrySeqFld =ExpenseBillHelper.getBillFieldByMap(srcEntity, "mainbillentryseq", null);
                rowExpEntry.set("mainbillentryseq",((DynamicObject)bizBillEntrys.get(i)).getString(mainBillEntrySeqFld));

            }
            // The row amount is computed from the values set above before any sums are taken.
            ExpenseBillHelper.expsCalculate(rowExpEntry);
        }
        //行费用汇总到主表格
        Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpEntrys);
        // All detail rows, not only the new ones, are summed by every dimension and written back
        // to the bill-level rows.
        ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpEntrys, rowExpMap);
    }

    private void rowSumToBill(){

    }

    private List<Integer> existShared(Long priceTypeId,Long currencyId,DynamicObjectCollection rowExpEntrys){
        // Returns the indexes of detail rows with both the given price type and the given
        // currency. For rows typed [A, A, B] with currencies [X, Y, X], the pair A/X returns [0].
        // A null or 0 id for either part yields an empty list.
        List<Integer> shareRow=new ArrayList<>(8);
        //按费用类型+币种查找共享的行费用
        if(priceTypeId!=null&&!priceTypeId.equals(0L)){
            if(currencyId!=null&&!currencyId.equals(0L)){
                for(int i=0;i<rowExpEntrys.size();i++){
                    Long rowPriceTypeId = ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_pricetype")==null ? 0L : ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_pricetype").getLong("id");
                    Long rowCurrcyId = ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_currency")==null ? 0L : ((DynamicObject)rowExpEntrys.get(i)).getDynamicObject("r_currency").getLong("id");
                    if(priceTypeId.equals(rowPriceTypeId)&&currencyId.equals(rowCurrcyId)){
                        shareRow.add(i);
                    }
                }
            }
        }
        return shareRow;
    }

    private DynamicObject getBizBillObj() {
        // The source bill is the data entity of the parent page, whose id is read from the form's
        // custom parameter "parentPageId". It is null when that view cannot be found.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String parentPageId = (String)fsp.getCustomParam("parentPageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if(parentView==null){
            return null;
        }
        DynamicObject bizBill = parentView.getModel().getDataEntity(true);
        if(bizBill==null){
            return null;
        }
        return bizBill;
    }

    private DynamicObject initExpsItem(DynamicObject priceType,Object settleOrg){
        // Finds the expense item mapped to a price type in msbd_pricetype_expsitem. When nothing
        // is found or the price type is empty, an empty new er_expenseitemedit object is returned
        // instead of null.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_expenseitemedit");
        DynamicObject expsItemObj = new DynamicObject(type);
        // With a settlement org, the org-specific mapping is tried first, and the generic mapping
        // stored with org 0 is the fallback.
        if(settleOrg instanceof DynamicObject&&!CommonUtils.isNull(priceType)&&!CommonUtils.isNull(settleOrg)){
            DynamicObject settleOrgObj =(DynamicObject) settleOrg;
            QFilter priceTypeFltr =new QFilter("pricetype", "=", priceType.getPkValue());
            QFilter settleOrgFltr =new QFilter("org", "=", settleOrgObj.getPkValue());
            DynamicObject expsItem =BusinessDataServiceHelper.loadSingleFromCache(
                    "msbd_pricetype_expsitem",new QFilter[] {priceTypeFltr,settleOrgFltr});
            if(!kd.bd.sbd.utils.CommonUtils.isNull(expsItem)){
                expsItemObj= expsItem.getDynamicObject("expenseitem");
            }else{
                QFilter settleOrgBlankFltr =new QFilter("org", "=", 0L);
                DynamicObject expsItem1 = BusinessDataServiceHelper.loadSingleFromCache(
                        "msbd_pricetype_expsitem",new QFilter[] {priceTypeFltr,settleOrgBlankFltr});
                if(!kd.bd.sbd.utils.CommonUtils.isNull(expsItem1)){
                    expsItemObj= expsItem1.getDynamicObject("expenseitem");
                }
            }
        }
        // Without a settlement org, only the generic org 0 mapping is looked up.
        if(!CommonUtils.isNull(priceType)&&CommonUtils.isNull(settleOrg)){
            QFilter priceTypeFltr =new QFilter("pricetype", "=", priceType.getPkValue());
            QFilter settleOrgBlankFltr =new QFilter("org", "=", 0L);
            DynamicObject expsItem1 = BusinessDataServiceHelper.loadSingleFromCache(
                    "msbd_pricetype_expsitem",new QFilter[] {priceTypeFltr,settleOrgBlankFltr});
            if(!CommonUtils.isNull(expsItem1)){
                expsItemObj= expsItem1.getDynamicObject("expenseitem");
            }
        }
        return expsItemObj;
    }

    private boolean checkTaxRateID(Long taxRateId){
        // A tax rate counts only if it exists, passes the header org's basedata filter, and is
        // valid on the business date. An empty org or date always gives false.
        DynamicObject org =(DynamicObject)this.getModel().getValue("org");
        Date bizTime=(Date)this.getModel().getValue("biztime");
        if(org==null||bizTime==null){
            return false;
        }
        QFilter idFltr = new QFilter("id", "=", taxRateId);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate",(Long)org.getPkValue());

        // Uses the same validity window as beforeF7Select: activedate <= biztime, with expdate
        // empty or later.
        QFilter activeQfilter=new QFilter("activedate", "<=", bizTime);
        QFilter expQfilter=new QFilter("expdate", ">", bizTime);
        expQfilter=QFilter.isNull("expdate").or(expQfilter);
        QFilter qFilter = idFltr.and(baseDataFilter).and(expQfilter).and(activeQfilter);
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate","id",
                new QFilter[] {qFilter});
        if(taxRate!=null){
            return true;
        }else{
            return false;
        }
    }
}
