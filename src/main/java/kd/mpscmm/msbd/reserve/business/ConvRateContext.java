/*
 * Converts a base-unit quantity into another unit with a numerator/denominator rate. Rates are
 * cached in the instance per material, base unit and unit, so repeated calls for the same
 * combination query the conversion only once.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单位换算上下文：基本数量换算为计量单位数量，换算率按 物料+单位 缓存
 */
public class ConvRateContext {

    /**
     * Each value holds {numerator, denominator}. A pair with no conversion record is cached as {1,
     * 1}, so the lookup is not repeated.
     */
    private final Map<String, BigDecimal[]> rateCache = new HashMap<>(16);

    /**
     * 基本数量换算为单位数量；单位与基本单位相同、未指定或没有换算关系时数量不变
     */
    public BigDecimal getSrcQty(BigDecimal baseQty, Long materialId, Long unitId, Long baseUnitId) {
        // A null or zero unit, a null base unit, or a unit equal to the base unit needs no
        // conversion. A null quantity comes back as null.
        if (baseQty == null || unitId == null || baseUnitId == null || unitId == 0L || unitId.equals(baseUnitId)) {
            return baseQty;
        }
        String key = materialId + "_" + baseUnitId + "_" + unitId;
        BigDecimal[] rate = rateCache.get(key);
        if (rate == null) {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, baseUnitId, unitId);
            rate = conv == null ? new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE}
                    : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
            rateCache.put(key, rate);
        }
        // A zero denominator returns the quantity unchanged instead of dividing by zero.
        if (rate[1].signum() == 0) {
            return baseQty;
        }
        // Example: base quantity 6 with numerator 1 and denominator 4 gives 6 / 4 = 1.5000000000
        // at scale 10, rounded half-up, then stripped to 1.5.
        return baseQty.multiply(rate[0]).divide(rate[1], 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
