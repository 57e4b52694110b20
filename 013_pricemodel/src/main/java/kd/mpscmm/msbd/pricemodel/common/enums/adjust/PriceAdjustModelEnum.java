package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * 批量调价的调整方式，按下拉值的大写取枚举
 */
public enum PriceAdjustModelEnum {

	UP("up"), DOWN("down"), EQUALS("equals"), UPPERCENT("uppercent"), DOWNPERCENT("downpercent");

	private final String value;

	PriceAdjustModelEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
