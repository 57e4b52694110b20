/*
 * Builds Algo DataSets for pricing, from maps keyed by field path or from bill entities. Each
 * column list is the dims followed by the key info's id fields. Column names are the aliases
 * followed by its left id fields, so dims must pair one-to-one with alias, and id fields with left
 * id fields. Column types come from entity metadata through findPropertys and transferDataType.
 * Reference values are flattened to their primary key.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 取价数据集助手
 */
public class DataSetHelper {

	/**
	 * 按字段标识找属性："field" 或 "entry.field"；"field.prop" 这类引用属性路径取其首段字段；找不到返回null
	 */
	public static IDataEntityProperty findPropertys(MainEntityType mainType, String key) {
		// A null entity type or an empty key gives null.
		if (mainType == null || StringUtils.isEmpty(key)) {
			return null;
		}
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		IDataEntityProperty property = allFields.get(key);
		if (property != null) {
			return property;
		}
		// Exact matches were returned above. For example, "billentry.qty", where billentry is an
		// entity, looks up "qty". "material.number", where material is not an entity, falls
		// through to "material".
		String[] keys = key.split("\\.");
		if (keys.length > 1 && mainType.getAllEntities().containsKey(keys[0])) {
			property = allFields.get(keys[1]);
			// The parent check rejects a field with the same name that belongs to a different
			// entry or to the header.
			return property != null && keys[0].equals(property.getParent().getName()) ? property : null;
		}
		return allFields.get(keys[0]);
	}

	/**
	 * 属性在数据集中的列类型：数值、文本、整数、长整数、布尔、日期；引用类属性按其内码（长整数）；其他返回null
	 */
	public static DataType transferDataType(IDataEntityProperty property) {
		if (property == null || property.getPropertyType() == null) {
			return null;
		}
		Class<?> type = property.getPropertyType();
		// BigDecimal is checked first. DynamicObject maps to LongType to match plain(), which
		// stores the referenced object's primary key.
		if (BigDecimal.class.isAssignableFrom(type)) {
			return DataType.BigDecimalType;
		} else if (String.class.isAssignableFrom(type)) {
			return DataType.StringType;
		} else if (Long.class.equals(type) || long.class.equals(type) || DynamicObject.class.isAssignableFrom(type)) {
			return DataType.LongType;
		} else if (Integer.class.equals(type) || int.class.equals(type)) {
			return DataType.IntegerType;
		} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
			return DataType.BooleanType;
		} else if (Date.class.isAssignableFrom(type)) {
			return DataType.DateType;
		}
		return null;
	}

	/**
	 * 由行值（按字段标识取值）构建取价数据集：列为维度别名加关键字段别名
	 */
	public static DataSet toDataSetByMap(List<Map<String, Object>> rows, String entityType, List<String> dims,
			List<String> alias, PriceEntityKeyInfo qccInfo) {
		List<String> fields = new ArrayList<>(dims);
		List<String> names = new ArrayList<>(alias);
		fields.addAll(qccInfo.getIDFIELDS());
		names.addAll(qccInfo.getLEFTIDFIELDS());
		List<Object[]> data = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			// A field missing from a row map gives a null column value.
			Object[] values = new Object[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				values[i] = plain(row.get(fields.get(i)));
			}
			data.add(values);
		}
		return createDataSet(DataSetHelper.class.getName(), rowMeta(entityType, fields, names), data);
	}

	/**
	 * 由单据构建取价数据集；取价位置在分录上时每个分录行一行，表头字段取自单据
	 */
	public static DataSet toDataSet(DynamicObject[] bills, String entityType, String[] dims, String[] alias,
			PriceEntityKeyInfo qccInfo) {
		List<String> fields = new ArrayList<>(Arrays.asList(dims));
		List<String> names = new ArrayList<>(Arrays.asList(alias));
		fields.addAll(qccInfo.getIDFIELDS());
		names.addAll(qccInfo.getLEFTIDFIELDS());
		// Entry mode applies only when getEntryCount() is above zero. For example, two bills with
		// 3 and 0 entries give 3 rows, and the bill without entries adds none.
		String entryName = qccInfo.getEntryCount() > 0 ? qccInfo.getEntryName() : null;
		List<Object[]> data = new ArrayList<>();
		for (DynamicObject bill : bills) {
			if (entryName == null) {
				data.add(rowOf(bill, null, null, fields));
			} else {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
				for (int seq = 0; seq < entries.size(); seq++) {
					data.add(rowOf(bill, entries.get(seq), entryName, fields));
				}
			}
		}
		return createDataSet(DataSetHelper.class.getName(), rowMeta(entityType, fields, names), data);
	}

	private static Object[] rowOf(DynamicObject bill, DynamicObject entryRow, String entryName, List<String> fields) {
		Object[] values = new Object[fields.size()];
		// For example, with entry "billentry", "billentry.qty" is read from the row as "qty",
		// while "org" is read from the bill. In header mode entryRow is null, so the prefix is
		// never checked.
		String prefix = entryName + ".";
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			if (entryRow != null && field.startsWith(prefix)) {
				values[i] = plain(entryRow.get(field.substring(prefix.length())));
			} else {
				values[i] = plain(bill.get(field));
			}
		}
		return values;
	}

	private static Object plain(Object value) {
		// Non-reference values pass through unchanged.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private static RowMeta rowMeta(String entityType, List<String> fields, List<String> names) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityType);
		DataType[] types = new DataType[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			DataType type = transferDataType(findPropertys(mainType, fields.get(i)));
			if (type == null) {
				// Unresolved fields get a type from their name: "billentry.seq" becomes
				// IntegerType, and any other unresolved field becomes LongType.
				type = fields.get(i).endsWith(".seq") ? DataType.IntegerType : DataType.LongType;
			}
			types[i] = type;
		}
		// The names and the types share one index order, so column i carries names[i] and
		// types[i].
		return new RowMeta(names.toArray(new String[0]), types);
	}

	public static DataSet createDataSet(String algoKey, RowMeta rowMeta, Collection<Object[]> rows) {
		// A new Algo instance is created under algoKey on every call.
		return Algo.create(algoKey).createDataSet(rows, rowMeta);
	}

	public static boolean isIncludeField(String field, DataSet dataSet) {
		// An exact, case-sensitive match on column names.
		return Arrays.asList(dataSet.getRowMeta().getFieldNames()).contains(field);
	}

	/**
	 * 文本的数据集表达式（带引号的字符串常量），可用于 addField
	 */
	public static String getDataSetValue(String text) {
		// Single quotes are doubled for escaping, so it's becomes 'it''s'. A null becomes an empty
		// quoted literal.
		return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
	}
}
