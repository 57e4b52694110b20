/*
 * Guards the import of a change model from JSON data: beforeImportData cancels the row unless it
 * is a JSON object that carries an export digest, its source bill is on the change whitelist, and
 * a SHA-256 digest recomputed over the data matches that digest. getChangeModelInfo rebuilds a
 * fixed-shape ChangeModelInfo from the JSON, using format4ImportAndApi and format4Api to resolve
 * each referenced bill to one key value, and calculateObjectSHA hashes the Java-serialized bytes
 * of that object. Once the digest matches, clearEntryId edits the same JSON in place and nulls
 * entry ids that do not line up with the stored model's rows. Models whose change type is the
 * revise type are refused as the last step.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelBillTypeEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelLanguageInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelMappingEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelPluginEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelReviseEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeModelValidEntryInfo;

/**
 * Keeps no instance state; the only field is the shared logger.
 */
public class ChangeModelImportPlugin extends AbstractBasePlugIn {
    /**
     * Used only by calculateObjectSHA to record failures while computing the digest.
     */
    private static final Log log = LogFactory.getLog(ChangeModelImportPlugin.class);

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Only delegates to the base class; no import setup is added here.
        super.initImportData(e);
    }

    /**
     * Each failing check cancels the row, adds a message, turns off after-import handling and
     * returns at once. The order matters because the digest is checked on the JSON as received,
     * before clearEntryId changes it.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Any other source shape drops to the end of the method and is refused with the
        // unsupported-import-mode message.
        if (e.getSourceData() instanceof JSONObject) {
            JSONObject ChangeModel = (JSONObject) e.getSourceData();
            if (ChangeModel == null) {
                e.setCancel(true);
                e.setFireAfterImportData(false);
                return;
            }
            // The exported digest must be a String under hashcode; a missing or empty value is
            // handled like edited or non-exported data.
            String hashCode = (String) e.getSourceData().get("hashcode");
            if (StringUtils.isEmpty(hashCode)) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("数据已被修改或不是导出的，不允许导入。", "ChangeModelImportPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                e.setFireAfterImportData(false);
                return;
            }
            String srcBillNumber = null;
            // A nested JSON object is re-parsed and tagged. A JSON array yields a map with no
            // number key, so the whitelist check below is skipped for it.
            Map<?, ?> srcBill = format4ImportAndApi(ChangeModel.get("srcbill"));
            if (srcBill != null) {
                srcBillNumber = (String) srcBill.get("number");
            }
            if (StringUtils.isNotEmpty(srcBillNumber)) {
                // The value read from the number key serves both as the id filter for the entity
                // metadata lookup and as the changebill value in the whitelist query.
                QFilter srcBillFilter = new QFilter("id", "=", srcBillNumber);
                DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "number,name", new QFilter[]{srcBillFilter});
                String entryName = "";
                // The entity name only fills in the message; when no entity is found, the generic
                // wording is used instead.
                if (entityObj != null) {
                    entryName = entityObj.getString("name");
                }
                // Only whitelist-type records for this bill count, and finding none cancels the
                // import.
                QFilter listQFilter1 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                QFilter listQFilter2 = new QFilter("changebill", "=", srcBillNumber);
                Map<Object, DynamicObject> listMap = BusinessDataServiceHelper.loadFromCache("msbd_changewhitelist", "changebill", new QFilter[]{listQFilter1, listQFilter2});
                if (listMap == null || listMap.isEmpty()) {
                    e.setCancel(true);
                    if (StringUtils.isNotEmpty(entryName)) {
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("变更单据“%1$s”需要设置变更白名单，才可以维护变更方案。", "ChangeModelImportPlugin_3", "mpscmm-msbd-changemodel", new Object[0]), new Object[]{entryName}));
                    } else {
                        e.addCancelMessage(0, 0, ResManager.loadKDString("变更单据需要设置变更白名单，才可以维护变更方案。", "ChangeModelImportPlugin_4", "mpscmm-msbd-changemodel", new Object[0]));
                    }
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            // The digest is recomputed from a ChangeModelInfo rebuilt from the raw JSON. This must
            // run before clearEntryId, because entry ids are part of that object and nulling them
            // first would change the digest.
            ChangeModelInfo changeModelInfo = getChangeModelInfo(ChangeModel);
            String reHashCode = calculateObjectSHA(changeModelInfo);
            // When digest computation fails, calculateObjectSHA returns an empty builder, which
            // cannot equal the non-empty hashCode checked above, so the row is refused.
            if (!hashCode.equals(reHashCode)) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("数据已被修改或不是导出的，不允许导入。", "ChangeModelImportPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                e.setFireAfterImportData(false);
                return;
            }
            // Entry ids are reconciled only when the model id is a Long and a stored model with
            // that id exists; otherwise the JSON ids pass through unchanged.
            if (ChangeModel.get("id") instanceof Long) {
                QFilter filter = new QFilter("id", "=", ChangeModel.get("id"));
                // Only the ids of the five entry collections are loaded, since clearEntryId
                // compares nothing else.
                DynamicObject changeModelData = BusinessDataServiceHelper.loadSingleFromCache("plat_changemodel", "id,billtypeentity.id,mappingentity.id,revisefields.id,validentity.id,pluginentity.id", new QFilter[]{filter});
                if (changeModelData != null) {
                    // Bill type, mapping and revise rows keep only ids that match an existing row.
                    // Validation and plugin rows have their ids cleared only when the stored model
                    // has no rows of that kind.
                    clearEntryId(changeModelData, "billtypeentity", ChangeModel, Boolean.FALSE);
                    clearEntryId(changeModelData, "mappingentity", ChangeModel, Boolean.FALSE);
                    clearEntryId(changeModelData, "revisefields", ChangeModel, Boolean.FALSE);
                    clearEntryId(changeModelData, "validentity", ChangeModel, Boolean.TRUE);
                    clearEntryId(changeModelData, "pluginentity", ChangeModel, Boolean.TRUE);
                }
            }
            /*
             ** 不允许导入变更方式为更正的变更方案。
             */
            Map<String, Object> sourceData = e.getSourceData();
            // This check runs last, so a revise-type model is refused only after the digest has
            // matched. It sets a replacing cancel message instead of adding one.
            if (sourceData != null && !sourceData.isEmpty()) {
                String changeType = (String) sourceData.get("changetype");
                if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                    String errorMsg = String.format(ResManager.loadKDString("系统不支持导入变更方式为更正的变更方案，请修改变更方式后导入。", "MSBD-D-518603", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancelMessage(errorMsg);
                    e.setCancel(true);
                }
            }
            return;
        }
        e.setCancel(true);
        // Reached for any source data that is not a JSON object.
        e.addCancelMessage(0, 0, ResManager.loadKDString("变更方案暂不支持当前导入方式。", "ChangeModelImportPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
        e.setFireAfterImportData(false);
    }

    /**
     * Nothing runs after import; beforeImportData is the only gate.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
    }

    /**
     * Java-serializes obj and returns its SHA-256 digest as 64 lowercase hex characters, two per
     * byte of the 32-byte digest. The result depends on the serialized form of ChangeModelInfo and
     * its entry classes, including field values, list order and class descriptors. Changing those
     * classes therefore changes the digest, and data hashed before the change will no longer
     * match. Any exception is logged and an empty string is returned.
     */
    private String calculateObjectSHA(Object obj) {
        StringBuilder hexString = new StringBuilder();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.flush();
            byte[] data = baos.toByteArray();
            oos.close();
            baos.close();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);

            for (byte b : digest) {
                // %02x renders each byte unsigned with a leading zero, so a byte of -1 becomes ff
                // and 10 becomes 0a.
                hexString.append(String.format("%02x", b));
            }
        } catch (Exception ex) {
            log.error("ChangeModelImportPlugin : calculateObjectSHA error : " + ex.getMessage());
        }

        return hexString.toString();
    }

    /**
     * Normalizes a reference value into a Map. JSON objects are re-parsed from their text and
     * tagged, and other Maps are tagged in place. JSON arrays are wrapped as a list under the key
     * sourceData with no importprop. Anything else, including null, yields null.
     */
    private Map<?, ?> format4ImportAndApi(Object sourceData) {
        if (sourceData instanceof JSONObject) {
            return format4Api(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
        }
        if (sourceData instanceof Map) {
            return format4Api((Map) sourceData);
        }
        if (sourceData instanceof JSONArray) {
            // Elements go into a new list one by one. The resulting map carries no importprop, so
            // callers resolving a key value get null for arrays.
            List list = new ArrayList<>(((JSONArray) sourceData).size());
            Map<Object, Object> propMap = new HashMap<>(((JSONArray) sourceData).size());
            JSONArray sourceArray = (JSONArray) sourceData;
            for (int i = 0; i < sourceArray.size(); i++) {
                Object obj1 = sourceArray.toArray()[i];
                list.add(obj1);
            }
            propMap.put("sourceData", list);
            return propMap;
        }
        return null;
    }

    /**
     * Tags a map with importprop, naming the key that identifies the referenced record, unless a
     * tag is already set. Each later hit overwrites the earlier one, so precedence runs phone,
     * operatorname, operatornumber, id, number. For example, a map with number X and id 5 gets
     * importprop id. A map with none of these keys stays untagged, and null is returned as null.
     */
    private static Map<String, Object> format4Api(Map sourceData) {
        if (sourceData != null && sourceData.get("importprop") == null) {
            if (sourceData.get("number") != null) {
                sourceData.put("importprop", "number");
            }
            if (sourceData.get("id") != null) {
                sourceData.put("importprop", "id");
            }
            if (sourceData.get("operatornumber") != null) {
                sourceData.put("importprop", "operatornumber");
            }
            if (sourceData.get("operatorname") != null) {
                sourceData.put("importprop", "operatorname");
            }
            if (sourceData.get("phone") != null) {
                sourceData.put("importprop", "phone");
            }
            return sourceData;
        }
        return sourceData;
    }

    /*
     ** 生成变更模型信息
     */
    private ChangeModelInfo getChangeModelInfo(JSONObject changeModel) {
        // Fields are set in a fixed order, and most missing strings become empty strings, so an
        // absent optional key and an empty value produce the same object and the same digest.
        ChangeModelInfo changeModelInfo = new ChangeModelInfo();
        String changeModelId = null;
        // The id is kept as text whatever its JSON type, so a numeric id and a string id with the
        // same digits hash alike.
        if (changeModel.get("id") != null) {
            changeModelId = changeModel.get("id").toString();
        }
        changeModelInfo.setId(changeModelId);
        String number = StringUtils.defaultString((String) changeModel.get("number"));
        changeModelInfo.setNumber(number);
        // Names always form three entries in the order en_US, zh_CN, zh_TW, with empty strings for
        // missing languages, so the list's size and order are fixed for hashing. Other languages
        // in the map are ignored.
        Map<?, ?> nameMap = (Map) changeModel.get("mul_name");
        if (nameMap != null) {
            List<ChangeModelLanguageInfo> nameList = new ArrayList<>(8);
            String enValue = (String) nameMap.get("en_US");
            String cnValue = (String) nameMap.get("zh_CN");
            String twValue = (String) nameMap.get("zh_TW");
            ChangeModelLanguageInfo nameInfo_en = new ChangeModelLanguageInfo("en_US", StringUtils.defaultString(enValue));
            ChangeModelLanguageInfo nameInfo_cn = new ChangeModelLanguageInfo("zh_CN", StringUtils.defaultString(cnValue));
            ChangeModelLanguageInfo nameInfo_tw = new ChangeModelLanguageInfo("zh_TW", StringUtils.defaultString(twValue));
            nameList.add(nameInfo_en);
            nameList.add(nameInfo_cn);
            nameList.add(nameInfo_tw);
            changeModelInfo.setMulNameList(nameList);
        } else {
            List<ChangeModelLanguageInfo> nameList = new ArrayList<>(8);
            ChangeModelLanguageInfo nameInfo_en = new ChangeModelLanguageInfo("en_US", "");
            ChangeModelLanguageInfo nameInfo_cn = new ChangeModelLanguageInfo("zh_CN", "");
            ChangeModelLanguageInfo nameInfo_tw = new ChangeModelLanguageInfo("zh_TW", "");
            nameList.add(nameInfo_en);
            nameList.add(nameInfo_cn);
            nameList.add(nameInfo_tw);
            changeModelInfo.setMulNameList(nameList);
        }
        String changeType = StringUtils.defaultString((String) changeModel.get("changetype"));
        changeModelInfo.setChangeType(changeType);
        String srcBillNumber = null;
        Map<?, ?> srcBill = format4ImportAndApi(changeModel.get("srcbill"));
        // The reference resolves to the value under the key that importprop names. For example,
        // srcbill with number A and id 7 yields 7, while an array or a map with no identifying key
        // yields null.
        if (srcBill != null && srcBill.get("importprop") != null) {
            srcBillNumber = Objects.toString(srcBill.get(srcBill.get("importprop")), null);
        }
        changeModelInfo.setSrcBillNumber(srcBillNumber);
        String xBillNumber = null;
        Map<?, ?> xBill = format4ImportAndApi(changeModel.get("xbill"));
        if (xBill != null && xBill.get("importprop") != null) {
            xBillNumber = Objects.toString(xBill.get(xBill.get("importprop")), null);
        }
        changeModelInfo.setxBillNumber(xBillNumber);
        String batchXBillNumber = null;
        Map<?, ?> batchXBill = format4ImportAndApi(changeModel.get("batchxbill"));
        if (batchXBill != null && batchXBill.get("importprop") != null) {
            batchXBillNumber = Objects.toString(batchXBill.get(batchXBill.get("importprop")), null);
        }
        changeModelInfo.setBatchXBillNumber(batchXBillNumber);
        String xBillLogNumber = null;
        Map<?, ?> xBillLog = format4ImportAndApi(changeModel.get("xbilllog"));
        if (xBillLog != null && xBillLog.get("importprop") != null) {
            xBillLogNumber = Objects.toString(xBillLog.get(xBillLog.get("importprop")), null);
        }
        changeModelInfo.setxBillLogNumber(xBillLogNumber);
        // Unlike most strings here, updatetype and enable stay null when absent rather than
        // becoming empty.
        String updateType = (String) changeModel.get("updatetype");
        changeModelInfo.setUpdateType(updateType);
        String validOpType = (String) changeModel.get("validoptype");
        // Operation types are wrapped in commas, so a value of a,b is stored as ,a,b, and one
        // already wrapped is unchanged. Null or empty stays as is.
        if (StringUtils.isNotEmpty(validOpType)) {
            if (!validOpType.startsWith(",")) {
                validOpType = "," + validOpType;
            }
            if (!validOpType.endsWith(",")) {
                validOpType = validOpType + ",";
            }
        }
        changeModelInfo.setValidOpType(validOpType);
        String enable = (String) changeModel.get("enable");
        changeModelInfo.setEnable(enable);
        // rowcancel must be a JSON boolean or absent, because the value is cast straight to
        // Boolean.
        Boolean rowCancel = (Boolean) changeModel.get("rowcancel");
        changeModelInfo.setRowCancel(rowCancel);

        /*
         ** 单据变更类型映射
         */
        List<ChangeModelBillTypeEntryInfo> billTypeEntryList = new ArrayList<>(8);
        // Each entry array must be present in the JSON and hold JSON objects, since elements are
        // cast directly. Rows keep their JSON order, which becomes part of the digest.
        JSONArray billTypeEntrys = changeModel.getJSONArray("billtypeentity");
        billTypeEntrys.forEach(entry -> {
            JSONObject jsonEntry = (JSONObject) entry;
            String entryId = null;
            if (jsonEntry.get("id") != null) {
                entryId = jsonEntry.get("id").toString();
            }
            String srcBillTypeNumber = null;
            Map<?, ?> srcBillType = format4ImportAndApi(jsonEntry.get("srcbilltype"));
            if (srcBillType != null && srcBillType.get("importprop") != null) {
                srcBillTypeNumber = Objects.toString(srcBillType.get(srcBillType.get("importprop")), null);
            }
            String xBillTypeNumber = null;
            Map<?, ?> xBillType = format4ImportAndApi(jsonEntry.get("xbilltype"));
            if (xBillType != null && xBillType.get("importprop") != null) {
                xBillTypeNumber = Objects.toString(xBillType.get(xBillType.get("importprop")), null);
            }
            // Bill type references resolve the same way as the header bills, through importprop.
            String pushType = jsonEntry.getString("pushtype");
            ChangeModelBillTypeEntryInfo changeModelBillTypeEntryInfo = new ChangeModelBillTypeEntryInfo(entryId, srcBillTypeNumber, xBillTypeNumber, pushType);
            billTypeEntryList.add(changeModelBillTypeEntryInfo);
        });
        changeModelInfo.setBillTypeEntityList(billTypeEntryList);

        /*
         ** 字段映射
         */
        List<ChangeModelMappingEntryInfo> mappingEntryList = new ArrayList<>(8);
        JSONArray mappingEntrys = changeModel.getJSONArray("mappingentity");
        mappingEntrys.forEach(entry -> {
            JSONObject jsonEntry = (JSONObject) entry;
            String entryId = null;
            if (jsonEntry.get("id") != null) {
                entryId = jsonEntry.get("id").toString();
            }
            String targetField = StringUtils.defaultString(jsonEntry.getString("targetfield"));
            String targetFieldName = StringUtils.defaultString(jsonEntry.getString("targetfieldname"));
            String sourceField = StringUtils.defaultString(jsonEntry.getString("sourcefield"));
            String sourceFieldName = StringUtils.defaultString(jsonEntry.getString("sourcefieldname"));
            // The flags stay null when a key is absent instead of defaulting to false, so absent
            // and false hash differently.
            Boolean canEnable = jsonEntry.getBoolean("canenable");
            Boolean canWriteBack = jsonEntry.getBoolean("canwriteback");
            Boolean canLog = jsonEntry.getBoolean("canlog");
            ChangeModelMappingEntryInfo mappingEntryInfo = new ChangeModelMappingEntryInfo(entryId, targetField, targetFieldName, sourceField, sourceFieldName, canEnable, canWriteBack, canLog);
            mappingEntryList.add(mappingEntryInfo);
        });
        changeModelInfo.setMappingEntityList(mappingEntryList);

        /*
         ** 更正字段
         */
        List<ChangeModelReviseEntryInfo> reviseEntityList = new ArrayList<>(8);
        JSONArray reviseEntrys = changeModel.getJSONArray("revisefields");
        reviseEntrys.forEach(entry -> {
            JSONObject jsonEntry = (JSONObject) entry;
            String entryId = null;
            if (jsonEntry.get("id") != null) {
                entryId = jsonEntry.get("id").toString();
            }
            String reviseField = StringUtils.defaultString(jsonEntry.getString("revisefield"));
            Boolean canRevise = jsonEntry.getBoolean("canrevise");
            Boolean canReviseLog = jsonEntry.getBoolean("canreviselog");
            ChangeModelReviseEntryInfo reviseEntityInfo = new ChangeModelReviseEntryInfo(entryId, reviseField, canRevise, canReviseLog);
            reviseEntityList.add(reviseEntityInfo);
        });
        changeModelInfo.setReviseEntityList(reviseEntityList);

        /*
         ** 范围条件设置
         */
        Map<?, ?> mulAreaConditionDescMap = (Map) changeModel.get("mul_areaconditiondesc");
        if (mulAreaConditionDescMap != null) {
            List<ChangeModelLanguageInfo> mulAreaConditionDescList = new ArrayList<>(8);
            String enValue = (String) mulAreaConditionDescMap.get("en_US");
            String cnValue = (String) mulAreaConditionDescMap.get("zh_CN");
            String twValue = (String) mulAreaConditionDescMap.get("zh_TW");
            ChangeModelLanguageInfo mulAreaCondition_en = new ChangeModelLanguageInfo("en_US", StringUtils.defaultString(enValue));
            ChangeModelLanguageInfo mulAreaCondition_cn = new ChangeModelLanguageInfo("zh_CN", StringUtils.defaultString(cnValue));
            ChangeModelLanguageInfo mulAreaCondition_tw = new ChangeModelLanguageInfo("zh_TW", StringUtils.defaultString(twValue));
            mulAreaConditionDescList.add(mulAreaCondition_en);
            mulAreaConditionDescList.add(mulAreaCondition_cn);
            mulAreaConditionDescList.add(mulAreaCondition_tw);
            changeModelInfo.setMulAreaConditionDescList(mulAreaConditionDescList);
        } else {
            List<ChangeModelLanguageInfo> mulAreaConditionDescList = new ArrayList<>(8);
            ChangeModelLanguageInfo mulAreaCondition_en = new ChangeModelLanguageInfo("en_US", "");
            ChangeModelLanguageInfo mulAreaCondition_cn = new ChangeModelLanguageInfo("zh_CN", "");
            ChangeModelLanguageInfo mulAreaCondition_tw = new ChangeModelLanguageInfo("zh_TW", "");
            mulAreaConditionDescList.add(mulAreaCondition_en);
            mulAreaConditionDescList.add(mulAreaCondition_cn);
            mulAreaConditionDescList.add(mulAreaCondition_tw);
            changeModelInfo.setMulAreaConditionDescList(mulAreaConditionDescList);
        }
        // Condition JSON and its tag are hashed as raw strings, so any whitespace or key-order
        // change in them breaks the digest match.
        String areaConditionJson = StringUtils.defaultString((String) changeModel.get("areaconditionjson"));
        changeModelInfo.setAreaConditionJson(areaConditionJson);
        String areaConditionJsonTag = StringUtils.defaultString((String) changeModel.get("areaconditionjson_tag"));
        changeModelInfo.setAreaConditionJsonTag(areaConditionJsonTag);

        /*
         ** 校验设置
         */
        List<ChangeModelValidEntryInfo> validEntityList = new ArrayList<>(8);
        JSONArray validEntrys = changeModel.getJSONArray("validentity");
        validEntrys.forEach(entry -> {
            JSONObject jsonEntry = (JSONObject) entry;
            String entryId = null;
            if (jsonEntry.get("id") != null) {
                entryId = jsonEntry.get("id").toString();
            }
            Boolean isEnable = jsonEntry.getBoolean("isenable");
            String desc = StringUtils.defaultString(jsonEntry.getString("desc"));
            String validConditionJson = StringUtils.defaultString(jsonEntry.getString("validconditionjson"));
            String validConditionJsonTag = StringUtils.defaultString(jsonEntry.getString("validconditionjson_tag"));
            ChangeModelValidEntryInfo validEntityInfo = new ChangeModelValidEntryInfo(entryId, isEnable, desc, validConditionJson, validConditionJsonTag);
            validEntityList.add(validEntityInfo);
        });
        changeModelInfo.setValidEntityList(validEntityList);

        /*
         ** 附加插件
         */
        List<ChangeModelPluginEntryInfo> pluginEntityList = new ArrayList<>(8);
        JSONArray pluginEntrys = changeModel.getJSONArray("pluginentity");
        pluginEntrys.forEach(entry -> {
            JSONObject jsonEntry = (JSONObject) entry;
            String entryId = null;
            if (jsonEntry.get("id") != null) {
                entryId = jsonEntry.get("id").toString();
            }
            Boolean pluginEnable = jsonEntry.getBoolean("pluginenable");
            String pluginType = StringUtils.defaultString(jsonEntry.getString("plugintype"));
            String className = StringUtils.defaultString(jsonEntry.getString("classname"));
            String pluginJson = StringUtils.defaultString(jsonEntry.getString("pluginjson"));
            ChangeModelPluginEntryInfo pluginEntityInfo = new ChangeModelPluginEntryInfo(entryId, pluginEnable, pluginType, className, pluginJson);
            pluginEntityList.add(pluginEntityInfo);
        });
        changeModelInfo.setPluginEntityList(pluginEntityList);

        /*
         ** 自定义参数
         */
        String customParameter = StringUtils.defaultString((String) changeModel.get("customparameter"));
        changeModelInfo.setCustomParameter(customParameter);
        String customParameterTag = StringUtils.defaultString((String) changeModel.get("customparameter_tag"));
        changeModelInfo.setCustomParameterTag(customParameterTag);

        return changeModelInfo;
    }

    /*
     ** 将导入数据中与现有分录不匹配的ID置空。
     */
    private void clearEntryId(DynamicObject changeModelData, String entryKey, JSONObject changeModel, Boolean allClear) {
        // Edits the imported JSON rows in place. With allClear false, any row whose id is missing
        // or not among the stored entry's primary keys gets a null id; for example, stored ids 1
        // and 2 with imported ids 2 and 9 keep 2 and null out 9. With allClear true, every row's
        // id is nulled only when the stored entry has no rows; otherwise all imported ids are
        // kept.
        DynamicObjectCollection entryCollection = changeModelData.getDynamicObjectCollection(entryKey);
        // Primary keys are compared as text because JSON ids may arrive as numbers or strings.
        List<String> entryIdList = entryCollection.stream().map((dym) -> {
            return dym.getPkValue().toString();
        }).collect(Collectors.toList());
        JSONArray entrys = changeModel.getJSONArray(entryKey);
        if (!allClear) {
            entrys.forEach(entry -> {
                JSONObject jsonEntry = (JSONObject) entry;
                String entryId = "";
                if (jsonEntry.get("id") != null) {
                    entryId = jsonEntry.get("id").toString();
                }
                // A row whose id text matches no stored key is detached from existing data by
                // writing an explicit null id.
                if (!entryIdList.contains(entryId)) {
                    jsonEntry.put("id", null);
                }
            });
        } else {
            if (entryIdList == null || entryIdList.isEmpty()) {
                entrys.forEach(entry -> {
                    JSONObject jsonEntry = (JSONObject) entry;
                    jsonEntry.put("id", null);
                });
            }
        }
    }
}
