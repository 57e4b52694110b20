/*
 * Runs a step-by-step check of whether a chosen bill would release reserve records when an
 * outbound operation runs, and shows where the chain stops. The click handler reads the bill
 * object, operation and bill number from the model. It then checks the release column mapping,
 * loads the bill, looks for existing release records and required mapped fields, then checks the
 * service configuration (checkService), the release rules and finally matching reserve records
 * (mergeReserveRecord). Each stage reveals its own panel and writes a message, and the first
 * failing stage returns early. Hyperlinks in four entry grids open the referenced record
 * read-only, and changing the bill object rebuilds the operation combo from entity metadata.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;

public class ReleaseCheckToolPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(ReleaseCheckToolPlugin.class);
    /**
     * Field key of the operation combo; click reads the chosen operation key from it and
     * clearBillOp/updateBillOp rebuild its items.
     */
    private static final String BILLOPERATION = "billoperation";
    /**
     * Field key of the bill-object field; it must be a compile-time constant because
     * propertyChanged uses it as a switch case label.
     */
    private static final String BILLOBJECT = "billobject";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The check button is the only click control registered here, so click runs the whole
        // diagnosis when it is pressed.
        addClickListeners(new String[]{"bt_check"});
        // The four grids registered below are the ones whose hyperlink columns hyperLinkClick
        // dispatches on; a grid not registered here would never raise that event.
        EntryGrid entryGrid =this.getView().getControl("matchentry1");
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1 =this.getView().getControl("ruleentry");
        entryGrid1.addHyperClickListener(this);
        EntryGrid entryGrid2 =this.getView().getControl("entryentity");
        entryGrid2.addHyperClickListener(this);
        EntryGrid entryGrid3 =this.getView().getControl("matchentry");
        entryGrid3.addHyperClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {

        // All result panels start hidden so that only the stages a check actually reaches become
        // visible.
        this.getView().setVisible(false, "mapflex", "serviceflex", "ruleflex", "recordflex", "releaseflex", "resultinfoflex", "userecordflex");
    }






    @Override
    public void click(EventObject evt) {
        // Hidden again on every check so panels shown by a previous run do not linger beside the
        // new results.
        this.getView().setVisible(false, "mapflex", "serviceflex", "ruleflex", "recordflex", "releaseflex", "resultinfoflex", "userecordflex");
        // Declared outside the try so the catch block can put dataName in its message; if the
        // failure happens before dataName is read, the message is formatted with "null".
        String billName = null;
        String dataName = null;
        try{
            DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILLOBJECT);
            if (billObj == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据对象不能为空。", "ReleaseCheckToolPlugin_1", "mpscmm-mscommon-reserve"));
                return;
            }

            String opName = (String) this.getModel().getValue(BILLOPERATION);
            if (opName == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据操作不能为空。", "ReleaseCheckToolPlugin_8", "mpscmm-mscommon-reserve"));
                return;
            }

            String billNum = (String) this.getModel().getValue("billno");
            if ( "".equals(billNum) ) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据编号不能为空。", "ReleaseCheckToolPlugin_2", "mpscmm-mscommon-reserve"));
                return;
            }

            // The bill object's number is the entity form id used for the mapping lookup, bill
            // loading, service filtering and rule filtering; its name is only the display text in
            // messages.
            billName = billObj.getString("number");
            dataName = billObj.getString("name");

            // 释放映射
            ColsMap releaseBillColMap = ColsMapHelper.findReleaseBillColMap(billName);
            Map<String, String> balColMap = releaseBillColMap.getBalColMap();
            // The mapping must map "billno" to a field of the bill, because that mapped field is
            // the one filtered on to find the bill by its number.
            if (balColMap.get("billno") == null) {
                this.getModel().setValue("finalresult", String.format(ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s。", "ReserveService_7", "mpscmm-mscommon-reserve"), "billno"));
                this.getView().setVisible(true, "resultinfoflex" );
                return;
            }

            QFilter releaseBillFilter = new QFilter(balColMap.get("billno"), "=", billNum );
            Long billId = 0L;
            DynamicObject releaseBill = BusinessDataServiceHelper.loadSingle(billName, new QFilter[] {releaseBillFilter} );
            if (releaseBill == null) {
                // 该单据不存在。
                this.getView().showErrorNotification(ResManager.loadKDString("该单据不存在。", "ReleaseCheckToolPlugin_3", "mpscmm-mscommon-reserve"));
                return;
            }else{
                // Virtual bills are rejected before the release-record lookup, so they never reach
                // the "already released" message.
                if (releaseBill.getBoolean("isvirtualbill")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("虚单不允许释放。", "ReleaseCheckToolPlugin_16", "mpscmm-mscommon-reserve"));
                    return;
                }
                // 已存在未删除的释放记录时，说明单据已释放
                billId = releaseBill.getLong("id");
                // Any release record for this bill id whose deletestatus is not "1" counts as a
                // completed release, and the check ends there with a success message.
                QFilter releaseFilter = new QFilter("billid", "in", new Long[]{ billId });
                releaseFilter = releaseFilter.and("deletestatus", "!=", "1");
                if( QueryServiceHelper.exists("msmod_release_record", releaseFilter.toArray()) ){
                    this.getModel().setValue("finalresult", ResManager.loadKDString("该单据已成功释放预留记录并出库。", "ReleaseCheckToolPlugin_4", "mpscmm-mscommon-reserve"));
                    this.getView().setVisible(true, "resultinfoflex" );
                    return;
                }
            }
            // Lists the mapped fields the release needs; each missing one is appended with a
            // trailing comma that is then removed, e.g. a missing baseqty mapping yields
            // "entryentity.baseqty," trimmed to "entryentity.baseqty".
            List<String> mustSetFieldList = Collections.singletonList("entryentity.baseqty");
            StringBuilder sb = new StringBuilder();
            for(String field: mustSetFieldList){
                if (balColMap.get(field) == null) {
                    sb.append(field).append(',');
                }
            }
            if(sb.length() > 0){
                sb.deleteCharAt(sb.length() - 1);
                // 预留释放映射配置必须包含以下字段。
                this.getModel().setValue("finalresult", String.format(ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s。", "ReserveService_7", "mpscmm-mscommon-reserve"), sb));
                this.getView().setVisible(true, "resultinfoflex" );
                return;
            }

            // Shows the mapping panel with its found-mapping grid and hides matchentry2, which
            // only the catch block uses for the no-mapping message.
            this.getView().setVisible(true, "mapflex" , "matchentry1");
            this.getView().setVisible(false, "matchentry2");

            this.getModel().setValue("maptype", ResManager.loadKDString("预留释放模型", "ReleaseCheckToolPlugin_9", "mpscmm-mscommon-reserve"));
            this.getModel().setValue("mapnumber", releaseBillColMap.getMapNumber());
            this.getModel().setValue("mapname", releaseBillColMap.getMapName());
            this.getModel().setValue("mapid", releaseBillColMap.getMapId());


            // checkService writes its own service message; null means no usable release service,
            // and the returned array is not used beyond this null check.
            DynamicObject[] validateReleaseBillArray = checkService(opName, billName, releaseBill, dataName);

            if(validateReleaseBillArray == null){
                return;
            }

            // 释放规则
            List<Object> realIdList = new ArrayList<>(8);
            DynamicObject releaseRule = null;
            // Only enabled rules whose release_bill equals this bill's form id are loaded, and
            // they are read through the cache.
            QFilter fs = new QFilter("release_bill", "=", billName);
            fs.and("enable", "=", "1");
            Map<Object, DynamicObject> releaseRuleMap = BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
            if(releaseRuleMap == null || releaseRuleMap.size() == 0){
                this.getView().setVisible(true, "ruleflex" );
                this.getView().setVisible(true, "ruleentry1" );
                this.getModel().setValue("ruleresult", String.format( ResManager.loadKDString("%1$s没有可用的预留释放规则，将默认按照分录关联关系释放上游单据预留记录。存在对象预留时，释放单据必需配置预留释放规则才能释放对象预留。", "ReleaseCheckToolPlugin_10", "mpscmm-mscommon-reserve"), dataName));
                this.getView().setVisible(false, "ruleentry", "rinfo1");
                // Without a rule the bill's own id is matched by its entry links.
                realIdList.add( releaseBill.getLong("id"));
            }else{
                // ReleaseHelper maps a rule id to the ids that pass that rule; the loop keeps the
                // rule and list of the last entry iterated, so with several entries only the last
                // one is used.
                Map<Object, List<Object>> ruleBillListMap = ReleaseHelper.getValidateReleaseIdListMap(Collections.singletonList(releaseBill), releaseRuleMap);
                for(Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()){
                    Object ruleId = entry.getKey();
                    releaseRule = releaseRuleMap.get(ruleId);
                    realIdList = entry.getValue();
                }

                // An empty list here also covers an empty helper map, because realIdList then
                // keeps its initial empty ArrayList.
                if(realIdList.size() == 0){
                    this.getView().setVisible(false, "resultinfoflex" );
                    this.getModel().setValue("finalresult", ResManager.loadKDString("单据不符合预留释放规则的过滤条件，请检查释放规则过滤条件对应的单据值。", "ReleaseCheckToolPlugin_11", "mpscmm-mscommon-reserve"));
                    this.getView().setVisible(true, "resultinfoflex" );
                    return;
                }
                if (releaseRule != null) {
                    this.getView().setVisible(true, "ruleflex" );
                    this.getModel().setValue("rulenumber", releaseRule.getString("number"));
                    this.getModel().setValue("rulename", releaseRule.getString("name"));
                    this.getModel().setValue("ruleid", releaseRule.getLong("id"));
                    this.getView().setVisible(false, "rinfo1", "ruleentry1");
                    this.getView().setVisible(true, "ruleentry");
                }
            }

            // 校验预留记录
            if( mergeReserveRecord( billName, realIdList, releaseRule, this.getView() )) return;



            // 检查完成
            this.getModel().setValue("finalresult", ResManager.loadKDString("出库预留释放检查完成。当预留释放单据执行出库预留释放服务时，将按照预留释放规则的预留字段和释放单据字段的匹配关系，释放相应的预留记录。", "ReleaseCheckToolPlugin_12", "mpscmm-mscommon-reserve"));
            // Reached only when mapping, service, rule and record matching all succeeded.
            this.getView().setVisible(true, "resultinfoflex" );


        }catch (Exception e){
            // Any exception in the check, including one from the mapping lookup, is logged and
            // reported as the no-mapping message in the mapping panel.
            logger.error(e);
            this.getModel().setValue("nomap", String.format(ResManager.loadKDString("%1$s没有匹配到可用的“预留映射配置”，请检查“预留映射配置”。", "ReleaseCheckToolPlugin_15", "mpscmm-mscommon-reserve"), dataName));
            this.getView().setVisible(true, "matchentry2" , "mapflex");
            this.getView().setVisible(false, "matchentry1");


        }

    }

    /**
     * Reveals the record panel, builds a RecordReleaseModle from the bill form id, the id list and
     * the rule (null when no rules exist), and asks it to match release records against the view;
     * returns true when nothing matched.
     */
    private boolean mergeReserveRecord(String billName, List<Object> realIdList, DynamicObject releaseRule, IFormView formView) {
        // 校验预留记录
        this.getView().setVisible(true, "recordflex" );
        RecordReleaseModle releaseModel = RecordReleaseModle.getInstance( billName, realIdList, releaseRule );

        List<DynamicObject> matchReleaseRecord = releaseModel.matchReleaseRecordForCheck(formView);
        if(matchReleaseRecord.size() == 0){
            return true;
        }
        return false;
    }

    /**
     * Repeats click's rule stage as a separate method: it returns the id list to release by, or
     * null when the bill fails the rule filters. Reassigning releaseRule changes only the local
     * parameter, and the caller's reference stays as it was. Unlike click, it puts billName, not
     * the display name, into the no-rule message.
     */
    private List<Object> checkReleaseRule(DynamicObject releaseRule, String billName, DynamicObject releaseBill) {
        QFilter fs = new QFilter("release_bill", "=", billName);
        fs.and("enable", "=", "1");
        Map<Object, DynamicObject> releaseRuleMap = BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
        List<Object> realIdList = new ArrayList<>(8);
        if(releaseRuleMap == null || releaseRuleMap.size() == 0){
            this.getView().setVisible(true, "ruleflex" );
            this.getView().setVisible(true, "ruleentry1" );
            this.getModel().setValue("ruleresult", String.format( ResManager.loadKDString("%1$s没有可用的预留释放规则，将默认按照分录关联关系释放上游单据预留记录。存在对象预留时，释放单据必需配置预留释放规则才能释放对象预留。", "ReleaseCheckToolPlugin_10", "mpscmm-mscommon-reserve"), billName));
            this.getView().setVisible(false, "ruleentry", "rinfo1");
            // With no enabled rule, the bill's own id is the single id returned.
            realIdList.add( releaseBill.getLong("id"));
        }else{
            Map<Object, List<Object>> ruleBillListMap = ReleaseHelper.getValidateReleaseIdListMap(Collections.singletonList(releaseBill), releaseRuleMap);
            for(Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()){
                Object ruleId = entry.getKey();
                releaseRule = releaseRuleMap.get(ruleId);
                realIdList = entry.getValue();
            }

            // An empty helper map or an empty last list both land here and return null after
            // writing the filter-failure message.
            if(realIdList.size() == 0){
                this.getView().setVisible(false, "resultinfoflex" );
                this.getModel().setValue("finalresult", ResManager.loadKDString("单据不符合预留释放规则的过滤条件，请检查释放规则过滤条件对应的单据值。", "ReleaseCheckToolPlugin_11", "mpscmm-mscommon-reserve"));
                this.getView().setVisible(true, "resultinfoflex" );
                return null;
            }
            // A rule matched, so the rule panel shows its number, name and id, and the no-rule
            // hints are hidden.
            this.getView().setVisible(true, "ruleflex" );
            this.getModel().setValue("rulenumber", releaseRule.getString("number"));
            this.getModel().setValue("rulename", releaseRule.getString("name"));
            this.getModel().setValue("ruleid", releaseRule.getLong("id"));
            this.getView().setVisible(false, "rinfo1", "ruleentry1");
            this.getView().setVisible(true, "ruleentry");

        }
        return realIdList;
    }


    /**
     * formId carries the bill's form number and billName the display name passed from click; the
     * service name comes from the form's own servicename field.
     */
    private DynamicObject[]  checkService( String opName, String formId, DynamicObject releaseBill, String billName) {
        //释放服务
        String serviceName = (String) this.getModel().getValue("servicename");
        // Filters the one-element array down to the bills the service configuration accepts for
        // this operation; an empty result means no release service applies.
        DynamicObject[] validateReleaseBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(serviceName, formId, new DynamicObject[]{releaseBill}, opName);
        if(validateReleaseBillArray.length == 0){
            this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("%1$s没有匹配到可用的出库预留释放服务，请检查“预留服务配置”。", "ReleaseCheckToolPlugin_5", "mpscmm-mscommon-reserve"), billName));
            this.getView().setVisible(true, "serviceflex");
            return null;
        }
        // The replace-service filter runs only on bills that already passed the release filter, so
        // a bill matching both services is reported and null is returned.
        if("ReleaseReserved".equals(serviceName)){
            //存在预留转移服务的话释放服务不执行
            DynamicObject[] validateTransBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic("ReserveReplace", formId, validateReleaseBillArray, opName);
            if(validateTransBillArray.length > 0){
                this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("%1$s同时配置了预留转移服务和出库预留释放服务，不执行出库预留释放服务，请检查“预留服务配置”。", "ReleaseCheckToolPlugin_6", "mpscmm-mscommon-reserve"), billName));
                this.getView().setVisible(true, "serviceflex");
                return null;
            }
        }
        // Success path: the message is shown and the filtered array is returned, which is non-null
        // even though click only checks it for null.
        this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("%1$s已匹配到可用的出库预留释放服务。", "ReleaseCheckToolPlugin_7", "mpscmm-mscommon-reserve"), billName));
        this.getView().setVisible(true, "serviceflex");

        return validateReleaseBillArray;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent paramEvent) {
        // Each case names the entry grid, the id column to read from the clicked row and the form
        // to open; e.g. clicking rulenumber in row 0 reads ruleid of ruleentry row 0 and opens
        // msmod_release_rule.
        String fieldName = paramEvent.getFieldName();
        int row = paramEvent.getRowIndex();
        switch (fieldName) {
            case "mapnumber":
                showForm(row, "matchentry1", "mapid", "msmod_reservemapping");
                break;
            case "rulenumber":
                showForm(row, "ruleentry", "ruleid", "msmod_release_rule");
                break;
            case "recordid":
                showForm(row, "entryentity", "recordid", "msmod_reserve_record");
                break;
            case "recordid1":
                showForm(row, "matchentry", "recordid1", "msmod_reserve_record");
                break;
            default:
                break;
        }
    }

    private void showForm(int row, String entryName, String idName, String formName) {
        // The primary key comes from the clicked row of the given entry; despite the variable's
        // name, it serves all four target forms.
        long mapId = this.getModel().getEntryRowEntity(entryName, row).getLong(idName);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formName);
        // Opens in a new main tab in VIEW status, so the referenced mapping, rule or record is
        // shown but not editable from here.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(mapId);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the bill-object field reacts; the combo is cleared first and then
        // rebuilt for the new bill type.
        String key = e.getProperty().getName();
        switch (key) {
            case BILLOBJECT:
                clearBillOp();
                updateBillOp();
                break;
            default:
                break;
        }
    }

    private void clearBillOp() {
        IDataModel model = this.getModel();
        // Clearing the value before the items ensures an operation key chosen for the previous
        // bill type does not stay selected.
        model.setValue(BILLOPERATION, null);
        ComboEdit comboEdit = (ComboEdit) this.getControl(BILLOPERATION);
        comboEdit.setComboItems(null);
    }

    private void updateBillOp() {
        // When the bill object was cleared, nothing is rebuilt and the combo stays empty after
        // clearBillOp.
        DynamicObject objectType = (DynamicObject)this.getModel().getValue(BILLOBJECT);
        if (objectType != null) {
            // The bill object's primary key is the entity number string used to look up that
            // entity's operations in metadata.
            String billId = (String)objectType.getPkValue();
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(billId);
            List<ComboItem> comboItems = new ArrayList<>(16);

            for (Map<String, Object> op : ops) {
                String opTypeId = (String)op.get("type");
                // Only operations whose type is an entity operation become combo items; the rest
                // are skipped.
                if (OperationTypeCache.isEntityOperation(opTypeId)) {
                    String opKey = (String)op.get("key");
                    Map<String, String> mapLocaleString = (Map)op.get("name");
                    // The label falls back to the key alone when no localized name exists;
                    // otherwise it reads "name(key)", e.g. a name "Save" with key "save" gives
                    // "Save(save)".
                    String opName = opKey;
                    if (mapLocaleString != null) {
                        opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
                    }

                    // The item value is the operation key, which click later reads from the combo
                    // and passes to checkService as the operation.
                    ComboItem comboItem = new ComboItem(new LocaleString(opName), opKey);
                    comboItems.add(comboItem);
                }
            }

            ComboEdit comboEdit = (ComboEdit)this.getControl(BILLOPERATION);
            comboEdit.setComboItems(comboItems);
        }

    }

}
