/*
 * Writes a validated change bill back into its source bill when the bizvalid operation ends, and
 * adds the condition validations that the change model configures for the current operation. At
 * the end of the transaction each change bill is reloaded and its source bill is loaded. The
 * source version or sub-version is raised, the source is marked changed, the allowed header fields
 * are copied, and entry and sub-entry rows are updated, removed or appended according to each
 * row's change type. All updated source bills are then saved in one call; after that, each bill's
 * change-resume record is set valid, a change log is written and the configured attachment panels
 * are copied. State shared within one call is the change model, the list of reloaded bills, the
 * source-bill map keyed by change-bill id and the attachment-panel cache.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.AttachmentsHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 业务校验插件
 */
@SdkDeprecated
public class XBillBizValidOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by all instances; records source ids, the source change status and elapsed
     * milliseconds of the write-back phases.
     */
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);
    /**
     * 准备字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The parent's preparation runs first, then the source-entity, source-id, change-number,
        // valid-status and row-cancel keys are added to the fields loaded for the operation's data
        // entities.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changebillno");
        e.getFieldKeys().add("xvalidstatus");
        e.getFieldKeys().add("rowcancel");
    }
    /**
     * 业务校验插件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // billEntityType and operateMeta come from the base plugin; without an entity type no
        // configured validations can be looked up, so no validator is added.
        if (this.billEntityType!= null) {
            String opkey = (String) this.operateMeta.get("key");
            
            // Configured condition validations are looked up by change-bill entity name and the
            // current operation key; a null or empty list adds nothing.
            List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(this.billEntityType.getName(),opkey);
            if (vallist != null && vallist.size() > 0) {
                for (int i = 0; i < vallist.size(); i++) {
                    // Each configuration gets its own ConditionValidator wrapping the validation
                    // it creates, so three configured conditions make the operation run three
                    // validators.
                    ConditionValidator XBillBizValidCV = new ConditionValidator();
                    XBillBizValidCV.setValidation(vallist.get(i).createValidate());
                    e.addValidator(XBillBizValidCV);
                }
            }
        }
    }
    /**
     * 回写&记录书写
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Write-back runs only for the bizvalid operation, at the end of its operation
        // transaction.
        if (!"bizvalid".equals(e.getOperationKey())) return;
        // Nothing to do when the operation carries no bills.
        if (CommonUtils.isNull(e.getDataEntities())) return;
        // Start time for the BizValidPerformance log lines; the header-phase and total elapsed
        // times are both measured from here.
        Long beginTime = System.currentTimeMillis();
        LOGGER.info("BizValidPerformance--BeginTime: "+new Date(beginTime));
        DynamicObject[] bills = e.getDataEntities(); // 变更单数据包
        // Attachment panel keys per form id, shared by every bill of this call so each form's
        // metadata is read at most once.
        Map<String, Set<String>> panelsMap = new HashMap<>(16);
        // The change model configured for this change-bill entity; it supplies the source entity,
        // the version rule, the entry field mapping, the log entity and the custom parameters.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(this.billEntityType.getName());
        // Source-bill entity id taken from the model's srcbill reference; when it is null every
        // bill is skipped below.
        String sourcebillentity = changeModel.getString("srcbill.id");
        // Keyed by change-bill id and filled only for bills whose source bill was found and
        // updated.
        Map<Long, DynamicObject> srcBillMap = new HashMap<>(4);
        // The reloaded change bills in operation order, used again after saving for resume
        // records, logs and attachments.
        List<DynamicObject> xbills = new ArrayList<>(4);
        for (DynamicObject bill : bills) {
            // Replaces the loop variable with a fresh load of the whole bill by primary key and
            // entity name; every later read in this method and the follow-up step uses this
            // object.
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),bill.getDynamicObjectType().getName());
            xbills.add(bill);
            if (CommonUtils.isNull(changeModel))
                continue;

            // The source id field may hold text or a number, so both forms are read into a long;
            // text that is not a number throws NumberFormatException.
            long sourceBillId;
            if(bill.get("sourcebillid") instanceof String )
                sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
            else
               sourceBillId = bill.getLong("sourcebillid");
            LOGGER.info("billId:" + bill.getPkValue() + "--sourceBillId:" + sourceBillId + "--sourcebillentity:" + sourcebillentity);
            // A zero id or a missing source entity leaves this bill out of srcBillMap.
            if (sourceBillId == 0 || sourcebillentity == null) // 未配置原单
                continue;

            // 加载源单数据包
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourcebillentity);
            // A source id that loads nothing is skipped in the same way.
            if (CommonUtils.isNull(srcBill))
                continue;
            // When isnotupdateversion is false, the main version is raised and the sub-version
            // restarts at 1; otherwise only the sub-version is raised.
            if (!changeModel.getBoolean("isnotupdateversion")) {
                String version = srcBill.getString("version");
                // Empty text, "0" and values starting "0." or "1." are treated as 1. Trace: "1.0"
                // becomes "1" and 2 is stored; "5" stores 6; "2.3" fails parsing and leaves the
                // new version at 1.
                if (version == null || version.length() == 0 || version.equals("0") || version.startsWith("0.")
                || version.startsWith("1.")) version = "1";
                
                //源单版本号+ 1
                int newVersion = 1;
                try {
                    newVersion = Integer.parseInt(version) + 1;
                } catch (NumberFormatException ee) {
                    LOGGER.warn(ee);
                }
                srcBill.set("version", String.valueOf(newVersion));
                //源单子版本号 = 1
                srcBill.set("subversion","1");
            } else {
                String subversion = srcBill.getString("subversion");
                // The same normalisation as the main version: "" or "1.2" become "1" and store 2,
                // "4" stores 5, and unparsable text stores 1.
                if (subversion == null || subversion.length() == 0 
                || subversion.equals("0") || subversion.startsWith("0.")
                || subversion.startsWith("1."))
                    subversion = "1";
                int newSubVersion = 1;
                try {
                    newSubVersion = Integer.parseInt(subversion) + 1;
                } catch (NumberFormatException ee) {
                    LOGGER.warn(ee);
                }
                srcBill.set("subversion", String.valueOf(newSubVersion));
            }
            // Marks the source as changed; like the version, changer and date, this exists only in
            // memory until the single save after the loop.
            srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue()); //源单变更状态=C 已变更

            // The changer is the bos_user record loaded by the current user's id.
            srcBill.set("changer", BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user")); //变更人
            srcBill.set("changedate", new Date(System.currentTimeMillis())); //变更日期

            LOGGER.info("changestatus='C'--sourceBillId:" + sourceBillId + "--sourcebillentity:" + sourcebillentity
                    + "--billId:" + bill.getPkValue());
            // 变更单表头允许的需回写字段
            String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType()); 
            // Header write-back: property types are looked up on the source bill's type, and each
            // allowed field is compared and copied on its own.
            DataEntityPropertyCollection headProps = srcBill.getDynamicObjectType().getProperties();
            // Each property is handled in its own try block, so an exception for one field is
            // swallowed and the loop moves on to the next.
            for (String enableProperty : enablePropertys) {
                try {
                    Object oldObject = srcBill.get(enableProperty);
                    Object newObject = bill.get(enableProperty);
                    IDataEntityProperty prop = (IDataEntityProperty) headProps.get(enableProperty);
                    // 富文本
                    if (prop instanceof LargeTextProp) {
                        oldObject = srcBill.get(enableProperty + "_tag");
                        newObject = bill.get(enableProperty + "_tag");
                    }
                    // 值有变更则赋值
                    if (CommonUtils.isRealChanged(oldObject, newObject)) {
                        srcBill.set(enableProperty, bill.get(enableProperty));
                        if (prop instanceof LargeTextProp) {
                            srcBill.set(enableProperty + "_tag", bill.get(enableProperty + "_tag"));
                        }
                        if (prop instanceof MulBasedataProp) {
                            // 拷贝最新的数据
                            DynamicObjectCollection xRows = (DynamicObjectCollection)bill.get(enableProperty);
                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                            srcBill.set(enableProperty, rows);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
            // Header-phase timing is measured from the start of the whole call, so for the second
            // bill it includes the first bill's work.
            Long finishBillHeadValueTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--finishBillHeadValueTime: "+new Date(finishBillHeadValueTime));
            LOGGER.info("BizValidPerformance--finishBillHeadValueUse: "+(finishBillHeadValueTime-beginTime)+"ms");
            // 变更单所有单据体
            List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(bill.getDataEntityType()); 
            // Write-back field lists per entry or sub-entry key, created anew for each bill and
            // reused for every row of that bill; null answers are not stored and are fetched
            // again.
            Map<String, String[]> enableWBEntryPropertysMap = new HashMap<String, String[]>(1024);
            // Walks every child entity type the helper returns for the change bill; the same key
            // is used to read the matching entries of the source bill.
            for (EntityType xBillentryEntity : xBillentryEntitys) {
                String xBillEntryEntityKey = xBillentryEntity.getName();
                // fieldmap maps the role names changetype, srcid and optionally rowcancel to this
                // entry's real field keys; getXBillEntryAndField is recomputed for every entry.
                @SuppressWarnings("unchecked")
                Map<String, String> fieldmap = (Map<String, String>) getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
                
                String[] enableEntryPropertys = null; // 单据体实体允许回写字段，支持子单据体
                String[] xBillEntryEntityInfo = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
                if (xBillEntryEntityInfo != null) {
                    enableEntryPropertys = xBillEntryEntityInfo;
                } else {
                    enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), xBillEntryEntityKey);
                    if(enableEntryPropertys != null){
                        enableWBEntryPropertysMap.put(xBillEntryEntityKey, enableEntryPropertys);
                    }
                }
                
                // 不处理 非单据体、分录
                if (!((xBillentryEntity.getClass() == EntryType.class) || (xBillentryEntity.getClass() == TreeEntryType.class))) {
                    // Exact class comparison: only plain entries and tree entries are written
                    // back, not subclasses or other entity types; the field list above is fetched
                    // and cached before this filter.
                    continue;
                }
                
                // 变更单单据体行数据
                DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillEntryEntityKey);
                // The whole entry is skipped when it has no rows, no write-back fields or no field
                // mapping, for example an entry missing from a non-empty mapping returned by the
                // helper.
                if (CommonUtils.isNull(xBillEntrys) || CommonUtils.isNull(enableEntryPropertys) || CommonUtils.isNull(fieldmap)) {
                    continue;
                }
                
                // 源单单据体
                DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                // Source entry property types, used to spot rich-text and multi-select fields
                // while copying into source rows.
                DataEntityPropertyCollection entryProps = srcBillEntrys.getDynamicObjectType().getProperties(); // 源字段属性
                // Each change row is handled by the value of its change-type field, UPDATE, CANCEL
                // or ADDNEW; any other value leaves the source untouched.
                for (DynamicObject xBillEntry :xBillEntrys ) {
                    
                    // 处理修改行
                    if (ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                        
                        // Update: the source row whose id equals the change row's srcid field
                        // receives every allowed field, copied without comparing old and new
                        // values.
                        for (DynamicObject srcBillEntry : srcBillEntrys) {
                            if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) { // 定位源行
                                
                                for (String entryProperty : enableEntryPropertys) {
                                    // Plain set first; rich text also takes its _tag value, and
                                    // multi-select basedata is then overwritten with the
                                    // collection copyNewMulBaseData builds from the change row.
                                    srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                                    IDataEntityProperty prop = (IDataEntityProperty) entryProps.get(entryProperty);
                                    if (prop instanceof LargeTextProp) {
                                        srcBillEntry.set(entryProperty + "_tag",  xBillEntry.get(entryProperty + "_tag"));
                                    }
                                    if (prop instanceof MulBasedataProp) {
                                        // 拷贝最新的数据
                                        DynamicObjectCollection xRows = (DynamicObjectCollection)xBillEntry.get(entryProperty);
                                        DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                        srcBillEntry.set(entryProperty, rows);
                                    }
                                }
                                
                                // 基本分录下单据体的属性回写处理
                                for (IDataEntityProperty entityProperty : xBillEntry.getDataEntityType().getProperties()) {
                                    // 属性名称
                                    String entityProName  = entityProperty.getName();
                                    // A nested collection that is not multi-select basedata is
                                    // treated as a sub-entry of this row; multi-select values are
                                    // also collections, hence the second test.
                                    if ((xBillEntry.get(entityProName) instanceof DynamicObjectCollection)  // 子单据体
                                            && !(xBillEntry.get(entityProName) instanceof MulBasedataDynamicObjectCollection) 
                                        ) { 
                                        
                                        String[] subEnableEntryPropertys = null; // 单据体实体允许回写字段，支持子单据体
                                        // Sub-entry field lists share the per-bill cache, keyed by
                                        // the sub-entry property name.
                                        String[] tempInfo = enableWBEntryPropertysMap.get(entityProName);
                                        if (tempInfo != null) {
                                            subEnableEntryPropertys = tempInfo;
                                        } else {
                                            subEnableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), entityProName);
                                            if(subEnableEntryPropertys != null){
                                                enableWBEntryPropertysMap.put(entityProName, subEnableEntryPropertys);
                                            }
                                        }
                                        
                                        // Sub-entries without write-back fields or without a field
                                        // mapping are left as they are in the source row.
                                        @SuppressWarnings("unchecked")
                                        Map<String, String> subfieldmap = (Map<String, String>) getXBillEntryAndField(changeModel).get(entityProName);
                                        // 不支持子单据体回写
                                        if(subEnableEntryPropertys == null 
                                           || subEnableEntryPropertys.length == 0
                                           || subfieldmap == null 
                                           ||subfieldmap.size() == 0) {
                                            continue;
                                        }
                                        
                                        // 变更单子单据体数据
                                        DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(entityProName);
                                        // 源单子单据体对象
                                        DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                                        // Sub-entry property types from the source row's
                                        // sub-entry, used for the rich-text and multi-select
                                        // checks.
                                        DataEntityPropertyCollection subProps = subSrcBillEntrys.getDynamicObjectType().getProperties(); // 源字段属性
                                        
                                        // Each sub row follows its own change type: CANCEL
                                        // removes, ADDNEW appends, UPDATE overwrites the allowed
                                        // fields.
                                        for (DynamicObject subXBillEntry : subXBillEntrys) {
                                            // 子级删除行
                                            if (ChangeTypeEnum.CANCEL.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                // Removes the first source sub row whose id equals
                                                // the sub row's srcid; the break ends the loop right
                                                // after the removal, so the changed collection is
                                                // not iterated further.
                                                for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                    if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) { 
                                                        subSrcBillEntrys.remove(subSrcBillEntry);
                                                        break;
                                                    }
                                                }
                                                // 子级新增行
                                            } else if (ChangeTypeEnum.ADDNEW.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                // Appends an empty source sub row, then sets the
                                                // change sub row's srcid field to its own primary
                                                // key; if the source sub-entry has a field of that
                                                // name, the new row receives that value in the copy
                                                // below.
                                                DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                subXBillEntry.set(subfieldmap.get("srcid"), subXBillEntry.getPkValue());
                                                // Copies every property of the source sub-entry type
                                                // by name; nested collections that are not
                                                // multi-select are skipped, so deeper sub-entries
                                                // are not copied.
                                                for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                    // 子级属性名称
                                                    String subEntityProName = subEntityProperty.getName();
                                                    if ((subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection 
                                                         || subXBillEntry.get(subEntityProName) instanceof LinkEntryProp     // 关联单据体属性也是DynamicObjectCollection类型
                                                        )  
                                                       && !(subXBillEntry.get(subEntityProName) instanceof MulBasedataDynamicObjectCollection) // 多选基础资料属性也是DynamicObjectCollection类型
                                                       ) {        
                                                        
                                                        continue; 
                                                    }
                                                    // Each property is copied in its own try block; a
                                                    // failing property is skipped without notice.
                                                    try{
                                                        // 类型字段特殊处理
                                                        if (subEntityProName.equals(subfieldmap.get("changetype"))) { // 子级单据体变更类型字段需要修改
                                                            // The change-type field is not copied: the new
                                                            // source row is stamped UPDATE, not ADDNEW.
                                                            subSrcBillEntry.set(subEntityProName, ChangeTypeEnum.UPDATE.getValue());
                                                            continue;
                                                        }
                                                        subSrcBillEntry.set(subEntityProName, subXBillEntry.get(subEntityProName));
                                                        if (subEntityProperty instanceof LargeTextProp) {
                                                            subSrcBillEntry.set(subEntityProName + "_tag", subXBillEntry.get(subEntityProName + "_tag"));
                                                        }
                                                        
                                                    }catch(Exception ignore){
                                                        
                                                    }
                                                }
                                                // 子级修改行
                                            } else if (ChangeTypeEnum.UPDATE.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                // Update: each source sub row with a matching id
                                                // receives all allowed sub-entry fields; unlike the
                                                // cancel branch, this loop does not stop at the
                                                // first match.
                                                for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                    if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) { 
                                                        // 遍历回写数据
                                                        for (String subEnableEntryProperty : subEnableEntryPropertys) {
                                                            // Same copy order as at entry level: the value, then
                                                            // the _tag for rich text, then a fresh multi-select
                                                            // copy.
                                                            subSrcBillEntry.set(subEnableEntryProperty, subXBillEntry.get(subEnableEntryProperty));
                                                            IDataEntityProperty subEntityProperty = (IDataEntityProperty) subProps.get(subEnableEntryProperty);
                                                            if (subEntityProperty instanceof LargeTextProp) {
                                                                subSrcBillEntry.set(subEnableEntryProperty + "_tag", subXBillEntry.get(subEnableEntryProperty + "_tag"));
                                                            }

                                                            if (subEntityProperty instanceof MulBasedataProp) {
                                                                // 拷贝最新的数据
                                                                DynamicObjectCollection xRows = (DynamicObjectCollection)subXBillEntry.get(subEnableEntryProperty);
                                                                DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                                subSrcBillEntry.set(subEnableEntryProperty, rows);
                                                            }
                                                        }
                                                    }
                                                }
                                                
                                            } 
                                            
                                        }
                                        
                                    }
                                }
                                // Stops the search once the matching source row and its
                                // sub-entries are written, so only the first source row with that
                                // id is changed.
                                break; // 已处理此为完成行回写处理
                            }
                        }
                        // 处理删除行
                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                        // 分录取消时，是否取消源单分录行
                        String rowCancel = fieldmap.get("rowcancel");
                        // rowcancel decides whether cancelling a change row also removes its
                        // source row: "true" or no configured value removes it, while "false" or
                        // any other text keeps it.
                        if ((rowCancel != null) && !Boolean.parseBoolean(rowCancel))
                            continue;
                        // Removes the first source row matching srcid and stops; if the removal
                        // throws, the exception is swallowed and the search goes on.
                        for (DynamicObject srcBillEntry : srcBillEntrys) {
                            if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) { 
                                try {
                                    srcBillEntrys.remove(srcBillEntry);
                                    break;
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        // 处理新增行
                    } else if ((ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(fieldmap.get("changetype"))))) {
                        // Add: appends a new source row and sets the change row's srcid field to
                        // the change row's own primary key before copying, so a source field with
                        // that name receives the same value.
                        DynamicObject srcBillEntry = srcBillEntrys.addNew();
                        xBillEntry.set(fieldmap.get("srcid"), xBillEntry.getPkValue());
                        // Walks the source entry's properties; each is handled inside one try
                        // block, so an exception skips only that property.
                        for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType().getProperties()) {
                            try {
                                // 属性名称
                                String newEntityProName = entityProperty.getName();
                                // Grouped as (not a collection and not a link entry) or a
                                // multi-select collection: plain values and multi-select basedata
                                // are copied here, and sub-entries are handled below.
                                if (!(xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection) 
                                    && !(xBillEntry.get(newEntityProName) instanceof LinkEntryProp)
                                    || xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection) {
                                    // 类型字段特殊处理
                                    if (newEntityProName.equals(fieldmap.get("changetype"))) {   // 单据体变更类型字段需要修改
                                        // A change row marked ADDNEW thus yields a source row
                                        // whose change-type field holds the UPDATE value.
                                        srcBillEntry.set(newEntityProName, ChangeTypeEnum.UPDATE.getValue());
                                    } else {
                                        // Other fields are copied as they are; rich text also
                                        // copies its _tag, and multi-select basedata is replaced
                                        // by a fresh copy from copyNewMulBaseData.
                                        srcBillEntry.set(newEntityProName, xBillEntry.get(newEntityProName));
                                        IDataEntityProperty prop = (IDataEntityProperty) entryProps.get(newEntityProName);
                                        if (prop instanceof LargeTextProp) {
                                            srcBillEntry.set(newEntityProName + "_tag", xBillEntry.get(newEntityProName + "_tag"));
                                        }
                                    
                                        if (prop instanceof MulBasedataProp) {
                                            // 拷贝最新的数据
                                            DynamicObjectCollection xRows = (DynamicObjectCollection)xBillEntry.get(newEntityProName);
                                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                            srcBillEntry.set(newEntityProName, rows);
                                        }
                                    }
                                } 
                                // Sub-entries of an added row: every change sub row is appended to
                                // the new source row, whatever its own change type.
                                if ((xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection) 
                                     && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection) ) { // 子单据体
                                    
                                    @SuppressWarnings("unchecked")
                                    Map<String, String> newSubFieldmap = (Map<String, String>) getXBillEntryAndField(changeModel).get(newEntityProName);
                                    // The sub-entry's change-type field name; when it is empty, no
                                    // field is stamped and every eligible property is copied as it
                                    // is.
                                    String subEntityChangeTypePro = newSubFieldmap.get("changetype"); // 子级单据体中，变更类型字段
                                    
                                    DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                    DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);
                                    
                                    // Each appended source sub row takes the change sub row's
                                    // values, after that sub row's srcid field is set to its own
                                    // primary key.
                                    for (DynamicObject subXBillEntry : subXBillEntrys) {
                                        DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                        subXBillEntry.set(newSubFieldmap.get("srcid"), subXBillEntry.getPkValue());
                                        for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                            // 子级属性名称
                                            String newSubEntityProName = subEntityProperty.getName();
                                            // Nested collections that are not multi-select are
                                            // skipped, so only one sub-entry level below an added
                                            // row is copied.
                                            if ((subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection 
                                                 || subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp) // 关联单据体属性也是DynamicObjectCollection类型
                                                 && !(subXBillEntry.get(newSubEntityProName) instanceof MulBasedataDynamicObjectCollection) // 多选基础资料属性也是DynamicObjectCollection类型
                                                ) { 
                                                continue; 
                                            }
                                            // 类型字段特殊处理
                                            if ((StringUtils.isNotEmpty(subEntityChangeTypePro)) 
                                                  && subEntityChangeTypePro.equals(newSubEntityProName)) { // 子级单据体变更类型字段需要修改
                                                    // The change-type field is stamped UPDATE instead of
                                                    // being copied.
                                                    subSrcBillEntry.set(newSubEntityProName, ChangeTypeEnum.UPDATE.getValue());
                                                continue;
                                            }
                                            // Plain copy, then the _tag for rich text, then a
                                            // fresh copy for multi-select basedata.
                                            subSrcBillEntry.set(newSubEntityProName, subXBillEntry.get(newSubEntityProName));
                                            if (subEntityProperty instanceof LargeTextProp) {
                                                subSrcBillEntry.set(newSubEntityProName + "_tag", subXBillEntry.get(newSubEntityProName + "_tag"));
                                            }
                                            if (subEntityProperty instanceof MulBasedataProp) {
                                                // 拷贝最新的数据
                                                DynamicObjectCollection xRows = (DynamicObjectCollection)subXBillEntry.get(newSubEntityProName);
                                                DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                subSrcBillEntry.set(newSubEntityProName, rows);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
           
            // Logs the status just set, before anything is saved.
            LOGGER.info("sourceBillId: " + srcBill.getPkValue() + "--changestatus:" + srcBill.getString("changestatus"));
            // Source bills are keyed by change bill id. A bill skipped above has no entry here, so
            // it is skipped below as well.
            srcBillMap.put(bill.getLong("id"), srcBill);
        }
        // Every bill is processed in memory before any source bill is saved.
        long finishBillEntryValueTime = System.currentTimeMillis();
        LOGGER.info("BizValidPerformance--finishBillEntryValueTime: "+new Date(finishBillEntryValueTime));
        // A single call saves every updated source bill, given the change model and source entity;
        // bills left out of srcBillMap are not part of it.
        UpBillEnableWBSaveHelper.saveSrcBills(changeModel, sourcebillentity, srcBillMap.values().toArray(new DynamicObject[0]));
        long finishTime = System.currentTimeMillis();
        LOGGER.info("BizValidPerformance--finishUse: "+(finishTime-beginTime)+"ms");
        // Resume records, change logs and attachment copies follow the save, in the order the
        // bills were reloaded.
        for(DynamicObject bill : xbills){
            DynamicObject srcBill=srcBillMap.get(bill.getLong("id"));
            if (srcBill == null)
                continue;
            this.handleChangeResumeAndXLog(panelsMap, changeModel, bill, sourcebillentity, srcBill);
        }
    }

    /**
     * Post-save work for one bill: it marks the bill's change-resume record valid, writes a change
     * log comparing the source and change bill, and copies attachments between the panels named in
     * the change model's custom parameters; panelsMap keeps panel keys per form id across calls.
     */
    private void handleChangeResumeAndXLog(Map<String, Set<String>> panelsMap, DynamicObject changeModel, 
    DynamicObject bill,String sourcebillentity,DynamicObject srcBill) {
        // Looks up the change-resume record whose xbillid is this bill's id, loading only
        // xvalidstatus.
        QFilter qFilter = new QFilter("xbillid", "in", bill.getPkValue());
            DynamicObject changeReCordObj = BusinessDataServiceHelper.loadSingle("msbd_changeresume",
                    "xvalidstatus", new QFilter[] {qFilter});
            if (!CommonUtils.isNull(changeReCordObj)) {
                String xValidStatus = (String) changeReCordObj.get("xvalidstatus");
                // Only an UNVALID record is switched to VALID and updated; any other status leaves
                // the record as it is.
                if (xValidStatus.equals(BizValidStatusEnum.UNVALID.getValue())) {
                    changeReCordObj.set("xvalidstatus", BizValidStatusEnum.VALID.getValue());
                    SaveServiceHelper.update(new DynamicObject[] {changeReCordObj});
                }
            }
            // The log entity key defaults to plat_xbilllog; an xbilllog reference on the change
            // model overrides it with that reference's primary key.
            String XBillLogEntityKey = "plat_xbilllog";
            if (changeModel.getDynamicObject("xbilllog") != null)
                XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
            String status = BizChangeStatusEnum.CHANGED.getValue();
            // srcBill is the in-memory object that already carries the written-back values and new
            // version; it is passed as the old side and the change bill as the new side, under
            // status CHANGED.
            AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill/* oldCustom */, bill/* newCustom */, XBillLogEntityKey, status);
            String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
            Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);

            // A change log is built and saved only when the model returns loggable fields; the
            // LinkedHashSet keeps their configured order and drops duplicates.
            if (billfields != null) {
                AbstractBillComparator comparator = new ChangeBillComparator(srcBill, bill,
                        new LinkedHashSet<String>(Arrays.asList(billfields)), entryAndOp);
                
                // 根据比较器和xlog生成器的不同而拥有不同的功能
                XlogDirector director = new XlogDirector(builder, comparator);
                // Builds the log entries from the comparator's result first, then saves them.
                director.constructXlog(); // Xlog构建
                director.saveXlog(); // Xlog保存  
            }
            
            // customparameter_tag holds the rich text of the model's custom parameters, parsed as
            // a JSON list of objects with name and val keys.
            String customParameter = changeModel.getString("customparameter_tag");

            // Names starting srcattachkey give source-bill panels and names starting
            // changeattachkey give change-bill panels; entries are paired by the suffix after the
            // prefix.
            Map<String, String> srcAttachKeyMap = new HashMap<>(16);
            Map<String, String> changeAttachKeyMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(customParameter)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> customParameters = SerializationUtils.fromJsonString(customParameter,
                            List.class);
                    if ((customParameters != null) && !customParameters.isEmpty()) {
                        for (Map<String, String> map : customParameters) {
                            // A later entry with the same name replaces an earlier one in its map.
                            if ((map.get("name") != null) && map.get("name").startsWith("srcattachkey")) {
                                srcAttachKeyMap.put(map.get("name"), (String) map.get("val"));
                            }
                            if ((map.get("name") != null) && map.get("name").startsWith("changeattachkey")) {
                                changeAttachKeyMap.put(map.get("name"), (String) map.get("val"));
                            }
                        }
                    }

                } catch (Exception ee) {
                    // Any failure while parsing or reading the list, including a value of the
                    // wrong type, is reported as one configuration error that stops the operation.
                    String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "XBillBizValidOp_0",
                            "mpscmm-msbd-changemodel", new Object[0]);
                    throw new KDBizException(errMsg);
                }
            }

            // Attachments are copied only when both kinds of keys are configured.
            if (!srcAttachKeyMap.isEmpty() && !changeAttachKeyMap.isEmpty()) {
                // Panel keys are read from form metadata on first use per form id and cached in
                // panelsMap for later bills.
                Set<String> changeAttachPanels = (Set<String>) panelsMap.get(bill.getDataEntityType().getName());
                if (changeAttachPanels == null) {
                    changeAttachPanels = getAttachmentPanels(bill.getDataEntityType().getName());
                    panelsMap.put(bill.getDataEntityType().getName(), changeAttachPanels);
                }
                Set<String> srcAttachPanels = (Set<String>) panelsMap.get(sourcebillentity);
                if (srcAttachPanels == null) {
                    srcAttachPanels = getAttachmentPanels(sourcebillentity);
                    panelsMap.put(sourcebillentity, srcAttachPanels);
                }
                // changebillno fills the remark added to each copied attachment.
                String billNo = bill.getString("changebillno");

                String appendRemark = String.format(ResManager.loadKDString("由变更单%1$s反写生成。", "XBillBizValidOp_2",
                        "mpscmm-msbd-changemodel", new Object[0]), new Object[] {billNo});

                // Each source key is paired with the change key of the same suffix: srcattachkey2
                // pairs with changeattachkey2, and srcattachkey with no suffix pairs with
                // changeattachkey.
                for (Map.Entry<String, String> entry : srcAttachKeyMap.entrySet()) {
                    String srcAttachParam = (String) entry.getKey();
                    String srcAttachKey = (String) entry.getValue();

                    String changeAttachParam = "changeattachkey" + srcAttachParam.substring("srcattachkey".length());
                    String changeAttachKey = (String) changeAttachKeyMap.get(changeAttachParam);

                    // Pairs with a missing or blank key on either side are skipped without error.
                    if ((changeAttachKey == null) || !StringUtils.isNotBlank(changeAttachKey)
                            || !StringUtils.isNotBlank(srcAttachKey)) {
                        continue;
                    }
                    // Both configured panel keys must exist on their forms, otherwise the
                    // operation stops with a configuration error; an empty panel set from failed
                    // metadata reading also ends here.
                    if (!changeAttachPanels.contains(changeAttachKey) || !srcAttachPanels.contains(srcAttachKey)) {
                        String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置的附件面板在单据中不存在，请检查。", "XBillBizValidOp_1",
                                "mpscmm-msbd-changemodel", new Object[0]);
                        throw new KDBizException(errMsg);
                    }
                    // 在新事务中将变更单附件拷贝到源单
                    try (
                        TXHandle tx = TX.requiresNew();
                        ){
                        // Each pair is copied from the change bill's panel to the source bill's
                        // panel inside its own new transaction, whose handle is closed when the
                        // copy returns or throws.
                        AttachmentsHelper.copyAttachments(bill.getDataEntityType().getName(), bill.getPkValue(),
                                changeAttachKey, sourcebillentity, srcBill.getPkValue(), srcAttachKey, appendRemark);
                    } 
                }
            }
    }
    /**
     * 获取所有附件面板
     */
    private Set<String> getAttachmentPanels(String formId) {
        // Collects the keys of attachment panel controls from the runtime form metadata found by
        // form number; any failure yields an empty set instead of an exception.
        Set<String> attachmentPanels = new HashSet<>(16);
        try {
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
            List<ControlAp<?>> allAps = formMetadata.getItems();
            if(allAps != null && !allAps.isEmpty()){
                for(ControlAp<?>item : allAps){
                    if(item instanceof AttachmentPanelAp){
                        attachmentPanels.add(item.getKey());
                    }
                    
                }
            }
        } catch (Exception ignore) {
        }
        return attachmentPanels;
    }
    // 分录与字段对应
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {

        // The empty map created here is replaced at once by the model's configured entry mapping,
        // which is returned whenever it has any entries.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        if (result.size() != 0) { // 子单据体，优先从子单据体设置取值
            return result;
        } 
        
        // Fallback for a model with no entry mapping: one entry, billentry, with its change type
        // in billentrychangetype and source id in billentrysrcid; it has no rowcancel key, so
        // cancelled billentry rows remove their source rows.
        Map<String, String> value = new HashMap<String, String>();
        value.put("entity", "billentry");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");

        result.put(value.get("entity"), value);
        return result;
    }
    /**
     * 获取所有子单据体实体集合<br>
     * @param entityType 单据类型
     * @return 所有子单据体实体
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        // Depth-first walk over collection properties whose item type is an EntityType: each child
        // is added before its own descendants, so entry A holding sub-entry B yields [A, B]; a
        // type without such properties gives an empty list.
        List<EntityType> childEntities = new ArrayList<EntityType>();
        // 单据体
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!(property instanceof ICollectionProperty)) { 
                continue;
            }
            ICollectionProperty collProp = (ICollectionProperty) property;
            if (!(collProp.getItemType() instanceof EntityType)) { 
                continue;
            }
            EntityType childEntity = (EntityType) collProp.getItemType();
            childEntities.add(childEntity);
            childEntities.addAll(getChildEntities(childEntity));
        }
        return childEntities;
    }

}
