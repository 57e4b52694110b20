/*
 * Appends chosen fields as rows of either the target-assignment entry (assignentry) or the
 * source-match entry (matchentry) of a proxy configuration form. Each item of dataList supplies
 * the field key, localized name, data type and required flag. Keys already in the entry are
 * skipped. For assignentry, the target bill's metadata is used to warn when a field that belongs
 * to an entry is added without that entry itself. Any other entryKey adds no rows.
 */
package kd.mpscmm.msbd.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.enums.TargetEntryParamTypeEnum;

public class ApiProxyCfgAddFiledHelper{

    /**
     * 增加字段到目标参数或匹配参数
     */
    public static void addParamEntry(IFormView view, String entryKey, List<Map<String, Object>> dataList) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryList = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
        MainEntityType mainEntityType = null;
        Set<String> propSet = new HashSet<>();
        Set<String> entrySet = new HashSet<>();
        // propSet holds the keys already in the entry and entrySet those whose type is Entries;
        // both are read from the rows present before this call.
        if ("assignentry".equals(entryKey)) {
            propSet = entryList.stream().map(it -> it.getString("tarbillassignfieldkey")).collect(Collectors.toSet());
            entrySet = entryList.stream()
                    .filter(it -> TargetEntryParamTypeEnum.ENTRIES.getType().equals(it.getString("tarparamtype")))
                    .map(it -> it.getString("tarbillassignfieldkey")).collect(Collectors.toSet());
            DynamicObject tarbill = (DynamicObject) model.getValue("targetbill");
            // The target bill's number names the entity type used for property lookups.
            mainEntityType = MetadataServiceHelper.getDataEntityType(tarbill.getString("number"));
        } else if("matchentry".equals(entryKey)) {
            propSet = entryList.stream().map(it -> it.getString("paramname")).collect(Collectors.toSet());
            entrySet = entryList.stream()
                    .filter(it -> TargetEntryParamTypeEnum.ENTRIES.getType().equals(it.getString("paramtype")))
                    .map(it -> it.getString("paramname")).collect(Collectors.toSet());
            DynamicObject srcbill = (DynamicObject) model.getValue("srcbill");
            mainEntityType = MetadataServiceHelper.getDataEntityType(srcbill.getString("number"));
        }
        for (Map<String, Object> data : dataList) {
            String filedKey = (String) data.get("full_number");
            // propSet is not updated inside the loop, so a key repeated within dataList is added
            // once for each occurrence.
            if (propSet.contains(filedKey)) {
                continue;
            }
            OrmLocaleValue name = (OrmLocaleValue) data.get("name");

            if ("assignentry".equals(entryKey)) {
                // A newly added Entries field is recorded first, so its child fields later in the
                // same dataList pass the check below. A child listed before its parent triggers
                // the tip unless the parent is already in the entry.
                if (TargetEntryParamTypeEnum.ENTRIES.getType().equals(data.get("data_type"))) {
                    entrySet.add(filedKey);
                }
                IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, filedKey);
                if (property != null) {
                    //当前字段为分录字段
                    IDataEntityType parent = property.getParent();
                    if (parent instanceof EntryType) {
                        String entryName = parent.getName();
                        // A subentry's parent entry can be registered under its own name or as
                        // parentEntry.subEntry; either form satisfies the check.
                        String subEntryName = parent.getParent().getName() + "." + entryName;
                        //当前选中分录类字段的上级字段没有添加进来
                        if (!entrySet.contains(entryName) && !entrySet.contains(subEntryName)) {
                            // The tip does not stop the row from being added.
                            view.showTipNotification(ResManager.loadKDString("请选择上级属性%s。", "ApiProxyCfgEditplugin_0",
                                    "mpscmm-msbd-scmcapi", new Object[]{entryName}));
                        }
                    }
                }
                int rowIndex = model.createNewEntryRow("assignentry");
                model.setValue("tarbillassignfield", filedKey, rowIndex);
                model.setValue("tarbillassignfieldkey", filedKey, rowIndex);
                model.setValue("tarparamname", filedKey, rowIndex);
                // The description takes the name's locale value, while the field, field key and
                // parameter name all use the full key.
                model.setValue("tarparamdescription", name.getLocaleValue(), rowIndex);
                model.setValue("tarparamtype", data.get("data_type"), rowIndex);
                model.setValue("tarismustinput", data.get("required"), rowIndex);
            }else if("matchentry".equals(entryKey)){
                // Match rows get no parent-entry check.
                int rowIndex = model.createNewEntryRow("matchentry");
                model.setValue("srcbillmatchfield", filedKey, rowIndex);
                model.setValue("srcbillmatchfieldkey", filedKey, rowIndex);
                model.setValue("paramname", filedKey, rowIndex);
                model.setValue("paramdescription", name.getLocaleValue(), rowIndex);
                model.setValue("paramtype", data.get("data_type"), rowIndex);
                model.setValue("ismustinput", data.get("required"), rowIndex);
            }
        }
    }
}
