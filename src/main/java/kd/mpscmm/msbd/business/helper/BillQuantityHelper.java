/*
 * Helpers for bill quantities: converting a quantity between units of a material, and reading a
 * unit's precision and rounding mode.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 单据数量工具类：单位换算、单位精度与舍入方式
 */
public class BillQuantityHelper {

    /**
     * 按物料的单位换算把来源单位数量换算为目标单位数量，按目标单位的精度和舍入方式取值；数量为空时返回 0
     */
    public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        if (qty == null) {
            // A null quantity returns zero without calling the conversion.
            return BigDecimal.ZERO;
        }
        return MaterialHelper.getDesQtyConv(materialMasterId, srcUnit, qty, desUnit, false);
    }

    /**
     * 单位精度，没有单位时为 10
     */
    public static int getPrecision(DynamicObject unit) {
        // With no unit, a default precision of 10 decimal places is used.
        return unit == null ? 10 : unit.getInt("precision");
    }

    /**
     * 单位舍入方式（precisionaccount）：2-舍位，3-进位，其他-四舍五入
     */
    public static RoundingMode getPrecisionType(DynamicObject unit) {
        // A null unit and a blank value both fall to HALF_UP. For 1.235 at precision 2: "2" gives
        // 1.23, "3" gives 1.24, and anything else gives 1.24.
        String precisionAccount = unit == null ? null : unit.getString("precisionaccount");
        if (StringUtils.isBlank(precisionAccount)) {
            return RoundingMode.HALF_UP;
        }
        switch (precisionAccount) {
        case "2":
            return RoundingMode.DOWN;
        case "3":
            return RoundingMode.UP;
        default:
            return RoundingMode.HALF_UP;
        }
    }
}
