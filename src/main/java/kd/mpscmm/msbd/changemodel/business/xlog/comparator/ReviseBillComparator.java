/*
 * Records the differences between a source bill and its revision by walking both object trees
 * along the field tree, pairing rows only by primary key. When a row exists on both sides, each
 * unequal field is logged as an UPDATE. A row found only in the revision logs its non-empty values
 * as ADDNEW, and a row found only in the source logs all its values as CANCEL. Child entries are
 * paired and compared recursively, and every entry goes into the inherited resultMap.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @Desc:比较源单与修订单的差异，生成变更日志
 */
public class ReviseBillComparator extends AbstractBillComparator{

    /**
     * No entry settings are taken here, since rows carry no change-type field to read.
     */
    public ReviseBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields){
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                     Object parentId) {
       // Passes null bills, so control-field lookups in this form get no bill.
       return this.compareDiff(levelFields,srcDyn,changeDyn,parentId,null,null);
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                     Object parentId, DynamicObject srcBill, DynamicObject xBill){

        // Only a null level, or a row missing on both sides, stops here; rows present on just one
        // side are logged below.
        if(CommonUtils.isNull(levelFields) || (srcDyn == null && changeDyn == null)) {
            return false;
        }

        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);

        if(srcDyn != null && changeDyn != null) {
            // Header objects get an empty entry key and row id, so their log keys are the bare
            // field names.
            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            // Field properties for both the old and the new value come from the source object's
            // type.
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();


            for (String field : levelFields.getFields()) {
                // Only fields that XBillLogHelper.compareField reports as unequal are logged; for
                // row pk 1001 and field qty the key is "1001qty".
                if (!XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field))) {
                    String oldValue;
                    String newValue;

                    // 查找控制类型
                    DynamicObject newControlField = XBillLogHelper.getControlField(dynType.getProperty(field),xBill,changeDyn);
                    DynamicObject srcControlField = XBillLogHelper.getControlField(dynType.getProperty(field),srcBill,srcDyn);

                    // 获取旧值
                    oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field),srcControlField);
                    // 获取新值
                    newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field),newControlField);
                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);
                    LogEntryInfo log = new LogEntryInfo(rowid,parentId.toString(),entryKey,field,oldValue,newValue
                            ,ChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(rowid + field,log);
                }
            }
        }else if(srcDyn == null && changeDyn != null){
            String entryKey = changeDyn.getDataEntityType() instanceof EntryType ? changeDyn.getDataEntityType().getName() : "";
            String rowid = changeDyn.getDataEntityType() instanceof EntryType ? changeDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = changeDyn.getDynamicObjectType();

            for (String field : levelFields.getFields()) {

                // 查找控制类型
                DynamicObject newControlField = XBillLogHelper.getControlField(dynType.getProperty(field),xBill,changeDyn);
                // 获取新值
                String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field),newControlField);
                newValue = XlogHelper.subStringValue(newValue);

                // Blank values and "0" are skipped, so an added row's empty or zero fields do not
                // appear.
                if(StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                    LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, null, newValue
                            , ChangeTypeEnum.ADDNEW.getValue());
                    curDiffMap.put(rowid + field, newLog);
                }
            }
        }else if(srcDyn != null) {


            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();

            // A removed row logs every listed field with its old value and a null new value.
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

        if(curDiffMap.size() > 0){
            resultMap.putAll(curDiffMap);
        }

        // 下级字段比较
        boolean isHasSon = false;
        if(levelFields.getNextLeves() !=null){
            for(LevelFieldsInfo level: levelFields.getNextLeves()){


                String entryKey = level.getCurrentApKey();

                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(entryKey);

                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);

                // Source rows are keyed by pk; when a pk repeats, the last row wins.
                if(srcEntry != null) {
                    // pk 和分录行对应的map，方便取值
                    for (DynamicObject entry : srcEntry) {
                        srcPkMap.put(entry.getPkValue(),entry);
                    }
                }
                if(changeEntry != null) {
                    // pk 和分录行对应的map，方便取值
                    for (DynamicObject entry : changeEntry) {
                        //因为手动新增分录行fid会为0，所有需要特殊处理 避免取不到
                        if(entry.getPkValue() == null || entry.getPkValue().equals(0L)){
                            // A revision row with pk null or 0 gets a fresh global id, which is
                            // written into its "id" property, so new rows do not all share key 0
                            // and are compared as additions.
                            long id = DBServiceHelper.genGlobalLongId();
                            entry.set("id", id);
                            changePkMap.put(id, entry);
                        }else{
                            changePkMap.put(entry.getPkValue(), entry);
                        }
                    }
                }

                // Source keys come first, then keys found only in the revision, so each key is
                // compared once against whatever row each side holds, which may be null.
                Set<Object> pks = new LinkedHashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());

                // Children record the source row's pk as their parent, or the revision row's pk
                // when only that row exists.
                Object ptId = srcDyn == null ? changeDyn.getPkValue() : srcDyn.getPkValue();
                for(Object id : pks){
                    boolean isDiff = this.compareDiff(level,srcPkMap.get(id),changePkMap.get(id),ptId,srcBill, xBill);
                    if(isDiff){
                        isHasSon = true;
                    }
                }
            }

            // 如果 子节点有修改， -》 且当前节点无字段的修改，且是分录行，则也写入日志
            if(curDiffMap.size() == 0 && isHasSon && srcDyn!= null && srcDyn.getDataEntityType() instanceof EntryType){
                // A source row with unchanged fields but changed children still gets an UPDATE
                // entry, with empty field and values, keyed by its pk.
                LogEntryInfo entryLog = new LogEntryInfo(srcDyn.getPkValue().toString(),parentId.toString(), srcDyn.getDataEntityType().getName(),
                        "" ,"" ,"", ChangeTypeEnum.UPDATE.getValue());
                resultMap.put(srcDyn.getPkValue().toString(), entryLog);
            }
        }


        // True means this object or a descendant was logged, which lets the parent add its
        // placeholder entry.
        if(curDiffMap.size() > 0 || isHasSon ){
            return true;
        }

        return false;
    }
}
