/*
 * Adds default field-writeback rows to a change model's mappingentity grid when the model's
 * changetype is CHANGE and its source bill has preset fields. matchFields reads the source bill
 * and the target bill and the targetfield values already in the grid. It passes only the preset
 * keys not yet mapped to buildNewMappingEntity. That method scans the target bill's header fields
 * and then its entry fields, and appends one row per matching key. The preset map is filled once
 * when the class loads and is only read afterwards.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.business.helper.EntityParseHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 单据变更模型 反写单据字段 自动匹配字段
 *
 */
public class ChangeModelMatchFieldHelper {

	/**
	 * Match field key set<br>
	 * source bill --> match field key set
	 */
	private static Map<String, Set<String>> matchFieldMap = new HashMap<>(16);

	/**
	 * Ignored field name list
	 */
	private static final String[] IGNORED_FIELDS = {"billtype", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate",
			"lastupdateuser", "lastupdatetime"};

	/**
	 * Value written to clearsourcefield on every row this helper creates.
	 */
	private static final String CLEAR = "clear";

	private static final String CONM_SALCONTRACT = "conm_salcontract";

	private static final String SM_SALORDER = "sm_salorder";

	static {
		// purchase order
		Set<String> fildSet = new HashSet<>(1);
		// Preset keys per source bill entity number. matchFields looks them up by the source
		// bill's primary key, so each map key must equal that key exactly.
		fildSet.add("location");
		matchFieldMap.put("pm_purorderbill", fildSet);

		// sale contract
		fildSet = new HashSet<>(2);
		fildSet.add("controlsend");
		fildSet.add("prepayctrlstrategy");
		matchFieldMap.put(CONM_SALCONTRACT, fildSet);

		// sale order
		fildSet = new HashSet<>(2);
		fildSet.add("r_controlsend");
		fildSet.add("r_prepayctrlstrategy");
		matchFieldMap.put(SM_SALORDER, fildSet);
	}

	/**
	 * Does nothing unless changetype is the CHANGE value and both srcbill and xbill are set. Rows
	 * already in the grid are never changed or removed.
	 */
	public static void matchFields(IDataModel dataModel) {
		Object changeType = dataModel.getValue("changetype");
		if (!BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
			return;
		}
		Object srcBill = dataModel.getValue("srcbill");
		Object xBill = dataModel.getValue("xbill");

		if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
			return;
		}

		// Both primary keys are used as entity numbers: as keys into matchFieldMap and later as
		// the argument to MetadataServiceHelper.getDataEntityType.
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
		String xBillId = (String) ((DynamicObject) xBill).getPkValue();

		// 单据字段反写列表原有字段
		int rowCount = dataModel.getEntryRowCount("mappingentity");
		// Source bills without a preset entry stop here, so only the three configured entities
		// ever get rows added.
		Set<String> fieldSet = matchFieldMap.get(srcBillId);
		if (CommonUtils.isNull(fieldSet)) {
			return;
		}

		Set<String> targetFieldSet = new HashSet<>(16);
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			String targetFieldKey = (String) dataModel.getValue("targetfield", rowIndex);

			targetFieldSet.add(targetFieldKey);
		}

		// 新增字段
		Set<String> addFieldSet = new HashSet<>();
		// Example: for conm_salcontract with an existing row targeting controlsend, addFieldSet
		// ends up holding only prepayctrlstrategy. If both keys are already mapped, the method
		// returns without touching the grid.
		for (String fieldKey : fieldSet) {
			if (!targetFieldSet.contains(fieldKey)) {
				addFieldSet.add(fieldKey);
			}
		}
		if (addFieldSet.isEmpty()) {
			return;
		}
		buildNewMappingEntity(dataModel, xBillId, srcBillId, addFieldSet);
	}

	private static void buildNewMappingEntity(IDataModel dataModel, String xBillId, String srcBillId, Set<String> addFieldSet) {
		MainEntityType xBillEntity = null;
		MainEntityType srcBillMainType = null;
		String sourceFieldName;

		DynamicProperty sourceField;
		xBillEntity = (MainEntityType) MetadataServiceHelper.getDataEntityType(xBillId);
		srcBillMainType = (MainEntityType) MetadataServiceHelper.getDataEntityType(srcBillId);

		// 単据主字段
		Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
		// Header fields: a key listed in IGNORED_FIELDS is skipped even if it is in addFieldSet,
		// and a key absent from the target bill's metadata never gets a row.
		for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
			String fieldKey = field.getKey();
			if (isIgnorableField(fieldKey)) {
				continue;
			}
			if (!addFieldSet.contains(fieldKey)) {
				continue;
			}
			// The row is created before the source lookup. A target field with no same-named
			// source property therefore still gets a row holding only the target columns and the
			// clear flag.
			int newRowIndex = dataModel.createNewEntryRow("mappingentity");

			DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
			String targetFieldName = EntityParseHelper.buildPropFullCaption(findProperty);

			dataModel.setValue("targetfield", fieldKey, newRowIndex);
			dataModel.setValue("targetfieldname", targetFieldName, newRowIndex);

			dataModel.setValue("clearsourcefield", CLEAR, newRowIndex);

			// The source property is found by the same key as the target field, and its own name
			// is what gets written to sourcefield.
			sourceField = (DynamicProperty) srcBillMainType.findProperty(fieldKey);
			if (sourceField == null) {
				continue;
			}
			sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);

			dataModel.setValue("sourcefield", sourceField.getName(), newRowIndex);
			dataModel.setValue("sourcefieldname", sourceFieldName, newRowIndex);

		}

		// 単据分录字段
		Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();

		// Entry fields: every EntryType except those whose name ends with _lk is scanned, and
		// IGNORED_FIELDS is not applied here.
		for (EntityType entityType : entityTypes.values()) {
			if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
				Map<String, IDataEntityProperty> entryFields = entityType.getFields();
				for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {

					String entryFieldKey = entryField.getKey();
					if (addFieldSet.contains(entryFieldKey)) {
						int newEntryRowIndex = dataModel.createNewEntryRow("mappingentity");

						dataModel.setValue("targetfield", entryFieldKey, newEntryRowIndex);
						DynamicProperty findEntryProperty = (DynamicProperty) xBillEntity.findProperty(entryFieldKey);
						String targetEntryFieldName = EntityParseHelper.buildPropFullCaption(findEntryProperty);

						dataModel.setValue("targetfieldname", targetEntryFieldName, newEntryRowIndex);

						dataModel.setValue("clearsourcefield", CLEAR, newEntryRowIndex);

						sourceField = (DynamicProperty) srcBillMainType.findProperty(entryFieldKey);
						if (sourceField == null) {
							continue;
						}
						sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);

						dataModel.setValue("sourcefield", sourceField.getName(), newEntryRowIndex);
						dataModel.setValue("sourcefieldname", sourceFieldName, newEntryRowIndex);
					}
				}
			}
		}
	}

	/**
	 * Matches case-insensitively, so BillStatus is ignored as well as billstatus.
	 */
	private static boolean isIgnorableField(String fieldName) {
		for (String ignoredField : IGNORED_FIELDS) {
			if (ignoredField.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}
}
