/*
 * Log types, each mapped to the one-letter code that getValue returns.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价日志（plat_quotelog）的日志类型
 */
public enum LogTypeEnum {

	NORMAL("A"), EXCEPTION("B");

	private final String value;

	LogTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
