/*
 * Planning-side counterpart of the allow-control helpers, with planner-worded labels. It maps a
 * control dimension to its entry fields, detects repeated row keys within a record or against a
 * set the caller supplies, and builds a row key plus labels and names for messages. Row keys
 * always use the order operator, operator group, department, material, material group, with 0 for
 * an empty field.
 */
package kd.mpscmm.msbd.basedata.business.helper.allowCtrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.basedata.common.enums.ControlDimensionEnum;

public class PlanAllowCtrlOpHelper {

	/**
	 * Builds label → field key for seven dimensions; any other constant gives an empty map, and a
	 * name that is not an enum constant makes valueOf throw.
	 */
	public static Map<String, String> initControlDimensionData(String controldimension) {
		ControlDimensionEnum controlDimensionEnum = ControlDimensionEnum.valueOf(controldimension);
		List<String> list = new LinkedList<String>();
		Map<String, String> ctrlMap = new HashMap<String, String>();
		switch (controlDimensionEnum) {
		
		case DEPT_CUSTGRP:
			list.addAll(Arrays.asList("dept", "customergroup"));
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
			ctrlMap.put(getNameByKey(key), key);
		}
		return ctrlMap;
	}
	
	
	/**
	 * 判断是否与现有数据库存在重复数据
	 * @param sysDupliEntrys
	 * @param entryBuild
	 * @return
	 */
	public static boolean checkSysDupliEntrys(Set<String> sysDupliEntrys, StringBuilder entryBuild) {
		// Membership test on a set the caller supplies; it matches only if both keys were built in
		// the same fixed field order.
		boolean isSysDuplicate = false;
		if (sysDupliEntrys.size() > 0) {
			if (sysDupliEntrys.contains(entryBuild.toString())) {
				isSysDuplicate = true;
			}
		}
		return isSysDuplicate;
	}
	
	/**
	 * 判断是否存在内部重复的组合维度
	 * 
	 * @param entrySet
	 * @param entryBuild
	 * @return
	 */
	public static boolean checkLocalDupliEntrys(Set<String> entrySet, StringBuilder entryBuild) {
		// Shared across a record's rows: returns true for a key an earlier row already added, and
		// otherwise adds it and returns false.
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
	 * 拼接分录维度key，并返回提示用的维度名称与值
	 * 
	 * @param entry
	 * @param entryBuild
	 * @param keyName
	 * @return
	 */
	public static Map<String, String> toConvertMesTipMap(DynamicObject entry, StringBuilder entryBuild, String[] keyName) {
		// Appends this row's key to the caller's builder, e.g. operator 101, empty group, dept 7,
		// material 55, empty material group give "10107550". It then fills keyName from index 0
		// with labels of filled fields and returns label → name. keyName needs a slot for each
		// filled field, not counting the group when an operator is also set.
		LinkedHashMap<String, String> hp = new LinkedHashMap<>();
		// 控制词类型
		List<String> list = Arrays.asList("operator", "operatorgroup", "dept", "material", "materialgroup");
		Map<String, Map<String, DynamicObject>> tempMap = new LinkedHashMap<>(list.size());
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
		processObj(tempMap, keyName, hp);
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
		// Unlike the general helper, a material's name is read from the material itself rather
		// than through masterid; operators read operatorname.
		String tempVal = "name";
		Map<String, DynamicObject> map = new LinkedHashMap<>();
		if (StringUtils.equals("operator", key)) {
			tempVal = "operatorname";
		}
		map.put(tempVal, dynamicObject);
		return map;
	}

	private static void processObj(Map<String, Map<String, DynamicObject>> tempMap, String[] keyName, Map<String, String> tipMap) {
		// Labels go into keyName in field order; a blank label would take no slot, though each of
		// the five fixed fields has a label here.
		int index = 0;
		//计划员和计划组存在时 去除计划组
		if (tempMap.containsKey("operator") && tempMap.containsKey("operatorgroup")) {
			tempMap.remove("operatorgroup");
		}
		for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : tempMap.entrySet()) {
			for (Map.Entry<String, DynamicObject> entry : mapEntry.getValue().entrySet()) {
				// 获取物料等名称
				String entityName = getNameByKey(mapEntry.getKey());
				if ( StringUtils.isNotBlank(entityName)) {
					keyName[index++] = entityName;
					if (entry != null && entry.getValue() != null) {
						// 获取名称
						String val = entry.getValue().getString(entry.getKey());
						tipMap.put(entityName, val);
					}
				}
			}
		}
	}

	/**
	 * key 为bos 自带的关键字，必须与key一致
	 */
	private static String getNameByKey(String key) {
		// Planner-worded localized label for a field key; customer keys and any other key give an
		// empty string.
		String val = "";
		switch (key) {
			case "material":
				val = String.format(ResManager.loadKDString("物料", "PlanAllowCtrlOpHelper_0", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "materialgroup":
				val = String.format(ResManager.loadKDString("物料分类", "PlanAllowCtrlOpHelper_1", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "operator":
				val = String.format(ResManager.loadKDString("计划员", "PlanAllowCtrlOpHelper_2", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "operatorgroup":
				val = String.format(ResManager.loadKDString("计划组", "PlanAllowCtrlOpHelper_3", "mpscmm-msbd-basedata", new Object[0]));
				break;
			case "dept":
				val = String.format(ResManager.loadKDString("计划部门", "PlanAllowCtrlOpHelper_4", "mpscmm-msbd-basedata", new Object[0]));
				break;
			default:
				break;
		}
		return val;
	}

}
