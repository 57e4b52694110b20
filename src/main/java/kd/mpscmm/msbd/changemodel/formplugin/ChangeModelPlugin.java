/*
 * Drives the editor for a change scheme, which configures how a source bill is changed, revised or
 * batch-changed. Picking the change type or the source bill wipes the dependent data through
 * clearDatas and rebuilds the revise fields, the area filter columns and the upstream-bill rows.
 * Picking a change bill fills the field mapping entry. The field pickers send a property tree to a
 * modal form, and closedCallBack routes each result by its action id back into the current entry
 * row. Whitelist and blacklist records read by getCtrlListFields decide which per-row checkboxes
 * stay editable. On load, beforeBindData and afterBindData rebuild display-only state and then
 * clear the dirty flag, and saving writes the area filter back into the model first.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BotpHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelMatchFieldHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ReviseHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.CheckTimeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ValidTimeEnum;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.pojo.MethodParameter;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.ArrayUtils;

/**
 *
 * 变更方案
 *
 */
@SdkDeprecated
public class ChangeModelPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, ItemClickListener, HyperLinkClickListener, RowClickEventListener {
    // 工具条
    private static final String TOOBARAP = "toobarap";
    // 选择字段
    private static final String FORMID_SELECTFIELD = "botp_selectfield";
    // 插件注册
    private static final String FORMID_REGISETERPLUGIN = "ide_registerplugin";
    // 树节点
    private static final String CUSTPARAM_TREENODES = "treenodes";
    // 字段对应
    private static final String TBAR_MAPPINGENTITY = "tbar_mappingentity";
    // 自动匹配字段
    private static final String BTN_AUTOMATCHFIELD = "btn_automatchfield";
    // 端插件
    private static final String TBAR_PLUGIN = "tbar_plugin";
    // 新增端插件
    public static final String BARADDPLUGIN = "baraddplugin";
    // 新增JS端插件
    public static final String BARADDJSPLUGIN = "baraddjsplugin";
    // 修改端插件
    public static final String BARMODIFYPLUGIN = "barmodifyplugin";
    // 删除端插件
    public static final String BARDELPLUGIN = "bardelplugin";
    // 上端插件
    public static final String BARUPPLUGIN = "barupplugin";
    // 下端插件
    public static final String BARDOWNPLUGIN = "bardownplugin";
    // 有效性校验
    public static final String TBAR_VALID = "tbar_validcondition";
    // 自定义参数
    public static final String TBAR_CUSPARM = "tbar_cusparm";
    // 修订字段
    public static final String TBAR_REVISENTITY = "tbar_revisentity";
    // 新增修订字段
    public static final String ADDREVISENTRY = "addrevisentry";
    // 刷新字段
    public static final String REFRESHRENTRY = "refreshrentry";
    // 新建映射行
    public static final String NEWMAPPINGENTRY = "newmappingentry";
    // 删除映射
    public static final String DELETEMAPPINGENTRY = "deletemappingentry";
    // 插件注册的参数值
    private static final String PLUGINPARAM_CLASSNAME = "ClassName";
    /**
     * Map keys shared by convertToParams and convertToPlugin when a plugin's class name,
     * description and enabled flag go to and come back from the plugin registration form. Both
     * directions must use the same keys, or values are lost on the round trip.
     */
    private static final String PLUGINPARAM_DESCRIPTION = "Description";
    private static final String PLUGINPARAM_ENABLED = "Enabled";

    /**
     * Action ids for the field-picker popup. closedCallBack switches on these ids, so each opener
     * must pass the id whose branch writes the matching column (sourcefield or revisefield).
     */
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
    private static final String CALLBACK_REVISEFIELD = "revisefieldcallback";
    // 插件新增回调
    private static final String CALLBACK_ADDPLUGIN = "addplugincallback";
    // 插件修改回调
    private static final String CALLBACK_MODIFYPLUGIN = "modifyplugincallback";
    /**
     * Custom parameters given to the registration form when an existing plugin row is edited: the
     * row index and the plugin as a key/value map.
     */
    private static final String CUSTPARAM_ROWKEY = "rowKey";
    private static final String CUSTPARAM_PLUGIN = "plugin";

    /**
     * Form id of the validation-rule editor and the two action ids that tell its close callback
     * apart. The new-rule id appends a validentity row, and the edit id rewrites the row that has
     * focus when the editor closes.
     */
    private static final String FORM_VALIDEDIT = "plat_validationedit";
    private static final String CALLBACK_NEWVALID = "newValidCallBack";
    private static final String CALLBACK_EDITVALID = "editValidCallBack";
    /**
     * Action id for the target-field picker, which openTargetFieldList opens only when a batch
     * change bill is set.
     */
    private static final String CALLBACK_TARGETFIELD = "targetfieldcallback";

    /**
     * Toolbar item keys and the tab key for the upstream-bill entry. DELETE_ENTRY is checked in
     * beforeItemClick, TAR_UP_BILL is registered for item clicks, and TAB_PAGE_AP is shown only
     * for source bills listed by getContainBill.
     */
    private static final String NEW_ENTRY = "advconbaritemap3";
    private static final String DELETE_ENTRY = "advconbaritemap2";
    private static final String TAR_UP_BILL = "tbar_upbill";
    private static final String TAB_PAGE_AP = "tabpageap";

    /**
     * 值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Each row of the change set is handled on its own, and the row index is taken from the
        // ChangeData for entry fields such as isenable or canrevise.
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; ++i) {
            // Rows whose value did not really change, as judged by CommonUtils.isRealChanged, are
            // skipped, so setting a field to its current value never runs the clearing logic
            // below.
            if (CommonUtils.isRealChanged(valueSet[i])) {// 数据是否被改变
                Object newValue = valueSet[i].getNewValue();
                IDataModel model = getView().getModel();

                // Dispatch is on the changed property's name. Header fields (batchxbill, xbill,
                // changetype, srcbill, updatetype) reset dependent data, and entry fields keep
                // hidden key columns in step with their visible captions.
                switch (fieldName) {
                    case "batchxbill": {
                        // 选择批量变更单后，将字段对应中的数据清空
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mappingentity");
                        // A new batch change bill makes the old mapping rows meaningless, because
                        // their target keys belonged to the previous bill. They are deleted only
                        // when the entry exists and has rows.
                        if (entryEntity != null && entryEntity.size() > 0) {
                            this.getModel().deleteEntryData("mappingentity");
                        }
                        break;
                    }
                    case "xbill": {
                        // The mapping rows and the validation rules both refer to fields of the
                        // previous change bill, so both entries are emptied before the mapping is
                        // rebuilt from the new bill.
                        this.getModel().deleteEntryData("mappingentity");
                        // 变更单变化之后清空 有效性校验分录
                        this.getModel().deleteEntryData("validentity");
                        // Each billtypeentity row that has a source bill type loses its
                        // change-bill type, because that type was chosen from the previous change
                        // bill. Rows with no source bill type are left as they are.
                        int entryRowCount = model.getEntryRowCount("billtypeentity");
                        for (int j = 0; j < entryRowCount; j++) {
                            DynamicObject srcBillType = (DynamicObject) model.getValue("srcbilltype", j);
                            if (srcBillType != null) {
                                model.setValue("xbilltype", null, j);
                            }
                        }
                        // 若清空变更单，后面不需要继续处理
                        if (newValue == null) {
                            // Clearing the change bill stops here, after the dependent data has
                            // been wiped, so an empty change bill leaves an empty mapping entry.
                            return;
                        }
                        // A missing source bill only raises a tip. The mapping is still built from
                        // the chosen change bill.
                        Object srcBill = this.getModel().getValue("srcbill");
                        if (CommonUtils.isNull(srcBill)) {
                            this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请选择变更单据。",
                                    "ChangeModelPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                        }
                        // The change bill's primary key string is passed as the entity number.
                        // createMappingEntity appends one mapping row per field of that entity.
                        createMappingEntity((String)((DynamicObject)newValue).getPkValue());
                        break;
                    }
                    case "changetype": {// 变更类型
                        // The combo options are reset first, so the validoptype and updatetype
                        // values set below come from the new option list. clearDatas then removes
                        // everything built for the old type.
                        setChaneComboItems();
                        clearDatas();
                        // 校验、更新时机与生效根据选择的变更类型来改变
                        if (BillChangeTypeEnum.REVISE.getValue().equals(newValue)) {// 修订
                            // Revise mode fixes the check time to the revise-valid value and the
                            // update time to the revise value. Both are options that
                            // setChaneComboItems offers only for the revise type.
                            this.getModel().setValue("validoptype", CheckTimeEnum.REVISEVALID.getValue());
                            this.getModel().setValue("updatetype", ValidTimeEnum.REVISE.getValue());
                            // Revise fields come from the source bill's whitelist, so they can
                            // only be built once a source bill is chosen. Without one, the entry
                            // stays empty until the srcbill branch runs.
                            if (this.getModel().getValue("srcbill") != null) {
                                createReviseEntry();
                                setReviseFieldEnable();
                            }
                        } else {// 变更、批量变更
                            // Change and batch change both default to the business-valid check
                            // time and a manual update time, matching the non-revise options set
                            // by setChaneComboItems.
                            this.getModel().setValue("validoptype", CheckTimeEnum.BIZVALID.getValue());
                            this.getModel().setValue("updatetype", ValidTimeEnum.MANUAL.getValue());
                        }
                        // 设置行删除显隐性
                        setRowCancelVisible();
                        // Row-cancel visibility depends on both the change type and the source
                        // bill, so it is recomputed here and in the srcbill branch.
                        break;
                    }
                    case "srcbill": {// 变更单据
                        // Every dependent entry, the chosen change bills and the area filter refer
                        // to the old source bill's fields, so they are all cleared before anything
                        // new is built.
                        clearDatas();
                        // 设置行删除显隐性
                        setRowCancelVisible();
                        // Revise fields are rebuilt only when a source bill was picked and the
                        // type is revise. Clearing the source bill leaves the revise entry empty
                        // after clearDatas.
                        if (!CommonUtils.isNull(newValue)) {// 只有在选择单据后才创建
                            String changeType = (String)this.getModel().getValue("changetype");
                            if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                                createReviseEntry();
                                setReviseFieldEnable();
                            }
                        }
                        // The upstream-bill tab's visibility and its default rows both depend on
                        // the new source bill. bindTarBill fills rows only into an empty entry,
                        // which clearDatas has just produced.
                        setTarUpBillVisible();
                        bindTarBill();
                        break;
                    }
                    case "updatetype": {// 更新时机
                        // 自动：校验时机为‘审核，和生效时’；手动：‘生效时’；保存：‘保存时’
                        if (ValidTimeEnum.AUTO.getValue().equals(newValue)) {
                            // AUTO stores two check times joined by a comma, for example the audit
                            // value, a comma and the business-valid value. MANUAL and SAVE each
                            // store one value, and any other update type leaves validoptype
                            // unchanged.
                            this.getModel().setValue("validoptype", CheckTimeEnum.AUDIT.getValue() + ","
                                    + CheckTimeEnum.BIZVALID.getValue());// 校验时机
                        } else if (ValidTimeEnum.MANUAL.getValue().equals(newValue)) {
                            this.getModel().setValue("validoptype", CheckTimeEnum.BIZVALID.getValue());// 校验时机
                        } else if (ValidTimeEnum.SAVE.getValue().equals(newValue)) {
                            this.getModel().setValue("validoptype", CheckTimeEnum.REVISESAVE.getValue());// 校验时机
                        }
                        break;
                    }
                    case "isenable": {// 有效性校验，是否启用
                        // The enabled checkbox is mirrored into the rule's stored JSON. This is
                        // done only when the new value is a Boolean and the row already holds
                        // JSON, so a row without a rule is not given one.
                        if (newValue instanceof Boolean && this.getModel()
                                .getValue("validconditionjson_tag", valueSet[i].getRowIndex()) != null) {
                            String validjson =
                                    (String)this.getModel().getValue("validconditionjson_tag", valueSet[i].getRowIndex());
                            // The stored rule JSON is parsed into a map, its Enabled key is
                            // overwritten, and it is written back. For example, unticking a row
                            // rewrites its JSON with Enabled set to false and keeps every other
                            // key.
                            Map<String, Object> rule =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(validjson, Map.class);
                            rule.put("Enabled", newValue);
                            this.getModel().setValue("validconditionjson_tag",
                                    SerializationUtils.toJsonString(rule), valueSet[i].getRowIndex());
                        }
                        break;
                    }
                    case "sourcefieldname": {// 源单字段名称
                        // When the visible caption is cleared, the hidden field key is cleared
                        // with it, so a row never keeps a source field the user can no longer see.
                        if (CommonUtils.isNull(newValue)) {
                            this.getModel().setValue("sourcefield", null, valueSet[i].getRowIndex());
                        }
                        break;
                    }
                    case "revisefieldname": {// 修订字段名称
                        if (CommonUtils.isNull(newValue)) {
                            this.getModel().setValue("revisefield", null, valueSet[i].getRowIndex());
                        }
                        break;
                    }
                    case "canrevise": {// 是否修订后，记录修订日志
                        // The revise-log flag follows the revise flag, so unticking canrevise also
                        // unticks canreviselog on the same row.
                        this.getModel().setValue("canreviselog", newValue, valueSet[i].getRowIndex());
                        break;
                    }
                    case "targetfieldname": {// 目标字段名称
                        if (CommonUtils.isNull(newValue)) {
                            this.getModel().setValue("targetfield", null, valueSet[i].getRowIndex());
                        }
                        break;
                    }
                    // Ticking an upstream-bill row runs checkEnableClick, which may untick it
                    // again or ask for confirmation. confirmCallBack then unticks the selected
                    // rows if the answer is No.
                    case "ueenable":{
                        // 启用上游单据时进行校验和确认
                        checkEnableClick();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 创建修订字段，按白名单规则创建
     */
    private void createReviseEntry() {
        // Appends one revisefields row for each whitelist entry that has canrevise set and a
        // non-empty fieldid. Rows are appended without checking for existing ones, and both
        // callers run it right after clearDatas has emptied the entry.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill != null) {
            // The whitelist is the msbd_changewhitelist record whose changebill is this source
            // bill and whose type is the whitelist value. loadSingleFromCache returns a single
            // record, or null when none matches, in which case no rows are added.
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
            DynamicObject whiteFields = BusinessDataServiceHelper
                    .loadSingleFromCache("msbd_changewhitelist", new QFilter[] {q1, q2});
            // The source bill's entity type is loaded once, because every caption below is built
            // from it.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
            if (whiteFields != null) {
                DynamicObjectCollection entrys = whiteFields.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            int rowIndex = this.getModel().createNewEntryRow("revisefields");
                            this.getModel().setValue("revisefield", fieldId, rowIndex);
                            // 替换成字段的新名称
                            String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, fieldId);
                            if (StringUtils.isNotEmpty(fieldFullName)) {
                                this.getModel().setValue("revisefieldname", fieldFullName, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 重新加载修订字段信息
     */
    private void refreshReviseEntry() {
        // Reconciles the existing revise rows with the current whitelist without deleting any row.
        // Rows whose field is no longer whitelisted lose their canrevise tick, and whitelisted
        // fields that have no row are appended.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill != null) {
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
            DynamicObject whiteFields = BusinessDataServiceHelper
                    .loadSingleFromCache("msbd_changewhitelist", new QFilter[] {q1, q2});
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
            // 白名单字段
            Set<String> fields = new HashSet<>(8);
            if (whiteFields != null) {
                DynamicObjectCollection entrys = whiteFields.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            fields.add(fieldId);
                        }
                    }
                }
            }
            int rowCount = this.getModel().getEntryRowCount("revisefields");
            // 比较已存在的字段与白名单中的字段是否一样
            for (int i = 0; i < rowCount; i++) {
                String field = (String)this.getModel().getValue("revisefield", i);
                Boolean canRevise = (Boolean)this.getModel().getValue("canrevise", i);
                if (StringUtils.isNotBlank(field)) {
                    // 存在已有字段不在白名单中
                    if (!fields.contains(field) && Boolean.TRUE.equals(canRevise)) {
                        this.getModel().setValue("canrevise", Boolean.FALSE, i);
                    }
                    // 移除已经存在的字段，后面循环追加到修订字段
                    fields.remove(field);
                }
            }
            // Appended rows get the field key and, when one can be built, its full caption. Their
            // revise flags are not set here and are left to setReviseFieldEnable.
            if (fields.size() > 0) {
                for (String field : fields) {
                    int rowIndex = this.getModel().createNewEntryRow("revisefields");
                    this.getModel().setValue("revisefield", field, rowIndex);
                    // 替换成字段的新名称
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, field);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        this.getModel().setValue("revisefieldname", fieldFullName, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Resets everything derived from the source bill or the change type: the chosen change bills,
     * the saved area condition and the six dependent entries. Each entry is emptied only when the
     * model has it.
     */
    private void clearDatas() {
        this.getModel().setValue("xbill", null);
        this.getModel().setValue("batchxbill", null);
        this.getModel().setValue("mul_areaconditiondesc", null);
        this.getModel().setValue("areaconditionjson_tag", null);
        if (this.getModel().getEntryEntity("pluginentity") != null) {
            this.getModel().deleteEntryData("pluginentity");
        }
        if (this.getModel().getEntryEntity("billtypeentity") != null) {
            this.getModel().deleteEntryData("billtypeentity");
        }
        if (this.getModel().getEntryEntity("revisefields") != null) {
            this.getModel().deleteEntryData("revisefields");
        }
        if (this.getModel().getEntryEntity("mappingentity") != null) {
            this.getModel().deleteEntryData("mappingentity");
        }
        if (this.getModel().getEntryEntity("validentity") != null) {
            this.getModel().deleteEntryData("validentity");
        }
        if (this.getModel().getEntryEntity("upbillentity") != null) {
            this.getModel().deleteEntryData("upbillentity");
        }
        /**
         * 清空后再次加载
         */
        FilterGrid filterGrid = (FilterGrid)getView().getControl("areafilter");
        // The area filter gets an empty condition first, then its columns are rebuilt for the
        // current source bill. With no source bill the grid keeps neither an entity nor any
        // columns.
        FilterCondition condition = new FilterCondition();
        filterGrid.SetValue(condition);
        DynamicObject srcBillObj = (DynamicObject)this.getModel().getValue("srcbill");
        if(srcBillObj == null){
            //清空了单据类型后清空列
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(Collections.emptyList());
            getView().updateView("areafilter");
            return;
        }
        // The source bill's primary key is set as the grid entity first, then replaced by the
        // entity type's own name once it resolves to a non-blank value.
        String srcbill = (String)srcBillObj.getPkValue();
        filterGrid.setEntityNumber(srcbill);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
        String entityNumber = dataEntityType.getName();
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            // The filter columns come from EntityTypeUtil.getFilterColumns on the cached entity
            // type. The grid is refreshed only on this path, so a blank entity name leaves the
            // grid unrefreshed.
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
            getView().updateView("areafilter");
        }
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Routes the F7 lookups of seven basedata fields to beforeF7Select. The null checks let
        // the plugin run on a layout that lacks some of these controls.
        BasedataEdit srcBillEdit = (BasedataEdit)this.getView().getControl("srcbill");
        if (srcBillEdit != null) {
            srcBillEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit xBillEdit = (BasedataEdit)this.getView().getControl("xbill");
        if (xBillEdit != null) {
            xBillEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit xBillLogEdit = (BasedataEdit)this.getView().getControl("xbilllog");
        if (xBillLogEdit != null) {
            xBillLogEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit batchxBillEdit = (BasedataEdit)this.getView().getControl("batchxbill");
        if (batchxBillEdit != null) {
            batchxBillEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit srcBillTypeEdit = (BasedataEdit)this.getView().getControl("srcbilltype");
        if (srcBillTypeEdit != null) {
            srcBillTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit xBillTypeEdit = (BasedataEdit)this.getView().getControl("xbilltype");
        if (xBillTypeEdit != null) {
            xBillTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit upBillEdit = (BasedataEdit)this.getView().getControl("upbill");
        if (upBillEdit != null) {
            upBillEdit.addBeforeF7SelectListener(this);
        }
        // Clicks on the three caption fields open the matching property-tree picker through click,
        // instead of letting the user type a caption.
        this.addClickListeners("sourcefieldname");// 源单字段名称
        this.addClickListeners("revisefieldname");// 修订字段名称
        this.addClickListeners("targetfieldname");// 目标字段名称
        // Item clicks on these toolbars reach beforeItemClick and itemClick, which switch on the
        // clicked item's key (for example btnadd, baraddplugin or refreshrentry) and not on the
        // toolbar key.
        this.addItemClickListeners("tbar_mappingentity", "tbar_plugin", TBAR_VALID, TOOBARAP, TBAR_CUSPARM,
                TBAR_REVISENTITY, TAR_UP_BILL);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("mappingentity");
        if (entryGrid != null) {
            // The clearsourcefield hyperlink column of the mapping entry is handled in
            // hyperLinkClick.
            entryGrid.addHyperClickListener(this);
        }
        EntryGrid validentryGrid = (EntryGrid)this.getView().getControl("validentity");
        if (validentryGrid != null) {
            // Double-clicking a validation row opens that row's rule for editing in
            // entryRowDoubleClick.
            validentryGrid.addRowClickListener(this);
        }
    }

    /**
     * 控件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The control key is lower-cased, so the switch matches regardless of the key's case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "sourcefieldname":
                openSrcFieldList();
                break;
            case "revisefieldname":
                openReviseFieldList();
                break;
            case "targetfieldname":
                openTargetFieldList();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String barItemKey = evt.getItemKey();
        switch (barItemKey) {
            case "barenable":
            case "bardisable": {
                // Enabling or disabling needs a stored record, so the click is cancelled while the
                // form is still in add-new status.
                OperationStatus ostatus = this.getView().getFormShowParameter().getStatus();
                if (ostatus == OperationStatus.ADDNEW) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。",
                            "ChangeModelPlugin_8", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            }
            case ADDREVISENTRY: {// 新增修订分录
                // The revise-field picker is built from the source bill, so adding a revise row
                // without one is cancelled.
                DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
                if (srcBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                            "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            }
            case NEWMAPPINGENTRY: {// 字段对应中新建行
                // Each change type requires its own bill before a mapping row can be added: revise
                // needs the source bill, change needs the change bill, and batch change needs the
                // batch change bill. Any failing check cancels the click with its own tip.
                String changeType = (String)this.getModel().getValue("changetype");
                if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)
                        && this.getModel().getValue("srcbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                            "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) && this.getModel().getValue("xbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单。",
                            "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)
                        && this.getModel().getValue("batchxbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择批量变更单。",
                            "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            }
            case DELETE_ENTRY: {
                // 依据页面选中行，逐行校验
                EntryGrid control = getControl("upbillentity");
                // Every selected upstream row is checked before deletion. The first system-preset
                // row or enabled row cancels the whole deletion, so only disabled, non-preset rows
                // can be removed.
                int[] selectRows = control.getSelectRows();
                for (int selectRow : selectRows) {
                    Boolean isSystem = (Boolean)getModel().getValue("ueissys", selectRow);
                    if(isSystem){
                        this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不允许删除。",
                                "MSBD-D-530508", "mpscmm-msbd-changemodel", new Object[0]));
                        evt.setCancel(true);
                        // The base handler is still called before the early return, so it runs on
                        // a cancelled event just as it does on the normal path.
                        super.beforeItemClick(evt);
                        return;
                    }
                    Boolean isEnable = (Boolean)getModel().getValue("ueenable", selectRow);
                    // 该行启用时，拦截操作
                    if(isEnable){
                        this.getView().showTipNotification(ResManager.loadKDString("非预置的行在禁用的情况下允许删除，启用的情况下不允许删除。",
                                "MSBD-D-327204", "mpscmm-msbd-changemodel", new Object[0]));
                        evt.setCancel(true);
                        super.beforeItemClick(evt);
                        return;
                    }
                }
            }
            // A DELETE_ENTRY click that passes every row check falls through to here and goes on
            // to the base handler.
            default:
                break;
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String barItemKey = evt.getItemKey();
        // The focus row of the validation grid is read before the switch. Only btnedit uses it,
        // where a value of -1 or lower means no row has focus.
        AbstractGrid grid = this.getView().getControl("validentity");
        int rowKey = grid.getEntryState().getFocusRow();
        switch (barItemKey) {
            case BTN_AUTOMATCHFIELD: {
                // Auto-matching rewrites the mapping rows' source fields, so the per-row
                // checkboxes are re-enabled against the white and black lists afterwards.
                autoMatchFields();
                // 设置是否可启用
                setChangeFieldEnable();
                break;
            }
            case "baraddplugin": {
                showAddPlugForm();
                break;
            }
            case "baraddjsplugin": {
                showAddJSPlugForm();
                break;
            }
            case "barmodifyplugin": {
                showModifyPlugForm();
                break;
            }
            case "btnadd": {// 新增有效性校验信息
                // Picks the bill whose metadata feeds the rule editor. Revise and batch change
                // first take the source bill, and batch change then replaces it with the batch
                // change bill, so a batch change needs both bills set.
                String changeType = (String)this.getModel().getValue("changetype");
                DynamicObject validBill = null;
                if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)
                        || BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                    validBill = (DynamicObject)this.getModel().getValue("srcbill");
                    if (validBill == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                                "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }
                }
                // Change mode needs the change bill, and the rule editor is then built from it.
                if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
                    if (this.getModel().getValue("xbill") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择变更单。",
                                "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    } else {
                        validBill = (DynamicObject)this.getModel().getValue("xbill");
                    }
                }
                if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                    if (this.getModel().getValue("batchxbill") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择批量变更单。",
                                "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    } else {
                        validBill = (DynamicObject)this.getModel().getValue("batchxbill");
                    }
                }
                // Any other change type leaves no bill, and nothing is opened.
                if (validBill == null) {
                    return;
                }
                // The rule editor opens modally. Its MetaContext is a list holding one list of
                // flattened metadata items from buildDesignContext, and the result comes back
                // under CALLBACK_NEWVALID.
                FormShowParameter addValidRulePara = new FormShowParameter();
                addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                addValidRulePara.setFormId(FORM_VALIDEDIT);
                List<List<Map<String, Object>>> formContext = new ArrayList<>();
                formContext.add(this.buildDesignContext(validBill));
                addValidRulePara.setCustomParam("MetaContext", formContext);
                addValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_NEWVALID));
                this.getView().showForm(addValidRulePara);
                break;
            }
            case "btnedit": {// 按钮：修改有效性校验信息
                // For editing, revise mode uses the source bill and every other type uses the
                // change bill, including batch change. A missing bill silently does nothing.
                String type = (String)this.getModel().getValue("changetype");
                DynamicObject bill;
                if (BillChangeTypeEnum.REVISE.getValue().equals(type)) {
                    bill = (DynamicObject)this.getModel().getValue("srcbill");
                } else {
                    bill = (DynamicObject)this.getModel().getValue("xbill");
                }
                if (bill == null) {
                    return;
                }
                FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId(FORM_VALIDEDIT);
                // Without a focused row the user is asked to pick one and no form opens.
                if (rowKey <= -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行。",
                            "ChangeModelPlugin_6", "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }
                if (rowKey >= 0) {
                    // The row's stored rule JSON is passed as Rule, so the editor starts from the
                    // saved rule. Its result comes back under CALLBACK_EDITVALID.
                    editValidRulePara.setCustomParam("Rule", this.getModel().getValue("validconditionjson_tag", rowKey));
                }
                List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(this.buildDesignContext(bill));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
                this.getView().showForm(editValidRulePara);
                break;
            }

            // Custom parameters are reopened from the saved JSON when present. Otherwise a default
            // list is built from the change type, and batch change gets no default list.
            case "barcusparm": {
                // 自定义参数依据变更单据的子实体动态生成
                FormShowParameter customParameter = new FormShowParameter();
                customParameter.getOpenStyle().setShowType(ShowType.Modal);
                customParameter.setFormId("msbd_customparameter");
                String customParameterStr = (String)this.getModel().getValue("customparameter_tag");
                // 当自定义参数不为空时
                if (!CommonUtils.isNull(customParameterStr)) {
                    // The saved JSON is deserialized into a list of maps and passed as the
                    // customparameter parameter.
                    List<?> customParameterList = (List<?>)SerializationUtils.fromJsonStringToList(customParameterStr, Map.class);
                    customParameter.setCustomParam("customparameter", customParameterList);
                } else {
                    String xbilldtstr = "";
                    String changeType = (String)this.getModel().getValue("changetype");
                    // Change mode builds one default parameter per child entity of the change
                    // bill, but only when the change bill and its primary key are set.
                    if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {//变更
                        //获取变更单
                        if (this.getModel().getValue("xbill") != null
                                && ((DynamicObject)this.getModel().getValue("xbill")).getPkValue() != null) {
                            xbilldtstr = (String)((DynamicObject)this.getModel().getValue("xbill")).getPkValue();
                            EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
                            List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(xBillDt);
                            List<Map<String, String>> customParameterList = new ArrayList<>(16);// 指定初始容量16
                            for (EntityType xBillentryEntity : xBillentryEntitys) {
                                Map<String, String> map = new HashMap<>();
                                // Child entities whose names end in _lk are skipped and get no
                                // parameter row.
                                if (xBillentryEntity.getName().endsWith("_lk")) {
                                    continue;
                                }
                                map.put("name", xBillentryEntity.getName());
                                map.put("type", "jsonarray");
                                // Each parameter is a jsonarray whose value is a JSON template
                                // with empty toolbar, button, srcid and changetype keys. Its
                                // entity key is the child entity name, so an entity named e yields
                                // the template ending with "entity":"e".
                                map.put("val",
                                        "{\"entry_toolbar\":\"\",\"btn_add\":\"\",\"btn_modify\":\"\",\"srcid\":\"\",\"changetype\":\"\",\"btn_delete\":\"\",\"entity\":\""
                                                + xBillentryEntity.getName() + "\"}");
                                customParameterList.add(map);
                            }
                            customParameter.setCustomParam("customparameter", customParameterList);
                        }
                    } else if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {//修订
                        // Revise mode takes its default parameter list from ReviseHelper.
                        customParameter.setCustomParam("customparameter", ReviseHelper.getCustomParameterList());
                    }
                }
                // The result comes back under the customparameter action id, where it is saved in
                // full to customparameter_tag and in shortened form for display.
                customParameter.setCloseCallBack(new CloseCallBack(this, "customparameter"));
                this.getView().showForm(customParameter);
                break;
            }
            case "refreshrentry": {// 修订中刷新字段
                // The revise rows are reconciled with the whitelist first, then each row's
                // canrevise checkbox is re-enabled to match.
                this.refreshReviseEntry();
                setReviseFieldEnable();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置源单字段的可修改性
     */
    private void setChangeFieldEnable() {
        // Sets, for each mapping row that has a source field, whether canenable and canwriteback
        // may be edited. Rows with an empty source field keep their current state.
        IFormView view = this.getView();
        String changeType = (String)this.getModel().getValue("changetype");
        // 获取白名单字段
        Set<String> whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), changeType);
        // 获取黑名单字段
        Set<String> blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), changeType);
        // A blacklisted source field locks both checkboxes. A field that is not whitelisted locks
        // only canenable and leaves canwriteback as it was. A whitelisted field unlocks both.
        int rowCount = this.getModel().getEntryEntity("mappingentity").getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String sourceField = (String)this.getModel().getValue("sourcefield", i);
            if (StringUtils.isNotEmpty(sourceField)) {
                // 存在黑名单中
                if (blackList.contains(sourceField)) {
                    view.setEnable(Boolean.FALSE, i, new String[] {"canenable"});
                    // 不可修改性校验
                    view.setEnable(Boolean.FALSE, i, new String[] {"canwriteback"});
                } else {
                    // 不存在于白名单
                    if (!whiteList.contains(sourceField)) {
                        view.setEnable(Boolean.FALSE, i, new String[] {"canenable"});
                    } else {
                        view.setEnable(Boolean.TRUE, i, new String[] {"canenable"});
                        // 不可修改性校验
                        view.setEnable(Boolean.TRUE, i, new String[] {"canwriteback"});
                    }
                }
            }
        }
    }

    /**
     * 设置修订字段可修改
     */
    private void setReviseFieldEnable() {
        // The revise grid is refreshed first, then each row's canrevise checkbox is enabled or
        // disabled.
        IFormView view = this.getView();
        view.updateView("revisefields");
        IDataModel model = this.getModel();
        // 获取白名单字段
        Set<String> whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
        // 获取黑名单字段
        Set<String> blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
        // The model may have no revise entry, and then there is nothing to enable.
        if(model.getEntryEntity("revisefields") == null){
            return;
        }
        int rowCount = model.getEntryEntity("revisefields").getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String reviseField = (String)this.getModel().getValue("revisefield", i);
            if (StringUtils.isNotEmpty(reviseField)) {
                // A field is editable only when it is whitelisted and not blacklisted for revise.
                // A field present in both lists, or in neither, is locked. Rows with an empty
                // field are skipped.
                if (!blackList.contains(reviseField) && whiteList.contains(reviseField)) {
                    view.setEnable(Boolean.TRUE, i, new String[] {"canrevise"});
                } else {
                    view.setEnable(Boolean.FALSE, i, new String[] {"canrevise"});
                }
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        // Opens the same rule editor as btnedit, but for the double-clicked row instead of the
        // focused one, and only for the validentity grid.
        RowClickEventListener.super.entryRowDoubleClick(e);
        EntryGrid entry = (EntryGrid)e.getSource();
        String entrykey = entry.getEntryKey();
        int row = e.getRow();
        switch (entrykey) {
            case "validentity": {
                String type = (String)this.getModel().getValue("changetype");
                DynamicObject bill;
                if (BillChangeTypeEnum.REVISE.getValue().equals(type)) {
                    bill = (DynamicObject)this.getModel().getValue("srcbill");
                } else {
                    bill = (DynamicObject)this.getModel().getValue("xbill");
                }
                if (bill == null) {
                    return;
                }
                FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId(FORM_VALIDEDIT);
                // A negative row index means no data row was hit, and the user is asked to pick
                // one.
                if (row <= -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行。",
                            "ChangeModelPlugin_6", "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }
                if (row >= 0) {
                    editValidRulePara.setCustomParam("Rule", this.getModel().getValue("validconditionjson_tag", row));
                }
                List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(this.buildDesignContext(bill));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
                this.getView().showForm(editValidRulePara);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        Object srcBill, xBill;
        // Both bills are read once up front. Several cases depend on one of them to build their
        // list filter.
        srcBill = model.getValue("srcbill");
        xBill = model.getValue("xbill");
        // The lookup form's own filter list is changed in place. The cases that call setQFilters
        // or setFilter replace that filter instead of adding to it.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (key) {
            case "xbill": {
                // Change bills are offered only after a source bill is chosen, because the allowed
                // list is made of the forms derived from that bill.
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请选择变更单据。",
                            "ChangeModelPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                // The source bill's number is turned into its entity metadata id. bos_formmeta
                // rows whose inheritpath matches that id and that are not templates are the forms
                // built on the source bill.
                String srcBillId = MetadataDao
                        .getIdByNumber(((DynamicObject)srcBill).getPkValue().toString(), MetaCategory.Entity);
                QFilter qf1 = new QFilter("inheritpath", "ftlike", srcBillId);
                QFilter qf2 = new QFilter("istemplate", "=", false);
                DynamicObjectCollection dyos =
                        QueryServiceHelper.query("bos_formmeta", "number", new QFilter[] {qf1.and(qf2)});
                // The lookup is limited to those form numbers. If there are none, the lookup is
                // cancelled with a tip instead of opening an empty list.
                if (!CommonUtils.isNull(dyos)) {
                    Set<String> ids = new HashSet<>();
                    for (DynamicObject dyo : dyos) {
                        ids.add(dyo.getString("number"));
                    }
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可用的变更单，请选择正确的变更单据。",
                            "ChangeModelPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                break;
            }
            case "xbilllog": {
                // Change-log forms are those inheriting from the plat_xbilllog template, plus the
                // template itself. If none inherit from it, the template is the only entry
                // offered.
                String XBillLogTplEntity = "plat_xbilllog";
                String xBillLogEntityId = MetadataDao.getIdByNumber(XBillLogTplEntity, MetaCategory.Entity);
                QFilter logEntityQFilter1 = new QFilter("inheritpath", "ftlike", xBillLogEntityId);
                QFilter logEntityQFilter2 = new QFilter("istemplate", "=", false);
                DynamicObjectCollection xbillLogEntityDyos =
                        QueryServiceHelper.query("bos_formmeta", "number", new QFilter[] {logEntityQFilter1.and(logEntityQFilter2)});
                if (!CommonUtils.isNull(xbillLogEntityDyos)) {
                    Set<String> ids = new HashSet<>();
                    for (DynamicObject xbillLogDyo : xbillLogEntityDyos) {
                        ids.add(xbillLogDyo.getString("number"));
                    }
                    ids.add(XBillLogTplEntity);
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", XBillLogTplEntity));
                    break;
                }
                break;
            }
            // Source bill types are limited to audited, enabled bill types whose billformid is the
            // source bill. The lookup's existing filters are replaced, not extended.
            case "srcbilltype": {
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                            "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    break;
                } else {
                    String srcBillIDTwo = (String)((DynamicObject)srcBill).getPkValue();
                    QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter qFilter2 = new QFilter("billformid", "=", srcBillIDTwo);
                    QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
                }
                break;
            }
            case "xbilltype": {
                // Change-bill types use the same three conditions, applied to the chosen change
                // bill.
                if (CommonUtils.isNull(xBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单。",
                            "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    break;
                } else {
                    String xBillID = (String)((DynamicObject)xBill).getPkValue();
                    QFilter qFilter4 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter qFilter5 = new QFilter("billformid", "=", xBillID);
                    QFilter qFilter6 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter4, qFilter5, qFilter6));
                }
                break;
            }
            // Only bills named as changebill in a whitelist record can be chosen. The starting
            // filter 1!=1 matches nothing, so with no whitelist records the lookup shows an empty
            // list.
            case "srcbill": {
                // 只过滤白名单中配置的所有字段
                QFilter listQfilter = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                Map<Object, DynamicObject> listMap =
                        BusinessDataServiceHelper.loadFromCache("msbd_changewhitelist", "changebill",
                                new QFilter[] {listQfilter});
                QFilter idQfilter = QFilter.of("1!=1");
                if (!CommonUtils.isNull(listMap)) {
                    List<Object> bills =
                            listMap.values().stream().filter(dyn -> dyn.get("changebill") != null).map((dyn) -> {
                                return dyn.getDynamicObject("changebill").getPkValue();
                            }).collect(Collectors.toList());
                    idQfilter = new QFilter("id", "in", bills);
                }
                showParameter.getListFilterParameter().setFilter(idQfilter);
                break;
            }
            // Batch change bills are forms inheriting from msbd_batxbilltpl that are not
            // templates. If none exist, 1!=1 is added so the list opens empty instead of being
            // cancelled.
            case "batchxbill": {
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择批量变更单前，请选择变更单据。",
                            "ChangeModelPlugin_13", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                String batchXbillId = MetadataDao.getIdByNumber("msbd_batxbilltpl", MetaCategory.Entity);
                QFilter q1 = new QFilter("inheritpath", "ftlike", batchXbillId);
                QFilter q2 = new QFilter("istemplate", "=", false);
                DynamicObjectCollection dyns = QueryServiceHelper.query("bos_formmeta", "number", new QFilter[] {q1.and(q2)});
                if (!CommonUtils.isNull(dyns)) {
                    Set<String> ids = new HashSet<>();
                    for (DynamicObject batchXBill : dyns) {
                        ids.add(batchXBill.getString("number"));
                    }
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    // 没有符合条件的数据(保证返回空数据集合)
                    showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    break;
                }
                break;
            }
            case "upbill": {
                // Without a source bill the tip is shown and the lookup opens with no extra
                // filter, because the event is not cancelled here.
                DynamicObject sourceBill = (DynamicObject)this.getModel().getValue("srcbill");
                if (sourceBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                            "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }
                // 查询上游单据清单
                Set<String> upBillSet = BotpHelper.getAllBotpSrcEntitysByTargetEntity(sourceBill.getString("id"));
                // 排除已选单据
                // 获取分录行数
                int entryRow = this.getModel().getEntryRowCount("upbillentity");
                // Candidate upstream bills are the BOTP sources of the source bill, minus bills
                // already chosen in other rows. The current row is skipped, so its own bill stays
                // selectable. Example: sources {a, b, c}, row 0 holds a, row 1 is current and
                // holds b, giving the filter number in {b, c}.
                if(entryRow > 0){
                    // 获取当前行
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("upbillentity");
                    for (int i = 0; i < entryRow; i++) {
                        // 忽略当前行单据
                        if(i == entryCurrentRowIndex){
                            continue;
                        }
                        DynamicObject upBill = (DynamicObject)this.getModel().getValue("upbill", i);
                        if (upBill != null) {
                            upBillSet.remove(upBill.getString("id"));
                        }
                    }
                    // 仅在当前选单据基础上，排除已经选择的上游单据后，再做过滤
                    QFilter qFilter = new QFilter("number", "in", upBillSet);
                    // The candidates are matched on the lookup's number column.
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 根据来源实体，生成字段对应行
     *
     * @param billId
     */
    private void createMappingEntity(String billId) {
        // A blank change bill number produces no rows.
        if (StringUtils.isBlank(billId)) {
            return;
        }
        // Appends one mapping row per header field of the change bill, then one per field of every
        // entry entity. No existing row is checked, so the callers empty the entry first.
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(billId);
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        int rowIndex = 0;
        for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            // Eight system header fields (bill type, status, creator, create time, modifier,
            // modify time, auditor, audit date) are left out of the mapping. Entry-level fields
            // have no such exclusion.
            if ("billtype".equalsIgnoreCase(fieldKey) || "billstatus".equalsIgnoreCase(fieldKey)
                    || "creator".equalsIgnoreCase(fieldKey) || "createtime".equalsIgnoreCase(fieldKey)
                    || "modifier".equalsIgnoreCase(fieldKey) || "modifytime".equalsIgnoreCase(fieldKey)
                    || "auditor".equalsIgnoreCase(fieldKey) || "auditdate".equalsIgnoreCase(fieldKey)) {
                continue;
            }
            // Header rows get the field key and a caption built from a localized header prefix
            // plus the field's display name.
            rowIndex = getModel().createNewEntryRow("mappingentity");
            getModel().setValue("targetfield", fieldKey, rowIndex);
            DynamicProperty findProperty = (DynamicProperty)xBillEntity.findProperty(fieldKey);
            getModel().setValue("targetfieldname",
                    String.format(
                            ResManager.loadKDString("单据头.%s", "ChangeModelPlugin_2", "mpscmm-msbd-changemodel", new Object[0]),
                            findProperty.getDisplayName()),
                    rowIndex);
            // The text clear fills the hyperlink cell. Clicking it empties that row's source field
            // in hyperLinkClick.
            getModel().setValue("clearsourcefield", "clear", rowIndex);
        }
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for (EntityType entityType : entityTypes.values()) {
            // Only entry entities whose names do not end in _lk contribute rows. The caption is
            // the entry's display name, a dot and the field's display name, and the field is
            // looked up on the main entity by its bare key.
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
                fields = entityType.getFields();
                for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                    String fieldKey = entity.getKey();
                    rowIndex = getModel().createNewEntryRow("mappingentity");
                    getModel().setValue("targetfield", fieldKey, rowIndex);
                    DynamicProperty findProperty = (DynamicProperty)xBillEntity.findProperty(fieldKey);
                    getModel().setValue("targetfieldname", entityType.getDisplayName() + "." + findProperty.getDisplayName(),
                    rowIndex);
                    getModel().setValue("clearsourcefield", "clear", rowIndex);
                }
            }
        }
    }

    /**
     * 窗体关闭回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A popup closed without returning data, such as a cancelled picker, changes nothing for
        // any action id.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case CALLBACK_SOURCEFIELD: {// 来源字段
                // The picked source field goes into the mapping entry's current row, and its
                // caption is built from the source bill's entity type.
                String fieldId = returnData.toString();
                // 获取当前行
                int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
                DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
                String srcBillId = (String)srcBill.getPkValue();
                MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
                String fieldCaption = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(srcbillMainType, fieldId);
                String[] sourceItems = fieldId.split("\\.");
                // The key may have at most two dot-separated parts. For example a.b.c splits into
                // three parts and is rejected with a tip, and nothing is stored.
                if (sourceItems.length > 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的属性层级不能超过3级。",
                            "ChangeModelPlugin_3", "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                } else if (sourceItems.length > 1) {
                    // 主实体下的属性，需要转成根实体为键的，比如：billentry.wuliao
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(sourceItems[0]);
                    // For a two-part key such as a.b, when a's parent entity is not the source
                    // bill itself, the parent's name is prefixed, so a.b becomes p.a.b where p is
                    // that parent entity's name.
                    String parentName = findProperty.getParent().getName();
                    if (!srcBillId.equals(parentName)) {
                        fieldId = parentName.concat(".").concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
                    }
                } else {
                    // A one-part key must name a property of the source bill. Otherwise the
                    // callback ends without storing anything.
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(fieldId);
                    if (findProperty == null) {
                        break;
                    }
                }
                // Only change and batch change store the picked field, each checking it against
                // its own white and black lists. Any other type stores nothing, and with both
                // lists empty its canenable is locked and cleared.
                String type = (String)this.getModel().getValue("changetype");
                Set<String> whiteList = new HashSet<>(8);
                Set<String> blackList = new HashSet<>(8);
                if (BillChangeTypeEnum.CHANGE.getValue().equals(type)) {
                    // 获取白名单字段
                    whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(),
                            BillChangeTypeEnum.CHANGE.getValue());
                    // 获取黑名单字段
                    blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(),
                            BillChangeTypeEnum.CHANGE.getValue());
                    this.getModel().setValue("sourcefield", fieldId, row);
                    this.getModel().setValue("sourcefieldname", fieldCaption, row);
                }
                if (BillChangeTypeEnum.BATCHANGE.getValue().equals(type)) {
                    // 获取白名单字段
                    whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(),
                            BillChangeTypeEnum.BATCHANGE.getValue());
                    // 获取黑名单字段
                    blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(),
                            BillChangeTypeEnum.BATCHANGE.getValue());
                    this.getModel().setValue("sourcefield", fieldId, row);
                    this.getModel().setValue("sourcefieldname", fieldCaption, row);
                }
                // 存在黑名单中
                if (blackList.contains(fieldId)) {
                    // A blacklisted field locks and clears both canenable and canwriteback.
                    this.getView().setEnable(Boolean.FALSE, row, new String[] {"canenable"});
                    // 不可修改性校验
                    this.getView().setEnable(Boolean.FALSE, row, new String[] {"canwriteback"});
                    this.getModel().setValue("canenable", Boolean.FALSE, row);
                    this.getModel().setValue("canwriteback", Boolean.FALSE, row);
                } else {
                    // 不存在于白名单
                    if (!whiteList.contains(fieldId)) {
                        // A field that is not whitelisted locks and clears only canenable. A
                        // whitelisted field unlocks both checkboxes without changing their values.
                        this.getView().setEnable(Boolean.FALSE, row, new String[] {"canenable"});
                        this.getModel().setValue("canenable", Boolean.FALSE, row);
                    } else {
                        this.getView().setEnable(Boolean.TRUE, row, new String[] {"canenable"});
                        // 不可修改性校验
                        this.getView().setEnable(Boolean.TRUE, row, new String[] {"canwriteback"});
                    }
                }
                break;
            }

            // The registration form returns a map with class name, enabled flag and description.
            // Any other return type is ignored.
            case CALLBACK_ADDPLUGIN: {// 新增端插件执行回调
                if (returnData instanceof Map) {
                    receiveNewPlug((Map<String, Object>)returnData);
                }
                break;
            }
            case CALLBACK_MODIFYPLUGIN: {// 修改端插件执行回调
                if (returnData instanceof Map) {
                    receiveModifyPlug((Map<String, Object>)returnData);
                }
                break;
            }
            case CALLBACK_NEWVALID: {
                if (returnData instanceof ConditionValidation) {
                    ConditionValidation validnew = (ConditionValidation)returnData;
                    // A new rule always starts enabled. The new validentity row gets its
                    // description in the current language and the full rule JSON.
                    validnew.setEnabled(true);
                    int rowKey = this.getModel().createNewEntryRow("validentity");
                    // The description and JSON are written only when a row was actually created,
                    // which means a non-negative row index.
                    if (rowKey >= 0) {
                        this.getModel().setValue("desc",
                                validnew.getDescription().getItem(Lang.get().toString()), rowKey);
                        // Full locale values are serialized, so the rule keeps its description in
                        // every language, not just the current one. afterBindData reads those
                        // descriptions back.
                        DcJsonSerializer ds = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                        ds.setIsLocaleValueFull(true);// 设置此属性，不只保存当前localVal的value值
                        this.getModel().setValue("validconditionjson_tag", ds.serializeToString(validnew, null), rowKey);
                    }
                }
                break;
            }
            case CALLBACK_EDITVALID: {// 编辑有效性校验
                if (returnData instanceof ConditionValidation) {
                    ConditionValidation validedit = (ConditionValidation)returnData;
                    AbstractGrid grid = this.getView().getControl("validentity");
                    // The row that has focus when the editor closes receives the edited rule. With
                    // no focused row the result is dropped.
                    int selrowkey = grid.getEntryState().getFocusRow();
                    if (selrowkey >= 0) {
                        // The enabled flag of the edited rule comes from the model's isenable
                        // value, so editing does not change whether the rule is enabled.
                        validedit.setEnabled((Boolean)this.getModel().getValue("isenable"));
                        this.getModel().setValue("desc",
                                validedit.getDescription().getItem(Lang.get().toString()), selrowkey);
                        DcJsonSerializer ds = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                        ds.setIsLocaleValueFull(true);// 设置此属性，不只保存当前localVal的value值
                        this.getModel().setValue("validconditionjson_tag", ds.serializeToString(validedit, null), selrowkey);
                    }
                }
                break;
            }
            case "customparameter": {
                @SuppressWarnings("unchecked")
                List<MethodParameter> methodParameterList = (List<MethodParameter>)returnData;
                // The full parameter list is stored in customparameter_tag, and the visible field
                // gets a possibly shortened copy. An empty or null list clears both fields.
                if (methodParameterList != null && methodParameterList.size() > 0) {
                    String methodParameterListStr = SerializationUtils.toJsonString(methodParameterList);
                    this.getModel().setValue("customparameter_tag", SerializationUtils.toJsonString(methodParameterList));
                    StringBuilder sb = new StringBuilder(methodParameterListStr);
                    // JSON longer than 512 characters is cut to its first 500 characters plus
                    // three dots. For example, 600 characters become 503 shown characters, while
                    // exactly 512 are shown unchanged.
                    if (methodParameterListStr.length() > 512) {
                        methodParameterListStr = sb.toString()
                                .substring(0, 500).concat("...");
                    }
                    this.getModel().setValue("customparameter", methodParameterListStr);
                } else {
                    this.getModel().setValue("customparameter_tag", null);
                    this.getModel().setValue("customparameter", null);
                }
                this.getView().updateView("customparameter_tag");
                this.getView().updateView("customparameter");
                break;
            }
            // The revise field goes into the revise entry's current row, and only when it resolves
            // to a property of the source bill.
            case CALLBACK_REVISEFIELD: {
                // 获取当前行
                int row = this.getModel().getEntryCurrentRowIndex("revisefields");
                DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
                if (srcBill != null) {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
                    IDataEntityProperty prop = entityType.findProperty((String)returnData);
                    if (prop != null) {
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(entityType, (String)returnData);
                        this.getModel().setValue("revisefield", returnData, row);
                        this.getModel().setValue("revisefieldname", fieldFullName, row);
                        // 获取白名单字段
                        Set<String> whiteList =
                                getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
                        // 获取黑名单字段
                        Set<String> blackList =
                                getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
                        // Only a field that is whitelisted and not blacklisted for revise keeps
                        // canrevise editable. Any other field locks it and clears both canrevise
                        // and canreviselog.
                        if (!blackList.contains(returnData) && whiteList.contains(returnData)) {
                            this.getView().setEnable(Boolean.TRUE, row, "canrevise");
                        } else {
                            this.getView().setEnable(Boolean.FALSE, row, "canrevise");
                            // 不可修订性校验
                            this.getModel().setValue("canrevise", Boolean.FALSE, row);
                            // 是否修订后，记录修订日志
                            this.getModel().setValue("canreviselog", Boolean.FALSE, row);
                        }
                    }
                }
                break;
            }
            // The target field is checked against the batch change bill's entity, the same entity
            // openTargetFieldList built the tree from. An unknown key is not stored.
            case CALLBACK_TARGETFIELD : {// 目标字段
                // 获取当前行
                int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
                DynamicObject targetBill = (DynamicObject)this.getModel().getValue("batchxbill");
                if (targetBill != null) {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String)targetBill.getPkValue());
                    IDataEntityProperty prop = entityType.findProperty((String)returnData);
                    if (prop != null) {
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(entityType, (String)returnData);
                        this.getModel().setValue("targetfield", returnData, row);
                        this.getModel().setValue("targetfieldname", fieldFullName, row);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the confirmation raised by checkEnableClick, with callback id ueenable, is handled
        // here.
        super.confirmCallBack(event);
        if("ueenable".equalsIgnoreCase(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            // Answering No unticks ueenable on every selected upstream row, not only the row whose
            // index was passed with the confirmation. Answering Yes keeps the tick.
            if(MessageBoxResult.No.getValue() == result.getValue()){
                // 如果选择否，校验开关数据恢复未选中
                EntryGrid entryGrid = this.getControl("upbillentity");
                // 获取选择行
                int[] selectRows = entryGrid.getSelectRows();
                for (int row : selectRows) {
                    getModel().setValue("ueenable", false, row);
                }
            }
        }
    }

    /**
     * 来源字段列表
     */
    private void openSrcFieldList() {
        // The picker fills the current mapping row, so its target field decides which source
        // properties can be offered.
        int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
        String changeType = (String)this.getModel().getValue("changetype");
        Object srcBill = this.getModel().getValue("srcbill");
        if (CommonUtils.isNull(srcBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                    "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        // Change mode needs both the change bill and the row's target field. Batch change needs
        // only the batch change bill. Revise mode sets no bill and returns below without opening
        // anything.
        String targetFieldValue = (String)this.getModel().getValue("targetfield", row);
        Object xBill = null;
        if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
            xBill = this.getModel().getValue("xbill");
            if (CommonUtils.isNull(xBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单。",
                        "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
            if (CommonUtils.isNull(targetFieldValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单字段。",
                        "ChangeModelPlugin_4", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
        }
        if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
            xBill = this.getModel().getValue("batchxbill");
            if (CommonUtils.isNull(xBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择批量变更单。",
                        "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
        }
        // 为空以后，后面不再执行
        if (xBill == null) {
            return;
        }
        String srcBillId = (String)((DynamicObject)srcBill).getPkValue();
        String xBillId = (String)((DynamicObject)xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        PropTreeBuildOption option;
        // The tree is limited to properties matching the target field's type. A BigIntProp target
        // also accepts LongProp, so a long-integer source can feed a big-integer target.
        if (targetFieldValue != null) {
            IDataEntityProperty targetProperty = xBillMainType.findProperty(targetFieldValue);
            if (targetProperty instanceof BigIntProp) {
                option = new PropTreeBuildOption(null, BigIntProp.class);
                option.addMatchedClassTypes(LongProp.class);
            } else {
                option = new PropTreeBuildOption(null, targetProperty);
            }
        } else {
            option = new PropTreeBuildOption();
        }
        // Parent and child entity properties and the primary key are all offered, and child keys
        // are shown without the entry prefix.
        option.setIncludeParentEntity(true); // 是否包括父实体的属性，为true父实体的属性带实体标识前缀
        option.setIncludeChildEntity(true);
        option.setIncludePKField(true); // 是否包括主键属性
        option.setIncludeEntryEntityAsKeyPrefix(false); // 子实体属性显示标识是否包含父识别前缀，包含entryentity和parententity
        // The tree is built from the source bill, and the pick comes back under
        // CALLBACK_SOURCEFIELD.
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, option);
        this.showFieldTreeForm(treeNode, CALLBACK_SOURCEFIELD);
    }

    /**
     * 构造批量主结构新的目标字段结构，父实体不显示
     */
    private void openTargetFieldList() {
        int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
        // The row's source field, when set, limits the target tree to compatible types.
        String srcfield = (String)this.getModel().getValue("sourcefield", row);
        // Target fields can be picked only for a batch change, because the tree is built from the
        // batch change bill.
        DynamicObject batchXbill = (DynamicObject)this.getModel().getValue("batchxbill");
        if (batchXbill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择批量变更单。",
                    "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        // 过滤已存在的字段信息
        Set<String> removeField = new HashSet<>(8);
        // Every target field already used in the mapping, including the current row's own, is
        // removed from the tree, so the same target cannot be mapped twice.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("mappingentity");
        if (entrys != null) {
            removeField
                    .addAll(entrys.stream().filter((dyn) -> StringUtils.isNotEmpty(dyn.getString("targetfield"))).map((dyn) -> {
                        return dyn.getString("targetfield");
                    }).collect(Collectors.toSet()));
        }
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType((String)batchXbill.getPkValue());
        PropTreeBuildOption option;
        // 源单字段为整型或长整型时，目标字段按整型和长整型匹配
        if (srcfield != null) {
            DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
            if (srcBill != null) {
                MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
                IDataEntityProperty srcProperty = srcbillMainType.findProperty(srcfield);
                // An integer source of either kind, BigIntProp or LongProp, matches targets of
                // both kinds. Any other source matches targets of its own type.
                if (srcProperty instanceof BigIntProp || srcProperty instanceof LongProp) {
                    option = new PropTreeBuildOption(null, BigIntProp.class);
                    option.addMatchedClassTypes(LongProp.class);
                    option.addMatchedClassTypes(BigIntProp.class);
                } else {
                    option = new PropTreeBuildOption(null, srcProperty);
                }
            } else {
                option = new PropTreeBuildOption();
            }
        } else {
            option = new PropTreeBuildOption();
        }
        // Primary keys, basedata primary keys and basedata reference properties are left out of
        // the target tree.
        option.setIncludePKField(false); // 是否包括主键属性
        option.setIncludeBDPropPK(false);
        option.setIncludeBDRefProp(false);
        option.setIncludeEntryEntityAsKeyPrefix(false); // 子实体属性显示标识是否包含父识别前缀，包含entryentity和parententity
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        for (String field : removeField) {
            treeNode.deleteChildNode(field);
        }
        this.showFieldTreeForm(treeNode, CALLBACK_TARGETFIELD);
    }

    /**
     * 修订字段列表
     */
    private void openReviseFieldList() {
        // Revise fields are chosen from the source bill's properties. Fields already in the revise
        // entry are removed from the tree so each is listed once.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                    "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        // 过滤已存在的字段信息
        Set<String> removeField = new HashSet<>(8);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("revisefields");
        if (entrys != null) {
            removeField.addAll(entrys.stream()
                    .filter((dyn) -> StringUtils.isNotEmpty(dyn.getString("revisefield"))).map((dyn) ->
                            dyn.getString("revisefield")).collect(Collectors.toSet()));
        }
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
        // The tree options match openTargetFieldList's exclusions, without any type filter.
        PropTreeBuildOption option = new PropTreeBuildOption();// 更多控制可以使用默认构造传入Class等参数
        option.setIncludePKField(false); // 是否包括主键属性
        option.setIncludeBDPropPK(false);
        option.setIncludeBDRefProp(false);
        option.setIncludeEntryEntityAsKeyPrefix(false); // 子实体属性显示标识是否包含父识别前缀，包含entryentity和parententity
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        for (String field : removeField) {
            treeNode.deleteChildNode(field);
        }
        // 调用弹出表单
        this.showFieldTreeForm(treeNode, CALLBACK_REVISEFIELD);
    }

    private void showFieldTreeForm(TreeNode srcBillNode, String callBack) {
        // The tree is sent as JSON under the treenodes parameter to the modal field-select form.
        // The action id decides which closedCallBack branch stores the pick.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    public void autoMatchFields() {
        // Matching needs both the source bill and the change bill. Batch change bills are not
        // considered here.
        Object srcBill = this.getModel().getValue("srcbill");
        Object xBill = this.getModel().getValue("xbill");
        if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据和变更单。",
                    "ChangeModelPlugin_5", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        String srcBillId = (String)((DynamicObject)srcBill).getPkValue();
        String xBillId = (String)((DynamicObject)xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        // 获取当前已存在的分录行
        int rowCount = this.getModel().getEntryRowCount("mappingentity");
        // Rows whose target field no longer exists in the change bill are collected for deletion,
        // keyed by field key, so for duplicate keys only the last row index is kept. The keys of
        // surviving rows go into stayFieldSet so they are not added again.
        Map<String, Integer> delFieldMap = new HashMap<>();
        Set<String> stayFieldSet = new HashSet<>();
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            String targetFieldKey = (String)this.getModel().getValue("targetfield", rowIndex);
            // Captions of surviving rows are rebuilt from current metadata, so renamed fields show
            // their new names.
            DynamicProperty targetField = (DynamicProperty)xBillMainType.findProperty(targetFieldKey);
            // 变更单据找不到字段
            if (targetField == null) {
                // 移除掉
                delFieldMap.put(targetFieldKey, rowIndex);
            } else {
                // 避免后续新增重复字段
                stayFieldSet.add(targetFieldKey);
                String targetFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(targetField);
                this.getModel().setValue("targetfieldname", targetFieldName, rowIndex);
                // 更新源单字段值
                String sourceOldFieldKey = (String)this.getModel().getValue("sourcefield", rowIndex);
                // A row with a source field only gets a refreshed caption. A row without one is
                // matched to the source property with the same key as its target, when that
                // property exists.
                if (!CommonUtils.isNull(sourceOldFieldKey)) {
                    DynamicProperty sourceOldField = (DynamicProperty)srcbillMainType.findProperty(sourceOldFieldKey);
                    if (sourceOldField != null) {
                        String sourceOldFieldNewName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceOldField);
                        this.getModel().setValue("sourcefieldname", sourceOldFieldNewName, rowIndex);
                    }
                } else {
                    // 自动匹配源字段
                    DynamicProperty sourceNewField = (DynamicProperty)srcbillMainType.findProperty(targetFieldKey);
                    if (sourceNewField != null) {
                        String sourceNewFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceNewField);
                        this.getModel().setValue("sourcefield", sourceNewField.getName(), rowIndex);
                        this.getModel().setValue("sourcefieldname", sourceNewFieldName, rowIndex);
                    }
                }
            }
        }
        // Vanished rows are removed and the change bill's unmapped fields are appended, each
        // pre-matched by key.
        this.buildDiffMappingEntity(xBillId, srcBillId, stayFieldSet, delFieldMap);
    }

    /**
     * 补足未映射的字段对应信息
     *
     * @param xBillId
     * @param srcBillId
     * @param stayFieldSet
     * @param delFieldsMap
     */
    private void buildDiffMappingEntity(String xBillId, String srcBillId, Set<String> stayFieldSet,
                                        Map<String, Integer> delFieldsMap) {
        // 移除不存在的字段信息
        if (delFieldsMap != null && delFieldsMap.size() > 0) {
            // Rows are deleted before any new rows are appended, so the collected indices still
            // point at the rows they were read from.
            int[] delrow = ArrayUtils.toPrimitive(delFieldsMap.values().toArray(new Integer[0]));
            this.getModel().deleteEntryRows("mappingentity", delrow);
            delFieldsMap.clear();
        }
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        // Header fields skip ten system fields, the eight excluded in createMappingEntity plus
        // last-update user and time. Fields that already have a row are skipped too.
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            if ("billtype".equalsIgnoreCase(fieldKey) || "billstatus".equalsIgnoreCase(fieldKey)
                    || "creator".equalsIgnoreCase(fieldKey) || "createtime".equalsIgnoreCase(fieldKey)
                    || "modifier".equalsIgnoreCase(fieldKey) || "modifytime".equalsIgnoreCase(fieldKey)
                    || "auditor".equalsIgnoreCase(fieldKey) || "auditdate".equalsIgnoreCase(fieldKey)
                    || "lastupdateuser".equalsIgnoreCase(fieldKey) || "lastupdatetime".equalsIgnoreCase(fieldKey)) {
                continue;
            }
            if (stayFieldSet.contains(fieldKey)) {
                continue;
            }
            // Each new row gets the target key, its caption and the clear link. It then gets a
            // source field only when the source bill has a property with the same key.
            int newRowIndex = this.getModel().createNewEntryRow("mappingentity");
            DynamicProperty findProperty = (DynamicProperty)xBillEntity.findProperty(fieldKey);
            String targetFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(findProperty);
            // 设置目标字段值
            this.getModel().setValue("targetfield", fieldKey, newRowIndex);
            this.getModel().setValue("targetfieldname", targetFieldName, newRowIndex);
            this.getModel().setValue("clearsourcefield", "clear", newRowIndex);
            // 更新源单字段值
            DynamicProperty sourceField = (DynamicProperty)srcbillMainType.findProperty(fieldKey);
            // 变更单据找不到字段
            if (sourceField == null) {
                continue;
            }
            String sourceFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceField);
            this.getModel().setValue("sourcefield", sourceField.getName(), newRowIndex);
            this.getModel().setValue("sourcefieldname", sourceFieldName, newRowIndex);
        }
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for (EntityType entityType : entityTypes.values()) {
            // Fields of entry entities not ending in _lk are added the same way. Only existing
            // rows exclude them, because the system-field list applies to the header only.
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
                Map<String, IDataEntityProperty> entryFields = entityType.getFields();
                for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
                    String entryFieldKey = entryField.getKey();
                    if (stayFieldSet.contains(entryFieldKey)) {
                        continue;
                    }
                    int newentryRowIndex = this.getModel().createNewEntryRow("mappingentity");
                    this.getModel().setValue("targetfield", entryFieldKey, newentryRowIndex);
                    DynamicProperty findEntryProperty = (DynamicProperty)xBillEntity.findProperty(entryFieldKey);
                    String targetEntryFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(findEntryProperty);
                    this.getModel().setValue("targetfieldname", targetEntryFieldName, newentryRowIndex);
                    this.getModel().setValue("clearsourcefield", "clear", newentryRowIndex);
                    // 更新源单字段值
                    DynamicProperty sourceEntryField = (DynamicProperty)srcbillMainType.findProperty(entryFieldKey);
                    if (sourceEntryField == null) {
                        continue;
                    }
                    String sourceEntryFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceEntryField);
                    this.getModel().setValue("sourcefield", sourceEntryField.getName(), newentryRowIndex);
                    this.getModel().setValue("sourcefieldname", sourceEntryFieldName, newentryRowIndex);
                }
            }
        }
        // The grid is refreshed once after all deletions and insertions.
        this.getView().updateView("mappingentity");
    }

    /**
     * 根据变更单据、名单类型和变更类型，获取名单字段
     *
     * @return
     */
    private Set<String> getCtrlListFields(String listType, String changeType) {
        // Returns an empty set when no source bill is chosen or no list record of the requested
        // type exists for it.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        Set<String> set = new HashSet<>(8);
        if (srcBill != null) {
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            DynamicObject list;
            // The list type only chooses which msbd_changewhitelist record is read. Inside it, a
            // field is taken when its flag for the given change type is set.
            if (ChangeListTypeEnum.BLACKLIST.getValue().equals(listType)) {
                QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.BLACKLIST.getValue());
                list = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist", new QFilter[] {q1, q2});
            } else {
                QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                list = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist", new QFilter[]{q1, q2});
            }
            if (list != null) {
                DynamicObjectCollection entrys = list.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // Each change type has its own flag: revise reads canrevise, change reads
                    // canchange and batch change reads canbatchange. For example, an entry with
                    // canchange set and canrevise unset appears only in the set for change. Empty
                    // field ids are skipped.
                    if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)
                            && Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                    if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)
                            && Boolean.TRUE.equals(entry.getBoolean("canchange"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                    if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)
                            && Boolean.TRUE.equals(entry.getBoolean("canbatchange"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                }
            }
        }
        return set;
    }

    private void showAddPlugForm() {
        // The registration form opens empty, and its result is added as a new plugin row in
        // receiveNewPlug.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_REGISETERPLUGIN);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDPLUGIN));
        this.getView().showForm(showParameter);
    }

    private void showAddJSPlugForm() {
        this.getView().showTipNotification(
                ResManager.loadKDString("暂时不支持脚本插件。", "ChangeModelPlugin_7", "mpscmm-msbd-changemodel", new Object[0]));
    }

    private void showModifyPlugForm() {
        // Edits the plugin row that is current. A row without plugin JSON does nothing.
        IDataModel model = this.getView().getModel();
        int row = model.getEntryCurrentRowIndex("pluginentity");
        String pluginJson = (String)model.getValue("pluginjson", row);
        if (StringUtils.isBlank(pluginJson)) {
            return;
        }
        CRPlugin crPlugin = (CRPlugin)SerializationUtils.fromJsonString(pluginJson, CRPlugin.class);
        // The grid's enabled column overrides the flag stored in the JSON, so the editor shows
        // what the user sees.
        boolean enabled = (boolean)model.getValue("pluginenable", row);
        crPlugin.setEnabled(enabled);
        // Only plugins of type 0 open the editor. convertToPlugin writes that type for every
        // plugin it builds.
        if (crPlugin.getType() == 0) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORMID_REGISETERPLUGIN);
            Map<String, Object> crPluginMap = convertToParams(crPlugin);
            // The row index travels with the parameters, and receiveModifyPlug writes back into
            // the current row.
            parameter.setCustomParam(CUSTPARAM_ROWKEY, row);
            parameter.setCustomParam(CUSTPARAM_PLUGIN, crPluginMap);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYPLUGIN));
            this.getView().showForm(parameter);
        }
    }

    private Map<String, Object> convertToParams(CRPlugin crPlugin) {
        // Only class name, enabled flag and description are passed to the editor. The plugin type
        // is not included.
        Map<String, Object> plugParams = new HashMap<>();
        plugParams.put(PLUGINPARAM_CLASSNAME, crPlugin.getClassName());
        plugParams.put(PLUGINPARAM_ENABLED, crPlugin.isEnabled());
        plugParams.put(PLUGINPARAM_DESCRIPTION, crPlugin.getDescription());
        return plugParams;
    }

    private void receiveNewPlug(Map<String, Object> plugParams) {
        // A new plugin row stores the enabled flag, the class name, the full JSON and the type as
        // a string.
        CRPlugin crPlugin = convertToPlugin(plugParams);
        String pluginJson = SerializationUtils.toJsonString(crPlugin);
        IDataModel model = this.getView().getModel();
        int row = model.createNewEntryRow("pluginentity");
        model.setValue("pluginenable", crPlugin.isEnabled(), row);
        model.setValue("classname", crPlugin.getClassName(), row);
        model.setValue("pluginjson", pluginJson, row);
        model.setValue("plugintype", String.valueOf(crPlugin.getType()), row);
    }

    private CRPlugin convertToPlugin(Map<String, Object> plugParams) {
        // Every plugin built from the form's map gets type 0, so plugins made through this form
        // always pass the type check in showModifyPlugForm.
        CRPlugin crPlugin = new CRPlugin();
        crPlugin.setClassName((String)plugParams.get(PLUGINPARAM_CLASSNAME));
        crPlugin.setEnabled((Boolean)plugParams.get(PLUGINPARAM_ENABLED));
        // 这里后面需要判断是不是JS插件
        crPlugin.setType(0);
        crPlugin.setDescription((String)plugParams.get(PLUGINPARAM_DESCRIPTION));
        return crPlugin;
    }

    private void receiveModifyPlug(Map<String, Object> plugParams) {
        // A null map leaves the row untouched. Otherwise the current row gets the new flag, class
        // name and JSON, and its plugintype column is not rewritten.
        if (plugParams != null) {
            CRPlugin crPlugin = convertToPlugin(plugParams);
            String pluginJson = SerializationUtils.toJsonString(crPlugin);
            IDataModel model = this.getView().getModel();
            int row = model.getEntryCurrentRowIndex("pluginentity");
            model.setValue("pluginenable", crPlugin.isEnabled(), row);
            model.setValue("classname", crPlugin.getClassName(), row);
            model.setValue("pluginjson", pluginJson, row);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldKey = e.getFieldName();
        int row = e.getRowIndex();
        switch (fieldKey) {
            case "clearsourcefield": {
                // The hyperlink empties both the source field key and its caption with empty
                // strings, leaving the row's target field as it was.
                this.getModel().setValue("sourcefield", "", row);
                this.getModel().setValue("sourcefieldname", "", row);
                break;
            }
            default:
                break;
        }
    }

    /**
     *
     * 操作前事件，保存时记录区域范围条件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // On save, the area filter's current condition is serialized into areaconditionjson_tag,
        // because the grid's state is not part of the stored data otherwise.
        // initAreaConditionToFilterGrid restores it on the next load.
        if ("save".equals(key)) {// 单据保存
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("areafilter");
            FilterCondition areaCondition = filterGrid.getFilterGridState().getFilterCondition();
            String areaConditionJsonStr = SerializationUtils.toJsonString(areaCondition);
            this.getModel().setValue("areaconditionjson_tag", areaConditionJsonStr);
        }
    }

    /**
     *
     * 单据加载数据前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The filter columns are set before the data is bound, so the saved condition can be
        // applied to them in afterBindData.
        setFilterGrid();
        // 设置行删除显隐性
        setRowCancelVisible();
        setTarUpBillVisible();
    }

    /**
     *
     * 单据加载数据后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //加载区域范围到筛选组件
        initAreaConditionToFilterGrid();

        // 字段对应进行字段自动匹配
        mappingEntityMatchField();

        // The enabled flag and description of each validation row are derived from its stored rule
        // JSON. A Description that is a map is read for the current language, and any other value
        // is used as a string.
        int validrowcount = this.getModel().getEntryEntity("validentity").getRowCount();
        if (validrowcount > 0) {
            IDataModel model = this.getModel();
            for (int i = 0; i < validrowcount; i++) {
                String validjson = model.getValue("validconditionjson_tag", i).toString();
                if (!StringUtils.isBlank(validjson)) {
                    Map<String, Object> rule =
                            (Map<String, Object>)SerializationUtils.fromJsonString(validjson, Map.class);
                    model.setValue("isenable", (Boolean)rule.get("Enabled"), i);
                    if (rule.get("Description") instanceof Map) {
                        model.setValue("desc", ((Map<?, ?>)rule.get("Description")).get(Lang.get().toString()), i);
                    } else {
                        model.setValue("desc", rule.get("Description").toString(), i);
                    }
                }
            }
            // These derived writes are not user edits, so the dirty flag is cleared after them.
            this.getModel().setDataChanged(false);
        }
        // Options come first so the stored check-time and update values appear among them. Then,
        // with a source bill, either the revise rows or the mapping rows get their enable states
        // and refreshed captions.
        String changeType = (String)this.getModel().getValue("changetype");
        // 设置校验时机、更新时机的下拉值
        setChaneComboItems();
        if (this.getModel().getValue("srcbill") != null) {
            if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                setReviseFieldEnable();
                fullReviseFieldName();
            } else {
                setChangeFieldEnable();
                fullChangeFieldName();
            }
        }
        // 绑定上游单据
        bindTarBill();
    }

    private void bindTarBill(){
        // Default upstream rows are created only when a source bill is set and the upstream entry
        // is empty, so loading a saved scheme never duplicates its rows.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill == null) {
            return;
        }
        // 判断清单是否为空
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("upbillentity");
        if(entryEntity == null || entryEntity.isEmpty()){
            bindUpBillData(srcBill.getString("id"));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied scheme whose type is A is switched to B, and all of its bill-specific data is
        // cleared. Defaults are set as for a new change-type scheme, and the user is told why.
        Object value = this.getModel().getValue("changetype");
        if(value instanceof String){
            String changeType = (String) value;
            if ("A".equalsIgnoreCase(changeType)) {//变更类型为A
                // 复制的方案变更类型改为B
                this.getModel().setValue("changetype", "B");
                // 设置校验时机、更新时机的下拉值
                setChaneComboItems();
                // clearDatas also empties the copied entries and the area filter, so the copy
                // starts without the original's mappings and rules.
                clearDatas();
                // 校验时机默认为‘生效时’
                this.getModel().setValue("validoptype", CheckTimeEnum.BIZVALID.getValue());
                // 更新时机默认为手动
                this.getModel().setValue("updatetype", ValidTimeEnum.MANUAL.getValue());
                // 设置行删除显隐性
                setRowCancelVisible();
                this.getView().showTipNotification(ResManager.loadKDString("因系统不允许新增更正类型的变更方案，故复制的方案默认为变更类型的方案，请知悉。",
                        "MSBD-D-270677", "mpscmm-msbd-changemodel", new Object[0]));
            }
        }

    }

    /**
     * 需要新增上游表单，请在系统参数维护，多个使用逗号分隔
     *
     * @return
     */
    private Set<String> getContainBill(){
        // 默认生效
        Set<String> containSet = new HashSet<>(Arrays.asList("pm_purapplybill",
                "pm_purorderbill","conm_purcontract","sm_salorder"));
        // 追加增加的单据
        String extUpBill = MsbdDbParamServiceHelper.getString(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS, null);
        // Extra supported bills come from a comma-separated system parameter and are added as-is
        // without trimming. For example, a,b adds a and b, while a, b adds a and " b".
        if(StringUtils.isNotBlank(extUpBill)){
            String[] split = extUpBill.split(",");
            if (split != null && split.length > 0) {
                for (String s : split) {
                    containSet.add(s);
                }
            }
        }
        return containSet;
    }

    /**
     * 判断是否默认可见
     */
    private void setTarUpBillVisible(){
        // With no source bill the upstream tab is hidden and a tip is shown. beforeBindData also
        // runs this, so a form loaded without a source bill shows the tip as well.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。",
                    "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
            // 默认不可见
            this.getView().setVisible(false, TAB_PAGE_AP);
            return;
        }
        String srcBillKey = srcBill.getString("id");
        // 仅允许单据范围内的可见
        Set<String> containSet = getContainBill();
        // The tab is visible only when the source bill's number is among the supported bills.
        if(containSet.contains(srcBillKey)){
            this.getView().setVisible(true, TAB_PAGE_AP);
        }else {
            this.getView().setVisible(false, TAB_PAGE_AP);
        }
    }

    /**
     * 绑定单据-根据单据编码决定联动单据
     * @param srcBillType
     */
    private void bindUpBillData(String srcBillType){
        // Only the four built-in source bills get default upstream rows. Any other number,
        // including ones added through the system parameter, adds none.
        switch (srcBillType){
            // 采购申请单
            case "pm_purapplybill":
                // 需求申请单、采购计划协同单
                bindData4PurApplyOrBatch();
                break;
            // 采购订单
            case "pm_purorderbill":
                // 采购申请单、项目合同、采购合同、销售订单
                bindData4PurOrderOrBatch();
                break;
            // 采购合同
            case "conm_purcontract":
                bindData4PurContract();
                break;
            // 销售订单
            case "sm_salorder":
                // 销售合同 、销售订单
                bindData4SalOrder();
                break;
            default:
                break;
        }
    }

    /**
     * 需求申请单、采购计划协同单
     */
    private void bindData4PurApplyOrBatch(){
        // Each bindData4 method lists fixed upstream bill numbers for its source bill and appends
        // them through buildEntry.
        List<Map<String, Object>> entryList = buildEntryMap("pm_requirapplybill","pm_purplanbill");
        buildEntry(entryList);
    }

    /**
     * 采购申请单、项目合同、采购合同、销售订单
     */
    private void bindData4PurOrderOrBatch(){
        List<Map<String, Object>> entryList = buildEntryMap("pm_purapplybill","src_contract",
                "conm_purcontract","sm_salorder");
        buildEntry(entryList);
    }

    /**
     * 采购申请单、项目合同
     */
    private void bindData4PurContract(){
        List<Map<String, Object>> entryList = buildEntryMap("pm_purapplybill","src_contract");
        buildEntry(entryList);
    }

    /**
     * 绑定至销售合同 销售订单
     */
    private void bindData4SalOrder(){
        List<Map<String, Object>> entryList = buildEntryMap("conm_salcontract","ocbsoc_saleorder");
        buildEntry(entryList);
    }

    /**
     * 构建上游单据行数据
     * @param upBillArray
     * @return
     */
    private List<Map<String, Object>> buildEntryMap(String... upBillArray){
        // One row map per upstream bill number, marked as disabled and system-preset. The
        // system-preset mark is what stops beforeItemClick from deleting these rows.
        List<Map<String, Object>> upBillList = new ArrayList<>(upBillArray.length);
        for(String upBilL : upBillArray){
            Map<String, Object> map = new HashMap<>(4);
            map.put("upbill", upBilL);
            // 默认值，禁用
            map.put("ueenable", 0);
            // 系统预置，默认选中
            map.put("ueissys", 1);
            upBillList.add(map);
        }
        return upBillList;
    }

    /**
     * 通用的构造清单行
     * @param entryList
     */
    private void buildEntry(List<Map<String,Object>> entryList){
        // 判断数据集合中是否有数据
        if(null == entryList || entryList.isEmpty()){
            // A null or empty list adds nothing.
            return;
        }
        // 创建数据行实体
        this.getModel().batchCreateNewEntryRow("upbillentity",entryList.size());
        // 开始初始化数据模型，属性重置
        this.getModel().beginInit();
        // All rows are created in one batch, then filled between beginInit and endInit. Only
        // upbill and ueissys are written from each map, so the map's ueenable value is not used.
        for (int i = 0; i < entryList.size(); i++) {
            Map<String, Object> map = entryList.get(i);
            // 设置列信息
            getModel().setValue("upbill", map.get("upbill"), i);
            getModel().setValue("ueissys", map.get("ueissys"), i);
        }
        // The grid is refreshed before endInit closes the initialization block.
        this.getView().updateView("upbillentity");
        this.getModel().endInit();
    }


    /**
     * 设置行删除显隐性
     */
    private void setRowCancelVisible(){
        // Row cancel is hidden and disabled first, then turned on only for a matching combination,
        // so every other case ends hidden.
        this.getView().setVisible(Boolean.FALSE, "rowcancel");
        this.getView().setEnable(Boolean.FALSE, "rowcancel");
        Object srcBill = this.getModel().getValue("srcbill");
        if(srcBill == null){
            return;
        }
        String srcBillId = (String)((DynamicObject)srcBill).getPkValue();
        String changeType = (String) this.getModel().getValue("changetype");
        if (srcBillId != null && !srcBillId.isEmpty() && changeType != null && !changeType.isEmpty()){
            // Since && binds tighter than ||, the condition reads as change on conm_purcontract,
            // or change or batch change on pm_purorderbill. For example, batch change on
            // conm_purcontract stays hidden.
            if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) &&
                    "conm_purcontract".equals(srcBillId) ||
                    (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) ||
                            BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) && "pm_purorderbill".equals(srcBillId)){
                this.getView().setVisible(Boolean.TRUE, "rowcancel");
                this.getView().setEnable(Boolean.TRUE, "rowcancel");
            }
        }
    }

    /**
     * 设置关联范围过滤控件
     */
    public void setFilterGrid(){
        // Mirrors the column setup in clearDatas but keeps the current condition. When there is no
        // source bill, columns are cleared without refreshing the view.
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("areafilter");
        Object srcbillObj = this.getModel().getValue("srcbill");
        if(srcbillObj == null){
            //清空了单据类型后清空列
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(Collections.emptyList());
            return;
        }
        DynamicObject sourceBill = (DynamicObject)srcbillObj;
        String srcbill = (String)sourceBill.getPkValue();
        filterGrid.setEntityNumber(srcbill);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
        String entityNumber = dataEntityType.getName();
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols =
                    helper.getFilterColumns(entityType, false);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
            getView().updateView("areafilter");
        }
    }

    /**
     * 修订字段名称补全
     */
    private void fullReviseFieldName() {
        // Captions of revise rows are rebuilt from current metadata, so renamed fields show their
        // new names. Values are set on the entry objects directly and the grid is refreshed
        // afterwards.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        if (srcBill != null) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("revisefields");
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    String fieldId = entry.getString("revisefield");
                    if (fieldId != null) {
                        MainEntityType sourceEntityType =
                                MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
                        // 替换成字段的新名称
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceEntityType, fieldId);
                        if (StringUtils.isNotEmpty(fieldFullName)) {
                            entry.set("revisefieldname", fieldFullName);
                        }
                    }
                }
                this.getView().updateView("revisefields");
            }
        }
        // The dirty flag is cleared even when no source bill was set, so loading never marks the
        // form as changed.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 补全变更字段名称
     */
    private void fullChangeFieldName() {
        // Source captions come from the source bill, and target captions from the change bill and
        // then the batch change bill. When both are set, the batch change bill's non-empty
        // captions overwrite the others because they are applied last.
        DynamicObject srcBill = (DynamicObject)this.getModel().getValue("srcbill");
        DynamicObject xBill = (DynamicObject)this.getModel().getValue("xbill");
        DynamicObject batXBill = (DynamicObject)this.getModel().getValue("batchxbill");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("mappingentity");
        if (entrys != null) {
            if (srcBill != null) {
                for (DynamicObject entry : entrys) {
                    String sBillfieldId = entry.getString("sourcefield");
                    if (sBillfieldId != null) {
                        MainEntityType sourceEntityType =
                                MetadataServiceHelper.getDataEntityType((String)srcBill.getPkValue());
                        // 替换成字段的新名称
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceEntityType, sBillfieldId);
                        if (StringUtils.isNotEmpty(fieldFullName)) {
                            entry.set("sourcefieldname", fieldFullName);
                        }
                    }
                }
            }
            if (xBill != null) {
                for (DynamicObject entry : entrys) {
                    String xBillFieldId = entry.getString("targetfield");
                    if (xBillFieldId != null) {
                        MainEntityType xEntityType = MetadataServiceHelper.getDataEntityType((String)xBill.getPkValue());
                        // 替换成字段的新名称
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(xEntityType, xBillFieldId);
                        if (StringUtils.isNotEmpty(fieldFullName)) {
                            entry.set("targetfieldname", fieldFullName);
                        }
                    }
                }
            }
            if (batXBill != null) {
                for (DynamicObject entry : entrys) {
                    String xBillFieldId = entry.getString("targetfield");
                    if (xBillFieldId != null) {
                        MainEntityType xEntityType =
                                MetadataServiceHelper.getDataEntityType((String)batXBill.getPkValue());
                        // 替换成字段的新名称
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(xEntityType, xBillFieldId);
                        if (StringUtils.isNotEmpty(fieldFullName)) {
                            entry.set("targetfieldname", fieldFullName);
                        }
                    }
                }
            }
            this.getView().updateView("mappingentity");
        }
        // Caption refreshes are not user edits, so the dirty flag is cleared afterwards.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 把保存的区域范围条件加载到过滤控件
     */
    private void initAreaConditionToFilterGrid(){
        String areaCondition = (String)this.getModel().getValue("areaconditionjson_tag");
        // 由JSON加载FilterCondition对象
        FilterCondition condition = null;
        // A blank saved condition loads as an empty condition, so the grid is always given a
        // value.
        if (StringUtils.isBlank(areaCondition)) {
            condition = new FilterCondition();
        } else {
            condition = (FilterCondition)SerializationUtils.fromJsonString(areaCondition, FilterCondition.class);
        }
        // 获取区域范围的组件
        FilterGrid areaFilter = (FilterGrid)this.getControl("areafilter");
        areaFilter.SetValue(condition);
    }

    /**
     * 构建单据元数据项的设计上下文
     *
     * @param entityBill
     * @return
     */
    private List<Map<String, Object>> buildDesignContext(DynamicObject entityBill) {
        List<Map<String, Object>> metaItems = new ArrayList<>(10);// 指定初始容量10
        // The bill's number is resolved to its entity metadata id, and the runtime metadata is
        // read from that id.
        String entityBillId = MetadataDao.getIdByNumber(entityBill.getPkValue().toString(), MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityBillId, MetaCategory.Entity);
        // Each metadata item is flattened into a map with its class's simple name, Id, ParentId,
        // Key and Name. The name is turned into a string with toString.
        for (EntityItem<?> item : entityMetadata.getItems()) {
            Map<String, Object> entityItem = new HashMap<>(16);// 指定初始容量16
            entityItem.put("_Type_", item.getClass().getSimpleName());
            entityItem.put("Id", item.getId());
            entityItem.put("ParentId", item.getParentId());
            entityItem.put("Key", item.getKey());
            entityItem.put("Name", item.getName().toString());
            metaItems.add(entityItem);
        }
        return metaItems;
    }

    /**
     * 设置调整下拉选项值
     */
    private void setChaneComboItems() {
        ComboEdit checkTime = (ComboEdit)this.getControl("validoptype");
        List<ComboItem> checkTimeData = new ArrayList<>(8);// 指定初始容量8
        ComboEdit updateType = (ComboEdit)this.getControl("updatetype");
        List<ComboItem> updateTypeData = new ArrayList<>(8);// 指定初始容量8
        // Revise offers check times save, submit and valid, and update times save and revise.
        // Every other type, and an empty type, offers submit, audit and business-valid, and auto
        // and manual.
        String changeType = (String)this.getModel().getValue("changetype");
        // 有效性校验、更新时机按变更类型设置
        if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
            // 保存时
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.REVISESAVE.getName()),
                    CheckTimeEnum.REVISESAVE.getValue()));
            // 提交时
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.REVISESUBMIT.getName()),
                    CheckTimeEnum.REVISESUBMIT.getValue()));
            // 生效时
            checkTimeData
                    .add(new ComboItem(new LocaleString(CheckTimeEnum.REVISEVALID.getName()),
                            CheckTimeEnum.REVISEVALID.getValue()));
            checkTime.setComboItems(checkTimeData);
            // 更新时机
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.SAVE.getName()),
                    ValidTimeEnum.SAVE.getValue()));
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.REVISE.getName()),
                    ValidTimeEnum.REVISE.getValue()));
            updateType.setComboItems(updateTypeData);
        } else {
            // 提交时
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.SUBMIT.getName()),
                    CheckTimeEnum.SUBMIT.getValue()));
            // 审核时
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.AUDIT.getName()),
                    CheckTimeEnum.AUDIT.getValue()));
            // 生效时
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.BIZVALID.getName()),
                    CheckTimeEnum.BIZVALID.getValue()));
            checkTime.setComboItems(checkTimeData);
            // 自动
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.AUTO.getName()),
                    ValidTimeEnum.AUTO.getValue()));
            // 手动
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.MANUAL.getName()),
                    ValidTimeEnum.MANUAL.getValue()));
            updateType.setComboItems(updateTypeData);
        }
    }

    /**
     * 校验启用时业务规则是否遵守-目前仅作用于上游清单
     */
    private void checkEnableClick(){
        // 先获取选中行，若无不操作
        EntryGrid controlEnable = this.getControl("upbillentity");
        // Nothing happens without the upstream grid, selected rows or a source bill.
        if(controlEnable == null){
            return;
        }
        int[] selectRowsEnable = controlEnable.getSelectRows();
        if(selectRowsEnable.length <= 0 || selectRowsEnable == null){
            return;
        }
        DynamicObject srcBillEnable = (DynamicObject)this.getModel().getValue("srcbill");
        if(srcBillEnable == null){
            return;
        }
        Set<String> containSet = getContainBill();
        // Selected rows are checked in order, and only ticked rows with an upstream bill are
        // handled. The first such row on a supported source bill ends the method, either by
        // unticking or by asking for confirmation.
        for(int i : selectRowsEnable){
            // 仅在启用时校验
            Boolean isEnable = (Boolean)getModel().getValue("ueenable",i);
            if(isEnable){
                DynamicObject upBill = (DynamicObject)this.getModel().getValue("upbill", i);
                if(upBill != null){
                    String upType = upBill.getString("id");
                    String type = srcBillEnable.getString("id");
                    // Source bills outside the supported set skip the checks for that row.
                    if(!containSet.contains(type)){
                        continue;
                    }
                    // Every change type except C counts as a change here and is subject to the
                    // contract checks below.
                    boolean isChange = !"C".equalsIgnoreCase((String) getModel().getValue("changetype"));
                    // 采购订单的上游为采购合同
                    boolean isPurcontract2PurOrder = type.equalsIgnoreCase("pm_purorderbill") && upType.equalsIgnoreCase("conm_purcontract");

                    // 销售订单的上游为销售合同
                    boolean isSalcontract2SalOrder = type.equalsIgnoreCase("sm_salorder") && upType.equalsIgnoreCase("conm_salcontract");
                    // With the system parameter on, ticking a purchase contract row on a purchase
                    // order, or a sales contract row on a sales order, is undone. The tip points
                    // the user to the contract fulfilment parameter instead.
                    Boolean validate = MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.CHANGE_MODEL_UPBILL_ENABLE);
                    // 开启参数时，禁止启用反写合同
                    if(validate && isChange && isPurcontract2PurOrder){
                        // The untick is written without a row index, and the method stops without
                        // asking for confirmation.
                        getModel().setValue("ueenable", false);
                        this.getView().showTipNotification(ResManager.loadKDString("为避免重复反写，请开启合同履行控制>采购订单参数处理，路径：系统参数>应用>合同管理。",
                                "MSBD-D-756752", "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }
                    if(validate && isChange && isSalcontract2SalOrder){
                        getModel().setValue("ueenable", false);
                        this.getView().showTipNotification(ResManager.loadKDString("为避免重复反写，请开启合同履行控制>销售订单参数处理，路径：系统参数>应用>合同管理。",
                                "MSBD-D-604445", "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }

                    // Any other ticked row asks for a Yes/No confirmation with localized button
                    // labels. The callback id ueenable routes the answer to confirmCallBack, and
                    // the row index goes along as the custom value.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("ueenable", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);// 指定初始容量16
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("确定", "WorkBenchTplFormPlugin_10", "mpscmm-msbd-workbench",
                                    new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(),
                            ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench",
                                    new Object[0]));
                    this.getView().showConfirm(
                            ResManager.loadKDString("请确认是否已二开实现变更反写上游单据，若有，请去掉二开并评估历史数据和业务现状后再启用。",
                                    "MSBD-D-406868", "mpscmm-msbd-changemodel", new Object[0]),
                            "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener, btnNameMaps,String.valueOf(i));
                    return;
                }
            }
        }
    }

    /**
     * 字段对应中，依据方案单据，自动匹配字段
     */
    private void mappingEntityMatchField() {
        // Field matching runs only for the change type, through ChangeModelMatchFieldHelper, which
        // works on the model directly.
        String changeType = (String)this.getModel().getValue("changetype");
        if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
            // 字段对应中，依据方案单据，自动匹配字段
            ChangeModelMatchFieldHelper.matchFields(this.getModel());
            // The mapping grid is refreshed, and the dirty flag is cleared because matching on
            // load is not a user edit.
            this.getView().updateView("mappingentity");
            this.getView().getModel().setDataChanged(false);
        }
    }
}
