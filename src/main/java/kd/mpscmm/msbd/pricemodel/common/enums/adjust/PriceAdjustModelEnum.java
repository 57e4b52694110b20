/*
 * Adjustment modes for batch price changes. These constants carry no stored values of their own.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * 批量调价的调整方式，按下拉值（up、down、equals、uppercent、downpercent）的大写取枚举
 */
public enum PriceAdjustModelEnum {

	UP, DOWN, EQUALS, UPPERCENT, DOWNPERCENT
}
