/*
 * Holds numeric limits as static constants. The private constructor blocks instantiation.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

import java.math.BigDecimal;

/**
 * 数值常量
 */
public class BigDecimalConstants {
    /**
     * 数量字段可保存的最大值（DECIMAL(23,10)）
     */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.9999999999");

    private BigDecimalConstants() {
    }
}
