/*
 * Price sources of a scheme group, each holding the one-letter code that getValue returns.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价方案组（msbd_quoteschemegroup）的价格来源
 */
public enum PriceSourceEnum {

	/**
	 * 取价方案
	 */
	SCHEME("A"),
	/**
	 * 取价单据字段
	 */
	BILLFIELD("B");

	private final String value;

	PriceSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
