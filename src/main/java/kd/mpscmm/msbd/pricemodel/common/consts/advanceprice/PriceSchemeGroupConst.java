/*
 * Field lists for loading a quote scheme group: its header fields and its scheme-order entry
 * fields, each a new fixed-size list.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 取价方案组（msbd_quoteschemegroup）加载字段
 */
public class PriceSchemeGroupConst extends PriceCalCommonConst {

	/**
	 * 表头字段
	 */
	public static List<String> getSelectorList() {
		return Arrays.asList("number", "name", "mulprice", "pricesource", QUOTESIGN, QUOTEENTITY, "status", "enable");
	}

	/**
	 * 方案排序分录（entry）字段
	 */
	public static List<String> getEntrySelectorList() {
		// Plain id is listed beside the entry paths so that every entry row also carries its
		// group's id.
		return Arrays.asList("id", "entry.id", "entry.quotescheme");
	}
}
