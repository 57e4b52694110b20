/*
 * Describes one bill field for the calculation model. It holds the field key, whether the field
 * lives on the bill head, on an entry row or on a sub-entry row, an optional meaning alias such as
 * amount, price or qty, the entity property used to read its value, and another FieldInfo that
 * acts as its precision-control basis. Instances come only from the three static factories, which
 * fix the key and the level. The property, alias and control field are filled in later through
 * setters.
 */
package kd.mpscmm.msbd.algorithm.model.bill;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段定义对象
 * 
 *
 */
public class FieldInfo {
	
	/**
	 * 字段类型：表头
	 */
	public static final int FIELD_TYPE_HEAD = 0;
	
	/**
	 * 字段类型：单据体分录
	 */
	public static final int FIELD_TYPE_ENTRY = 1;
	
	/**
	 * 字段类型：单据体分录的子分录
	 */
	public static final int FIELD_TYPE_SUBENTRY = 2;
	
	/**
	 * 字段含义：金额
	 */
	public static final String FIEDL_PROP_AMOUNT = "amount";
	
	/**
	 * 字段含义：单价（默认不含税）
	 */
	public static final String FIEDL_PROP_PRICE = "price";

	/**
	 * 字段含义：数量 
	 */
	public static final String FIEDL_PROP_QUANTITY = "qty";
	
	/**
	 * 字段标识，单据标识 + 字段标识，对应的模型尽量放置单据模型标识
	 */
	private String fieldKey;
	
	/**
	 * 默认的字段属性就是field key
	 */
	private IDataEntityProperty prop;
	
	/**
	 * 字段类型
	 */
	private int fieldType;
	
	/**
	 * 字段属性标识，相同的属性定义可以简化算法定义，同金额、单价等有可能与字段标识不同
	 */
	private String fieldProp;
	
	/**
	 * 控制字段定义，即：进行精度控制的依据
	 */
	private FieldInfo controlFieldInfo;
	
	/**
	 * 表头的字段定义
	 * @param fieldKey
	 * @return
	 */
	public static FieldInfo headField(String fieldKey) {
		
		return new FieldInfo(fieldKey, FieldInfo.FIELD_TYPE_HEAD);
	}
	
	/**
	 * 单据体分录的字段定义
	 * @param fieldKey
	 * @return
	 */
	public static FieldInfo entryField(String fieldKey) {
		
		return new FieldInfo(fieldKey, FieldInfo.FIELD_TYPE_ENTRY);
	}
	
	/**
	 * 子分录的字段定义
	 * @param fieldKey
	 * @return
	 */
	public static FieldInfo subEntryField(String fieldKey) {
		
		return new FieldInfo(fieldKey, FieldInfo.FIELD_TYPE_SUBENTRY);
	}
	
	/**
	 * Because the constructor is private and only the factories call it, fieldType is always one
	 * of the three level constants.
	 */
	private FieldInfo(String fieldKey, int fieldType) {
		this.fieldKey = fieldKey;
		this.fieldType = fieldType;
	}

	public boolean isHeadField() {
		return FieldInfo.FIELD_TYPE_HEAD == this.fieldType;
	}
	
	public boolean isEntryField() {
		return FieldInfo.FIELD_TYPE_ENTRY == this.fieldType;
	}
	
	public boolean isSubEntryField() {
		return FieldInfo.FIELD_TYPE_SUBENTRY == this.fieldType;
	}
	
	public String getFieldKey() {
		return fieldKey;
	}

	public int getFieldType() {
		return fieldType;
	}

	/**
	 * This is null unless setControlFieldInfo has been called; no default is derived.
	 */
	public FieldInfo getControlFieldInfo() {
		return controlFieldInfo;
	}

	public void setControlFieldInfo(FieldInfo controlFieldInfo) {
		this.controlFieldInfo = controlFieldInfo;
	}

	/**
	 * This is null until it is set, so code that compares aliases must allow for a missing one.
	 */
	public String getFieldProp() {
		return fieldProp;
	}

	public void setFieldProp(String fieldProp) {
		this.fieldProp = fieldProp;
	}

	/**
	 * This is null until setProp is called. MappingBillEntryModel calls getValueFast on it without
	 * a null check, so any mapped FieldInfo must have its property set.
	 */
	public IDataEntityProperty getProp() {
		return prop;
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}
}
