/*
 * Drives the editor form for an API proxy configuration that is built on a conversion rule.
 * Picking the rule in botprule fills srcbill and targetbill, clears the three entries, and
 * rebuilds several combos from the target bill's metadata: entry keys, reverse operations, and tax
 * and amount fields. Toolbar operations open a property picker or a target-bill list, and their
 * results come back through closedCallBack, which routes them by action id to helper classes. The
 * assignentry grid gets its assign-method options row by row from that row's tarparamtype, through
 * a package-data listener registered in initialize. Saving fills in a default status, name and
 * number when these are left blank.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.enums.AssignMethodItemsEnum;
import kd.mpscmm.msbd.enums.TargetEntryParamTypeEnum;
import kd.mpscmm.msbd.helper.ApiFieldLangFormTranslatorHelper;
import kd.mpscmm.msbd.helper.ApiProxyCfgAddFiledHelper;
import kd.mpscmm.msbd.helper.ApiProxyCfgFillBillDataHelper;

/**
 * @des api代理配置详情表单
 */
public class ApiProxyCfgEditplugin extends AbstractBasePlugIn {
    /**
     * Used only by closedCallBack and translate, to record helper failures that are otherwise
     * swallowed.
     */
    private static final Log log = LogFactory.getLog(ApiProxyCfgEditplugin.class);
    /**
     * Custom parameter sent to the property picker; afterDoOperation always sets it to TRUE.
     */
    private static final String IS_BATCH = "$isBatch";
    /**
     * Form id of the property picker opened by afterDoOperation.
     */
    public final static String MSBD_ENTITY_PROPERTY = "msbd_entity_selectprop";
    /**
     * Operation key that opens the picker on the source bill, and the picked rows go to
     * matchentry.
     */
    public final static String BAR_SRC_GETNEWENTRY = "srcnewentry";
    /**
     * Operation key that opens the picker on the target bill, and the picked rows go to
     * assignentry.
     */
    public final static String BAR_TAR_GETNEWENTRY = "assignnewentry";
    /**
     * Used both as an operation key in beforeDoOperation and as the close-callback action id, so
     * the list form it opens is handled by the same branch in closedCallBack.
     */
    public final static String BAR_FILLINDATA = "fillindata";
    /**
     * Close-callback action id that marks the property picker's return.
     */
    public final static String GET_PROP_FROM_OBJ = "getPropFromObj";
    /**
     * Key of the row list in the picker's returned map.
     */
    private final static String PARAM_DATA = "$data";
    /**
     * Key in the picker's returned map, and also a custom parameter sent to it, holding the entry
     * key that the rows are added to.
     */
    private final static String PARAM_TYPE = "$type";
    /**
     * Operation type searched for in the target bill's operation metadata; the literal also serves
     * as the fallback operation key when the bill has no operation of this type.
     */
    private static final String DELETE_TAG = "delete";
    /**
     * Operation type for reverse submit, looked up and used as a fallback in the same way as
     * DELETE_TAG.
     */
    private static final String UNSUBMIT_TAG = "unsubmit";
    private static final String FILTER = "filter";
    private static final String SORT = "sort";

    /**
     * Listens for clicks on botprule and replaces its F7 view-detail action, so the rule opens
     * read-only in its own page.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners(new String[]{"botprule"});
        addBotpF7DetailListener(this.getView(), "botprule");

    }

    /**
     * Registering on the grid means each row's combo list is computed whenever row data is
     * packaged for the client, not once for the whole column.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("assignentry");
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    /**
     * 根据目标参数类型，动态设置当前行的取值方式下拉项
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        // Each packaged row gets its own list, so a numeric row and a text row in the same grid
        // show different assign-method options.
        int rowIndex = packageDataEvent.getRowIndex();
        packageDataEvent.setComboList(getAssignMethodItems(rowIndex));
    }

    /**
     * Runs once the data is bound. It applies enablement, then the bizscenes layout, then the
     * combo items that depend on targetbill, and last it sets the assignmethod column up for
     * per-row options.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(false, "ispreset");
        // 根据业务场景及是否为预置数据，控制控件的可用性
        setEnable();
        // String.valueOf turns a null scene into "null", which is not "BOTP", so an empty scene
        // hides the bill fields.
        String bizScens = String.valueOf(this.getModel().getValue("bizscenes"));
        setVisableAndMustWithBizscenes(bizScens);
        //设置反操作下拉项
        getUnOperatetionComboItems();
        //获取含税和金额字段
        getTaxAndAmountKey();
        // Marks the assignmethod column editor as using dynamic options, so the client takes the
        // per-row lists supplied by handlePackageDataEvent.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("assignentry","setColEditorProp", new Object[] { "assignmethod","isDynamicOption",true} );
        EntryGrid grid = getControl("assignentry");
        // Sorting and filtering are switched off on the assignmethod column.
        grid.setColumnProperty("assignmethod", SORT, false);
        grid.setColumnProperty("assignmethod", FILTER, false);
    }




    /**
     * Combo items are not part of the copied data, so the entry-key combos are rebuilt here, and
     * translate refreshes the description columns.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setEntryKey();
        translate();
    }

    /**
     * Same rebuild as after a copy: the entry-key combos and the translated descriptions are
     * recomputed for the loaded record.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setEntryKey();
        translate();
    }

    /**
     * Before save, a blank bill status becomes "C". The fillindata operation checks for a target
     * bill and opens a list of that bill's data, and cancels the operation when no target bill is
     * set.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate obj = (AbstractOperate) args.getSource();
        String key = obj.getOperateKey();
        if ("save".equals(key)) {
            Object billstatus = this.getModel().getValue("billstatus");
            if (billstatus == null || StringUtils.isBlank(String.valueOf(billstatus))) {
                this.getModel().setValue("billstatus", "C");
            }
            OrmLocaleValue name1 = ((OrmLocaleValue) this.getModel().getValue("name"));
            String number1 = ((String) this.getModel().getValue("number"));
            DynamicObject srcBill = ((DynamicObject) this.getModel().getValue("srcbill"));
            DynamicObject tarBill = ((DynamicObject) this.getModel().getValue("targetbill"));
            // A blank name defaults to "<source name> push <target name>" and a blank number to
            // "<source number>-<target number>", e.g. "A001-B002". These defaults are only filled
            // when srcbill and targetbill are set.
            if (StringUtils.isEmpty(name1.getLocaleValue()) && srcBill != null && tarBill != null) {
                String cfgName = ResManager.loadKDString("{0}下推{1}", "ApiProxyCfgEditPlugin_2", "mpscmm-msbd-scmcapi", new Object[]{srcBill.getLocaleString("name").getLocaleValue(), tarBill.getLocaleString("name").getLocaleValue()});
                this.getModel().setValue("name", cfgName);
            }
            if (StringUtils.isEmpty(number1) && srcBill != null && tarBill != null) {
                String cfgNumber = srcBill.get("number") + "-" + tarBill.get("number");
                this.getModel().setValue("number", cfgNumber);
            }
        } else if (BAR_FILLINDATA.equals(key)) {
            DynamicObject tarbill = (DynamicObject) this.getModel().getValue("targetbill");
            if (tarbill == null) {
                // 请先选择单据转换规则。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择单据转换规则。", "SBS-E-821437", "mpscmm-msbd-scmcapi", new Object[]{}));
                args.setCancel(true);
                return;
            }
            // The target bill number is passed as both arguments. If the helper reports an error
            // message, that message is shown but the list is still configured and opened below.
            ListShowParameter showParameter = PushAndDrawUtil.tryCreateShowListForm(tarbill.getString("number"), tarbill.getString("number"));
            String errmsg = (String) showParameter.getCustomParam("errmsg");
            if (StringUtils.isNotEmpty(errmsg)) {
                this.getView().showErrorNotification(errmsg);
            }
            showParameter.setShowFullScreen(true);
            // The list is marked as a draw call, allows only one selection and skips organisation
            // isolation; the callback id routes the chosen row to ApiProxyCfgFillBillDataHelper.
            showParameter.getCustomParams().put("bos_call_source_type", "botp_draw");
            showParameter.setMultiSelect(false);
            showParameter.addCustPlugin("kd.mpscmm.msbd.formplugin.MsbdApiFormFilterEdit");
            showParameter.setIsolationOrg(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "fillindata"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * After srcnewentry or assignnewentry, opens the property picker as a modal dialog on the bill
     * that belongs to that side. Nothing opens unless both srcbill and targetbill are set, even
     * though only one of them is used.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> params = new HashMap<>(8);
        if (BAR_TAR_GETNEWENTRY.equals(opKey) || BAR_SRC_GETNEWENTRY.equals(opKey)) {
            DynamicObject tarbillObject = (DynamicObject) this.getModel().getValue("targetbill");
            DynamicObject srcbillObject = (DynamicObject) this.getModel().getValue("srcbill");
            if (tarbillObject == null || srcbillObject == null) {
                // 请先选择单据转换规则。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择单据转换规则。", "SBS-E-821437", "mpscmm-msbd-scmcapi", new Object[]{}));
                return;
            }
            // The target side lists fields of targetbill for assignentry, within the entry chosen
            // in targetentrykey. The source side uses srcbill, matchentry and srcentrykey in the
            // same way.
            if (BAR_TAR_GETNEWENTRY.equals(opKey)) {
                params.put("entityId", tarbillObject.getPkValue());
                params.put("$type", "assignentry");
                params.put("AppointEntryKey", this.getModel().getValue("targetentrykey"));
            } else {
                params.put("entityId", srcbillObject.getPkValue());
                params.put("$type", "matchentry");
                params.put("AppointEntryKey", this.getModel().getValue("srcentrykey"));
            }
            params.put(IS_BATCH, Boolean.TRUE);
            // The picker runs in batch mode with references disabled and shows real entries only.
            params.put("enable_ref", Boolean.FALSE);
            params.put("$ShowProperty", ApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name());
            FormShowParameter p = new FormShowParameter();
            p.setFormId(MSBD_ENTITY_PROPERTY);
            p.setCustomParams(params);
            p.setCloseCallBack(new CloseCallBack(this, GET_PROP_FROM_OBJ));
            p.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(p);
        }
    }

    /**
     * Reads only the first change in the change set, so its row index is the row that changed for
     * entry fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        // 明细行索引-将发生改变的行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("bizscenes".equals(name)) {
            // 根据业务场景控制控制必录
            setVisableAndMustWithBizscenes(String.valueOf(newValue));
        } else if ("botprule".equals(name)) {
            // 根据botp转换规则带出单据
            changeBotpRule();
            // 设置单据体标识下拉框
            setEntryKey();
            //获取含税和金额字段
            getTaxAndAmountKey();
        } else if ("operation".equals(name)) {
            changeOperation(rowIndex);
        } else if ("tarparamtype".equals(name)) {
            // 不刷新单据体到第一行
            EntryGrid entryGrid = getControl("assignentry");
            // The assign-method options depend on tarparamtype, so the grid is redrawn to
            // repackage rows. The selection and focused row are saved first and restored after,
            // because the redraw would otherwise reset them.
            int[] rows = entryGrid.getSelectRows();
            int focusRowIndex = getModel().getEntryCurrentRowIndex("assignentry");
            getView().updateView("assignentry");
            entryGrid.selectRows(rows,focusRowIndex);
        }
    }

    /**
     * Fills a row's undooperation from its operation. "submit" gives ",<delete key>," and "audit"
     * gives ",<unsubmit key>,<delete key>,". With operation keys "unsubmit" and "delete" on the
     * target bill, audit therefore yields ",unsubmit,delete,". Other values leave the row
     * unchanged, and nothing happens without a target bill.
     */
    private  void changeOperation(int rowIndex){
        DynamicObject tarBill = (DynamicObject) this.getModel().getValue("targetbill");
        if(tarBill == null){
            return;
        }
        String value = (String) this.getModel().getValue("operation");
        // Also refreshes the undooperation combo items. When the target bill has no operation of a
        // type, the tag literal itself is used as the key.
        Map<String, String> opKeyMap = getUnOperatetionComboItems();
        String deleteKey = null;
        if(opKeyMap.get(DELETE_TAG) == null){
             deleteKey = DELETE_TAG;
        }else {
             deleteKey = opKeyMap.get(DELETE_TAG);
        }
        String unsubmitKey = null;
        if(opKeyMap.get(UNSUBMIT_TAG) == null){
            unsubmitKey = UNSUBMIT_TAG;
        }else {
            unsubmitKey = opKeyMap.get(UNSUBMIT_TAG);
        }
        if("submit".equals(value)){
            // The comma-wrapped, comma-separated form is how the multi-select combo value is
            // stored.
            String unoperateion = "," + deleteKey + ",";
            this.getModel().setValue("undooperation",unoperateion,rowIndex);
        }
        if("audit".equals(value)){
            String unoperateion = "," + unsubmitKey + "," + deleteKey + ",";
            this.getModel().setValue("undooperation",unoperateion,rowIndex);
        }

    }

    /**
     * Copies the rule's source and target entity ids into srcbill and targetbill, or clears both
     * when the rule is cleared. In either case all three entries are emptied, so no rows built
     * against the previous bills remain.
     */
    private void changeBotpRule() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("botprule");
        if (value != null) {
            String srcEntityId = value.getString("sourceentitynumber.id");
            String tarEntityId = value.getString("targetentitynumber.id");
            this.getModel().setValue("srcbill", srcEntityId);
            this.getModel().setValue("targetbill", tarEntityId);
            // Refreshes the reverse-operation combo for the new target bill.
            getUnOperatetionComboItems();
        } else {
            this.getModel().setValue("srcbill", null);
            this.getModel().setValue("targetbill", null);

        }
        // 清空单据体
        this.getModel().deleteEntryData("matchentry");
        this.getModel().deleteEntryData("assignentry");
        this.getModel().deleteEntryData("operateentry");

    }


    /**
     * Routes returns from the list form and from the property picker to their helpers. Helper
     * exceptions are logged and shown as a tip instead of being rethrown.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        if (BAR_FILLINDATA.equals(actionId)) {
            // 填充示例数据
            try {
                ApiProxyCfgFillBillDataHelper.fillBillData(this.getView(), event);
            } catch (Exception e) {
                log.error("填充示例数据异常:{0}", e);
                this.getView().showTipNotification(e.getMessage());
            }
        } else if (GET_PROP_FROM_OBJ.equals(actionId)) {
            // 选择属性返回处理
            Object object = event.getReturnData();
            // A null return adds nothing, for example when the picker is closed without choosing.
            if (object == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) object;
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData.get(ApiProxyCfgEditplugin.PARAM_DATA);
            // The entry key comes from the returned map, not from the operation that opened the
            // picker.
            String entryKey = returnData.get(ApiProxyCfgEditplugin.PARAM_TYPE).toString();
            try {
                ApiProxyCfgAddFiledHelper.addParamEntry(this.getView(), entryKey, dataList);
            } catch (Exception e) {
                log.error("选择属性返回处理异常：{0}", e);
                this.getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * Preset records lock the content panel, delete and save; other records unlock them. Once a
     * record has a primary key other than 0, that is once it has been saved, its number can no
     * longer be edited.
     */
    private void setEnable() {
        Boolean isPreset = (Boolean) this.getModel().getDataEntity().getBoolean("ispreset");
        if (isPreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"conentpanel", "bar_delete", "bar_save"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"conentpanel", "bar_delete", "bar_save"});
        }
        Long configId = (Long) this.getModel().getDataEntity().getPkValue();
        // A new record has primary key 0, so its number stays editable until the first save.
        if (configId != 0L) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
    }

    /**
     * Only the exact value "BOTP" makes srcbill and targetbill mandatory and shows them along with
     * srcentrykey. Any other value, including "null", hides them and drops the requirement.
     */
    private void setVisableAndMustWithBizscenes(String bizscenes) {
        if (bizscenes.equals("BOTP")) {
            ((BasedataEdit) this.getView().getControl("srcbill")).setMustInput(true);
            ((BasedataEdit) this.getView().getControl("targetbill")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"srcbill", "targetbill", "srcentrykey"});
        } else {
            ((BasedataEdit) this.getView().getControl("srcbill")).setMustInput(false);
            ((BasedataEdit) this.getView().getControl("targetbill")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"srcbill", "targetbill", "srcentrykey"});
        }
    }

    /**
     * Reads the target bill's operations from the metadata cache and keeps only those of type
     * unsubmit or delete. It puts these in the undooperation combo and returns a map from type to
     * operation key. If two operations share a type, both appear in the combo but the later key
     * wins in the map. Without a target bill it returns an empty map and leaves the combo as it
     * is.
     */
    private Map<String, String> getUnOperatetionComboItems() {
        Map<String, String> opKeyMap = new HashMap<>();
        ComboEdit opEdit = this.getControl("undooperation");
        DynamicObject tarbillObject = (DynamicObject) this.getModel().getValue("targetbill");
        if (tarbillObject == null) {
            return opKeyMap;
        }
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(tarbillObject.getString("number"));
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (Map<String, Object> operation : operations) {
            String type = (String) operation.get("type");
            String opKey = (String) operation.get("key");
            Map<String, String> opName = (Map<String, String>) operation.get("name");
            if (UNSUBMIT_TAG.equals(type)) {
                opKeyMap.put(UNSUBMIT_TAG, opKey);
            } else if ((DELETE_TAG).equals(type)) {
                opKeyMap.put(DELETE_TAG, opKey);
            } else {
                continue;
            }
            comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
        }
        opEdit.setComboItems(comboItems);
        return opKeyMap;
    }

    /**
     * 给转换规则字段增加查看详情监听，以只读方式打开转换规则页面
     */
    public static void addBotpF7DetailListener(IFormView view, String botpEdit) {
        // Cancels the default detail view and loads the rule from the botp_crlist cache. It opens
        // the conversion-rule form in view status in a new main tab, with the rule's source and
        // target entity numbers. The page id joins the rule id and both numbers, so the same rule
        // maps to the same page id. A missing control registers nothing.
        BasedataEdit botpIdEdit = (BasedataEdit) view.getControl(botpEdit);
        if (botpIdEdit != null) {
            botpIdEdit.addBeforeF7ViewDetailListener(t -> {
                t.setCancel(true);
                Object pkId = t.getPkId();//规则ID
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                // Permission checks for the opened page are made against the app id "bpm", while
                // the form itself is opened under "sbs" with a plugin attached.
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                showParameter.addCustPlugin("kd.mpscmm.msbd.formplugin.MsbdApiConvertRuleLockEdit");
                view.showForm(showParameter);
            });
        }
    }

    /**
     * Scans every field of the target bill's main entity type. Boolean fields feed istaxkey, and
     * amount fields feed both amountkey and amountandtaxkey, which share the same item list.
     * Labels come from buildSelectFullKeyString and values are field keys. Nothing is rebuilt
     * while no target bill is set.
     */
    private void getTaxAndAmountKey() {
        DynamicObject tarBill = (DynamicObject) this.getModel().getValue("targetbill");
        if (tarBill == null) {
            return;
        }
        List<ComboItem> isTaxItems = new ArrayList<>(16);
        List<ComboItem> amountItems = new ArrayList<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(tarBill.getString("number"));
        Map<String, IDataEntityProperty> entityTypeMap = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propertys : entityTypeMap.entrySet()) {
            IDataEntityProperty propertyType = propertys.getValue();
            String key = propertys.getKey();
            if (propertyType instanceof BooleanProp) {
                String fullKey = buildSelectFullKeyString(propertyType);
                isTaxItems.add(new ComboItem(new LocaleString(fullKey), key));
            } else if (propertyType instanceof AmountProp) {
                String fullKey = buildSelectFullKeyString(propertyType);
                amountItems.add(new ComboItem(new LocaleString(fullKey), key));
            }
        }
        ComboEdit isTaxEdit = (ComboEdit) this.getView().getControl("istaxkey");
        ComboEdit amountEdit = (ComboEdit) this.getView().getControl("amountkey");
        ComboEdit anoumtAndTaxEdit = (ComboEdit) this.getView().getControl("amountandtaxkey");
        isTaxEdit.setComboItems(isTaxItems);
        amountEdit.setComboItems(amountItems);
        anoumtAndTaxEdit.setComboItems(amountItems);
    }

    /**
     * Builds the assign-method options for one assignentry row. The cover option is always present
     * and comes first. When the row's tarparamtype counts as numeric, the master-quantity, sum,
     * subtract and present options follow, giving five items in total.
     */
    private List<Object> getAssignMethodItems(int rowIndex) {
        List<Object> comboItems = new ArrayList<>(8);
        // 新增默认值
        comboItems.add(new ComboItem(new LocaleString(AssignMethodItemsEnum.COVER.getBridge()), AssignMethodItemsEnum.COVER.getValue()));
        String paramType = (String) this.getModel().getValue("tarparamtype", rowIndex);
        if (TargetEntryParamTypeEnum.isNumberFiled(paramType)) {
            comboItems.add(new ComboItem(new LocaleString(AssignMethodItemsEnum.MASTER_QTY.getBridge()), AssignMethodItemsEnum.MASTER_QTY.getValue()));
            comboItems.add(new ComboItem(new LocaleString(AssignMethodItemsEnum.SUM.getBridge()), AssignMethodItemsEnum.SUM.getValue()));
            comboItems.add(new ComboItem(new LocaleString(AssignMethodItemsEnum.SUB.getBridge()), AssignMethodItemsEnum.SUB.getValue()));
            comboItems.add(new ComboItem(new LocaleString(AssignMethodItemsEnum.PRESENT.getBridge()), AssignMethodItemsEnum.PRESENT.getValue()));
        }
        return comboItems;
    }


    /**
     * Fills the description columns of matchentry and assignentry in the current language, based
     * on the fields of srcbill and targetbill. An unset bill passes an empty number.
     * setDataChanged(false) keeps this refresh from marking the form as edited, and any failure is
     * only logged.
     */
    private void translate() {
        try {
            IDataModel model = this.getModel();
            Object sourceBill = model.getValue("srcbill");
            Object targetObj = model.getValue("targetbill");
            String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject) sourceBill).getString("number") : "";
            String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject) targetObj).getString("number") : "";
            ApiFieldLangFormTranslatorHelper fieldLangFormTranslator = ApiFieldLangFormTranslatorHelper.create(this.getModel());
            fieldLangFormTranslator.entryFieldTranslate("matchentry", sourceBillNumber, "srcbillmatchfield", "paramdescription");
            fieldLangFormTranslator.entryFieldTranslate("assignentry", targetObjNumber, "tarbillassignfield", "tarparamdescription");
            model.setDataChanged(false);
        } catch (Exception e) {
            log.error("多语言翻译失败", e);
        }
    }

    /**
     * Builds a display path for a field. A field on the header or on a link entry keeps just its
     * own name. A field "Amount" in entry "Details" becomes "Details.Amount", and inside subentry
     * "Sub" of "Details" it becomes "Details.Sub.Amount". Parents that match no branch also keep
     * the bare name.
     */
    private String buildSelectFullKeyString(IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        String fullKey = property.getDisplayName().getLocaleValue();
        // The link-entry check comes first, so it takes priority over the entry branches below.
        if (parent instanceof LinkEntryType) {
            // 关联字段不加前辍
        } else if (parent instanceof MainEntityType) {
            // 主表字段不加前辍
        } else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
            fullKey = parent.getDisplayName().getLocaleValue() + "." + fullKey;
        } else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
            EntryType grandParent = (EntryType) parent.getParent();
            fullKey = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullKey;
        }
        return fullKey;
    }

    /**
     * Needs the rule and both bills; if any of them is missing, the entry-key combos are left
     * untouched. It loads the rule's definition by id and gives each side the entry key that its
     * link policy names.
     */
    private void setEntryKey() {
        DynamicObject botpObj = (DynamicObject) this.getModel().getValue("botprule");
        DynamicObject srcBillObj = (DynamicObject) this.getModel().getValue("srcbill");
        DynamicObject targetBillObj = (DynamicObject) this.getModel().getValue("targetbill");
        if (botpObj == null || srcBillObj == null || targetBillObj == null) {
            return;
        }
        ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(botpObj.getString("id"));
        String srcEntryKey = getBotpRelateEntityKey(convertRuleElement, true);
        String tarEntryKey = getBotpRelateEntityKey(convertRuleElement, false);
        this.setEntryKeyCombo(srcBillObj, srcEntryKey, "srcentrykey");
        this.setEntryKeyCombo(targetBillObj, tarEntryKey, "targetentrykey");
    }

    /**
     * @param billEntityObj  单据元数据对象
     * @param entryKey       获得关联的单据体key
     * @param entryKeyField  单据体组合框的key
     */
    private void setEntryKeyCombo(DynamicObject billEntityObj, String entryKey, String entryKeyField) {
        // Looks up the entry key among all entities of the bill. A key that is missing, or that
        // names the bill header itself (a BillEntityType), clears the field. Otherwise the combo
        // gets a single item, labelled with the entry's display name, and is set to that item.
        MainEntityType billMainType = (MainEntityType) MetadataServiceHelper.getDataEntityType(billEntityObj.getString("number"));
        Map<String, EntityType> allEntities = billMainType.getAllEntities();
        EntityType targetEntryEntity = allEntities.get(entryKey);
        if (targetEntryEntity == null || targetEntryEntity instanceof BillEntityType) {
            this.getModel().setValue(entryKeyField, "");
        } else {
            List<ComboItem> comboItems = new ArrayList<>(4);
            ComboEdit opEdit = this.getControl(entryKeyField);
            comboItems.add(new ComboItem(targetEntryEntity.getDisplayName(), entryKey));
            opEdit.setComboItems(comboItems);
            this.getModel().setValue(entryKeyField, entryKey);
        }
    }

    /**
     * 获取botp的相关单据体
     */
    private String getBotpRelateEntityKey(ConvertRuleElement convertRuleElement, boolean isSrcFlg) {
        // Reads the source or target half of the rule's link policy. For example, an entry "e1"
        // with subentry "s1" gives "s1", and "e1" with no subentry gives "e1". The result may be
        // empty when the policy names neither, and setEntryKeyCombo then clears the field.
        LinkEntityPolicy linkEntityPolicy = convertRuleElement.getLinkEntityPolicy();
        String entryKey;
        String subEntryKey;
        if (isSrcFlg) {
            entryKey = linkEntityPolicy.getSourceEntryKey();
            subEntryKey = linkEntityPolicy.getSourceSubEntryKey();
        } else {
            entryKey = linkEntityPolicy.getTargetEntryKey();
            subEntryKey = linkEntityPolicy.getTargetSubEntryKey();
        }
        // 优先取子单据体
        if (StringUtils.isNotEmpty(subEntryKey)){
            return subEntryKey;
        }
        return entryKey;
    }

}
