/*
 * Edit plugin for a quote factor record. The user picks a quote bill and a price position (the
 * header or one entry of that bill), then clicks a factor name cell to pick a field of that bill
 * from a tree in a modal dialog. The chosen field key and its full caption are written into the
 * current entry row. propertyChanged and confirmCallBack work as a pair: a change of bill or
 * position caches the old value and asks for confirmation, Yes clears the factor rows, and No
 * restores the cached value. buildPricePosition refills the position combo after binding and after
 * a confirmed bill change. For save, submit and audit, names are set to a placeholder before the
 * operation and rebuilt from the field numbers after it.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.DynamicEnum;

/**
 * QuoteFactorPlugin
 * 〈取价因素编辑插件〉
 */
public class QuoteFactorPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Logger for the field path parts written while the field tree is built.
     */
    private static final Log log = LogFactory.getLog(QuoteSchemePlugin.class);

    /**
     * Form id of the field selection dialog opened by showSrcFieldForm.
     */
    private static final String FORMID_SELECTFIELD = "botp_selectfield";

    //树节点
    private static final String SOURCETREENODES = "treenodes";
    //字段回调数据
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
    //单据回调
    private static final String CALLBACK_CALLBACKQUOTEBILL = "callbackquotebill";
    //单据位置回调
    private static final String CALLBACK_CALLBACKPOSITION = "callbackpostion";

    /**
     * 注册事件
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //取价单据
        BasedataEdit quoteBillField = (BasedataEdit) getView().getControl("quotebill");
        // Registration lets beforeF7Select set up the quote bill lookup.
        quoteBillField.addBeforeF7SelectListener(this);
        // Both keys are routed to click, but click acts only on quotefactorname.
        addClickListeners("quotefactorname", "sourcefieldcallback");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the old and new values come from a
        // single change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if ("quotebill".equals(key)) {
            // With no previous bill there are no factor rows tied to one, so positions are built
            // without asking.
            if (oldValue == null) {
                //原取价单据为空，直接构建取价位置
                buildPricePosition();
                return;
            }
            //取价单据改变，确认后清空取价因素明细
            DynamicObject dy = (DynamicObject) oldValue;
            // By now the model already holds the new bill, so the old bill's primary key is cached
            // for a No answer to restore.
            String numberbill = (String) dy.getPkValue();
            IPageCache pageCache = this.getPageCache();
            pageCache.put("quotebill", numberbill);
            // This callback id sends the answer to the bill branch of confirmCallBack.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CALLBACK_CALLBACKQUOTEBILL, this);
            //是否确认切换单据?
            this.getView().showConfirm(
                    ResManager.loadKDString("切换“取价单据”将清空取价因素字段明细，是否确认切换？", "QuoteFactorPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBack);
        } else if ("priceposition".equals(key)) {
            //取价位置改变，确认后清空取价因素明细
            String oldPosition = (String) oldValue;
            String newPosition = (String) newValue;
            // A confirmation is asked only when a position was set before and it differs from the
            // new one; for example, a first pick from empty passes silently, while "headposition"
            // changed to an entry name asks.
            if (StringUtils.isNotEmpty(oldPosition) && !oldPosition.equals(newPosition)) {
                IPageCache pageCache = this.getPageCache();
                // The old position is cached so that a No answer can put it back.
                pageCache.put("priceposition", oldPosition);
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CALLBACK_CALLBACKPOSITION, this);
                //是否确认切换取价位置？
                this.getView().showConfirm(
                        ResManager.loadKDString("切换“取价位置”将清空取价因素字段明细，是否确认切换？", "QuoteFactorPlugin_4", "mpscmm-msbd-pricemodel", new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBack);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "quotebill":
                // Only the quote bill lookup is handled, and its setup is delegated to
                // QuoteHelper.
                QuoteHelper.registerQuoteBill(e , null , false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //待取价字段明细
        AtomicBoolean change = new AtomicBoolean(false);
        // The flag is passed in so the helper can report whether writing captions from the factor
        // numbers changed any row.
        QuoteOtherHelper.loadCaption(this.getModel(), "quotebill", "entryentity", "quotefactornumber", "quotefactorname", change);
        if (change.get()) {
            //数据加载重复属性不变成已更改
            this.getModel().setDataChanged(false);
        }
        // The position combo items live on the control, so they are rebuilt every time data is
        // bound.
        buildPricePosition();
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        //取价因素名称
        if (c.getKey().equals("quotefactorname")) {

            // The bill is checked before the position, and only the first missing one is reported
            // before returning.
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("quotebill");
            if (dynamicObject == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择取价单据。", "QuoteFactorPlugin_1", "mpscmm-msbd-pricemodel", new Object[0])
                );
                return;
            }
            String pricePostion = (String) this.getModel().getValue("priceposition");
            if (StringUtils.isEmpty(pricePostion)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择取价位置。", "QuoteFactorPlugin_3", "mpscmm-msbd-pricemodel", new Object[0])
                );
                return;
            }
            //显示字段树节点
            showSortBillTree();

        }

    }

    /*
     * 过滤取价单据字段.
     */
    private void showSortBillTree() {
        // Builds the list of selectable fields for the chosen bill and position, then passes it on
        // to become a tree.
        DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue("quotebill");
        //获取取价位置字段
        String pricePostion = (String) this.getModel().getValue("priceposition");
        String number = quoteSrcType.getString("number");
        //获取可取价字段
        Set<String> propertyChangeFields = getPropertyChangeFields(number);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Set<String> numbers = new HashSet<>();
        // Keys to drop are collected first and removed in a second pass, so the map is never
        // changed while its key set is being iterated.
        for (String s : allFields.keySet()) {
            boolean contains = propertyChangeFields.contains(s);
            if (!contains) {
                numbers.add(s);
            }
        }
        if (numbers.size() > 0) {
            for (String num : numbers) {
                boolean exists = allFields.containsKey(num);
                if (exists) {
                    allFields.remove(num);
                }
            }
        }
        List<Map<String, String>> sortFieldsList = new ArrayList<>();
        List<Map<String, String>> sortEntryFieldsList = new ArrayList<>();
        DynamicObject priceSource = (DynamicObject) this.getModel().getValue("quotebill");
        String rootName = priceSource.getString("name");
        String rootNumber = priceSource.getString("number");
        TreeNode root = new TreeNode();
        root.setId(rootNumber);
        root.setText(rootName);
        Iterator<Entry<String, IDataEntityProperty>> paraIter = allFields.entrySet().iterator();
        while (paraIter.hasNext()) {
            Entry<String, IDataEntityProperty> entry = paraIter.next();
            IDataEntityProperty field = entry.getValue();
            String parentName = field.getParent().getName();
            IDataEntityType parent = field.getParent();
            // Fields of sub-entries are never offered.
            if (parent instanceof SubEntryType) {
                continue;
            }
            // A field whose parent is the main entity is a header field and keeps its own key and
            // caption.
            if (number.equals(parentName)) {
                Map<String, String> fieldMap = new HashMap<>(2);
                String sourceSign = field.getName();
                String sourceSignName = field.getDisplayName().getLocaleValue();
                fieldMap.put("number", sourceSign);
                fieldMap.put("name", sourceSignName);
                sortFieldsList.add(fieldMap);
            } else {
                // Entry fields are offered only when the position is an entry and equals the
                // field's parent name. For example, position "entryentity" with field "price"
                // gives number "entryentity.price", and its caption is joined the same way. With
                // "headposition" only header fields remain.
                if (StringUtils.isNotEmpty(pricePostion) && !"headposition".equals(pricePostion)) {
                    //取价位置为单据体
                    if(pricePostion.equals(parentName)) {
                        //取同一单据体的字段。
                        Map<String, String> fieldMap = new HashMap<>(2);
                        String sourceSign = parentName.concat(".").concat(field.getName());
                        String sourceSignName = field.getParent().getDisplayName().getLocaleValue().concat(".").concat(field.getDisplayName().getLocaleValue());
                        fieldMap.put("number", sourceSign);
                        fieldMap.put("name", sourceSignName);
                        sortEntryFieldsList.add(fieldMap);
                    }
                }
            }
        }
        // Header fields come before entry fields. No tree is built when nothing qualifies.
        List<Map<String, String>> allSortFieldsList = new ArrayList<>(sortFieldsList.size() + sortEntryFieldsList.size());
        allSortFieldsList.addAll(sortFieldsList);
        allSortFieldsList.addAll(sortEntryFieldsList);
        if (allSortFieldsList.size() != 0) {
            buildSortFieldsTree(allSortFieldsList);
        }
    }

    //构建字段树
    private void buildSortFieldsTree(List<Map<String, String>> allSortFieldsList) {
        DynamicObject priceSource = (DynamicObject) this.getModel().getValue("quotebill");
        String rootName = priceSource.getString("name");
        String rootNumber = priceSource.getString("number");
        TreeNode root = new TreeNode();
        root.setId(rootNumber);
        root.setText(rootName);
        ArrayList<String> entryNumbers = new ArrayList<>();
        for (Map<String, String> sortFields : allSortFieldsList) {
            String nodeNumber = sortFields.get("number");
            String nodeName = sortFields.get("name");
            // The number and the caption are both split on dots, so part 0 is the entry and part 1
            // is the field.
            String[] splitNumber = nodeNumber.split("\\.");
            if (splitNumber.length == 1) {
                TreeNode child = new TreeNode();
                child.setIsOpened(true);
                child.setText(nodeName);
                child.setId(nodeNumber);
                root.addChild(child);
            } else if (splitNumber.length > 1) {
                String[] splitName = nodeName.split("\\.");
                if (entryNumbers.contains(splitNumber[0])) {
                    TreeNode child = root.getTreeNodeByText(splitName[0], 1);
                    TreeNode grandSon = new TreeNode();
                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID===".concat(splitNumber[1]));
                    log.info("字段分解路径===".concat(splitName[1]));
                    child.addChild(grandSon);
                } else {
                    TreeNode child = new TreeNode();
                    child.setIsOpened(true);
                    child.setText(splitName[0]);
                    child.setId(splitNumber[0]);
                    root.addChild(child);
                    TreeNode grandSon = new TreeNode();
                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID0===".concat(splitNumber[0]));
                    log.info("字段分解路径0===".concat(splitName[0]));
                    log.info("字段分解路径ID===".concat(splitNumber[1]));
                    log.info("字段分解路径===".concat(splitName[1]));
                    child.addChild(grandSon);
                    // Recording the entry number makes later fields of the same entry reuse this
                    // node instead of adding a duplicate.
                    entryNumbers.add(splitNumber[0]);
                }
            }
        }
        root.setIsOpened(true);
        // Without children there is nothing to pick, so the dialog is not opened.
        if (root.getChildren() == null) {
            return;
        }
        showSrcFieldForm(root);
    }

    /**
     * Reads the runtime form metadata for the entity number and returns the keys of field controls
     * that fire update events and are not hidden. A blank name, an unknown form id or a form with
     * no items each give an empty set.
     */
    private Set<String> getPropertyChangeFields(String entityName) {
        Set<String> keySet = new HashSet<>();
        if (StringUtils.isEmpty(entityName)) {
            return keySet;
        }
        MetaCategory metaCategory = MetaCategory.Form;
        String id = MetadataDao.getIdByNumber(entityName, metaCategory);
        if (StringUtils.isEmpty(id)) {
            return keySet;
        }
        AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, metaCategory);
        List<ControlAp<?>> items = ((FormMetadata)metadata).getItems();
        if (items == null) {
            return keySet;
        }
        for(ControlAp<?> item : items){
            if(item instanceof FieldAp && ((FieldAp)item).isFireUpdEvt() && !item.isHidden()){
                keySet.add(item.getKey());
            }
        }
        return keySet ;
    }

    /**
     * 转调到可取价字段选择界面
     */
    private void showSrcFieldForm(TreeNode billNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        // The tree travels to the dialog as JSON under the tree nodes parameter.
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
        // The close callback id sends the dialog's result to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SOURCEFIELD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 关闭回调
     * @param e ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without a choice returns null data and changes nothing.
        if (StringUtils.isEmpty(actionId) || returnData == null) {
            return;
        }
        //字段树选择
        if (CALLBACK_SOURCEFIELD.equals(actionId)) {

            // The returned value is the chosen field key, either a header key or "entry.field".
            String number = (String) e.getReturnData();
            if (StringUtils.isEmpty(actionId) || number == null) {
                return;
            }
            //更新
            int entirety = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object quotebill = this.getModel().getValue("quotebill");
            // The bill's primary key is used as the entity number when loading its metadata.
            String bill = (String) ((DynamicObject) quotebill).getPkValue();
            MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(bill);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(false);
            // The full caption is built from the entity type and the chosen key, and the name and
            // the number go to the same row.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, number);
            this.getModel().setValue("quotefactorname", fieldCaption, entirety);
            this.getModel().setValue("quotefactornumber", number, entirety);
            return;
        }

    }

    /**
     * 确认回调.
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        //取价单据确认回调
        if (CALLBACK_CALLBACKQUOTEBILL.equals(actionId)) {
            // Yes removes all factor rows and adds one empty row so the grid keeps a row to edit.
            // The position is cleared inside beginInit/endInit, updateView refreshes its control,
            // and the combo is then refilled for the new bill.
            if ("Yes".equals(event.getResultValue())) {
                //取价回调
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().beginInit();
                this.getModel().setValue("priceposition", null);
                this.getModel().endInit();
                this.getView().updateView("priceposition");
                //取价单据改变后，取价位置转变
                buildPricePosition();

            } else if ("No".equals(event.getResultValue())) {
                IPageCache pageCache = this.getPageCache();
                // No puts the cached primary key of the old bill back and refreshes the field.
                String quotebill = (String) pageCache.get("quotebill");
                this.getModel().beginInit();
                this.getModel().setValue("quotebill", quotebill);
                this.getModel().endInit();
                this.getView().updateView("quotebill");
            }
            //取价位置确认回调
        } else if (CALLBACK_CALLBACKPOSITION.equals(actionId)) {
            if ("Yes".equals(event.getResultValue())) {
                // Changing the position also discards all factor rows, leaving one empty row.
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
            } else if ("No".equals(event.getResultValue())) {
                IPageCache pageCache = this.getPageCache();
                // The cached value here is the old position, which is written back and
                // redisplayed.
                String quotebill = (String) pageCache.get("priceposition");
                this.getModel().beginInit();
                this.getModel().setValue("priceposition", quotebill);
                this.getModel().endInit();
                this.getView().updateView("priceposition");
            }
        }
    }

    /**
     * 获取取价单据所有单据位置信息（单据头、单据体）
     */
    private void buildPricePosition() {
        // Does nothing while no bill is chosen. Otherwise the combo lists the header first, with
        // value "headposition", followed by each entity of the bill that is an entry but not a
        // link entry, or is a sub-entry, given as caption and name. The entry name stored as the
        // position is the value that showSortBillTree compares with a field's parent name.
        DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill");
        if (quoteBill != null) {
            ComboEdit edit = (ComboEdit) this.getView().getControl("priceposition");
            List<String[]> list = new ArrayList<>();
            String headerTitle = ResManager.loadKDString("单据头", "QuoteFactorPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]);
            //单据头信息
            String[] headComboValue = {headerTitle, "headposition"};
            list.add(headComboValue);
            String quoteBillNum = quoteBill.getString("number");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(quoteBillNum);
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            allEntities.forEach((k, v) -> {
                if (v instanceof EntryType && (!(v instanceof LinkEntryType)) || v instanceof SubEntryType) {
                    String[] comboValue = {v.getDisplayName().getLocaleValue(), v.getName()};
                    list.add(comboValue);
                }
            });
            List<ComboItem> items = new ArrayList<>(list.size());
            // Each caption and value pair goes through DynamicEnum, which was given the items list
            // that is set on the combo.
            list.forEach(new DynamicEnum(items));
            edit.setComboItems(items);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only submit, save and audit are handled; all other operations pass through unchanged.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "submit":
            case "save":
            case "audit":
                //已有取价因素名称置为默认值，操作后重新加载名称
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        if (!CommonUtils.isNull(this.getModel().getValue("quotefactorname", i))) {
                            // Every non-empty factor name is replaced with the fixed text
                            // "defaultValue" before the operation runs, and afterDoOperation
                            // rebuilds the real captions.
                            this.getModel().setValue("quotefactorname", "defaultValue", i);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "save":
            case "audit":
                //重新加载取价因素名称
                AtomicBoolean change = new AtomicBoolean(false);
                // Same caption reload as in afterBindData, run after the operation so the
                // placeholder names are replaced again.
                QuoteOtherHelper.loadCaption(this.getModel(), "quotebill", "entryentity", "quotefactornumber", "quotefactorname", change);
                if (change.get()) {
                    //数据加载重复属性不变成已更改
                    this.getModel().setDataChanged(false);
                }
                break;
        }
    }
}
