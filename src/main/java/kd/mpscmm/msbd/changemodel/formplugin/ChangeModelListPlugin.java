/*
 * Before the list's export operations run, this recomputes a SHA-256 fingerprint for each selected
 * change model and saves it into the model's "hashcode" field. beforeDoOperation collects the
 * selected primary keys and loads the models of "plat_changemodel" from cache. It copies each
 * model's header fields and its five entry collections into a ChangeModelInfo and passes that to
 * calculateObjectSHA, which Java-serializes the object and digests the bytes. All updated models
 * are saved in one batch before the export continues. An empty selection cancels the export with a
 * tip, and other operation keys pass through untouched.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelBillTypeEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelLanguageInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelMappingEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelPluginEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelReviseEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelValidEntryInfo;

/**
 * @desc 变更模型列表
 */
public class ChangeModelListPlugin extends AbstractListPlugin {

    /**
     * Logger used only by calculateObjectSHA to record serialization or digest failures.
     */
    private static final Log log = LogFactory.getLog(ChangeModelListPlugin.class);
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The event source is cast to AbstractOperate, and its operate key decides whether any
        // hash refresh happens.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        String entityId = op.getEntityId();

        // Only the three export keys are handled; any other key skips the switch and the operation
        // runs unchanged.
        switch (key)
        {
            case "exportlist":
            case "exportlistbyselectfields":
            case "exportlist_expt":
            {
                BillList billList = this.getControl("billlistap");
                // A null or empty selection shows a tip and cancels the export, so no hash is
                // computed or saved.
                if (billList.getSelectedRows() == null || billList.getSelectedRows().size() <= 0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ChangeModelListPlugin_0", "mpscmm-msbd-changemodel"));
                    args.setCancel(true);
                    return;
                }
                // Null rows and rows without a primary key are skipped. If none remain, the break
                // leaves the export uncancelled and nothing is refreshed.
                List<Long> idList = new ArrayList<Long>(8);
                for (ListSelectedRow listSelectedRow : billList.getSelectedRows()) {
                    if (listSelectedRow == null) {
                        continue;
                    }

                    if (listSelectedRow.getPrimaryKeyValue() == null) {
                        continue;
                    }

                    // The cast requires Long primary keys; any other key type throws
                    // ClassCastException here and aborts the operation.
                    idList.add((Long) listSelectedRow.getPrimaryKeyValue());
                }

                if (idList.isEmpty()) {
                    break;
                }

                // 查询变更模型依赖信息
                Map<Object ,DynamicObject> map = BusinessDataServiceHelper.loadFromCache(idList.toArray(), "plat_changemodel");
                // If the cache load finds no models, the export goes ahead without saving
                // anything.
                if(map == null || map.isEmpty()){
                    break;
                }

                // 刷新哈希值
                List<DynamicObject> updateData = new ArrayList<>(8);
                // Each loaded model yields exactly one updated object, and its hash depends only
                // on that model's own values, so the iteration order of the map does not matter.
                for (DynamicObject changeModel : map.values()) {
                    // 获取变更模型信息
                    ChangeModelInfo changeModelInfo = new ChangeModelInfo();

                    String changeModelId = changeModel.getPkValue().toString();
                    changeModelInfo.setId(changeModelId);

                    String number = changeModel.getString("number");
                    changeModelInfo.setNumber(number);

                    List<ChangeModelLanguageInfo> nameList = new ArrayList<>(8);
                    // Names always go in as three entries in the fixed order en_US, zh_CN, zh_TW,
                    // with null values turned into "". Java serialization keeps list order, so
                    // reordering these entries would change every stored hash.
                    OrmLocaleValue nameValues = (OrmLocaleValue)changeModel.get("mul_name");
                    ChangeModelLanguageInfo nameInfo_en = new ChangeModelLanguageInfo("en_US", StringUtils.defaultString(nameValues.getLocaleValue_en()));
                    ChangeModelLanguageInfo nameInfo_cn = new ChangeModelLanguageInfo("zh_CN", StringUtils.defaultString(nameValues.getLocaleValue_zh_CN()));
                    ChangeModelLanguageInfo nameInfo_tw = new ChangeModelLanguageInfo("zh_TW", StringUtils.defaultString(nameValues.getLocaleValue_zh_TW()));
                    nameList.add(nameInfo_en);
                    nameList.add(nameInfo_cn);
                    nameList.add(nameInfo_tw);
                    changeModelInfo.setMulNameList(nameList);

                    String changeType = changeModel.getString("changetype");
                    changeModelInfo.setChangeType(changeType);

                    // Referenced bills are captured by their number only. A missing reference
                    // leaves the number unset on the info object.
                    DynamicObject srcBill = changeModel.getDynamicObject("srcbill");
                    if (srcBill != null)
                    {
                        changeModelInfo.setSrcBillNumber(srcBill.getString("number"));
                    }

                    DynamicObject xBill = changeModel.getDynamicObject("xbill");
                    if (xBill != null)
                    {
                        changeModelInfo.setxBillNumber(xBill.getString("number"));
                    }

                    DynamicObject batchXBill = changeModel.getDynamicObject("batchxbill");
                    if (batchXBill != null)
                    {
                        changeModelInfo.setBatchXBillNumber(batchXBill.getString("number"));
                    }

                    DynamicObject xBillLog = changeModel.getDynamicObject("xbilllog");
                    if (xBillLog != null)
                    {
                        changeModelInfo.setxBillLogNumber(xBillLog.getString("number"));
                    }

                    String updateType = changeModel.getString("updatetype");
                    changeModelInfo.setUpdateType(updateType);

                    // A non-empty value is wrapped in commas so raw and normalized forms hash the
                    // same. For example, "save,submit" becomes ",save,submit,", and ",save"
                    // becomes ",save,". Null or empty values are stored as read.
                    String validOpType = changeModel.getString("validoptype");
                    if (StringUtils.isNotEmpty(validOpType))
                    {
                        if(!validOpType.startsWith(",")){
                            validOpType = "," + validOpType;
                        }
                        if(!validOpType.endsWith(",")){
                            validOpType = validOpType + ",";
                        }
                    }
                    changeModelInfo.setValidOpType(validOpType);

                    String enable = changeModel.getString("enable");
                    changeModelInfo.setEnable(enable);

                    Boolean rowCancel = changeModel.getBoolean("rowcancel");
                    changeModelInfo.setRowCancel(rowCancel);

                    List<ChangeModelBillTypeEntryInfo> billTypeEntryList = new ArrayList<>(8);
                    DynamicObjectCollection billTypeEntrys = changeModel.getDynamicObjectCollection("billtypeentity");
                    // Each entry is keyed by its own primary key string. A missing bill type
                    // becomes "" rather than null.
                    for(DynamicObject entry:billTypeEntrys){
                        String entryId = entry.getPkValue().toString();

                        DynamicObject srcBillType = entry.getDynamicObject("srcbilltype");
                        String srcBillTypeNumber = srcBillType == null?"":srcBillType.getString("number");
                        DynamicObject xBillType = entry.getDynamicObject("xbilltype");
                        String xBillTypeNumber = xBillType == null?"":xBillType.getString("number");

                        String pushType = entry.getString("pushtype");

                        ChangeModelBillTypeEntryInfo changeModelBillTypeEntryInfo = new ChangeModelBillTypeEntryInfo(entryId, srcBillTypeNumber, xBillTypeNumber, pushType);
                        billTypeEntryList.add(changeModelBillTypeEntryInfo);
                    }
                    changeModelInfo.setBillTypeEntityList(billTypeEntryList);

                    List<ChangeModelMappingEntryInfo> mappingEntryList = new ArrayList<>(8);
                    DynamicObjectCollection mappingEntrys = changeModel.getDynamicObjectCollection("mappingentity");
                    for(DynamicObject entry:mappingEntrys){
                        String entryId = entry.getPkValue().toString();
                        // Mapping text fields are defaulted to "", while the three flags are
                        // copied as read.
                        String targetField = StringUtils.defaultString(entry.getString("targetfield"));
                        String targetFieldName = StringUtils.defaultString(entry.getString("targetfieldname"));
                        String sourceField = StringUtils.defaultString(entry.getString("sourcefield"));
                        String sourceFieldName = StringUtils.defaultString(entry.getString("sourcefieldname"));
                        Boolean canEnable = entry.getBoolean("canenable");
                        Boolean canWriteBack = entry.getBoolean("canwriteback");
                        Boolean canLog = entry.getBoolean("canlog");

                        ChangeModelMappingEntryInfo mappingEntryInfo = new ChangeModelMappingEntryInfo(entryId, targetField, targetFieldName
                                , sourceField, sourceFieldName, canEnable, canWriteBack, canLog);
                        mappingEntryList.add(mappingEntryInfo);
                    }
                    changeModelInfo.setMappingEntityList(mappingEntryList);

                    List<ChangeModelReviseEntryInfo> reviseEntityList = new ArrayList<>(8);
                    DynamicObjectCollection reviseEntrys = changeModel.getDynamicObjectCollection("revisefields");
                    for(DynamicObject entry:reviseEntrys){
                        String entryId = entry.getPkValue().toString();
                        // Unlike the mapping entries, revise, valid and plugin entry strings are
                        // copied without defaulting, so a null stays null in the hashed object.
                        String reviseField = entry.getString("revisefield");
                        Boolean canRevise = entry.getBoolean("canrevise");
                        Boolean canReviseLog = entry.getBoolean("canreviselog");

                        ChangeModelReviseEntryInfo reviseEntityInfo = new ChangeModelReviseEntryInfo(entryId, reviseField, canRevise, canReviseLog);

                        reviseEntityList.add(reviseEntityInfo);
                    }
                    changeModelInfo.setReviseEntityList(reviseEntityList);

                    List<ChangeModelLanguageInfo> mulAreaConditionDescList = new ArrayList<>(8);
                    // The area-condition description uses the same three-locale, fixed-order
                    // layout as the name list.
                    OrmLocaleValue mulAreaConditionDesc = (OrmLocaleValue)changeModel.get("mul_areaconditiondesc");
                    ChangeModelLanguageInfo mulAreaCondition_en = new ChangeModelLanguageInfo("en_US", StringUtils.defaultString(mulAreaConditionDesc.getLocaleValue_en()));
                    ChangeModelLanguageInfo mulAreaCondition_cn = new ChangeModelLanguageInfo("zh_CN", StringUtils.defaultString(mulAreaConditionDesc.getLocaleValue_zh_CN()));
                    ChangeModelLanguageInfo mulAreaCondition_tw = new ChangeModelLanguageInfo("zh_TW", StringUtils.defaultString(mulAreaConditionDesc.getLocaleValue_zh_TW()));
                    mulAreaConditionDescList.add(mulAreaCondition_en);
                    mulAreaConditionDescList.add(mulAreaCondition_cn);
                    mulAreaConditionDescList.add(mulAreaCondition_tw);
                    changeModelInfo.setMulAreaConditionDescList(mulAreaConditionDescList);

                    String areaConditionJson = changeModel.getString("areaconditionjson");
                    changeModelInfo.setAreaConditionJson(areaConditionJson);

                    String areaConditionJsonTag = changeModel.getString("areaconditionjson_tag");
                    changeModelInfo.setAreaConditionJsonTag(areaConditionJsonTag);

                    List<ChangeModelValidEntryInfo> validEntityList = new ArrayList<>(8);
                    DynamicObjectCollection validEntrys = changeModel.getDynamicObjectCollection("validentity");
                    for(DynamicObject entry:validEntrys){
                        String entryId = entry.getPkValue().toString();
                        Boolean isEnable = entry.getBoolean("isenable");
                        String desc = entry.getString("desc");
                        String validConditionJson = entry.getString("validconditionjson");
                        String validConditionJsonTag = entry.getString("validconditionjson_tag");

                        ChangeModelValidEntryInfo validEntityInfo = new ChangeModelValidEntryInfo(entryId, isEnable, desc, validConditionJson, validConditionJsonTag);
                        validEntityList.add(validEntityInfo);
                    }
                    changeModelInfo.setValidEntityList(validEntityList);

                    List<ChangeModelPluginEntryInfo> pluginEntityList = new ArrayList<>(8);
                    DynamicObjectCollection pluginEntrys = changeModel.getDynamicObjectCollection("pluginentity");
                    for(DynamicObject entry:pluginEntrys){
                        String entryId = entry.getPkValue().toString();
                        Boolean pluginEnable = entry.getBoolean("pluginenable");
                        String pluginType = entry.getString("plugintype");
                        String className = entry.getString("classname");
                        String pluginJson = entry.getString("pluginjson");
                        ChangeModelPluginEntryInfo pluginEntityInfo = new ChangeModelPluginEntryInfo(entryId, pluginEnable, pluginType, className, pluginJson);
                        pluginEntityList.add(pluginEntityInfo);
                    }
                    changeModelInfo.setPluginEntityList(pluginEntityList);

                    String customParameter = changeModel.getString("customparameter");
                    changeModelInfo.setCustomParameter(customParameter);

                    String customParameterTag = changeModel.getString("customparameter_tag");
                    changeModelInfo.setCustomParameterTag(customParameterTag);

                    // 计算Hash
                    String reHashCode = calculateObjectSHA(changeModelInfo);

                    // If hashing failed, the empty string returned by calculateObjectSHA is what
                    // gets stored.
                    changeModel.set("hashcode", reHashCode);

                    // Models are collected and saved together in one batch update after the loop.
                    // Because this is still inside beforeDoOperation, the stored hashes are
                    // refreshed before the export operation proceeds.
                    updateData.add(changeModel);
                }

                // 更新哈希值
                SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));

                break;
            }
        }
    }

    /**
     * 计算对象的SHA值
     */
    private String calculateObjectSHA(Object obj) {
        // The object must be Serializable. Any exception is logged and leaves this builder empty,
        // because hex digits are appended only after the digest succeeds; on success the result is
        // 64 lowercase hex characters (32 digest bytes × 2).
        StringBuilder hexString = new StringBuilder();

        try {
            // 1. 将对象序列化为字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Flushing before toByteArray forces the ObjectOutputStream's buffered block data into
            // baos; without it the digest could miss trailing bytes.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.flush();
            byte[] data = baos.toByteArray();
            oos.close();
            baos.close();

            // 2. 获取SHA-256消息摘要实例
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // 3. 计算哈希值
            byte[] digest = md.digest(data);

            // 4. 将字节数组转换为十六进制字符串
            for (byte b : digest) {
                // For example, byte 0x0A gives "0a", and byte -1 gives "ff", so every byte
                // contributes exactly two characters.
                hexString.append(String.format("%02x", b)); // 确保两位十六进制（个位补0）
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("ChangeModelListPlugin : calculateObjectSHA error : " + e.getMessage());
        }

        return hexString.toString();
    }
}
