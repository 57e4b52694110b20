/*
 * Match modes for conditions. getValue returns the stored matchflag string.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

/**
 * 取价方案取价条件的匹配方式（matchflag）
 */
public enum OperatorEnum {

	/**
	 * 按特征配置匹配：两侧字段类型不要求一致
	 */
	CONFIGURED("configured");

	private final String value;

	OperatorEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
