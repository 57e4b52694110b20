/*
 * Price entry modes of a scheme group, each holding the one-letter code that getValue returns.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价方案组（msbd_quoteschemegroup）的价格录入方式
 */
public enum MulPriceEnum {

	/**
	 * 不可手工修改
	 */
	CANT_MANUAL("A"),
	/**
	 * 可手工修改
	 */
	CAN_MANUAL("B"),
	/**
	 * 手工录入
	 */
	MANUAL("C");

	private final String value;

	MulPriceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
