/*
 * Duplicate check for sales and purchase control bills, run on a single bill. An empty row list is
 * rejected, with sales or purchase wording. Otherwise each row is turned into a key string by
 * AllowCtrlOpHelper and checked two ways: against keys from earlier rows, and against existing
 * configurations loaded once from the system. Messages go into a set and are added after all rows
 * are processed.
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
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 可销/可采明细校验重复
 */
public class AllowCtrlDuplicateValidator extends AbstractValidator {
    public AllowCtrlDuplicateValidator() {}

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // If the parent class returns no set, a new one is created so the field names can still be
        // added.
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("controldimension");
        preparePropertys.add("operator");
        preparePropertys.add("operatorgroup");
        preparePropertys.add("dept");
        preparePropertys.add("customer");
        preparePropertys.add("customergroup");
        preparePropertys.add("material");
        preparePropertys.add("materialgroup");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // 批量操作重复校验暂不做处理（异常场景）
        if (dataEntities.length > 1) {
            // When more than one bill is submitted at once, no bill is checked and no message is
            // added.
            return ;
        }

        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            String dataEntityTypeName = entity.getDataEntityType().getName();
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            if (entrys.size() == 0) {
                // checkIsContains on the entity type name decides between the sales and the
                // purchase wording of the empty-rows message.
                if (AllowCtrlOpHelper.checkIsContains(dataEntityTypeName)) {
                    addMessage(extend, String.format(ResManager.loadKDString("“可销明细”单据体不能为空。",
                            "DuplicateValidator_0", "mpscmm-msbd-basedata", new Object[0])));
                } else {
                    addMessage(extend, String.format(ResManager.loadKDString("“可采明细”单据体不能为空。",
                            "DuplicateValidator_1", "mpscmm-msbd-basedata", new Object[0])));
                }

            } else {
                // Shared by all rows of this bill and passed to the helper with each row's key, so
                // a row is checked against the rows before it.
                Set<String> localentrySet = new HashSet<>(entrys.size());
                // 查询系统中已有的维度配置信息
                Set<String> sysDupliEntrys = AllowCtrlOpHelper.getSysDupliEntrys(entity,
                        this.getClass().getName(), dataEntityTypeName);
                // 重复场景提示信息防止重复
                Set<String> dupliErrorMsgs = new HashSet<>(8);
                // Because messages go into a set, rows with the same key names and values give one
                // message, not one per row.
                for (DynamicObject entry : entrys) {
                    StringBuilder entryBuild = new StringBuilder();
                    String[] keyName = new String[10];
                    // entryBuild and keyName are empty on entry and are filled by the helper. The
                    // key string and the first two key names read below come from this call.
                    Map<String, String> DuplicatesMap = AllowCtrlOpHelper.toConvertMesTipMap(entry, entryBuild, keyName,
                            dataEntityTypeName);
                    boolean isInnerDuplicate = AllowCtrlOpHelper.checkLocalDupliEntrys(localentrySet, entryBuild);
                    boolean isSysDuplicate = AllowCtrlOpHelper.checkSysDupliEntrys(sysDupliEntrys, entryBuild);
                    // Rows whose map has fewer than two entries raise no message. Messages show
                    // the first two key names with their values.
                    if (DuplicatesMap.size() >= 2) {
                        if (isInnerDuplicate) {
                            dupliErrorMsgs.add(String.format(ResManager.loadKDString("当前录入的明细行存在重复项，请检查录入的数据。（%1$s：%2$s；%3$s：%4$s）",
                                    "DuplicateValidator_2", "mpscmm-msbd-basedata", new Object[0]),
                                    keyName[0], DuplicatesMap.get(keyName[0]), keyName[1], DuplicatesMap.get(keyName[1])
                            ));
                        }

                        // 校验系统中重复的记录
                        if (isSysDuplicate) {
                            // Same type check as for the empty-rows case. Sales types get the
                            // sales wording, all others get the purchase wording.
                            if (AllowCtrlOpHelper.checkIsContains(entity.getDataEntityType().getName())) {
                                dupliErrorMsgs.add(String.format(ResManager.loadKDString("系统中已存在相应的可销控制记录，请检查录入的数据。（%1$s：%2$s；%3$s：%4$s）",
                                        "DuplicateValidator_3", "mpscmm-msbd-basedata", new Object[0]),
                                        keyName[0], DuplicatesMap.get(keyName[0]), keyName[1], DuplicatesMap.get(keyName[1])
                                ));
                            } else {
                                dupliErrorMsgs.add(String.format(ResManager.loadKDString("系统中已存在相应的可采控制记录，请检查录入的数据。（%1$s：%2$s；%3$s：%4$s）",
                                        "DuplicateValidator_4", "mpscmm-msbd-basedata", new Object[0]),
                                        keyName[0], DuplicatesMap.get(keyName[0]), keyName[1], DuplicatesMap.get(keyName[1])
                                ));
                            }
                        }
                    }
                }
                // Messages come out in the set's iteration order, not in row order.
                for (String errorMsg : dupliErrorMsgs) {
                    addMessage(extend, errorMsg);
                }
            }
        }
    }
}
