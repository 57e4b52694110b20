/*
 * Checks three entry collections of a change model for repeated keys: the source bill type (by
 * number) in billtypeentity, the target field in mappingentity and the revise field in
 * revisefields. Each check uses a HashSet whose add returns false on a repeat. The first
 * occurrence therefore passes and each later one raises an error, while rows with a null bill type
 * or an empty field are skipped.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @类名称 ChangeModelEntryValidator
 **/
public class ChangeModelEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The sets are rebuilt for each entity, so repeats are only detected within one model,
        // never across models in the same batch.
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject changeModel = extend.getDataEntity();
            // 单据类型映射分录的源单据类型不可重复
            Set<String> billTypeSet = new HashSet<>(8);
            DynamicObjectCollection billTypeEntrys = changeModel.getDynamicObjectCollection("billtypeentity");
            for (DynamicObject entry : billTypeEntrys) {
                DynamicObject srcBillType = entry.getDynamicObject("srcbilltype");
                // Duplicates are compared by the bill type's number, but the message shows its
                // name. A type repeated three times gives two errors.
                if (srcBillType != null && !billTypeSet.add(srcBillType.getString("number"))) {
                    String srcBillTypeName = srcBillType.getString("name");
                    String errorMsg = String.format(ResManager.loadKDString(
                            "“单据类型映射分录”的源单单据类型“%1$s”存在重复，请修改。", "ChangeModelEntryValidator_0",
                            "mpscmm-msbd-changemodel", new Object[] {}), srcBillTypeName);
                    this.addErrorMessage(extend, errorMsg);
                }
            }

            // 字段映射分录变更单字段不可重复
            Set<String> mappingSet = new HashSet<>(8);
            DynamicObjectCollection mappingEntrys = changeModel.getDynamicObjectCollection("mappingentity");
            for (DynamicObject entry : mappingEntrys) {
                String targetField = entry.getString("targetfield");
                // Empty target fields are not tracked, so several unfilled mapping rows are
                // allowed.
                if (StringUtils.isNotEmpty(targetField) && !mappingSet.add(targetField)) {
                    String errorMsg = String.format(ResManager
                            .loadKDString("字段映射分录的变更单字段“%1$s”存在重复，请修改。", "ChangeModelEntryValidator_1",
                                    "mpscmm-msbd-changemodel", new Object[] {}),
                            targetField);
                    this.addErrorMessage(extend, errorMsg);
                }
            }

            // 更正字段分录字段不可重复
            Set<String> reviseSet = new HashSet<>(8);
            DynamicObjectCollection reviseEntrys = changeModel.getDynamicObjectCollection("revisefields");
            for (DynamicObject entry : reviseEntrys) {
                String reviseField = entry.getString("revisefield");
                // Empty revise fields are likewise skipped, so only filled-in repeats are
                // reported.
                if (StringUtils.isNotEmpty(reviseField) && !reviseSet.add(reviseField)) {
                    String errorMsg = String.format(ResManager
                            .loadKDString("更正字段分录的更正字段“%1$s”存在重复，请修改。", "ChangeModelEntryValidator_2",
                                    "mpscmm-msbd-changemodel", new Object[] {}),
                            reviseField);
                    this.addErrorMessage(extend, errorMsg);
                }
            }
        }
    }

}
