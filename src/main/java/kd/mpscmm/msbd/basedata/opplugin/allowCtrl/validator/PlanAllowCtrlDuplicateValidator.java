/*
 * Duplicate check for the planner material control bill, run on a single bill. Rows are keyed by
 * PlanAllowCtrlOpHelper, while existing system configurations still come from AllowCtrlOpHelper.
 * An empty row list is rejected. Within-bill and system duplicates are gathered into a set and
 * added after all rows.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.AllowCtrlOpHelper;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.PlanAllowCtrlOpHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class PlanAllowCtrlDuplicateValidator extends AbstractValidator {
    public PlanAllowCtrlDuplicateValidator() {
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            // If the parent class returns no set, a new one is made for the six fields added
            // below.
            preparePropertys = new HashSet<>(6);
        }
        preparePropertys.add("controldimension");
        preparePropertys.add("operator");
        preparePropertys.add("operatorgroup");
        preparePropertys.add("dept");
        preparePropertys.add("material");
        preparePropertys.add("materialgroup");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // 批量操作重复校验暂不做处理（异常场景）
        if (dataEntities.length > 1) {
            // When more than one bill is submitted at once, none is checked and no message is
            // added.
            return ;
        }

        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            String dataEntityTypeName = entity.getDataEntityType().getName();
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            if (entrys.size() == 0) {
                // There is a single message here, since this bill has no sales or purchase
                // variant.
                addMessage(extend, String.format(ResManager.loadKDString("“物料关系设置”分录不能为空。",
                        "PlanAllowCtrlDuplicateValidator_1", "mpscmm-msbd-basedata", new Object[0])));
            } else {
                // Shared by all rows of this bill and passed to the helper with each row's key, so
                // a row is checked against earlier rows.
                Set<String> localentrySet = new HashSet<>(entrys.size());
                // 查询系统中已有的维度配置信息
                Set<String> sysDupliEntrys = AllowCtrlOpHelper.getSysDupliEntrys(entity,
                        this.getClass().getName(), dataEntityTypeName);
                // 重复场景提示信息防止重复
                Set<String> dupliErrorMsgs = new HashSet<>(8);
                for (DynamicObject entry : entrys) {
                    StringBuilder entryBuild = new StringBuilder();
                    String[] keyName = new String[10];
                    // entryBuild and keyName are filled by the helper and read right after. Unlike
                    // the sales/purchase version, no entity type name is passed.
                    Map<String, String> DuplicatesMap = PlanAllowCtrlOpHelper.toConvertMesTipMap(entry, entryBuild, keyName);
                    boolean isInnerDuplicate = PlanAllowCtrlOpHelper.checkLocalDupliEntrys(localentrySet, entryBuild);
                    boolean isSysDuplicate = PlanAllowCtrlOpHelper.checkSysDupliEntrys(sysDupliEntrys, entryBuild);
                    // Rows whose map has fewer than two entries raise no message. Messages name
                    // the first two key fields with their values.
                    if (DuplicatesMap.size() >= 2) {
                        if (isInnerDuplicate) {
                            dupliErrorMsgs.add(String.format(ResManager.loadKDString("当前录入的明细行存在重复项，请检查录入的数据。（%1$s：%2$s；%3$s：%4$s）",
                                    "DuplicateValidator_2", "mpscmm-msbd-basedata", new Object[0]),
                                    keyName[0], DuplicatesMap.get(keyName[0]), keyName[1], DuplicatesMap.get(keyName[1])
                            ));
                        }

                        // 校验系统中重复的记录
                        if (isSysDuplicate) {
                            // The system-duplicate message embeds both key names and values in the
                            // sentence, rather than in a bracketed suffix.
                            dupliErrorMsgs.add(String.format(ResManager.loadKDString("系统中已存在“%1$s”%2$s“%3$s”%4$s的“计划员物料设置”记录，请检查录入的数据。",
                                    "PlanAllowCtrlDuplicateValidator_0", "mpscmm-msbd-basedata", new Object[0]),
                                    keyName[0], DuplicatesMap.get(keyName[0]), keyName[1], DuplicatesMap.get(keyName[1])
                            ));
                        }
                    }
                }

                // 添加重复的提示信息
                for (String errorMsg : dupliErrorMsgs) {
                    // Messages come out in the set's iteration order, not in row order. A
                    // duplicate seen on several rows with the same values is reported once.
                    addMessage(extend, errorMsg);
                }
            }
        }
    }
}
