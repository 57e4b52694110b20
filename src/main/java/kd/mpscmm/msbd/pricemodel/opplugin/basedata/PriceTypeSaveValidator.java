/*
 * Requires a calculation method on price types of the expense category when they are saved; price
 * types of any other category pass unchecked, and each failing entity gets one error.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.common.enums.PriceCategoryEnum;

/**
 * 价格类型保存校验器
 *
 */
public class PriceTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject priceType = (DynamicObject) data.getDataEntity();
            String pricecategory = priceType.getString("pricecategory");
            // The category is compared case-insensitively, so a differently cased expense value is
            // still checked.
            if (!PriceCategoryEnum.EXPENSE.getValue().equalsIgnoreCase(pricecategory)) {
                continue;
            }
            DynamicObject calcType = priceType.getDynamicObject("calctype");
            // A calctype that is missing or has id 0 counts as not entered.
            if (!CommonUtils.isNull(calcType) && calcType.getLong("id") != 0) {
                continue;
            }
            String tip = String.format(ResManager.loadKDString("请录入计算方式。", "PriceTypeSaveValidator_0", "mpscmm-msbd-pricemodel"));
            this.addMessage(data, tip, ErrorLevel.Error);
        }
    }

}
