/*
 * Maps a stored precision code to a RoundingMode, for example when rounding quantities to unit
 * precision.
 */
package kd.mpscmm.msbd.mservice.invbillscene.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式：1 四舍五入，2 舍位，3 进位。
 */
public enum PrecisionAccountEnum {
    HALF_UP(1, RoundingMode.HALF_UP),
    DOWN(2, RoundingMode.DOWN),
    UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * @return 精度处理方式对应的舍入模式，未知值按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        // A linear scan over the three constants. For example, 2 returns DOWN, and 0 or 9 matches
        // nothing and falls back to HALF_UP.
        for (PrecisionAccountEnum item : values()) {
            if (item.value == value) {
                return item.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
