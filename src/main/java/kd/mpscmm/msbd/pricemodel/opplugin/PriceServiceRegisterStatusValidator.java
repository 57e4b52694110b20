/*
 * Validator for the enable operation on a price service registration. It adds an error for each
 * selected record whose enable flag is already true; other operations pass through unchecked.
 */
package kd.mpscmm.msbd.pricemodel.opplugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 价格服务注册启用校验：已是可用状态的注册不能再启用
 */
public class PriceServiceRegisterStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds enable to the loaded properties. Without it, getBoolean("enable") would not have
        // the field on the data entity.
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("enable");
        return fieldSet;
    }

    @Override
    public void validate() {
        // The operation key is compared ignoring case, so "Enable" is also checked. Any other key
        // returns with no messages.
        if (!"enable".equalsIgnoreCase(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject register = dataEntity.getDataEntity();
            if (register.getBoolean("enable")) {
                this.addMessage(dataEntity, ResManager.loadKDString("价格服务注册已是可用状态，不能重复启用。",
                        "PriceServiceRegisterStatusValidator_0", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
            }
        }
    }
}
