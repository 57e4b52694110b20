/*
 * Static helpers for BigDecimal arithmetic and comparison. Values are compared with compareTo, so
 * scale is ignored, and most comparisons treat null as a defined case rather than throwing.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sdk.annotation.SdkDeprecated;

/**
 * bigdecimal 相关处理
 */
public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    public static final BigDecimal HUNDRED = new BigDecimal("100");

    public static final int DEFAULT_SCALE = 10;

    public static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_UP;

    private static final int POINT_MOVE = 2;

    /**
     * Any input that is not a BigDecimal, including null or an Integer, yields ZERO rather than a
     * converted value.
     */
    public static BigDecimal getNotNull(Object object) {
        if (object instanceof BigDecimal) {
            return (BigDecimal) object;
        }
        return ZERO;
    }

    public static BigDecimal x100(BigDecimal num) {
        return num.movePointRight(POINT_MOVE);
    }

    @SdkDeprecated
    public static BigDecimal div100(BigDecimal num) {
        return num.movePointLeft(POINT_MOVE);
    }

    /**
     * Shifts the decimal point two places left, then rounds to the given scale. For example, 12345
     * with scale 2 gives 123.45, and 1.235 with scale 3 and HALF_UP gives 0.012.
     */
    public static BigDecimal div100(BigDecimal num, int scale, RoundingMode roundingMode) {
        return num.movePointLeft(POINT_MOVE).setScale(scale, roundingMode);
    }

    public static BigDecimal div100(BigDecimal num, int scale) {
        return div100(num, scale, DEFAULT_ROUNDING);
    }

    /**
     * Divides to ten decimal places with HALF_UP, so 1 / 3 gives 0.3333333333; a zero divisor
     * throws ArithmeticException.
     */
    public static BigDecimal divide(BigDecimal num1, BigDecimal num2) {
        return num1.divide(num2, DEFAULT_SCALE, DEFAULT_ROUNDING);
    }

    /**
     * Two nulls count as equal and one null as unequal; 2.0 equals 2.00 because compareTo ignores
     * scale.
     */
    public static boolean equals(BigDecimal num1, BigDecimal num2) {
        if (num1 == null && num2 == null) {
            return true;
        }
        if (num1 == null || num2 == null) {
            return false;
        }
        return num1.compareTo(num2) == 0;
    }

    public static boolean isZero(BigDecimal num) {
        return equals(num, ZERO);
    }

    /**
     * Null and any zero such as 0.00 both count as blank, whereas isZero returns false for null.
     */
    public static boolean isBlank(BigDecimal num) {
        if (num == null) {
            return true;
        }
        return isZero(num);
    }

    public static boolean notEquals(BigDecimal num1, BigDecimal num2) {
        if (num1 == null && num2 == null) {
            return false;
        }
        if (num1 == null || num2 == null) {
            return true;
        }
        return num1.compareTo(num2) != 0;
    }

    public static boolean isNotBlank(BigDecimal num) {
        return !isBlank(num);
    }

    public static boolean isNotZero(BigDecimal num) {
        return notEquals(num, ZERO);
    }

    // 前者大于后者
    public static boolean largeThan(BigDecimal num1, BigDecimal num2) {
        // A null operand counts as zero, so largeThan(5, null) is true and largeThan(null, null)
        // is false.
        if (num1 == null) {
            num1 = ZERO;
        }
        if (num2 == null) {
            num2 = ZERO;
        }
        return num1.compareTo(num2) > 0;
    }

    // 前者小于后者
    public static boolean lessThan(BigDecimal num1, BigDecimal num2) {
        return largeThan(num2, num1);
    }

    public static boolean largeZero(BigDecimal num) {
        return largeThan(num, ZERO);
    }

    public static boolean large100(BigDecimal num) {
        return largeThan(num, HUNDRED);
    }

    /**
     * The rate is a fraction, not a percentage: 200 with rate 0.1 gives 220, and getByReduceRate
     * with the same inputs gives 180.
     */
    public static BigDecimal getByGrowRate(BigDecimal num, BigDecimal growRate) {
        return num.add(num.multiply(growRate));
    }

    public static BigDecimal getByReduceRate(BigDecimal num, BigDecimal reduceRate) {
        return num.subtract(num.multiply(reduceRate));
    }
}
