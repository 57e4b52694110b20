/*
 * Price category constants. Each holds the stored code that getValue returns.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

/**
 * 价格表类型（bd_pricelisttype）的价格种类
 */
public enum PriceCategoryEnum {

	/**
	 * 费用
	 */
	EXPENSE("EXPENSE");

	private final String value;

	PriceCategoryEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
