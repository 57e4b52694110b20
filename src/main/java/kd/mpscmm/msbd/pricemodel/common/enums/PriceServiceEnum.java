/*
 * Maps a registered service code to the operation rule sign that goes with it.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

/**
 * 价格服务注册的服务，及其对应的操作业务规则标识
 */
public enum PriceServiceEnum {

	/**
	 * 取价服务
	 */
	QUOTE("quote", "msbd_quoteservice");

	private final String value;

	private final String serviceSign;

	PriceServiceEnum(String value, String serviceSign) {
		this.value = value;
		this.serviceSign = serviceSign;
	}

	/**
	 * 返回服务对应的操作业务规则标识，未知服务返回null
	 */
	public static String getServiceSign(String service) {
		// Linear scan with an exact, case-sensitive match on value. A null service matches no
		// constant and returns null.
		for (PriceServiceEnum serviceEnum : values()) {
			if (serviceEnum.value.equals(service)) {
				return serviceEnum.serviceSign;
			}
		}
		return null;
	}
}
