/*
 * Builds JSON change-log text that compares a source bill with its changed image bill, first field
 * by field on the header and then row by row on every entry and sub-entry. getBilljson logs the
 * header fields from ChangeModelHelper.getCanLogProperty. getBillEntryjson walks the top-level
 * entries and hands each one to genFormatString. That method reads each image row's change type
 * through a per-entry map of field names, logs the row as added, updated or cancelled against its
 * source row, and recurses into child entries. compareField and compareSizes decide equality and
 * the direction of numeric changes. displayFieldValue turns each value into text, using a unit
 * object from getControlField for numeric precision, and getTransString masks backslashes and
 * quotes before the text goes into JSON.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogFieldInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * Stateless helper: every member is static and the only fields are the four change-flag markers
 * below.
 */
public class ChangeResumeLogHelper {

    /**
     * "*" marks a changed value, or a header or row with at least one change. "+" marks an added
     * row, "-" a cancelled row and "=" an unchanged value. The same markers are used for single
     * fields and for whole rows or headers.
     */
    private final static String KEY_UPDATE = "*";
    private final static String KEY_ADD = "+";
    private final static String KEY_DELETE = "-";
    private final static String KEY_EQUAL = "=";

    /**
     * 获取单据头json串
     */
    public static String getBilljson(DynamicObject srcBill, DynamicObject xBill) {
        // Unlike getBillEntryjson, which returns "" for the same input, a missing bill gives null
        // here.
        if (srcBill == null || xBill == null) {
            return null;
        }

        ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
        // The header is keyed by the source bill's primary key and has no line number, unlike
        // entry rows.
        cifo.setKeyId(String.valueOf(srcBill.getPkValue()));
        cifo.setKeyName(ResManager.loadKDString("单据信息", "ChangeLogHelper_0", "mpscmm-msbd-changemodel"));
        cifo.setKeyLine(null);

        // Starts as "=" and is switched to "*" by the first logged field whose values differ. It
        // is never switched back, so the header flag is "*" when any single field changed.
        String eq = KEY_EQUAL;
        // The field list comes from the image bill's type, but the check below skips any field the
        // source bill's type does not declare.
        String[] billfields = ChangeModelHelper.getCanLogProperty(xBill.getDynamicObjectType());
        DynamicPropertyCollection srcEntitys = (DynamicPropertyCollection) srcBill.getDataEntityType().getProperties();
        if (!CommonUtils.isNull(billfields)) {
            for (String billfield : billfields) {
                // 源单有该字段
                if (srcEntitys.get(billfield) != null) {
                    Object srcField = srcBill.get(billfield);
                    Object newField = xBill.get(billfield);
                    String caption = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfield);
                    DynamicProperty srcdp = srcBill.getDynamicObjectType().getProperty(billfield);
                    // Both unit lookups use the source property and no entry row, so only
                    // header-level unit fields are searched.
                    DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(srcdp, srcBill, null);
                    DynamicObject newControlField = ChangeResumeLogHelper.getControlField(srcdp, xBill, null);
                    String oField = displayFieldValue(srcField, srcdp, srcControlField);
                    String nField = displayFieldValue(newField, srcdp, newControlField);
                    // Equality is judged on the raw values, not on the display strings built just
                    // above.
                    boolean equal = compareField(srcField, newField);
                    ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();

                    if (equal) {
                        logFieldInfo.setIsequals(KEY_EQUAL);
                    } else {
                        eq = KEY_UPDATE;
                        logFieldInfo.setIsequals(KEY_UPDATE);
                        // 如果值不相等，且是数字，显示大小的变化
                        if ((srcField instanceof BigDecimal && newField instanceof BigDecimal) || (srcdp instanceof IntegerProp)) {
                            nField = nField + compareSizes(srcField, newField);
                        }
                    }

                    logFieldInfo.setFieldname(caption);
                    logFieldInfo.setOldValue(oField);
                    logFieldInfo.setNewValue(nField);

                    // Field entries are registered under the field key, while the caption travels
                    // inside the entry.
                    cifo.setLogFieldInfo(billfield, logFieldInfo);
                }

            }

        }

        cifo.setKeyFlag(eq);

        return cifo.formatJson();
    }

    /**
     * 获取单据体json串
     */
    public static String getBillEntryjson(DynamicObject srcBill, DynamicObject xBill,
                                          Map<String, Map<String, String>> xbillEntryAndField) {
        // Missing bills give "" here, not null as in getBilljson.
        if (srcBill == null || xBill == null) {
            return "";
        }

        // 所有单据体（含子单据体）的可记录字段
        Map<String, String[]> allChangeLogProperty = ChangeResumeLogHelper.getAllChangeLogPropertyMap(xBill);
        if (allChangeLogProperty.size() == 0) {
            return "";
        }

        // Only the bill's direct entry collections are walked here; sub-entries are reached
        // through the recursion inside genFormatString.
        List<EntityType> entryEntities = getChildEntities(xBill.getDataEntityType());

        StringBuilder billEntrys = new StringBuilder();

        for (EntityType entryEntity : entryEntities) {
            String name = entryEntity.getName();
            // An entry is logged only if the caller registered it. Its map supplies the names of
            // the fields holding the source row id ("srcid") and the change type ("changetype"),
            // plus optional "displayfields".
            if (xbillEntryAndField.get(name) == null) {
                continue;
            }
            // 源单没有该单据体时跳过
            try {
                // getDynamicObjectCollection throws when the source bill lacks the property, so
                // the exception itself serves as the existence test.
                srcBill.getDynamicObjectCollection(name);
            } catch (Exception e) {
                continue;
            }

            // 比较字段
            String[] canLogProperty = allChangeLogProperty.get(name);
            if (CommonUtils.isNull(canLogProperty)) {
                continue;
            }

            // Each non-empty entry result is followed by a comma. The last comma is cut and the
            // whole is wrapped in braces, so results "a" and "b" become "{a,b}".
            String billEntry = genFormatString(srcBill, xBill, xbillEntryAndField, entryEntity, allChangeLogProperty);

            if (!CommonUtils.isNull(billEntry)) {
                billEntrys.append(billEntry).append(',');
            }
        }

        if (billEntrys.length() > 0) {
            return "{" + billEntrys.substring(0, billEntrys.length() - 1) + "}";
        } else {
            return "";
        }

    }

    /**
     * 子单据体json串
     * @param srcBill  源单据
     * @param xBill 影像单据
     * @param xBillEntryAndField 影像与源单关联
     */
    public static String genFormatString(DynamicObject srcBill, DynamicObject xBill,
                                         Map<String, Map<String, String>> xBillEntryAndField, EntityType entryEntity,
                                         Map<String, String[]> allCanLogProperty) {
        // srcBill is deliberately not checked, because rows under an added parent are processed
        // with a null source.
        if (xBill == null || entryEntity == null || CommonUtils.isNull(xBillEntryAndField) || CommonUtils.isNull(allCanLogProperty)) {
            return "";
        }

        String entryName = entryEntity.getName();
        Map<String, String> entryRegisterField = xBillEntryAndField.get(entryName);
        if (CommonUtils.isNull(entryRegisterField)) {
            return "";
        }
        // registerEntryID names the image-row field that stores the source row's primary key, used
        // below to find the matching source row. registerChangeType names the field that stores
        // the row's change type.
        String registerEntryID = entryRegisterField.get("srcid");
        String registerChangeType = entryRegisterField.get("changetype");

        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryName);

        String[] billEntryFields = allCanLogProperty.get(entryName);
        // An empty field list for the entry gives "".
        if (billEntryFields.length > 0) {
            if (CommonUtils.isNull(xBillEntrys)) {
                return "";
            }
            StringBuilder fieldJson = new StringBuilder();
            ChangeResumeLogInfo fieldinfo = new ChangeResumeLogInfo();

            // The outer wrapper carries the entry key as its caption; each row becomes one object
            // inside it.
            fieldinfo.setKey_caption(entryName);

            // 1-based line number that counts every image row, including rows later skipped or
            // left unchanged.
            int rows = 1;

            for (DynamicObject xBillEntry : xBillEntrys) {
                // 单据体主键
                Long xBillID = xBillEntry.getLong(registerEntryID);
                String eq = KEY_EQUAL;
                ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
                cifo.setKeyId(String.valueOf(xBillID));
                cifo.setKeyName(String.valueOf(entryEntity.getDisplayName()));
                cifo.setKeyLine(String.valueOf(rows));
                // Adds a readable row label built from the entry's "displayfields", e.g. "_M1_5".
                String displayFieldName = getDisplayFieldName(entryRegisterField, xBillEntry, xBill);
                cifo.setKeyDisplayFieldName(displayFieldName);
                rows++;

                List<EntityType> childEntities = getChildEntities(xBillEntry.getDataEntityType());
                StringBuilder childField = new StringBuilder();
                // 单据体修改字段
                // 新增、修改、删除
                String changetype = String.valueOf(xBillEntry.get(registerChangeType));

                // Added row: every logged field is shown as new with no old value. Null, zero and
                // empty values are left out, and non-zero numbers get "↑", including negatives;
                // for example -2 becomes "-2↑" and 0 is skipped.
                if (ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                    // 新增字段
                    for (String billEntryField : billEntryFields) {
                        Object newField = xBillEntry.get(billEntryField);
                        DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
                        String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);
                        DynamicObject newControlField = ChangeResumeLogHelper.getControlField(newdp, xBill, xBillEntry);
                        String nField = displayFieldValue(newField, newdp, newControlField);

                        if (newField != null) {
                            if (newField instanceof BigDecimal) {
                                BigDecimal newBig = (BigDecimal)newField;
                                if (newBig.compareTo(BigDecimal.valueOf(0)) != 0) {
                                    nField = nField + "↑";
                                }
                            } else if (newField instanceof Integer) {
                                Integer newBig = (Integer)newField;
                                if (newBig.compareTo(0) != 0) {
                                    nField = nField + "↑";
                                }
                            }
                            boolean isNewValueNull = isNewValueNull(newField);
                            if (isNewValueNull) { // 如果是空值，则过滤掉，不展示
                                continue;
                            }
                            ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                            logFieldInfo.setOldValue(null);
                            logFieldInfo.setNewValue(nField);
                            logFieldInfo.setIsequals(KEY_ADD);
                            logFieldInfo.setFieldname(caption);
                            cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                        }
                    }

                    // The row is flagged "+" even if none of its fields passed the empty-value
                    // filter.
                    eq = KEY_ADD;

                    if (childEntities.size() > 0) {
                        for (EntityType childEntity : childEntities) {
                            String childEnName = childEntity.getName();
                            String[] canLogProperty = allCanLogProperty.get(childEnName);
                            if (CommonUtils.isNull(canLogProperty)) {
                                continue;
                            }
                            // An added row has no source row, so children are compared against
                            // null. Child rows marked as updated or cancelled are therefore
                            // dropped by the null check further down.
                            String childJson = genFormatString(null, xBillEntry, xBillEntryAndField, childEntity, allCanLogProperty);
                            if (!CommonUtils.isNull(childJson)) {
                                childField.append(childJson).append(',');
                            }
                        }

                    }
                } else if (ChangeTypeEnum.UPDATE.getValue().equals(changetype) ||
                    ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                    // The continue also skips the flag and JSON steps at the end of the loop, so
                    // the row is not emitted at all, though rows was already incremented.
                    if (srcBill == null) {
                        continue;
                    }

                    // Linear search for the source row whose primary key equals the stored source
                    // id. Source keys are cast to Long. If nothing matches, the row is emitted
                    // with flag "=" and no fields.
                    DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);

                    for (DynamicObject srcBillEntry : srcBillEntrys) {
                        Long srcBillID = (Long)srcBillEntry.getPkValue();
                        if (xBillID.longValue() == srcBillID.longValue()) {
                            if (ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
                                // 更新字段
                                for (String billEntryField : billEntryFields) {
                                    Object srcField = srcBillEntry.get(billEntryField);
                                    DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryField);
                                    Object newField = xBillEntry.get(billEntryField);
                                    DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
                                    String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);

                                    DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(srcdp, srcBill, srcBillEntry);
                                    DynamicObject newControlField = ChangeResumeLogHelper.getControlField(newdp, xBill, xBillEntry);
                                    String nField = displayFieldValue(newField, newdp, newControlField);
                                    String oField = displayFieldValue(srcField, srcdp, srcControlField);
                                    boolean equal = compareField(srcField, newField);
                                    ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();

                                    if (equal) {
                                        logFieldInfo.setIsequals(KEY_EQUAL);
                                    } else {
                                        eq = KEY_UPDATE;
                                        logFieldInfo.setIsequals(KEY_UPDATE);
                                        // 如果值不相等，且是数字，显示大小的变化
                                        if ((srcField instanceof BigDecimal && newField instanceof BigDecimal)
                                            || (srcdp instanceof IntegerProp && newdp instanceof IntegerProp)) {
                                            // 判断大小，展示 oldval < val ↑ → oldval > val ↓
                                            nField = nField + compareSizes(srcField, newField);
                                        }
                                    }
                                    logFieldInfo.setOldValue(oField);
                                    logFieldInfo.setNewValue(nField);
                                    logFieldInfo.setFieldname(caption);
                                    cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                                }

                            } else if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                                // A cancelled row is flagged "-" before its fields are read. Its
                                // fields show the old value only, and empty values are filtered
                                // with the same rule used for added rows.
                                eq = KEY_DELETE;
                                // 删除字段
                                for (String billEntryField : billEntryFields) {
                                    Object srcField = srcBillEntry.get(billEntryField);
                                    DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryField);
                                    String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);
                                    DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(srcdp, srcBill, srcBillEntry);
                                    String oField = displayFieldValue(srcField, srcdp, srcControlField);
                                    if (srcField != null) {
                                        boolean isNewValueNull = isNewValueNull(srcField);
                                        if (isNewValueNull) { // 如果是空值，则过滤掉，不展示
                                            continue;
                                        }
                                        ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                                        logFieldInfo.setOldValue(oField);
                                        logFieldInfo.setNewValue(null);
                                        logFieldInfo.setIsequals(KEY_DELETE);
                                        logFieldInfo.setFieldname(caption);
                                        cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                                    }
                                }
                            }

                            // Runs for both updated and cancelled rows. The matched source row
                            // stands in as the "bill", so child collections are looked up under
                            // it.
                            if (childEntities.size() > 0) {
                                for (EntityType childEntity : childEntities) {
                                    String childEnName = childEntity.getName();
                                    String[] canLogProperty = allCanLogProperty.get(childEnName);
                                    if (CommonUtils.isNull(canLogProperty)) {
                                        continue;
                                    }
                                    String childJson = genFormatString(srcBillEntry, xBillEntry, xBillEntryAndField, childEntity, allCanLogProperty);
                                    if (!CommonUtils.isNull(childJson)) {
                                        childField.append(childJson).append(',');
                                    }
                                }

                            }

                        }
                    }

                }

                // The flag is set after all fields, so an update flag raised by any field wins
                // over the initial "=".
                cifo.setKeyFlag(eq);

                if (childField.length() > 0) {
                    // Removes the trailing comma left by the child loop.
                    childField.deleteCharAt(childField.length() - 1);
                }
                String formatJson = cifo.formatJson();

                // formatJson is expected to end with "}". That brace is removed, the child JSON is
                // added after a comma and the brace is restored; for example {...,"key_id":"1"}
                // plus child X gives {...,"key_id":"1",X}.
                if (formatJson.length() > 0) { // 达到{"key_id":}格式，去掉结尾的}
                    StringBuilder cifoStrBuilder = new StringBuilder(formatJson);
                    if (childField.length() > 0) {
                        cifoStrBuilder.deleteCharAt(cifoStrBuilder.length() - 1);
                        childField = cifoStrBuilder.append(',').append(childField).append('}');
                    } else {
                        childField = cifoStrBuilder;
                    }
                }

                fieldJson.append(childField).append(',');

            }

            // Cuts the trailing comma after the last row before the caption wrapper is applied.
            if (fieldJson.length() > 0) {
                fieldJson = new StringBuilder(fieldJson.substring(0, fieldJson.length() - 1));
            }

            return fieldinfo.formatJson(fieldJson.toString());

        } else {
            return "";
        }
    }

    /**
     * Layered equality check that returns true at the first rule that matches and false when none
     * does. Two nulls, two empty multilingual values, equal BigDecimals, basedata with the same
     * primary key and multi-basedata with the same key set all count as equal; it then tries
     * equals in both directions and finally compares the toString texts.
     */
    public static boolean compareField(Object srcField, Object newField) {
        if (srcField == null && newField == null) {
            return true;
        }

        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue)srcField).isEmpty()
            && (newField instanceof OrmLocaleValue) && ((OrmLocaleValue)newField).isEmpty()) {
            return true;
        }

        if ((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)) {
            if (srcField.equals(newField)) {
                return true;
            }
        }

        if (srcField instanceof DynamicObject && newField instanceof DynamicObject) {
            if (((DynamicObject)srcField).getPkValue().equals(((DynamicObject)newField).getPkValue())) {
                return true;
            }
        }

        // Multi-basedata values are compared as sets of the referenced keys in "fbasedataid",
        // ignoring row order, duplicates and rows with no reference. Example: [A,B] and [B,A,A]
        // are equal.
        if (srcField instanceof DynamicObjectCollection && newField instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection srcCollection = (DynamicObjectCollection)srcField;
            DynamicObjectCollection newCollection = (DynamicObjectCollection)newField;
            Set<Object> srcPKSet = new HashSet<>(16);
            Set<Object> newPKSet = new HashSet<>(16);
            for (DynamicObject row : srcCollection) {
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null) {
                    srcPKSet.add(value.getPkValue());
                }
            }
            for (DynamicObject row : newCollection) {
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null) {
                    newPKSet.add(value.getPkValue());
                }
            }

            if (newPKSet.size() == srcPKSet.size() && newPKSet.containsAll(srcPKSet)
                && srcPKSet.containsAll(newPKSet)) {
                return true;
            }
        }

        // equals is tried from both sides because a class's equals need not be symmetric.
        if (newField != null) {
            if (newField.equals(srcField)) {
                return true;
            }
        }
        if (srcField != null) {
            if (srcField.equals(newField)) {
                return true;
            }
        }

        // Last resort, comparing text. Example: Integer 5 and Long 5 fail equals, but both print
        // "5", so they count as equal.
        if (srcField != null && newField != null) {
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if (srcFieldStr == null && newFieldStr == null) {
                return true;
            } else {
                if (srcFieldStr != null && (srcFieldStr.equals(newFieldStr)))
                    return true;
            }
        }
        return false;
    }

    /**
     * 如果值不相等，且是数字，显示大小的变化
     */
    public static String compareSizes(Object srcField, Object newField) {
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            BigDecimal oldBig = (BigDecimal)srcField;
            BigDecimal newBig = (BigDecimal)newField;
            if (CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
                return "";
            }
            if (oldBig.compareTo(newBig) < 0) {
                return "↑";
            } else if (oldBig.compareTo(newBig) > 0) {
                return "↓";
            }
        } else if (srcField instanceof Integer && newField instanceof Integer) {
            Integer oldBig = (Integer)srcField;
            Integer newBig = (Integer)newField;
            if (CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
                return "";
            }
            if (oldBig.compareTo(newBig) < 0) {
                return "↑";
            } else if (oldBig.compareTo(newBig) > 0) {
                return "↓";
            }
        }
        return "";
    }

    /**
     * Formats without a unit object, so BigDecimal values only lose their trailing zeros.
     */
    public static String displayFieldValue(Object newField, DynamicProperty newdp) {
        return displayFieldValue(newField, newdp, null);
    }

    /**
     * Returns the unit object named by a quantity, price or amount property's control-property
     * name, or null for other properties. The bill header is searched first, then the entry row,
     * then the sub-entry row, and the first one holding a DynamicObject under that name wins.
     */
    public static DynamicObject getControlField(DynamicProperty dp, DynamicObject bill, DynamicObject billEntry) {
        DynamicObject controlField = null;
        DynamicObject subBillEntry = null;

        // For a sub-entry row, its parent row becomes billEntry, so the search order is header,
        // parent entry, sub-entry.
        if (billEntry != null && billEntry.getDataEntityType() instanceof SubEntryType) {//判断是否是是分录的子分录，如果是，重新获取两个参数
            subBillEntry = billEntry;
            billEntry = (DynamicObject)subBillEntry.getParent();
        }

        // 数量/单价/金额的值,使用控制单位
        if ((dp instanceof QtyProp) || (dp instanceof PriceProp) || (dp instanceof AmountProp)) {
            DecimalProp ap = (DecimalProp)dp;
            String controlProp = ap.getControlPropName();
            if (StringUtils.isNotEmpty(controlProp)) {
                if (bill != null && bill.containsProperty(controlProp) && bill.get(controlProp) instanceof DynamicObject) {
                    controlField = bill.getDynamicObject(controlProp);
                } else if (billEntry != null && billEntry.containsProperty(controlProp) && (billEntry.get(controlProp) instanceof DynamicObject)) {
                    controlField = billEntry.getDynamicObject(controlProp);
                } else if (subBillEntry != null && subBillEntry.containsProperty(controlProp) && (subBillEntry.get(controlProp) instanceof DynamicObject)) {
                    controlField = subBillEntry.getDynamicObject(controlProp);
                }
            }
        }
        return controlField;
    }

    /**
     * Chooses the text form by value type, in this order: BigDecimal, Date, Boolean,
     * DynamicObject, collection, then combo, multilingual and auxiliary properties. Anything left
     * falls back to toString. All branches except numbers and Booleans pass through
     * getTransString.
     */
    public static String displayFieldValue(Object newField, DynamicProperty newdp, DynamicObject controlField) {

        if (newField == null) {
            return "";
        }

        if (newField instanceof BigDecimal) {
            BigDecimal b = (BigDecimal)newField;
            Boolean isSetScale = Boolean.FALSE;
            if (controlField != null) {
                // The defaults 10 and half-up also mean "not configured": if the unit leaves both
                // unchanged, no scale is set and trailing zeros are stripped. Example: 2.50000
                // with unit precision 2 and precisionaccount "2" becomes setScale(2, ROUND_DOWN) =
                // "2.50"; with no unit it becomes "2.5".
                int precisionType = BigDecimal.ROUND_HALF_UP;
                int precision = 10;
                if (newdp instanceof QtyProp) {
                    // 数量精度取用单位精度
                    if (controlField.containsProperty("precisionaccount")) {
                        String precisionAccount = controlField.getString("precisionaccount");
                        // "2" rounds down and "3" rounds up; any other value keeps half-up.
                        if ("2".equals(precisionAccount)) {
                            precisionType = BigDecimal.ROUND_DOWN;
                        } else if ("3".equals(precisionAccount)) {
                            precisionType = BigDecimal.ROUND_UP;
                        }
                    }
                    if (controlField.containsProperty("precision")) {
                        precision = controlField.getInt("precision");
                    }
                } else if (newdp instanceof PriceProp) {
                    // 单价精度取用单位的单价精度
                    if (controlField.containsProperty("priceprecision")) {
                        precision = controlField.getInt("priceprecision");
                    }
                } else if (newdp instanceof AmountProp) {
                    // 金额取用单位的金额精度
                    if (controlField.containsProperty("amtprecision")) {
                        precision = controlField.getInt("amtprecision");
                    }
                }
                if (!(precision == 10 && precisionType == BigDecimal.ROUND_HALF_UP)) {
                    b = b.setScale(precision, precisionType);
                    isSetScale = Boolean.TRUE;
                }
            }
            if (!isSetScale) {
                // 不设置精度时，去除末尾的0
                b = b.stripTrailingZeros();
            }
            // toPlainString avoids exponent notation, so 1000 stripped to 1E+3 still prints as
            // "1000".
            return b.toPlainString();
        } else if (newField instanceof Date) {
            Date d = (Date)newField;
            // Dates use the current user's configured date format.
            String format =
                InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();

            SimpleDateFormat df = new SimpleDateFormat(format);
            return getTransString(df.format(d));
        } else if (newField instanceof Boolean) {
            Boolean b = (Boolean)newField;
            return b ? ResManager.loadKDString("是", "ChangeLogHelper_1", "mpscmm-msbd-changemodel")
                : ResManager.loadKDString("否", "ChangeLogHelper_2", "mpscmm-msbd-changemodel");

        } else if (newField instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject)newField;

            if (newdp instanceof BasedataProp) {

                // Flex values use the object's own toString rather than the basedata display
                // value.
                if (newdp instanceof FlexProp) {
                    return getTransString(dyo.toString());
                } else {
                    BasedataProp bdProp = (BasedataProp)newdp;
                    return getTransString(bdProp.getDisplayValue(newField));
                }
            } else {

                return getTransString(dyo.toString());
            }

        } else if (newField instanceof DynamicObjectCollection) {

            DynamicObjectCollection dyoCol = (DynamicObjectCollection)newField;

            // An empty collection gives "". Non-empty collections of other property types fall
            // through to toString at the end.
            if (dyoCol.isEmpty()) {
                return "";
            } else {
                if (newdp instanceof MulBasedataProp) {
                    // Attachments are tested before the general multi-basedata case so that their
                    // own display value is used.
                    if (newdp instanceof AttachmentProp) {
                        AttachmentProp panel = (AttachmentProp)newdp;
                        return getTransString(panel.getDisplayValue(newField));
                    } else {
                        MulBasedataProp mulbdPro = (MulBasedataProp)newdp;
                        return getTransString(mulbdPro.getDisplayValue(newField));
                    }
                }

            }

        } else {

            // Multi-select combo values are resolved by passing the raw string to getItemByName.
            if (newdp instanceof MulComboProp) {
                MulComboProp cbPros = (MulComboProp)newdp;
                return getTransString(cbPros.getItemByName((String)newField));
            } else if (newdp instanceof ComboProp) {
                ComboProp cbPro = (ComboProp)newdp;
                List<ValueMapItem> cbItems = cbPro.getComboItems();
                // A combo value with no matching item falls through to the toString at the end.
                for (ValueMapItem cbItem : cbItems) {
                    if (cbItem != null && newField.equals(cbItem.getValue())) {
                        return getTransString(cbItem.getName().toString());
                    }
                }
            } else if (newField instanceof OrmLocaleValue) {
                // A multilingual value with no text in the current locale gives "".
                String str = ((OrmLocaleValue)newField).getLocaleValue();
                if (str == null) {
                    return "";
                } else {
                    return getTransString(str);
                }
            } else if (newdp instanceof AssistantProp) {
                AssistantProp assistantPropdp = (AssistantProp)newdp;
                // 辅助属性没有对应的显示，这里取到辅助属性的json
                return getTransString(assistantPropdp.getDisplayValue(newField));

            }

        }
        // Fallback for all types not handled above.
        return getTransString(newField.toString());
    }

    /**
     * Makes text safe to place inside JSON strings by replacing each backslash with "&#123;" and
     * each double quote with "&#124;". Null or empty input gives "". Backslashes are replaced
     * first, so a"b\c becomes a&#124;b&#123;c.
     */
    public static String getTransString(String str) {
        if (StringUtils.isNotEmpty(str)) {
            if (str.contains("\\")) {
                str = str.replaceAll("\\\\", "&#123;");
            }
            if (str.contains("\"")) {
                str = str.replaceAll("\"", "&#124;");
            }
        } else {
            str = "";
        }
        return str;
    }

    /**
     * 获取影响单所有单据体中，被更新的字段{（子单据体）单据体:字段[]}
     */
    public static Map<String, String[]> getAllChangeLogPropertyMap(DynamicObject xBill) {
        Map<String, String[]> allCanLogProperty = new HashMap<>();
        if (xBill == null) {
            return allCanLogProperty;
        }

        List<EntityType> entities = getAllEntities(xBill.getDynamicObjectType().getProperties());
        if (entities.size() > 0) {
            for (EntityType entitie : entities) {
                String enName = entitie.getName();
                String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), enName);
                allCanLogProperty.put(enName, canLogProperty);
            }
        }

        return allCanLogProperty;
    }

    /**
     * Lists only the direct entry collections of a type; unlike getAllEntities it does not descend
     * into them.
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList<>();

        if (entityType == null) {
            return childEntities;
        }

        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty)property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    childEntities.add(childEntity);
                }
            }
        }

        return childEntities;
    }


    /**
     * Depth-first, pre-order: each entry is followed by all of its own descendants before its next
     * sibling.
     */
    public static List<EntityType> getAllEntities(DataEntityPropertyCollection entityType) {
        List<EntityType> entities = new ArrayList<>();

        if (entityType == null) {
            return entities;
        }

        for (IDataEntityProperty property : entityType) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty)property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    entities.add(childEntity);
                    entities.addAll(getAllEntities(childEntity.getProperties()));
                }
            }
        }
        return entities;
    }

    /**
     * Without the header bill, unit lookup for display fields searches only the entry rows.
     */
    private static String getDisplayFieldName(Map<String, String> xBillEntryAndField, DynamicObject xBillEntry) {
        return getDisplayFieldName(xBillEntryAndField, xBillEntry, null);
    }

    /**
     * Reads the comma-separated "displayfields" list. Each field the row declares, with a non-null
     * value and non-blank display text, adds "_" plus that text. Example: "material,qty" with
     * values M1 and 5 gives "_M1_5"; unknown field names are skipped.
     */
    private static String getDisplayFieldName(Map<String, String> xBillEntryAndField, DynamicObject xBillEntry, DynamicObject xBill) {
        StringBuilder displayName = new StringBuilder();
        String displayfields = xBillEntryAndField.get("displayfields");
        if (displayfields != null) {
            String[] displayfieldArr = displayfields.split(",");
            DynamicObjectType dynType = xBillEntry.getDynamicObjectType();
            for (String displayfield : displayfieldArr) {
                if (dynType.getProperty(displayfield) != null) {
                    Object fieldValue = xBillEntry.get(displayfield);
                    if (fieldValue != null) {
                        // 获取控制单位
                        DynamicObject newControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(displayfield), xBill, xBillEntry);

                        String fieldName = XBillLogHelper.displayFieldValue(fieldValue, dynType.getProperty(displayfield),
                            newControlField);
                        if (StringUtils.isNotBlank(fieldName)) {
                            displayName.append("_");
                            displayName.append(fieldName);
                        }
                    }
                }
            }
        }
        return displayName.toString();
    }

    /**
     * Treats null, any BigDecimal equal to zero (0.00 included), Integer or Long zero, and empty
     * strings as empty. Other types, such as Boolean false, are never empty here.
     */
    private static boolean isNewValueNull(Object newField) {
        if (newField == null) {
            return true;
        }

        if (newField instanceof BigDecimal) {
            if (((BigDecimal)newField).compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }

        } else if (newField instanceof Integer) {
            if (((Integer)newField) == 0) {
                return true;
            }

        } else if (newField instanceof Long) {
            if (((Long)newField) == 0) {
                return true;
            }

        } else if (newField instanceof String) {
            if (StringUtils.isEmpty((String)newField)) {
                return true;
            }

        }
        return false;
    }

}
