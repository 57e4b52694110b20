/*
 * Supports saving and checking control records whose rows pair dimensions such as operator,
 * operator group, department, customer and material. Each row becomes a key: the primary key of
 * each dimension, or 0 when it is empty, joined in the field order that the record's entity name
 * selects. toConvertMesTipMap builds that key for one row and collects localized labels and names
 * for a message. checkLocalDupliEntrys catches repeats within one record through a set the caller
 * keeps, and getSysDupliEntrys queries other saved records of the same organization for the same
 * keys so checkSysDupliEntrys can flag them. Keys match across these methods only when the same
 * entity name is passed to each of them.
 */
package kd.mpscmm.msbd.basedata.business.helper.allowCtrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.basedata.common.enums.ControlDimensionEnum;

public class AllowCtrlOpHelper {

	/**
	 * Maps a control dimension name to its two entry fields, keyed by localized label with the
	 * field key as value; e.g. OPER_MATER for a purchase-side entity gives the purchase operator
	 * label → "operator" and the material label → "material". valueOf throws for a name that is
	 * not an enum constant, and a constant without a case yields an empty map.
	 */
	public static Map<String, String> initControlDimensionData(String controldimension, String parameterKey) {
		ControlDimensionEnum controlDimensionEnum = ControlDimensionEnum.valueOf(controldimension);
		List<String> list = new LinkedList<String>();
		Map<String, String> ctrlMap = new HashMap<String, String>();
		switch (controlDimensionEnum) {
		case OPER_CUST:
			list.addAll(Arrays.asList("operator", "customer"));
			break;
		case OPER_CUSTGRP:
			list.addAll(Arrays.asList("operator", "customergroup"));
			break;
		case OPERGRP_CUST:
			list.addAll(Arrays.asList("operatorgroup", "customer"));
			break;
		case OPERGRP_CUSTGRP:
			list.addAll(Arrays.asList("operatorgroup", "customergroup"));
			break;
		case DEPT_CUST:
			list.addAll(Arrays.asList("dept", "customer"));
			break;
		case DEPT_CUSTGRP:
			list.addAll(Arrays.asList("dept", "customergroup"));
			break;

		case CUST_MATER:
			list.addAll(Arrays.asList("customer", "material"));
			break;
		case CUST_MATERGRP:
			list.addAll(Arrays.asList("customer", "materialgroup"));
			break;
		case CUSTGRP_MATER:
			list.addAll(Arrays.asList("customergroup", "material"));
			break;
		case CUSTGRP_MATERGRP:
			list.addAll(Arrays.asList("customergroup", "materialgroup"));
			break;
		case OPER_MATER:
			list.addAll(Arrays.asList("operator", "material"));
			break;
		case OPER_MATERGRP:
			list.addAll(Arrays.asList("operator", "materialgroup"));
			break;
		case OPERGRP_MATER:
			list.addAll(Arrays.asList("operatorgroup", "material"));
			break;
		case OPERGRP_MATERGRP:
			list.addAll(Arrays.asList("operatorgroup", "materialgroup"));
			break;
		case DEPT_MATER:
			list.addAll(Arrays.asList("dept", "material"));
			break;
		case DEPT_MATERGRP:
			list.addAll(Arrays.asList("dept", "materialgroup"));
			break;
		default:
			break;
		}

		for (String key : list) {
			ctrlMap.put(getNameByKey(key, parameterKey), key);
		}
		return ctrlMap;
	}

	/**
	 * True only for these three entity names; getNameByKey and convertTip use it to choose sales
	 * wording over purchase wording, so any other name, null included, gets purchase wording.
	 */
	public static boolean checkIsContains(String dataEntityName) {
		Set<String> list = new HashSet<>();
		list.addAll(Arrays.asList("msbd_salopercusctrl", "msbd_salopermaterctrl", "msbd_cusmaterctrl"));
		return list.contains(dataEntityName);
	}

	/**
	 * Gives an entity's dimension fields in a fixed order. That order sets the digit order of
	 * every row key, so the query keys and the keys built by toConvertMesTipMap agree only for the
	 * same entity name. An unknown name gives an empty list and therefore empty keys.
	 */
	private static List<String> initData(String parameterKey) {
		List<String> list = new ArrayList<String>();
		switch (parameterKey) {
		case "msbd_puropermaterctrl":
		case "msbd_planopermaterctrl":
		case "msbd_salopermaterctrl":
			list.addAll(Arrays.asList("operator", "operatorgroup", "dept", "material", "materialgroup"));
			break;
		case "msbd_cusmaterctrl":
			list.addAll(Arrays.asList("customer", "customergroup", "material", "materialgroup"));
			break;
		case "msbd_salopercusctrl":
			list.addAll(Arrays.asList("operator", "operatorgroup", "dept", "customer", "customergroup"));
			break;

		default:
			break;
		}
		return list;
	}

	/**
	 * 判断是否存在内部重复的组合维度
	 *
	 * @param entrySet
	 * @param entryBuild
	 * @return
	 */
	public static boolean checkLocalDupliEntrys(Set<String> entrySet, StringBuilder entryBuild) {
		// The caller keeps one set for all rows of a record. The first row with a given key
		// returns false and each later row with that key returns true, and the key is added either
		// way.
		boolean isInnerDuplicate = false;
		int beforeSize = entrySet.size();
		entrySet.add(entryBuild.toString());
		if (beforeSize == entrySet.size()) {
			//内部存在重复的维度
			isInnerDuplicate = true;
		}
		return isInnerDuplicate;
	}

	/**
	 * 判断是否与现有数据库存在重复数据
	 *
	 * @param sysDupliEntrys
	 * @param entryBuild
	 * @return
	 */
	public static boolean checkSysDupliEntrys(Set<String> sysDupliEntrys, StringBuilder entryBuild) {
		// Plain membership test against the keys from getSysDupliEntrys; it matches only if the
		// row key was built with the same field order.
		boolean isSysDuplicate = false;
		if (sysDupliEntrys.size() > 0) {
			if (sysDupliEntrys.contains(entryBuild.toString())) {
				isSysDuplicate = true;
			}
		}
		return isSysDuplicate;
	}

	/**
	 * Returns this record's row keys that already occur in other saved records of the same
	 * organization, and of the same control type when the entity has that property; returns null
	 * for a null entity. The record's org must be set, and its primary key must be a Long that is
	 * 0 for an unsaved record.
	 */
	public static Set<String> getSysDupliEntrys(DynamicObject entity, String algoKey, String entityName) {
		if (entity == null) {
			return null;
		}
		List<String> fieldlist = initData(entityName);
		Set<String> duplicateEntry = new HashSet<>(8);

		Long id = (Long) entity.getPkValue();
		Long orgId = (Long) entity.getDynamicObject("org").getPkValue();
		// 控制类型
		DynamicObjectType dt = entity.getDynamicObjectType();
		DataEntityPropertyCollection properties = dt.getProperties();
		boolean hasControlType = properties.containsKey("controltype");

		List<String> entryValue = new ArrayList<>(8);
		// 组织内维度的组合，用于获取系统内已保存的过滤
		Map<String, List<Long>> field_PKValMap = new LinkedHashMap<String, List<Long>>();

		// One pass gathers both the per-field id lists for the IN filters and each row's key; e.g.
		// operator 101, no operator group, dept 7, material 55 and no material group give
		// "10107550".
		DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			StringBuilder entryBuild = new StringBuilder();
			toProcessField_PKValMap(entry, fieldlist, field_PKValMap);

			toProcessPkVal(entry, fieldlist, entryBuild);
			entryValue.add(entryBuild.toString());
		}
		// 组织内过滤
		QFilter orgFilter = new QFilter("org", "=", orgId);
		if (hasControlType) {
			String controltype = entity.getString("controltype");
			orgFilter.and(new QFilter("controltype", "=", controltype));
		}
		// 非新增过滤
		if (!id.equals(0L)) {
			orgFilter.and(new QFilter("id", "!=", id));
		}

		// 组织内维度的组合过滤
		for (Map.Entry<String, List<Long>> entry : field_PKValMap.entrySet()) {
			// A field that is empty in every entry adds no filter. A field that is empty in only
			// some entries filters on the ids that are present and on 0 for the empty value.
			List<Long> pkVals = entry.getValue();
			// E.g. three rows with materials 5 and 9 in two of them: [5, 9] becomes [5, 9, 0].
			if (pkVals.size() < entrys.size()) {
				pkVals.add(0L);
			}
			// These IN filters only narrow the query to candidate records; the exact match is made
			// on the concatenated key below.
			orgFilter.and(new QFilter("entryentity." + entry.getKey(), "in", pkVals));
		}
		// Applied to the loaded DataSet, where the computed entryvalue column exists, rather than
		// to the database filter.
		QFilter entryFilter = new QFilter("entryvalue", "in", entryValue);

		// 在其他已保存数据中存在的重复维度
		DataSet errorSet = null;
		try {
			// Computes one key per saved row, keeps those equal to one of this record's keys and
			// drops repeats; the finally block closes the DataSet even if reading fails.
			errorSet = QueryServiceHelper.queryDataSet(algoKey, entityName, getSelectField(fieldlist),
					new QFilter[] { orgFilter }, null).where(entryFilter.toString()).distinct();
			if (errorSet != null) {
				for (Row row : errorSet) {
					duplicateEntry.add(row.getString("entryvalue"));
				}
			}
		} finally {
			if (errorSet != null) {
				errorSet.close();
			}
		}
		return duplicateEntry;
	}

	/**
	 * Appends each non-empty field's id to that field's list in first-seen order, keeping repeated
	 * ids. A field that is empty in every row never gets a list, so no filter is added for it.
	 */
	private static void toProcessField_PKValMap(DynamicObject entry, List<String> fieldlist, Map<String, List<Long>> pkMap) {
		for (String field : fieldlist) {
			DynamicObject obj = entry.getDynamicObject(field);
			if (obj != null) {
				Long pkval = (Long) obj.getPkValue();
				List<Long> tempList = pkMap.get(field);
				if (tempList == null) {
					tempList = new ArrayList<Long>();
				}
				tempList.add(pkval);
				pkMap.put(field, tempList);
			}
		}
	}

	/**
	 * 获取key
	 *
	 * @param entry
	 * @param fieldlist
	 * @param builder
	 */
	private static void toProcessPkVal(DynamicObject entry, List<String> fieldlist, StringBuilder builder) {
		// Same format as toConvertMesTipMap and the query's computed column: ids joined with no
		// separator, 0 for an empty field.
		for (String field : fieldlist) {
			DynamicObject obj = entry.getDynamicObject(field);
			if (obj != null) {
				builder.append(obj.getPkValue());
			} else {
				builder.append(0);
			}
		}
	}

	/**
	 * 拼接分录维度key，并返回提示用的维度名称与值
	 *
	 * @param entry
	 * @param entryBuild
	 * @param keyName
	 * @return
	 */
	public static Map<String, String> toConvertMesTipMap(DynamicObject entry, StringBuilder entryBuild, String[] keyName, String parameterKey) {
		// Appends this row's key to the caller's builder, so each row needs its own empty builder.
		// It then fills keyName from index 0 with labels of the filled fields and returns label →
		// display name in field order. keyName needs a slot for each filled, labelled field, not
		// counting the operator group when an operator is also set.
		LinkedHashMap<String, String> hp = new LinkedHashMap<>();
		// 控制词类型
		List<String> list = initData(parameterKey);
		Map<String, Map<String, DynamicObject>> tempMap = new LinkedHashMap<>();
		// 提示语
		for (String propertyName : list) {
			DynamicObject dynamicObject = entry.getDynamicObject(propertyName);
			//获取到控制类型key
			entryBuild = dynamicObject != null ? entryBuild.append(dynamicObject.getPkValue()) : entryBuild.append('0');
			if (dynamicObject != null) {
				Map<String, DynamicObject> map = toAdjustData(dynamicObject, propertyName);
				tempMap.put(propertyName, map);
			}
		}

		// 根据顺序执行取出数据
		processObj(tempMap, keyName, hp, parameterKey);
		return hp;
	}

	/**
	 * 获取提示用的名称字段及对应对象
	 *
	 * @param dynamicObject
	 * @param key
	 * @return
	 */
	private static Map<String, DynamicObject> toAdjustData(DynamicObject dynamicObject, String key) {
		// Returns a single entry that maps the property to read to the object to read it from:
		// operatorname for an operator, name otherwise. For a material the object is the one under
		// masterid, not the material itself.
		String tempVal = "name";
		Map<String, DynamicObject> map = new LinkedHashMap<>();
		if (StringUtils.equals("operator", key)) {
			tempVal = "operatorname";
		}
		if (StringUtils.equals("material", key)) {
			dynamicObject = dynamicObject.getDynamicObject("masterid");
		}
		map.put(tempVal, dynamicObject);
		return map;
	}

	/**
	 * Labels go into keyName in tempMap insertion order, which is the initData field order, and
	 * the index advances only for labelled fields.
	 */
	private static void processObj(Map<String, Map<String, DynamicObject>> tempMap, String[] keyName, Map<String, String> tipMap, String parameterKey) {
		int index = 0;
		//业务员和业务组存在时 去除业务组
		if (tempMap.containsKey("operator") && tempMap.containsKey("operatorgroup")) {
			// When both are filled, only the operator is shown; the group's id is already part of
			// the row key.
			tempMap.remove("operatorgroup");
		}
		for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : tempMap.entrySet()) {
			for (Map.Entry<String, DynamicObject> entry : mapEntry.getValue().entrySet()) {
				// 获取物料等名称
				String entityName = getNameByKey(mapEntry.getKey(), parameterKey);
				// Fields this entity has no label for are skipped and take no keyName slot.
				if (null == entityName || "".equals(entityName)) {
					continue;
				}
				keyName[index++] = entityName;
				// The label is already in keyName here, so a material whose masterid object is
				// null has a label but no map entry.
				if (entry != null && entry.getValue() != null) {
					// 获取名称
					String val = entry.getValue().getString(entry.getKey());
					tipMap.put(entityName, val);
				}
			}
		}
	}

	/**
	 * 获取到查询的字段信息
	 *
	 * @param list
	 * @return ''||entryentity.字段1||entryentity.字段2... entryvalue
	 */
	private static String getSelectField(List<String> list) {
		// E.g. [customer, material] gives "''||entryentity.customer||entryentity.material
		// entryvalue", one concatenated column aliased entryvalue, which getSysDupliEntrys filters
		// on and reads.
		StringBuilder builder = new StringBuilder();
		builder.append("''");
		for (String val : list) {
			builder.append("||entryentity.").append(val);
		}
		builder.append(' ').append("entryvalue");
		return builder.toString();
	}

	/**
	 * key 为bos 自带的关键字，必须与key一致
	 */
	private static String getNameByKey(String key, String parameterKey) {
		// Returns a localized label for a field key, or an empty string for any other key.
		// Operator, operator group and department get sales labels when
		// checkIsContains(parameterKey) holds and purchase labels otherwise.
		String val = "";
		switch (key) {
			case "customer":
				val = String.format(ResManager.loadKDString("客户", "AllowCtrlOpHelper_0", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "customergroup":
				val = String.format(ResManager.loadKDString("客户分类", "AllowCtrlOpHelper_1", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "material":
				val = String.format(ResManager.loadKDString("物料", "AllowCtrlOpHelper_2", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "materialgroup":
				val = String.format(ResManager.loadKDString("物料分类", "AllowCtrlOpHelper_3", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "operator":
				if (checkIsContains(parameterKey)) {
					val = String.format(ResManager.loadKDString("销售员", "AllowCtrlOpHelper_4", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					val = String.format(ResManager.loadKDString("采购员", "AllowCtrlOpHelper_7", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			case "operatorgroup":
				if (checkIsContains(parameterKey)) {
					val = String.format(ResManager.loadKDString("销售组", "AllowCtrlOpHelper_5", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					val = String.format(ResManager.loadKDString("采购组", "AllowCtrlOpHelper_8", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			case "dept":
				if (checkIsContains(parameterKey)) {
					val = String.format(ResManager.loadKDString("销售部门", "AllowCtrlOpHelper_6", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					val = String.format(ResManager.loadKDString("采购部门", "AllowCtrlOpHelper_9", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			default:
				break;

		}
		return val;
	}

	// 控制维度枚举转化为提示文本
	public static String convertTip(String controldimension, String parameterKey) {
		//  控制词枚举
		ControlDimensionEnum controlDimensionEnum = ControlDimensionEnum.valueOf(controldimension);

		// The six operator, group or department with material dimensions get sales or purchase
		// text chosen by checkIsContains; every other dimension takes its text from
		// ControlDimensionEnum.getName. valueOf above throws for a name that is not an enum
		// constant.
		String resData = null;
		switch (controlDimensionEnum) {
			case OPER_MATER: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售员-物料", "ConvertControlDimensionEnum_0", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购员-物料", "ConvertControlDimensionEnum_1", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			case OPER_MATERGRP: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售员-物料分类", "ConvertControlDimensionEnum_2", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购员-物料分类", "ConvertControlDimensionEnum_3", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			case OPERGRP_MATER: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售组-物料", "ConvertControlDimensionEnum_4", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购组-物料", "ConvertControlDimensionEnum_5", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			case OPERGRP_MATERGRP: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售组-物料分类", "ConvertControlDimensionEnum_6", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购组-物料分类", "ConvertControlDimensionEnum_7", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			case DEPT_MATER: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售部门-物料", "ConvertControlDimensionEnum_8", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购部门-物料", "ConvertControlDimensionEnum_9", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			case DEPT_MATERGRP: {
				if (checkIsContains(parameterKey)) {
					resData = String.format(ResManager.loadKDString("销售部门-物料分类", "ConvertControlDimensionEnum_10", "mpscmm-msbd-basedata", new Object[0]));
				} else {
					resData = String.format(ResManager.loadKDString("采购部门-物料分类", "ConvertControlDimensionEnum_11", "mpscmm-msbd-basedata", new Object[0]));
				}
				break;
			}
			default:
				resData = ControlDimensionEnum.getName(controldimension);
				break;
		}
		return resData;
	}

}
