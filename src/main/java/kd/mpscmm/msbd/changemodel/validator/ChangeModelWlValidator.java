/*
 * Checks bills against the change whitelist of their source change bill. A first pass collects the
 * change bill keys, and one query loads the whitelist rows for all of them. Those rows become, per
 * change bill, a map from field id to its allowed operations, plus a force-check flag. A second
 * pass walks each bill's revise or mapping entries, chosen by its change type. Each field not
 * allowed for that operation is reported as an error when force check is on, and as a warning
 * otherwise.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;

/**
 * 变更白名单校验插件
 *
 */
public class ChangeModelWlValidator extends AbstractValidator {

    /**
     * 校验
     */
    @Override
    public void validate() {
        //保存变更单id
        Set<String> changeBillKeys =new HashSet<>();
        // The set drops repeats, so several bills that share one change bill add a single key to
        // the query filter.
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            //变更单
            DynamicObject changeBill = bill.getDynamicObject("srcbill");
            if (changeBill != null){
                // The primary key is stored as a String, and the second pass casts it the same way
                // so that lookups in the maps match.
                changeBillKeys.add((String) changeBill.getPkValue());
            }

        }
        //白名单
        QFilter typeFilter = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
        // Together with the type filter, this limits the query to whitelist records that belong to
        // the change bills collected above.
        QFilter billFilter = new QFilter("changebill", "in", changeBillKeys);
        //变更单与变更单可变更字段map
        Map<String, Map<String, Map<String, Boolean>>> whiteListFieldMap = new HashMap<>(8);
        //变更单是否强控
        Map<String, Boolean> isForceCheckMap = new HashMap<>(8);
        // Because the selected columns include entry fields, the dataset yields one row per
        // whitelist entry, with the header values (changebill, fieldforcecheck) repeated on each
        // row. The try-with-resources closes the dataset after iteration.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "ChangeModelWlValidator", "msbd_changewhitelist",
            "changebill,fieldforcecheck,entryentity.fieldid fieldid,entryentity.canrevise canrevise,entryentity.canchange canchange,entryentity.canbatchange canbatchange",
            new QFilter[]{typeFilter, billFilter}, null)) {

            for (Row row : ds) {
                String changebill = row.getString("changebill");
                // Rows with a blank change bill key are ignored and add nothing to either map.
                if (StringUtils.isNotBlank(changebill)){
                    // 缓存变更单是否强控
                    isForceCheckMap.putIfAbsent(changebill, row.getBoolean("fieldforcecheck"));
                    // 缓存变更单可操作字段map
                    Map<String, Map<String, Boolean>> fieldMap =whiteListFieldMap.computeIfAbsent(changebill,k->new HashMap<>());
                    String fieldid = row.getString("fieldid");
                    if (StringUtils.isNotBlank(fieldid)) {
                        // 缓存变更单可操作字段map对应的可操作类型map
                        Map<String, Boolean> canChangeMap = fieldMap.computeIfAbsent(fieldid, k -> new HashMap<>());
                        // 记录缓存信息
                        canChangeMap.put("canrevise", row.getBoolean("canrevise"));
                        canChangeMap.put("canchange", row.getBoolean("canchange"));
                        canChangeMap.put("canbatchange", row.getBoolean("canbatchange"));
                    }
                }
            }
        }

        // The second pass runs only after every whitelist row has been cached, so each bill is
        // checked against its change bill's whole field list.
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String changeType = bill.getString("changetype");
            //变更单
            DynamicObject changeBill = bill.getDynamicObject("srcbill");
            if (changeBill == null) {
                continue;
            }
            // A bill whose change bill had no whitelist rows gets null here and is not checked at
            // all.
            Map<String, Map<String, Boolean>> fieldMap = whiteListFieldMap.get((String)changeBill.getPkValue());
            // 如果为空表示变更单没有白名单,进入下个循环
            if (fieldMap == null) {
                continue;
            }
            // 获取是否是强控
            Boolean isForceCheck =isForceCheckMap.get((String)changeBill.getPkValue());
            //更正字段校验
            if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                // The revise branch checks each revise entry's field against the whitelist's
                // canrevise flag.
                DynamicObjectCollection reviseEntries = bill.getDynamicObjectCollection("revisefields");
                // The index counts every entry, including skipped ones, so the reported row number
                // is the entry's position. For example, the third entry has index 2 and is shown
                // as row 3.
                int index = 0;
                for (DynamicObject entry : reviseEntries) {
                    // The field is read before the check below and may be blank. A blank id simply
                    // finds no map entry and is then skipped by the check.
                    String reviseField = entry.getString("revisefield");
                    String reviseFieldName = entry.getString("revisefieldname");
                    // 获取字段可操作类型map
                    Map<String, Boolean> canChangeMap=fieldMap.get(reviseField);
                    // 更正字段存在且可操作
                    if (StringUtils.isNotBlank(reviseField) && Boolean.TRUE.equals(entry.getBoolean("canrevise"))){
                        // 判断字段是否在可操作map中
                        if(canChangeMap == null){
                            // Two messages are kept apart: the field is absent from the whitelist,
                            // or it is listed but its flag is not true. A flag that is false or
                            // missing fails Boolean.TRUE.equals, so both are handled alike.
                            String errorMsg = String.format(
                                ResManager.loadKDString("“更正字段”第%1$s行的“%2$s”不是变更白名单的可更正字段。",
                                    "ChangeModelWlValidator_0", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, reviseFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                // With force check on, the problem is added as an error on this
                                // entity. The else branch adds the same text only as a warning.
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }

                        }else if(!Boolean.TRUE.equals(canChangeMap.get("canrevise"))){
                            // 字段不是可更正字段
                            String errorMsg = String.format(
                                ResManager.loadKDString("“更正字段”第%1$s行“%2$s”不是变更白名单的可更正字段。",
                                    "ChangeModelWlValidator_3", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, reviseFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }
                        }
                    }
                    // The increment sits outside the condition so that entries skipped as blank or
                    // disabled still advance the row number.
                    index++;
                }
            }
            //变更字段校验
            if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
                // The change branch reads the mapping entries and checks only rows whose source
                // field is set and whose canenable is true, testing the whitelist's canchange
                // flag.
                DynamicObjectCollection changeEntries = bill.getDynamicObjectCollection("mappingentity");
                int index = 0;
                for (DynamicObject entry : changeEntries) {
                    // Only the source side of the mapping is validated against the whitelist.
                    String srcField = entry.getString("sourcefield");
                    String srcFieldName = entry.getString("sourcefieldname");
                    // 源字段存在且可操作
                    if (StringUtils.isNotBlank(srcField) && Boolean.TRUE.equals(entry.getBoolean("canenable"))){
                        // 获取字段可操作类型map
                        Map<String, Boolean> canChangeMap=fieldMap.get(srcField);
                        // 判断字段是否在可操作map中
                        if(canChangeMap == null){
                            // 字段不在可操作map中
                            String errorMsg = String.format(
                                ResManager.loadKDString("“字段映射”第%1$s行的“%2$s”不是变更白名单的可变更字段。",
                                    "ChangeModelWlValidator_1", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, srcFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                // As in the revise branch, force check decides between an error
                                // and a warning for the same message.
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }
                        } else if (!Boolean.TRUE.equals(canChangeMap.get("canchange"))) {
                            // 字段不是可变更字段
                            String errorMsg = String.format(
                                ResManager.loadKDString("“字段映射”第%1$s行“%2$s”不是变更白名单的可变更字段。",
                                    "ChangeModelWlValidator_4", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, srcFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }
                        }
                    }
                    // This counts every mapping row, so message numbers line up with the rows as
                    // they appear.
                    index++;
                }
            }
            //批量变更字段校验
            if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                // Batch change uses the same mapping entries as a plain change but tests the
                // canbatchange flag. A field allowed for change may therefore still be reported
                // here.
                DynamicObjectCollection changeEntries = bill.getDynamicObjectCollection("mappingentity");

                int index = 0;
                // The whitelist lookup below runs before the blank and canenable check. Its result
                // is used only when that check passes.
                for (DynamicObject entry : changeEntries) {
                    String srcField = entry.getString("sourcefield");
                    String srcFieldName = entry.getString("sourcefieldname");

                    // 获取字段可操作类型map
                    Map<String, Boolean> canChangeMap=fieldMap.get(srcField);
                    // 源字段存在且可操作
                    if (StringUtils.isNotBlank(srcField) && Boolean.TRUE.equals(entry.getBoolean("canenable"))){
                        // 判断字段是否在可操作map中
                        if(canChangeMap == null){
                            String errorMsg = String.format(
                                ResManager.loadKDString("“字段映射”第%1$s行的“%2$s”不是变更白名单的可批量变更字段。",
                                    "ChangeModelWlValidator_2", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, srcFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                // The choice between error and warning follows the same
                                // force-check flag read for this bill above.
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }
                        }else if(!Boolean.TRUE.equals(canChangeMap.get("canbatchange"))){
                            // 字段不是可批量变更字段
                            String errorMsg = String.format(
                                ResManager.loadKDString("“字段映射”第%1$s行“%2$s”不是变更白名单的可批量变更字段。",
                                    "ChangeModelWlValidator_5", "mpscmm-msbd-changemodel", new Object[0]),
                                index + 1, srcFieldName);
                            // 强控抛出错误提示
                            if(isForceCheck) {
                                addErrorMessage(extend, errorMsg);
                            }else{
                                // 不强控抛出警告提示
                                addWarningMessage(extend, errorMsg);
                            }
                        }
                    }

                    // This is incremented for every row, whether or not the row was validated,
                    // keeping the displayed row numbers positional.
                    index++;
                }
            }
        }
    }
}
