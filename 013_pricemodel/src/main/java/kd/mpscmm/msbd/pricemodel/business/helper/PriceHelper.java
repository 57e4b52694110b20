package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 取价公共助手
 */
public class PriceHelper {

	/**
	 * 字段在取价数据集中的别名，如 billentry.price 为 LEFT__billentry__price；空标识原样返回
	 */
	public static String getLeftName(String fieldKey) {
		if (StringUtils.isEmpty(fieldKey)) {
			return fieldKey;
		}
		return PriceConst.LEFT + fieldKey.replace(".", PriceConst.SPLIT);
	}

	/**
	 * 把条件JSON（CRCondition）转为实体上的过滤构建器；条件为空、实体为空或无过滤行时返回null
	 */
	public static FilterBuilder convertFullStringToQFilter(String conditionJson, String entityNumber) {
		if (StringUtils.isBlank(conditionJson) || StringUtils.isEmpty(entityNumber)) {
			return null;
		}
		CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
		FilterCondition filterCondition = condition.getFilterCondition();
		if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
			return null;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
		builder.buildFilter(false);
		return builder;
	}

	/**
	 * 过滤条件转为列表，null 时为空列表
	 */
	public static List<QFilter> transferToQFilters(QFilter filter) {
		List<QFilter> filters = new ArrayList<>(1);
		if (filter != null) {
			filters.add(filter);
		}
		return filters;
	}
}
