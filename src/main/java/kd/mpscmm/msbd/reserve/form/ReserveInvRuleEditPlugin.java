/*
 * Backs the edit form of a reserve-inventory rule. Each rule_entry row pairs a standard-inventory
 * field (std_inv_col, with its key in std_inv_col_no) with a compare type and a requirement-bill
 * side (require_bill_col as display text, require_bill_col_no as stored keys or values);
 * sort_entry holds a list of fields. Clicks open pickers: field trees, base-data lists, text or
 * combo dialogs, or a list of existing rules. closedCallBack dispatches on the action id, and the
 * value callbacks write into the row whose index clickRequireBillCol cached as selectRowIndex.
 * While callbacks write, they set a page-cache flag named key, so handleRequireBillColChanged,
 * reached through propertyChanged, keeps their values instead of clearing or converting them as it
 * does with typed input. After a successful save, or when an existing rule is picked, the rule id,
 * the description and the caller's selectRowIndex go back to the parent form, and the view closes.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.entity.property.RequireTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.trans.FieldFormTranslator;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.RuleResultHandlerFactory;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.util.ColsTreeUtil;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 描述：预占库存规则
 */
public class ReserveInvRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log logger = LogFactory.getLog(ReserveInvRuleEditPlugin.class);

    private static final String BTN_SELECT = "btnselect";
    private static final String P_ENUM_VALUE = "msmod_enumvalue";
    private static final String BAL_MODEL = "BalanceModel";

    private static final String BOS_MULTITEXT = "bos_multitext";
    private static final String IDE_COMBOITEMSSELECT = "ide_comboitemsselect";
    private static final String MSCOMMON_COMBOITEMSSELECT = "mscommon_comboitemsselect";

    /**
     * Compare-type codes for which require_bill_col takes a concrete value chosen from a base-data
     * list, a text dialog or a combo dialog (see clickRequireBillCol). They are also the only
     * codes for which a date-typed source field makes require_bill_date editable (see
     * handleRequireBillEnable). Any other code, null included, opens the requirement-bill field
     * tree instead.
     */
    private static final List<String> COMPARE_TYPE_LIST = new ArrayList<>();
    /**
     * Operators for which handleRequireBillColChanged clears typed input to require_bill_col
     * instead of storing it. Such rows are only filled while the key flag is set, for example by
     * handleValues after a pick from the field tree.
     */
    private static final List<String> COMPARE_TYPEFILED_LIST = new ArrayList<>();
    static {
        COMPARE_TYPE_LIST.add("A");
        COMPARE_TYPE_LIST.add("H");
        COMPARE_TYPE_LIST.add("B");
        COMPARE_TYPE_LIST.add("C");
        COMPARE_TYPE_LIST.add("D");
        COMPARE_TYPE_LIST.add("I");
        COMPARE_TYPEFILED_LIST.add("=");
        COMPARE_TYPEFILED_LIST.add(">");
        COMPARE_TYPEFILED_LIST.add("<");
    }
    /**
     * Keys of the one-entry map returned by getBaseEntityId. clickRequireBillCol reads the same
     * literal strings, so the two places must stay in step; note that the combo key is spelled
     * "CombProp".
     */
    private static final String BASEDATAPROP = "BasedataProp";
    private static final String TEXTPROP = "TextProp";
    private static final String COMBOPROP ="CombProp";

    /**
     * Registers click handling for the two column fields, the select button, sort_field and
     * reqtypename. It also registers this plugin as the rule_entry bind listener and adds the F7
     * filter for supsrcobj.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        String[] controls = new String[] { "require_bill_col", "std_inv_col", BTN_SELECT,"sort_field","reqtypename" };
        addClickListeners(controls);
        EntryGrid entryGrid = getView().getControl("rule_entry");
        entryGrid.addDataBindListener(this);

        BasedataEdit control = (BasedataEdit) this.getControl("supsrcobj");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = getView().getControl("rule_entry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Shows rule_plugin only when use_plugin is set. The unboxing cast expects use_plugin to hold
     * a Boolean.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setRulePluginVisible();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // 新增行的需方单据日期默认不可编辑
        int index = e.getRowDataEntities()[0].getRowIndex();
        // The date stays locked until handleBillEnable or handleRequireBillEnable finds that the
        // row's source field resolves to a date property.
        this.getView().setEnable(false, index, new String[] { "require_bill_date" });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Only the save operation is handled; handleBtnOkEvent itself returns early when the save
        // did not succeed.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key) {
            case "save":// 点击确认按钮的业务处理
                this.handleBtnOkEvent(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read. The row index used below is the current
        // rule_entry row, so the handlers assume the edited row is the current one.
        Object newValue = valueSet[0].getNewValue();

        if (logger.isDebugEnabled()) {
            logger.debug("ReserveInvRuleEditPlugin.propertyChanged: " + key);
        }

        int index = getModel().getEntryCurrentRowIndex("rule_entry");

        switch (key) {
            case "use_plugin":
                this.handleRulePluginVisible(newValue);
                break;
            case "std_inv_col":// 标准库存字段联动修改关联需方单据字段、比较类型、需方单据日期
                // Changing the source field resets the row: compare_type goes back to "=" and the
                // requirement columns and date are cleared. The setValue calls fire nested
                // propertyChanged cases for compare_type and require_bill_col. The direct writes
                // on the row object also cover require_bill_date, which has no setValue here.
                getModel().setValue("compare_type", "=", index, 2);
                getModel().setValue("require_bill_col", null, index, 3);
                getModel().setValue("require_bill_col_no", null, index, 4);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("compare_type", "=");
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
                // Writes made directly on the row object do not go through the model's change
                // path, so the affected cells are refreshed explicitly.
                getView().updateView("require_bill_date", index);
                getView().updateView("compare_type", index);
                break;
            // A new compare type invalidates whatever the requirement side held, so both columns
            // and the date are cleared before handleCompareTypeChanged decides which cells are
            // editable.
            case "compare_type":
                getModel().setValue("require_bill_col", null, index, 3);
                getModel().setValue("require_bill_col_no", null, index, 4);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
                getView().updateView("require_bill_date", index);
            	handleCompareTypeChanged(newValue, index);
                break;
            case "require_bill_col":
                this.handleRequireBillColChanged(newValue, index);
                break;
            case "supsrcobj":
                this.setIsPredict(newValue);
                break;
            case "std_inv_col_no":
                this.handleBillEnable(index);
                break;
            // Clearing the type name also clears the reqtype id. There is no break, so control
            // falls into default, which does nothing.
            case "reqtypename": // 需方单据类型
            	if(StringUtils.isEmpty((String)newValue)){
            		getModel().setValue("reqtype", "");
            	}
            default:
                break;
        }
    }
    /**
     * Enables require_bill_date only when the row's source field resolves to a date property.
     * Unlike handleRequireBillEnable, the compare type is not consulted here.
     */
    private void handleBillEnable(int index) {
    	IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 获取供应来源单据字段
		String invColField = (String)model.getValue("std_inv_col_no", index);
		// 判断日期字段
		boolean dateField = this.checkIfDateField(invColField);
		view.setEnable(dateField,index,new String[]{"require_bill_date"});
	}
    
    /**
     * A cleared supsrcobj leaves ispredict as it was. Otherwise ispredict is false only when
     * modeltype equals the BAL_MODEL text; any other value, null included, gives true.
     */
    private void setIsPredict(Object newValue) {
        if (newValue == null) {
            return;
        }
        String modeltype = ((DynamicObject)newValue).getString("modeltype");
        this.getModel().setValue("ispredict", !"BalanceModel".equals(modeltype));
    }
    /**
     * Normalises what was entered in require_bill_col according to the kind of source field,
     * unless the key flag shows that a callback is writing. For a base-data or combo source field,
     * input is cleared, because values must come from the pickers. For a numeric field, an
     * operator from COMPARE_TYPEFILED_LIST clears the input; otherwise the input is converted by
     * parseToBigDecimal into both columns. Any other kind, dates included, is copied as typed
     * unless the compare type is one of those operators.
     */
    private void handleRequireBillColChanged(Object newValue, int index) {
       
        IDataModel model = this.getModel();
        //获取供应来源单据字段
        String colName = (String)model.getValue("std_inv_col_no", index);
        String compare =(String) model.getValue("compare_type", index);
        Map<String, Object> fieldProp = this.getBaseEntityId(colName);
        boolean qtyProp = checkIfBigDecimalField(colName);
        IPageCache pageCache = this.getPageCache();
        Set<String> baseDataProp = fieldProp.keySet();
        if (baseDataProp.contains(BASEDATAPROP)) {
            String key = pageCache.get("key");
            if (StringUtils.isEmpty(key)) {
                model.setValue("require_bill_col", null,index);
            }
        }else if (qtyProp) {
            String key = pageCache.get("key");
            if (StringUtils.isEmpty(key)) {
                if(COMPARE_TYPEFILED_LIST.contains(compare)) {
                    model.setValue("require_bill_col", null,index);
                    model.setValue("require_bill_col_no", null,index);
            }else {
                // For example, with compare "A", typed "3" is stored as the BigDecimal 3.0. With
                // compare "D", typed "1,2.5" passes validation and stays the string "1,2.5". Typed
                // "abc" makes both columns null.
                Object qty = parseToBigDecimal(newValue,compare);
                model.setValue("require_bill_col", qty,index);
                model.setValue("require_bill_col_no", qty,index);
                }   
             }
        }else if (baseDataProp.contains(COMBOPROP)) {
            String key = pageCache.get("key");
            if (StringUtils.isEmpty(key)) {
                model.setValue("require_bill_col", null,index);
            }
        }else {
            String key = pageCache.get("key");
            if (StringUtils.isEmpty(key)) {
                if(COMPARE_TYPEFILED_LIST.contains(compare)) {
                    model.setValue("require_bill_col", null,index);
                    model.setValue("require_bill_col_no", null,index);
                }else {
                model.setValue("require_bill_col", newValue,index);
                model.setValue("require_bill_col_no", newValue,index);
                } 
            }  
        }
        // Runs after every branch, even while the key flag is set, so an emptied display column
        // never leaves keys behind in require_bill_col_no.
        if (StringUtils.isEmpty((String) newValue)) {
            model.setValue("require_bill_col_no", null, index);
        } 
    }

    /**
     * For the multi-value codes D and I, every comma-separated part must parse as a double, and
     * the original string is returned unchanged. Any other code returns one BigDecimal built
     * through a double. Any failure, including a null value or a bad part such as "1,x", is logged
     * and yields null.
     */
    private static Object parseToBigDecimal(Object value, String compre) {
        try {
            if ("D".equals(compre)||"I".equals(compre)) {
                String values=(String)value;
                String[] split =values.split(",");
                for (String s : split) {
                    Double.valueOf(s);
                }
                return value;
            }
            return BigDecimal.valueOf(Double.parseDouble(value.toString()));
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Each opener passes a CloseCallBack whose action id closedCallBack later dispatches on,
        // so the ids used here and there must match.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "require_bill_col":
                this.clickRequireBillCol(key);
                break;
            case "std_inv_col":
                this.clickReserveBillCol(evt, key);
                break;
            case BTN_SELECT:
                this.handleBtnSelectEvent();
                break;
            case "sort_field":
                this.clickSortFieldCol(evt, key);
                break;
            case "reqtypename": // 需方单据类型
            	this.clickRequireType(key);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the requirement bill's field tree limited to RequireTypeProp fields, because
     * showColsTreePage checks for the reqtypename key. This expects the caller to have passed
     * customParam with requirebillNumber.
     */
    private void clickRequireType(String key) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject jsonObject = (JSONObject)showParameter.getCustomParam("customParam");
        String number = jsonObject.getString("requirebillNumber");
        this.showColsTreePage(number, key);
        
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Action ids are field names for the tree pickers, BTN_SELECT for the rule list,
        // "baseData" for base-data lists and the dialog form ids for text and combo dialogs, since
        // showParameter uses the form id as the action id.
        String key = e.getActionId();
        switch (key) {
            case "require_bill_col":
                this.callBack4RequireBillCol(e);
                break;
            case "std_inv_col":
                this.callBack4ReserveBillCol(e);
                break;
            case BTN_SELECT:
                this.callBack4SelectRule(e);
                break;
            case "custom":
                this.callBack4ExtendField(e);
                break;
            case "baseData":// 基础资料
            	this.callBack4BaseDataField(e);
                break;
            case BOS_MULTITEXT:
            	this.callBack4TextActionIdField(e);
                break;
            case IDE_COMBOITEMSSELECT:
            	this.callBack4ComboActionIdField(e);
                break;
            case MSCOMMON_COMBOITEMSSELECT: // 多选下拉
            	this.callBack4MultipleComboField(e);
                break;
            case "sort_field":
                this.callBack4SortFieldCol(e);
                break;
            case "reqtypename": // 需方单据类型
            	this.callBack4ReqtypeCol(e);
                break;
            default:
                break;
        }
    }
    
    /**
     * 回传选择的需方单据类型
     */
    private void callBack4ReqtypeCol(ClosedCallBackEvent e){
    	// The return value is a JSON list of maps; only the first entry is used, with its id going
    	// to reqtype and its text to reqtypename. A blank return or an empty list leaves both
    	// fields unchanged.
    	IDataModel model = this.getModel();
    	Object returnData = e.getReturnData();
    	if(!StringUtils.isEmpty((String)returnData)){
    		//数据回传进行处理
            List<Map<String, String>> combPropValueList = SerializationUtils.fromJsonStringToList((String)returnData, Map.class);
            if(combPropValueList == null || combPropValueList.isEmpty()){
            	return;
            }
            Map<String, String> combPropValue = combPropValueList.get(0);
            if (combPropValue != null) {
            	// 替换所有输入
            	model.setValue("reqtype", combPropValue.get("id"));
            	model.setValue("reqtypename", combPropValue.get("text"));
            } 
    	}
    	
    }

    /**
     * Each returned CRFormula adds its ExprTran to the display column and its Expression to the
     * value column, joined by commas. For example, the pairs (Red, R) and (Blue, B) give
     * "Red,Blue" and "R,B". A null return writes nothing.
     */
    private void callBack4MultipleComboField(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        StringBuilder col =new StringBuilder();
        StringBuilder colNo =new StringBuilder();
        if (returnData != null) {
            //数据回传进行处理
            List<CRFormula> combPropValueList = SerializationUtils.fromJsonStringToList(returnData.toString(), CRFormula.class);
            for (CRFormula crFormula : combPropValueList) {
            	 if (col.length() > 0) {
                     col.append(",");
                 }
                 if (colNo.length() > 0) {
                     colNo.append(",");
                 }
                String name = crFormula.getExprTran();
                String value = crFormula.getExpression();
                col.append(name);
                colNo.append(value);
             }
            // The row index comes from the page cache because the dialog closes asynchronously and
            // the current row may have moved since the click. The key flag brackets the writes so
            // that handleRequireBillColChanged keeps them.
            int index =  Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            getPageCache().put("key", "value");
            model.setValue("require_bill_col", col ,index);
            model.setValue("require_bill_col_no", colNo,index);
            getPageCache().remove("key");
        }
       
    }

    /**
     * This is the single-select variant: one CRFormula gives the display name and the stored value
     * for the cached row.
     */
    private void callBack4ComboActionIdField(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        if (returnData != null) {
            //数据回传进行处理
            CRFormula combPropValue = SerializationUtils.fromJsonString(returnData.toString(), CRFormula.class);
            String value = combPropValue.getExpression();
            String name  = combPropValue.getExprTran();
            int index =  Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            getPageCache().put("key", "value");
            model.setValue("require_bill_col", name,index);
            model.setValue("require_bill_col_no", value,index);
            getPageCache().remove("key");
        }
       
    }

    /**
     * Lines of the multi-line text become comma-separated values, so "a\nb" is stored as "a,b" in
     * both columns. Unlike the other value callbacks, this one passes no row index.
     */
    private void callBack4TextActionIdField(ClosedCallBackEvent e) {
        //数据回传进行处理
        String returnDataObj = (String)e.getReturnData();
        if (!StringUtils.isEmpty(returnDataObj)) {
            String value = returnDataObj.replaceAll("\n", ",");
            getPageCache().put("key", "value");
            this.getModel().setValue("require_bill_col", value);
            this.getModel().setValue("require_bill_col_no", value);
            getPageCache().remove("key");
        }
    }

	/**
	 * 需方单据是否可以维护日期
	 */
	private void handleRequireBillEnable(int index) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 获取比较类型
		String compareType = (String)model.getValue("compare_type", index);
		// 供应来源单据字段
		String invColField = (String)model.getValue("std_inv_col_no", index);
		// 判断日期字段
		boolean dateField = this.checkIfDateField(invColField);
		
		// Without a compare type, the date stays locked and nothing else changes.
		if(compareType == null){
			view.setEnable(false, index, new String[] { "require_bill_date" });
			return;
		}
		
		boolean dateColEnable = false;
		// For example, compare "A" on a date source field makes the date editable and locks
		// require_bill_col. Compare "=" on the same field clears and locks the date, because "="
		// is not in COMPARE_TYPE_LIST.
		if(COMPARE_TYPE_LIST.contains(compareType) && dateField){
			dateColEnable = true;
			
			// 不启用需方单据字段
			view.setEnable(false, index, new String[] { "require_bill_col" });
		} else{
			// 清空日期字段计算数据
			model.setValue("require_bill_date", null, index);
		}
		
		view.setEnable(dateColEnable, index, new String[] { "require_bill_date" });
	}

    /**
     * Used when the form binds; handleRulePluginVisible does the same on later changes of
     * use_plugin.
     */
    private void setRulePluginVisible() {
        IDataModel model = this.getModel();
        boolean usePlugin = (boolean)model.getValue("use_plugin");
        this.getView().setVisible(usePlugin, new String[] { "rule_plugin" });
    }

    /**
     * E and F turn off the requirement column, and their row values are cleared directly on the
     * row object. For a non-date source field, isEnable drives both requirement columns. For a
     * date source field, "<", ">" and "=" make the column editable and lock the date. Any other
     * code, E and F included, locks the column and opens the date.
     */
    private void handleCompareTypeChanged(Object newValue, int index) {

		//设置需方单据字段是否可用
		boolean isEnable = true;
		
		if("E".equals(newValue) || "F".equals(newValue)){
			isEnable = false;
			((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
			((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
			((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
		}
		String invColField =(String) this.getModel().getValue("std_inv_col_no", index);
		boolean dateField = this.checkIfDateField(invColField);
		if(!dateField) {
			 this.getModel().beginInit();
	            this.getView().setEnable(isEnable, index, new String[] { "require_bill_col" });
	            this.getView().setEnable(isEnable, index, new String[] { "require_bill_col_no" });
	            getView().updateView("require_bill_col", index);
	            getView().updateView("require_bill_col_no", index);
	            this.getModel().endInit();
		}else {
			// Inside this branch dateField is always true, so "=" behaves exactly like "<" and
			// ">".
			if("<".equals(newValue) || ">".equals(newValue) || ("=".equals(newValue) && dateField)) {
					this.getView().setEnable(true, index, new String[] { "require_bill_col" });
					this.getView().setEnable(false, index, new String[] { "require_bill_date" });
					}
				else {
					this.getView().setEnable(false, index, new String[] { "require_bill_col" });
					this.getView().setEnable(true, index, new String[] { "require_bill_date" });
				}  
		}
	}

	/**
	 * 设置规则插件是否可见
	 */
    private void handleRulePluginVisible(Object newValue) {
        this.getView().setVisible((boolean)newValue, new String[] { "rule_plugin" });
    }

    /**
     * The returned rows are msmod_enumvalue ids. Each enum's dbvalue is joined into
     * require_bill_col_no and its colvalue into require_bill_col, the trailing comma is dropped,
     * and ids missing from the cache are skipped. If no id matches, both columns become null.
     * Because the writes run between beginInit and endInit, the entry grid is refreshed explicitly
     * at the end.
     */
    private void callBack4ExtendField(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        model.beginInit();
        if (rows != null && rows.size()  != 0) {

        	Map<Object, DynamicObject> enumValueData = getAllEnumValueData(rows);

            StringBuilder nameSb = new StringBuilder();
            StringBuilder valueSb = new StringBuilder();;

            for(ListSelectedRow row : rows) {
            	 DynamicObject singleEnumValue =  enumValueData.get(row.getPrimaryKeyValue());
            	 if(singleEnumValue != null) {
            		 nameSb.append(singleEnumValue.getString("dbvalue")).append(",");
                	 valueSb.append(singleEnumValue.getString("colvalue")).append(",");
            	 }
             }
            int index = Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            model.setValue("require_bill_col_no", nameSb.length()>0 ? nameSb.substring(0, nameSb.length()-1) : null, index);
            model.setValue("require_bill_col", valueSb.length()>0 ?  valueSb.substring(0, valueSb.length()-1) : null, index);
        }

        model.endInit();
        this.getView().updateView("rule_entry");
    }

    /**
     * Collects every selected primary key so that all enum values load in one cached batch, keyed
     * by primary key for the lookup in callBack4ExtendField.
     */
    private Map<Object, DynamicObject> getAllEnumValueData(ListSelectedRowCollection rows) {
    	Object[] enumValueIds = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            enumValueIds[i] = rows.get(i).getPrimaryKeyValue();
        }
        return BusinessDataServiceHelper.loadFromCache(enumValueIds, P_ENUM_VALUE);
	}

	/**
	 * Each selected row contributes its name, or its number when the name is empty, to the display
	 * column, and its primary key to the value column. For example, (name "Steel", id 101) and
	 * (empty name, number "M-02", id 102) give "Steel,M-02" and "101,102". A null return means
	 * nothing was chosen, and the row is left unchanged.
	 */
	private void callBack4BaseDataField(ClosedCallBackEvent e) {
        //数据回传进行处理
        IDataModel model = this.getModel();
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        StringBuilder col =new StringBuilder();
        StringBuilder colNo =new StringBuilder();
        if (rows == null) {
            return;
        }
        for (int i =0; i<rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            if (col.length() > 0) {
                col.append(",");
            }
            if (colNo.length() > 0) {
                colNo.append(",");
            }

            String name =row.getName();
            if (StringUtils.isEmpty(name)) {
                col.append(row.getNumber());
            }
            else {
                col.append(name);
            }
            Object valueId = row.getPrimaryKeyValue();
            colNo.append(valueId);
        }
        int index =  Integer.parseInt(this.getPageCache().get("selectRowIndex"));
        getPageCache().put("key", "value");
        model.setValue("require_bill_col", col.toString() ,index);
        model.setValue("require_bill_col_no", colNo.toString(),index);
        getPageCache().remove("key");
    }

    /**
     * Chosen fields fill sort_entry through handleValues; an empty or unparsable return is
     * ignored.
     */
    private void callBack4SortFieldCol(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }

        this.handleValues(data, "sort_field", "sort_field_no", "sort_entry");
    }

    /**
     * 点击按钮【选择】的业务处理
     */
    private void handleBtnSelectEvent() {
        // 显示列表页面
        ListShowParameter baseDataF7Param = ShowFormHelper.createShowListForm("msmod_reserve_inv_rule", false);

        // 设置过滤条件
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Only rules for the same demand source object are listed. The list is single-select, and
        // the choice comes back through callBack4SelectRule.
        filterParameter.setFilter(new QFilter("demandsrcobj", "=", this.getModel().getValue("demandsrcobj_id")));
        baseDataF7Param.setListFilterParameter(filterParameter);

        // 设置列表页面返回式回调事件以及Key
        baseDataF7Param.setCloseCallBack(new CloseCallBack(this, BTN_SELECT));
        this.getView().showForm(baseDataF7Param);
    }

    /**
     * 点击按钮【确认】的业务处理
     */
    private void handleBtnOkEvent(AfterDoOperationEventArgs e) {
        // A failed save leaves the form open with its data, and nothing is returned to the parent.
        if (!e.getOperationResult().isSuccess()) {
            return;
        }

        IDataModel model = this.getModel();
        // rule_desc may be a multilingual value or plain text; the locale text is sent, and any
        // other type gives an empty description.
        Object desc = model.getValue("rule_desc");
        String ruleDesc = "";
        if (desc instanceof OrmLocaleValue) {
            ruleDesc = ((OrmLocaleValue)desc).getLocaleValue();
        }
        else if (desc instanceof String) {
            ruleDesc = (String)desc;
        }
        Long ruleId = (Long)model.getValue("id");
        JSONObject jsonReturnObject = new JSONObject();
        jsonReturnObject.put("rule_desc", ruleDesc);
        // The parent must pass selectRowIndex as an int custom parameter. It is echoed back so the
        // parent knows which of its rows the rule belongs to.
        int index =  (int)this.getView().getFormShowParameter().getCustomParam("selectRowIndex");
        jsonReturnObject.put("selectRowIndex", index);
        jsonReturnObject.put("rule_id", ruleId);

        this.getView().returnDataToParent(jsonReturnObject);
        this.getView().close();
    }

    /**
     * 选择预占库存规则返回
     */
    private void callBack4SelectRule(ClosedCallBackEvent e) {
        // 点击返回按钮时将变动设置为false
        this.getModel().setDataChanged(false);
        // Only the first selected rule is used; its description is loaded from cache and returned
        // with the same JSON keys as handleBtnOkEvent. With no selection, the form stays open.
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        if (rows != null && rows.size() != 0) {
            ListSelectedRow row = rows.get(0);
            Object ruleId = row.getPrimaryKeyValue();
            QFilter filter = new QFilter("id", "=", ruleId);
            String ruleDesc = "";
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("msmod_reserve_inv_rule", filter.toArray());
            if (rule != null) {
                ruleDesc = rule.getString("rule_desc");
            }
            JSONObject jsonReturnObject = new JSONObject();
            int index =  (int)this.getView().getFormShowParameter().getCustomParam("selectRowIndex");
            jsonReturnObject.put("selectRowIndex", index);
            jsonReturnObject.put("rule_desc", ruleDesc);
            jsonReturnObject.put("rule_id", ruleId);

            this.getView().returnDataToParent(jsonReturnObject);
            this.getView().close();
        }
    }

    private void callBack4ReserveBillCol(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }

        // Writes the chosen standard-inventory fields into rule_entry. The ids already in
        // std_inv_col_no are skipped.
        this.handleValues(data, "std_inv_col", "std_inv_col_no", "rule_entry");
    }

    private void callBack4RequireBillCol(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }

        // Writes chosen requirement-bill fields as field references. The key flag set by
        // handleValues keeps handleRequireBillColChanged from clearing them under "=", ">" or "<".
        this.handleValues(data, "require_bill_col", "require_bill_col_no", "rule_entry");
    }

    /**
     * 处理选中的字段共用方法
     */
    private void handleValues(JSONArray data, String col, String colNo, String entryField) {
        // Skips any picked id already present in the entry's id column. The first picked item goes
        // into the current row, and every later item gets a new row. For example, picking fields p
        // and q from an empty current row puts p there and q in a new row. If p already exists,
        // nothing is written to the current row, and q still gets a new row.
        IDataModel model = this.getModel();
        // getExistCols reads the id column passed in as colNo, and the result is compared with
        // the selected ids below.
        Set<String> existSortCols = this.getExistCols(colNo, entryField);
        this.getPageCache().put("key", "value");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject jsonObject = (JSONObject)showParameter.getCustomParam("customParam");
        String number = jsonObject == null ? null : jsonObject.getString("requirebillNumber");
        MainEntityType dataEntityType = number == null ? null : MetadataServiceHelper.getDataEntityType(number);
        for (int i = 0; i < data.size(); i++) {
            JSONObject info = data.getJSONObject(i);
            if(!existSortCols.contains(info.getString("id"))){
                int index;
                // i counts picked items, not rows written, so only item 0 can reuse the current
                // row.
                if(i == 0){
                    index = this.getModel().getEntryCurrentRowIndex(entryField);
                }
                else{
                    index = model.createNewEntryRow(entryField);
                }
                String text = info.getString("text");
                String id = info.getString("id");
                if("require_bill_col".equals(col)){
                    // For requirement-bill ids with an entry prefix, such as "entry.field", the
                    // entry's display name is put before the text so that fields of different
                    // entries can be told apart. This needs the entity type resolved from
                    // customParam.
                    String[] splitIdArr = id.split("\\.");
                    if(splitIdArr.length>1){
                        Map<String,EntityType> allEntities = dataEntityType.getAllEntities();
                        EntityType entityType = allEntities.get(splitIdArr[0]);
                        if(entityType!=null){
                            text=entityType.getDisplayName().getLocaleValue()+'.'+text;
                        }
                    }
                }
                model.setValue(col, text, index);
                model.setValue(colNo, info.getString("id"), index);
            }
        }
        getPageCache().remove("key");
    }

    /**
     * Collects the id column of every row, the current one included, so re-picking a value any row
     * already holds is ignored.
     */
    private Set<String> getExistCols(String colNo, String entryField) {
        Set<String> sortCols = new HashSet<>();
        DynamicObjectCollection sortList = (DynamicObjectCollection)this.getModel().getEntryEntity(entryField);
        for (DynamicObject row : sortList) {
            sortCols.add(row.getString(colNo));
        }
        return sortCols;
    }

    private void clickRequireBillCol(String key) {
        IDataModel model = this.getModel();
        // The row index is cached before any dialog opens, because the value callbacks read it
        // back after the dialog closes.
        int index = this.getModel().getEntryCurrentRowIndex("rule_entry");
        String compareType = (String)model.getValue("compare_type", index);
        this.getPageCache().put("selectRowIndex", String.valueOf(index));
        String colName = (String)model.getValue("std_inv_col_no", index);
        String value = (String)model.getValue("require_bill_col_no", index);
        // require_bill_col_no is split and converted to Long ids before the source field check, so
        // they can preselect rows in the base-data list; a new row has none yet.
        String[] split = StringUtils.isEmpty(value) ? new String[0] : value.split(",");
        Long[] strArrNum = (Long[])ConvertUtils.convert(split, Long.class);
        // A source field must be chosen first, because the picker type depends on it.
        if (StringUtils.isBlank(colName)) {
            this.getView().showMessage(ResManager.loadKDString("请先选择供应来源字段。", "ReserveInvRuleEditPlugin_1", "mpscmm-mscommon-reserve"));
            return;
        }
        // Codes outside COMPARE_TYPE_LIST, null included, compare against another field, so the
        // requirement bill's field tree opens instead of a value picker.
        if (!COMPARE_TYPE_LIST.contains(compareType)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            JSONObject jsonObject = (JSONObject)showParameter.getCustomParam("customParam");
            String number = jsonObject.getString("requirebillNumber");
            this.showColsTreePage(number, key);
        }
        else {
            boolean isMultiSelect = false;
            if ("D".equals(compareType)||"I".equals(compareType)) {
                isMultiSelect = true;
            }
            // The map holds at most one kind. Base data opens a list preselecting the current ids,
            // text opens the multi-line dialog and combo opens a combo dialog. Date and other
            // kinds open nothing.
            Map<String, Object> dataProp = this.getBaseEntityId(colName);
            String BaseEntityId = (String) dataProp.get("BasedataProp");
            String textProp = (String) dataProp.get("TextProp");
            List<ValueMapItem> comboItemsList =(List<ValueMapItem>) dataProp.get("CombProp");
            if (StringUtils.isNotEmpty(BaseEntityId)) {
                ListShowParameter listShowParameter =
                    ShowFormHelper.createShowListForm(BaseEntityId, isMultiSelect);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "baseData"));
                listShowParameter.setSelectedRows(strArrNum);
                this.getView().showForm(listShowParameter);
            }
            else if (StringUtils.isNotEmpty(textProp)) {
                this.showParameter(textProp, BOS_MULTITEXT);
            } else if (null!= comboItemsList && comboItemsList.size() != 0) {
                List<Map<String, Object>> items = this.getComboItemsList(comboItemsList);
                if (isMultiSelect) {
                    this.showParameter(items, MSCOMMON_COMBOITEMSSELECT);
                }else {
                    this.showParameter(items, IDE_COMBOITEMSSELECT);
                }
            }
        }
    }
    /**
     * Converts each combo item into a map with its localised Name and its Value. These maps are
     * the shape passed to the combo dialogs as comboProp.
     */
    private List<Map<String, Object>> getComboItemsList(List<ValueMapItem> comboItemsList) {
            List<Map<String, Object>> items = new ArrayList<>(comboItemsList.size());
      for (ValueMapItem valueMapItem : comboItemsList) {
          
          Map<String, Object> combItemMap = new HashMap<>(comboItemsList.size());
          String name = valueMapItem.getName().getLocaleValue();
          String value =valueMapItem.getValue();
          combItemMap.put("Name", name);
          combItemMap.put("Value", value);
          items.add(combItemMap);
      }
        return items;
    }
    
    /**
     * Opens a modal dialog captioned with the current std_inv_col text. It passes the payload as
     * comboProp and the current values, split on commas, as params, so existing choices can be
     * shown. The action id is the form id, which is how closedCallBack routes the result.
     */
    private void showParameter(final Object textProp,final  String formId) {
        IFormView view = getView();
        final Object value = this.getModel().getValue("std_inv_col");
        String col =(String)this.getModel().getValue("require_bill_col_no");
        // Current values are passed as a list so the dialog can show them preselected.
        String[] split = StringUtils.isEmpty(col) ? new String[0] : col.split(",");
        List<String> sp= Arrays.asList(split);
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setCaption(value.toString());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("comboProp", textProp);
        parameter.setCustomParam("params", sp);
        parameter.setFormId(formId);
        parameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(parameter);
        }
    
    /**
     * Both the rule's source column and the sort entry pick from the standard-inventory field
     * entity.
     */
    private void clickReserveBillCol(EventObject evt, String key) {
        this.showColsTreePage("msmod_std_inv_field", key);
    }

    private void clickSortFieldCol(EventObject evt, String key) {
        this.showColsTreePage("msmod_std_inv_field", key);
    }

    /**
     * 弹出字段选择页面
     */
    private void showColsTreePage(String entityNumber, String key) {
        // Builds the entity's property tree with entry-prefixed keys such as "entry.field". For
        // reqtypename, the tree is restricted to RequireTypeProp fields of that entity, without
        // prefixes. The serialized tree goes to the column-tree page, whose close callback carries
        // the key as action id.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludeEntryEntityAsKeyPrefix(true);
        if("reqtypename".equals(key)){
        	HashSet<String> keySet = new HashSet<>(16);
 			keySet.add(entityNumber);
 			option = new PropTreeBuildOption(keySet, RequireTypeProp.class);
 			option.setIncludeEntryEntityAsKeyPrefix(false);
        }
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        SelectParams params = new SelectParams();
        params.setJsonTree(SerializationUtils.toJsonString(node));
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
        this.getView().showForm(fp);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // translateInfo runs first, so the requirement-bill translation uses the saved
        // demandsrcobj before it is overwritten from customParam below.
        this.translateInfo();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject jsonObject = (JSONObject)showParameter.getCustomParam("customParam");
        if(jsonObject == null){
            return ;
        }
        String number = jsonObject.getString("requirebillNumber");
        this.getModel().setValue("demandsrcobj",number);

    }

    /**
     * Fills in display text that is not stored with the rule. A rule_desc that is blank in the
     * current locale takes its GLang text. std_inv_col and sort_field are rebuilt from their ids
     * against msmod_std_inv_field, and require_bill_col is rebuilt from the demandsrcobj entity.
     * Errors are shown as a notification, and the finally block always resets dataChanged so that
     * opening a rule does not count as an edit.
     */
    private void translateInfo() {
        IDataModel model = this.getModel();
        try {
            // LocalValue->GLangValue
            Object ruleDescObj = getModel().getValue("rule_desc");
            if (Objects.nonNull(ruleDescObj) && ruleDescObj instanceof OrmLocaleValue) {
                OrmLocaleValue ruleDesc = (OrmLocaleValue)ruleDescObj;
                String localeValue = ruleDesc.getLocaleValue();
                if (StringUtils.isBlank(localeValue)) {
                    String gLang = ruleDesc.get("GLang");
                    this.getModel().setValue("rule_desc", gLang);
                }
            }

            // 库存字段翻译
            FieldFormTranslator translator = FieldFormTranslator.create(this.getModel());
            MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
            translator.entryTranslate("rule_entry", curType, "std_inv_col_no", "std_inv_col");
            translator.headToEntryTranslate("rule_entry", "demandsrcobj", "require_bill_col_no", "require_bill_col");
            translator.entryTranslate("sort_entry", curType, "sort_field_no", "sort_field");
        }
        catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
        finally {
            model.setDataChanged(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new rule is bound to the demand source bill passed in customParam; without
        // customParam, demandsrcobj stays empty.
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject jsonObject = (JSONObject)showParameter.getCustomParam("customParam");
        if(jsonObject != null){
            String number = jsonObject.getString("requirebillNumber");
            this.getModel().setValue("demandsrcobj",number);
        }
    }

    /**
     * Resolves sourceField on the standard-inventory entity and reports its kind: a base-data
     * entity id, a text field name or combo items. A dotted path follows base-data references; for
     * example, in "a.b" with a as base data, b is looked up on a's entity. The walk stops at the
     * first step that is not base data. An unknown field gives an empty map, which callers treat
     * as none of the three kinds.
     */
    private Map<String, Object> getBaseEntityId(final String sourceField) {
        Map<String, Object> fieldTypeMap=new HashMap<>(8);
        String DataField ="";
        // 获取基础资料字段
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if(sourceField != null && sourceField.contains(".")) {
            // 有映射字段的情况
            String[] keys = StringUtils.split(sourceField, ".");
            for(int i = 0; i<keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty)curType.getAllFields().get(keys[i]);
                pro = curPro;
                if(pro instanceof BasedataProp) {
                    String nextType = ((BasedataProp)curPro).getBaseEntityId();
                    if(nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                } else {
                    // 非基础资料字段，停止向下解析
                    break;
                }
            }
        } else {
            pro = (IDataEntityProperty)curType.getAllFields().get(sourceField);
        }
        if(pro instanceof BasedataProp) {

            DataField =getMultiCate(sourceField, pro);
            fieldTypeMap.put(BASEDATAPROP, DataField);
        }else if (pro instanceof TextProp){
            DataField =String.valueOf(pro.getName());
            fieldTypeMap.put(TEXTPROP, DataField);
        }else if (pro instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp)pro).getComboItems();
            fieldTypeMap.put(COMBOPROP, comboItems);
        }
        return fieldTypeMap;
    }
    
    /**
     * A multi-class field takes its base entity from another row whose std_inv_col_no is the field
     * name plus "_type" and whose compare type is "A". That row's require_bill_col_no supplies the
     * entity. For example, for "owner", the "owner_type" row is used. Without such a row, the
     * property's own base entity id is returned.
     */
    private String getMultiCate(String sourceField, IDataEntityProperty pro) {
        if (pro instanceof ItemClassProp) {
            //多分类
            DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
            //对应的类型字段
            String type =sourceField+"_type";
            for (DynamicObject dynamicObject : rule_entry) {
                //标准库存字段
                String typeName = dynamicObject.getString("std_inv_col_no");
                //比较类型
                String compertype = dynamicObject.getString("compare_type");
                if (type.equals(typeName)&&"A".equals(compertype)) {
                    return dynamicObject.getString("require_bill_col_no");
                }
            }
        }
        return ((BasedataProp)pro).getBaseEntityId();
    }

    /**
     * Uses the same path walk as getBaseEntityId. The result is true when the resolved property's
     * Java type name contains "Date", such as java.util.Date; null or unknown fields give false.
     */
    private boolean checkIfDateField(final String sourceField){
        boolean dateField = false;
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if(sourceField != null && sourceField.contains(".")) {
            // 有映射字段的情况
            String[] keys = StringUtils.split(sourceField, ".");
            for(int i = 0; i<keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty)curType.getAllFields().get(keys[i]);
                pro = curPro;
                if(pro instanceof BasedataProp) {
                    String nextType = ((BasedataProp)curPro).getBaseEntityId();
                    if(nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                } else {
                    // 非基础资料字段，停止向下解析
                    break;
                }
            }
            
        } else {
            pro = (IDataEntityProperty)curType.getAllFields().get(sourceField);
        }
        if (pro != null && pro.getPropertyType().getName().contains("Date")) {
			dateField = true;
		}
        return dateField;
    }
    
    /**
     * Same walk; true when the property's Java type name contains "BigDecimal", which is how
     * handleRequireBillColChanged spots numeric source fields.
     */
    private boolean checkIfBigDecimalField(final String sourceField) {
        boolean dateField = false;
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if(sourceField != null && sourceField.contains(".")) {
            // 有映射字段的情况
            String[] keys = StringUtils.split(sourceField, ".");
            for(int i = 0; i<keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty)curType.getAllFields().get(keys[i]);
                pro = curPro;
                if(pro instanceof BasedataProp) {
                    String nextType = ((BasedataProp)curPro).getBaseEntityId();
                    if(nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                } else {
                    // 非基础资料字段，停止向下解析
                    break;
                }
            }
            
        } else {
            pro = (IDataEntityProperty)curType.getAllFields().get(sourceField);
        }

        if (pro != null && pro.getPropertyType().getName().contains("BigDecimal")) {
            dateField = true;
        }
        return dateField;
    }
    
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
    	this.getView().setEnable(false, -1, new String[] { "qty" });
    	
    	// 获取指定的待设置字段的行集合
        List<RowDataEntity> entities = e.getRows();
        
        // Recomputes the date and column editability for each bound row, so rows loaded from a
        // saved rule get the same enable states as rows edited in this session.
        entities.forEach(entry -> this.handleRequireBillEnable(entry.getRowIndex()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only supsrcobj has a pre-selection filter.
        switch (key) {
            case "supsrcobj":
                this.beforeSupSrcSelset(e);
                break;
            default:
                break;
        }
    }

    private void beforeSupSrcSelset(BeforeF7SelectEvent e) {
        // 过滤掉 预占信息单 、 可见库存计算结果
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "sourcebill", new QFilter("targetobj", "=", "msmod_std_inv_field").toArray());
        // The set holds the source bills that have a field mapping to the standard-inventory
        // entity; duplicate mappings collapse into one id.
        Set<Object> srcIds = fieldMap.values().stream().map(v -> v.get("sourcebill_id")).collect(Collectors.toSet());
        srcIds.remove("msmod_releasebill");// 预占信息单
        srcIds.remove("msmod_reserveaggre");// 可见库存计算结果
        // If nothing remains, the F7 list is left unfiltered rather than filtered to an empty set.
        if(srcIds.isEmpty()) { return; }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", srcIds));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key) {
            case "save":
                // With plugin mode on, a blank rule_plugin or a plugin that fails to load throws,
                // which stops the save with the message.
                boolean userPlugin = (boolean)(this.getModel().getValue("use_plugin"));
                if (userPlugin) {
                    Object rulePlugin = this.getModel().getValue("rule_plugin");
                    if (rulePlugin != null && rulePlugin.toString().trim().length() != 0) {
                        // 校验规则插件能否加载
                        RuleResultHandlerFactory.getResultHandlerPlugin(rulePlugin.toString());
                    } else {
                        throw new KDBizException(ResManager.loadKDString("已启用插件模式，规则插件不能为空。", "ReserveInvRuleEditPlugin_2", "mpscmm-mscommon-reserve"));
                    }
                }
               break;
            default:
                break;
        }
    }

}
