/*
 * For batch-change models, requires a mapping row with a non-blank source field for each of the
 * four required change-bill target fields. It emits one error per model listing whichever of those
 * fields are still unmapped. Models of any other change type pass without checks.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;

/**
 * @description 批量变更方案，字段映射关系表，维护字段销售订单号、行号
 */
public class ChangeModelBcValidator extends AbstractValidator {

    /**
     * Target fields that must be mapped before a batch-change model passes.
     */
    private static final String[] mustFilds = new String[] {"xsbillno", "xsbillid", "xsbillentryseq", "xsbillentryid"};

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String changeType = bill.getString("changetype");
            // 尚未维护映射关系的必填字段
            List<String> mustFieldList = new ArrayList<>(Arrays.asList(mustFilds));
            if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("mappingentity");
                for (DynamicObject entry : entrys) {
                    String tarField = entry.getString("targetfield");
                    String srcField = entry.getString("sourcefield");
                    // A mapping row whose source field is blank does not satisfy the requirement,
                    // so its target stays in the missing list.
                    if (StringUtils.isNotBlank(tarField) && mustFieldList.contains(tarField)) {
                        if (StringUtils.isNotBlank(srcField)) {
                            mustFieldList.remove(tarField);
                        }
                    }
                }
                // For example, if only xsbillno and xsbillid are mapped, the message lists
                // "xsbillentryseq,xsbillentryid".
                if (mustFieldList.size() > 0) {
                    String errorMsg = String.format(
                            ResManager.loadKDString("请在字段映射中维护变更单字段“%1$s”的映射关系。",
                                    "ChangeModelBcValidator_0", "mpscmm-msbd-changemodel", new Object[] {}),
                            String.join(",", mustFieldList));

                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }
            }
        }
    }

}
