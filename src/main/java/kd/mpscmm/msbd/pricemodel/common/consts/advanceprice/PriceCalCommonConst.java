/*
 * Field keys shared by the strategy and scheme-group selector classes that extend this class.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

/**
 * 高级定价公共常量：计算策略与报价流程共用的字段标识
 */
public class PriceCalCommonConst {

	public static final String QUOTEENTITY = "quoteentity";

	public static final String QUOTESIGN = "quotesign";
}
