/*
 * Serializable value object for one batch price adjustment. It holds the field to change, the
 * change mode, and separate typed values for a date, a base data object and a price. Nothing here
 * checks which value goes with which field or mode.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量调价信息：批改字段、调整方式和调整值，返回给价目表
 */
public class PriceBatchAdjustInfo implements Serializable {

	/**
	 * Explicit version id for Java serialization; reading a stream written with a different id
	 * fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String field;

	private String changeMode;

	private Date dateValue;

	/**
	 * Java serialization writes this object along with the rest, so a non-serializable value here
	 * makes writeObject fail.
	 */
	private DynamicObject baseDataValue;

	private BigDecimal priceValue;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getChangeMode() {
		return changeMode;
	}

	public void setChangeMode(String changeMode) {
		this.changeMode = changeMode;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public DynamicObject getBaseDataValue() {
		return baseDataValue;
	}

	public void setBaseDataValue(DynamicObject baseDataValue) {
		this.baseDataValue = baseDataValue;
	}

	public BigDecimal getPriceValue() {
		return priceValue;
	}

	public void setPriceValue(BigDecimal priceValue) {
		this.priceValue = priceValue;
	}
}
