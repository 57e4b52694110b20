/*
 * Field keys of price process records, plus three getters that group them into fixed field lists.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 报价流程相关常量
 */
public class PriceProcessConst extends PriceCalCommonConst {
	
	public static final String ORG = "org";
	public static final String BILLNO = "billno";
	public static final String BILLID = "billid";
	public static final String ENTRYID = "entryid";
	public static final String MATERIAL = "material";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String CURRENCY = "currency";
	public static final String CALSTRATEGY  = "calstrategy";
	public static final String QUOTESTRATEGY  = "quotestrategy";
	public static final String PRICEPOSITION  = "priceposition";
	public static final String PRICE ="price";
	public static final String RESULT = "result";
	/**
	 * The name and the value differ here: FEATUREVALUE maps to "configuredvalue".
	 */
	public static final String FEATUREVALUE = "configuredvalue";
	
	public static final String QUOTESUCCESS="quotesuccess";
	public static final String PRICERESULT="priceresult";
	public static final String CALRESULT="calresult";
	
	/**
	 * Each call builds a new Arrays.asList list, so callers may set elements, but add or remove
	 * throws UnsupportedOperationException. "id" and "quoteentity" are literals with no constant
	 * here.
	 */
	public static List<String> getSelectorList(){
		final List<String> selectors=Arrays.asList("id",BILLNO,BILLID,ENTRYID,"quoteentity",PRICEPOSITION,ORG,MATERIAL,UNIT,QTY,CURRENCY);
		return selectors;
	}
	
	public static List<String> getSubSelectorList(){
		final List<String> selectors=Arrays.asList("id",CALSTRATEGY, QUOTESTRATEGY ,ORG,"quoteentity",BILLID,ENTRYID);
		return selectors;
	}
	
	/**
	 * The output fields: the price, the result, and the calculation and price results.
	 */
	public static List<String> getPriceSelectorList(){
		final List<String> selectors=Arrays.asList(PRICE, RESULT , CALRESULT,PRICERESULT);
		return selectors;
	}

}
