/*
 * Key names for quote results, covering the header and entry sections, single and full results,
 * price position and a success flag.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 * 报价结果定义相关常量
 */
public class PriceResultKeyConst {

	/** 报价结果Key值 */
	public static final String HEADER = "header";
	public static final String ENTRY = "entry";
	public static final String RESULT = "result";
	public static final String ALLRESULT = "allresult";
	public static final String PRICEPOSITION = "priceposition";
	public static final String SUCCESS = "success";

}
