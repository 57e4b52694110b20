// Stand-in for the host platform: converts a quantity between two units of a material through the unit conversions
// of BaseDataServiceHelper.getMUConv (1 source unit = numerator / denominator target units), rounded half up to the
// target unit's precision (bd_measureunits.precision, when the unit is kept). No conversion: the reason is appended
// to the message builder and the result is zero.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Store;

public class UnitConvertHelper {

    /** The quantity qty of unit srcUnitId expressed in unit desUnitId. */
    public static BigDecimal calculateNewQty(BigDecimal qty, long desUnitId, long srcUnitId, long materialId,
            StringBuilder errorMsg) {
        DynamicObject desUnit = Store.reference("bd_measureunits", desUnitId);
        BigDecimal result;
        if (desUnitId == srcUnitId) {
            result = qty;
        } else {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            if (conv == null || conv.getInt("denominator") == 0) {
                errorMsg.append("No conversion from unit ").append(srcUnitId).append(" to unit ").append(desUnitId)
                        .append(" for material ").append(materialId).append(".\n");
                return BigDecimal.ZERO;
            }
            result = qty.multiply(BigDecimal.valueOf(conv.getInt("numerator")))
                    .divide(BigDecimal.valueOf(conv.getInt("denominator")), 10, RoundingMode.HALF_UP);
        }
        return desUnit == null ? result.stripTrailingZeros()
                : result.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
