/*
 * Field keys of the quote factor base data; DT holds the same entity number as
 * PriceEntityConst.PLAT_QUOTEFACTOR.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**计价因子基础数据元*/
public class QuoteFactorConst {

	public static final String DT = "plat_quotefactor";
	
	public static final String QUOTEBILL = "quotebill";
	public static final String PRICEPOSITION = "priceposition";
	
	public static final String ENTRYENTITY = "entryentity";
	public static final String ENTRY_QUOTEFACTORNUMBER = "quotefactornumber";
}
