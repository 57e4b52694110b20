/*
 * Holds the field mapping of one bill entry to the algorithm model in two maps that addFieldInfo
 * keeps in step. This lets lookups run both from model field to FieldInfo and from bill field to
 * model field.
 */
package kd.mpscmm.msbd.algorithm.model.bill;

import java.util.HashMap;
import java.util.Map;

/**
 * 单据（单据体）与算法模型的字段映射：算法模型字段标识 - 单据字段定义
 */
public class CalBillModelConfig {

	private final String billEntity;

	private final String entryKey;

	/**
	 * 算法模型字段标识 - 字段定义（FieldInfo.fieldKey即模型字段标识）
	 */
	private final Map<String, FieldInfo> modelFields = new HashMap<>(16);

	/**
	 * 单据字段标识 - 算法模型字段标识
	 */
	private final Map<String, String> srcFieldToModelField = new HashMap<>(16);

	public CalBillModelConfig(String billEntity, String entryKey) {
		this.billEntity = billEntity;
		this.entryKey = entryKey;
	}

	public void addFieldInfo(FieldInfo fieldInfo) {
		modelFields.put(fieldInfo.getFieldKey(), fieldInfo);
		// The bill field name comes from the FieldInfo's prop, so the prop must be set before
		// adding. A second FieldInfo with the same model key, or the same bill field, replaces the
		// earlier entry in that map.
		srcFieldToModelField.put(fieldInfo.getProp().getName(), fieldInfo.getFieldKey());
	}

	public String getBillEntity() {
		return billEntity;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public FieldInfo getFieldInfoByModelKey(String modelKey) {
		return modelFields.get(modelKey);
	}

	/**
	 * @param srcField 单据字段标识
	 * @return 映射的算法模型字段标识，未映射时为null
	 */
	public String getModelFieldBySrcField(String srcField) {
		return srcFieldToModelField.get(srcField);
	}

	/**
	 * @param modelKey 算法模型字段标识
	 * @return 映射的单据字段标识，未映射时为null
	 */
	public String getSrcFieldByModelField(String modelKey) {
		FieldInfo fieldInfo = modelFields.get(modelKey);
		// The reverse direction reads the prop of the stored FieldInfo instead of keeping a third
		// map.
		return fieldInfo == null ? null : fieldInfo.getProp().getName();
	}
}
