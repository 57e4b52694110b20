/*
 * Rejects deletion of API proxy configuration records marked as preset. validate visits each
 * entity in the operation's batch, and checkPresetData adds a localized error to any record whose
 * ispreset flag is true.
 */
package kd.mpscmm.msbd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * △ API配置删除校验
 */
public class ApiProxyCfgDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 遍历dataEntities
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkPresetData(dataEntity);
        }
    }

    /**
     * 校验数据是否可删除
     */
    private void checkPresetData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (dynamicObject.getBoolean("ispreset")) {
            // 不允许删除已预置数据
            this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预设数据不允许删除。",
                    "ApiProxyCfgDeleteValidator_0", "mpscmm-msbd-scmcapi", new Object[0]));
        }
    }
}
