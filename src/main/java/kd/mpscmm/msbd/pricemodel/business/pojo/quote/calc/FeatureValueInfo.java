/*
 * Immutable pair of a feature (configured) value and its price, both fixed by the constructor.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.math.BigDecimal;

/**
 * 特征值（配置值）对应的价格
 */
public class FeatureValueInfo {

	private String featureValue;

	private BigDecimal value;

	public FeatureValueInfo(String featureValue, BigDecimal value) {
		this.featureValue = featureValue;
		this.value = value;
	}

	public String getFeatureValue() {
		return featureValue;
	}

	public BigDecimal getValue() {
		return value;
	}
}
