/*
 * Records what changed between a source bill and its business change bill by walking both object
 * trees level by level along the field tree built by the base class. Header fields are compared
 * directly. Entry rows are handled by the change-type value stored in each change row, whose field
 * name is found through entryAndOp by entry type name. Child rows are paired by key: source rows
 * by primary key, change rows by their source-id field or their own id. Each pair is compared
 * recursively, and every difference goes into the inherited resultMap.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.business.service.IXBillChangeService;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 *  @Desc: 比较源单与业务变更单的差异，生成变更日志
 */
public class ChangeBillComparator extends AbstractBillComparator{

    /**
     * Maps an entry type name to its settings; only the ENTRY_CHANGETYPE and ENTRY_SRCID field
     * names are read here.
     */
    private Map<String, Map<String, String>> entryAndOp;

    public ChangeBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields
            , Map<String, Map<String, String>> entryAndOp){
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        this.entryAndOp = entryAndOp;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                     Object parentId) {
        // Passes null bills, so control-field lookups in this form get no bill.
        return this.compareDiff(levelFields,srcDyn,changeDyn,parentId, null,null);
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                     Object parentId, DynamicObject srcBill, DynamicObject xBill){

        // A null changeDyn also ends here, so a source row with no matching change row is never
        // logged, and returning false keeps it from counting as a changed child.
        if(CommonUtils.isNull(levelFields) || changeDyn == null || this.entryAndOp==null) {
            return false;
        }

        DynamicObjectType dynType = changeDyn.getDynamicObjectType();
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);

        // 如果是分录
        if(changeDyn.getDataEntityType() instanceof EntryType){

            // An entry row whose type has no settings, or whose change-type field name is blank,
            // adds no log entries at this level, but its children are still walked below.
            if(this.entryAndOp.size() > 0 && this.entryAndOp.get(changeDyn.getDataEntityType().getName()) != null) {

                String entryKey = changeDyn.getDataEntityType().getName();
                String entryChangeType = this.entryAndOp.get(changeDyn.getDataEntityType().getName()).get(IXBillChangeService.ENTRY_CHANGETYPE);

                if(StringUtils.isNotBlank(entryChangeType)) {

                    // 变更类型 = 变更，比较字段差异后写入日志
                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeDyn.getString(entryChangeType))
                            && srcDyn != null) {

                        // 变更的字段
                        String rowid = srcDyn.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            // Only fields that XBillLogHelper.compareField reports as unequal are
                            // logged, with both values rendered for display through the control
                            // field found from the bill and the row.
                            if (!XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field))) {

                                // 查找控制类型
                                DynamicObject newControlField = XBillLogHelper.getControlField(dynType.getProperty(field),xBill,changeDyn);
                                DynamicObject srcControlField = XBillLogHelper.getControlField(dynType.getProperty(field),srcBill,srcDyn);

                                // 获取旧值
                                String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field),srcControlField);
                                // 获取新值
                                String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field),newControlField);

                                oldValue = XlogHelper.subStringValue(oldValue);
                                newValue = XlogHelper.subStringValue(newValue);

                                LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, newValue
                                        , ChangeTypeEnum.UPDATE.getValue());
                                // Keys join the row pk and the field name with no separator, so
                                // row 1001 and field qty give "1001qty".
                                curDiffMap.put(rowid + field, oldLog);
                            }
                        }
                    }

                    //变更类型 = 退出变更，两边都有
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeDyn.getString(entryChangeType))
                            && srcDyn != null) {

                        String rowid = srcDyn.getPkValue().toString();
                        // A cancelled row logs every listed field with its old value and no new
                        // value, whether or not that value differs.
                        for (String field : levelFields.getFields()) {

                            // 查找控制类型
                            DynamicObject srcControlField = XBillLogHelper.getControlField(dynType.getProperty(field),srcBill,srcDyn);
                            // 获取旧值
                            String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field),srcControlField);
                            oldValue = XlogHelper.subStringValue(oldValue);

                            LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, null
                                    , ChangeTypeEnum.CANCEL.getValue());
                            curDiffMap.put(rowid + field, oldLog);
                        }
                    }

                    //变更类型 = 新增变更，srcdyn为null,只要changeDyn字段不为空，都记录
                    if (ChangeTypeEnum.ADDNEW.getValue().equals(changeDyn.getString(entryChangeType))
                    ) {

                        // An added row has no source row, so its own pk is the row id; this may be
                        // the id generated for it while its parent paired rows.
                        String rowid = changeDyn.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            // 查找控制类型
                            DynamicObject newControlField = XBillLogHelper.getControlField(dynType.getProperty(field),xBill,changeDyn);
                            // 获取新值
                            String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field),newControlField);
                            newValue = XlogHelper.subStringValue(newValue);

                            // Blank values and the string "0" are left out, so empty or
                            // zero-valued fields on a new row are not logged.
                            if(StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                                LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, null, newValue
                                        , ChangeTypeEnum.ADDNEW.getValue());
                                curDiffMap.put(rowid + field, newLog);
                            }
                        }
                    }
                }
            }
        }else{

            //非分录 直接比较值
            for (String field : levelFields.getFields()) {

                // At header level each differing field is logged as an UPDATE, and control fields
                // are looked up on the header objects themselves with no row.
                if (!XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field))) {

                    // 查找控制类型
                    DynamicObject newControlField = XBillLogHelper.getControlField(dynType.getProperty(field),changeDyn,null);
                    DynamicObject srcControlField = XBillLogHelper.getControlField(dynType.getProperty(field),srcDyn,null);

                    // 获取旧值
                    String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field),srcControlField);
                    // 获取新值
                    String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field),newControlField);

                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);

                    LogEntryInfo oldLog = new LogEntryInfo("", parentId.toString(), "", field, oldValue, newValue
                            , ChangeTypeEnum.UPDATE.getValue());
                    // Header entries use the bare field name as key, with an empty row id and
                    // entry key.
                    curDiffMap.put(field, oldLog);
                }
            }
        }
        // 本级有变更记录
        if(curDiffMap.size() > 0){
            // curDiffMap stays limited to this level's own differences, which later decides
            // whether the placeholder row entry is needed.
            resultMap.putAll(curDiffMap);
        }

        boolean isHasSon = false;
        // 下级字段比较
        if(levelFields.getNextLeves() !=null){
            for(LevelFieldsInfo level: levelFields.getNextLeves()){


                String curEntryKey = level.getCurrentApKey();

                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(curEntryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(curEntryKey);

                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);

                // Collectors.toMap throws IllegalStateException on duplicate keys, so the source
                // rows of one entry must have distinct primary keys.
                if(srcEntry != null && srcEntry.size() > 0){
                    // pk 和分录行对应的map，方便取值
                    srcPkMap = srcEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, k -> k));
                }

                if(changeEntry != null && changeEntry.size() > 0){
                    // pk 和分录行对应的map，方便取值

                    //因为手动新增分录行fid会为0，所有需要特殊处理 避免取不到
                    Map entryOpMap = this.entryAndOp.get(changeEntry.getDynamicObjectType().getName());

                    // Without settings for the child entry type, the whole child level is skipped,
                    // source rows included.
                    if(entryOpMap == null){
                        continue;
                    }

                    // 什么字段来源于上级单据行id
                    String entrySrcId = (String)entryOpMap.get(IXBillChangeService.ENTRY_SRCID);
                    String entryChangeType = (String)entryOpMap.get(IXBillChangeService.ENTRY_CHANGETYPE);

                    for(DynamicObject entry : changeEntry){
                        // Change rows are collected only when the change-type field is named;
                        // otherwise each source row is compared against null, which yields
                        // nothing.
                        if(StringUtils.isNotBlank(entryChangeType)) {
                            String changeType = (String) entry.get(entryChangeType);
                            if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                                // 如果是新增的分录pk=0的特殊处理下
                                if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                                    // An added row with pk null or 0 gets a fresh global id, which
                                    // is also written into its "id" property, so several new rows
                                    // do not all share key 0.
                                    long id = DBServiceHelper.genGlobalLongId();
                                    entry.set("id", id);
                                    changePkMap.put(id, entry);
                                } else {
                                    changePkMap.put(entry.getPkValue(), entry);
                                }
                            } else {
                                // Other rows are keyed by their source-id field, so each lands on
                                // the same key as the source row whose pk that field holds; a
                                // later row with the same source id replaces an earlier one.
                                changePkMap.put(entry.get(entrySrcId), entry);
                            }
                        }
                    }
                }

                Set<Object> pks = new LinkedHashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());

                // Children record the source row's pk as their parent id, or the change row's pk
                // for an added row.
                Object ptId = srcDyn!= null ? srcDyn.getPkValue() : changeDyn.getPkValue();
                for(Object id : pks){
                    // Source keys come first, then keys found only in the change entry, so added
                    // rows are compared after existing ones.
                    boolean isDiff = this.compareDiff(level,srcPkMap.get(id),changePkMap.get(id),ptId, srcBill,xBill);

                    if(isDiff){
                        isHasSon = true;
                    }
                }
            }

            // 如果 子节点有修改， -》 且当前节点无字段的修改，且是分录行，则也写入日志
            if(curDiffMap.size() == 0 && isHasSon && srcDyn!= null && srcDyn.getDataEntityType() instanceof EntryType){
                // A row whose own fields are unchanged but which has changed children gets an
                // UPDATE entry with empty field and values, keyed by its pk, so the log still
                // shows that parent row.
                LogEntryInfo entryLog = new LogEntryInfo(srcDyn.getPkValue().toString(),parentId.toString(), srcDyn.getDataEntityType().getName(),
                        "" ,"" ,"", ChangeTypeEnum.UPDATE.getValue());
                resultMap.put(srcDyn.getPkValue().toString(), entryLog);
            }
        }

        // True tells the caller that this object or one of its descendants produced a log entry.
        if(curDiffMap.size() > 0 || isHasSon ){
            return true;
        }

        return false;
    }
}
