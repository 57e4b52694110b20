/*
 * Shared helpers for the price-fetching code. They map bill field keys to column aliases in the
 * price dataset and turn a serialized condition into a filter builder for an entity. They also
 * rewrite a filter script so its bill fields use those aliases, build a row key from the alias
 * list of PriceEntityKeyInfo, and test whether text is numeric. dataTypeAdapte and
 * PriceEntityKeyInfo both rely on getLeftName, so the alias scheme has to stay the same
 * everywhere.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Row;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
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
		// Every dot becomes PriceConst.SPLIT and PriceConst.LEFT is put in front, so
		// billentry.price yields LEFT + billentry + SPLIT + price, a flat name with no dots.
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
		// An empty filter-row list counts as no condition, so callers keep their own default
		// instead of getting a builder that filters nothing.
		if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
			return null;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
		// The filter is built here, so QuoteConditonInfo and QuoteSchemeInfo read
		// buildFilterScript()[0] from the returned builder with no further step.
		builder.buildFilter(false);
		return builder;
	}

	/**
	 * 过滤条件转为列表，null 时为空列表
	 */
	public static List<QFilter> transferToQFilters(QFilter filter) {
		// A new mutable list on every call, so callers may add more filters; a null filter gives
		// an empty list rather than a list holding null.
		List<QFilter> filters = new ArrayList<>(1);
		if (filter != null) {
			filters.add(filter);
		}
		return filters;
	}

	/**
	 * Matches a single-quoted text constant, where a doubled quote stands for an embedded quote,
	 * or a dotted identifier such as billentry.material.number. The quoted branch comes first, so
	 * words inside a constant are never taken as field names. Operators, spaces and bare numbers
	 * match neither branch and are copied through by appendReplacement and appendTail.
	 */
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*");

	/**
	 * 把单据字段上的过滤脚本改写为取价数据集上的表达式：单据字段改为其在数据集中的别名，文本常量与非字段的词原样保留
	 */
	public static String dataTypeAdapte(String filterExpr, MainEntityType mainType) {
		if (StringUtils.isBlank(filterExpr)) {
			// A blank script becomes PriceConst.EXP_EQ, the same expression a QuoteConditonInfo
			// built with true starts with.
			return PriceConst.EXP_EQ;
		}
		Matcher matcher = TOKEN.matcher(filterExpr);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String token = matcher.group();
			String replacement = token;
			// A token is rewritten only when DataSetHelper.findPropertys finds it on mainType;
			// words it does not find, such as keywords, stay as written. Example: billentry.qty >
			// 5 and note = 'x y' keeps > 5, the and, and 'x y' unchanged, and replaces
			// billentry.qty with its alias.
			if (!token.startsWith("'") && DataSetHelper.findPropertys(mainType, token) != null) {
				replacement = getLeftName(token);
			}
			// quoteReplacement escapes dollar signs and backslashes, so appendReplacement copies
			// the text literally instead of reading group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		// Copies whatever follows the last token, such as a closing parenthesis.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 取价行的键：单据内码，取价位置在分录上时为 单据内码$$分录内码
	 */
	public static String generateRowKey(PriceEntityKeyInfo qccInfo, Row row) {
		// Index 0 is the head id alias and index 1 is the entry id alias, which exists only when
		// an entry id field is set; the sequence alias at index 2 is not part of the key.
		List<String> keyFields = qccInfo.getLEFTIDFIELDS();
		// String.valueOf turns a null column value into the text null rather than throwing.
		StringBuilder key = new StringBuilder(String.valueOf(row.get(keyFields.get(0))));
		if (keyFields.size() > 1) {
			key.append(PriceConst.RESULT_SPLIT).append(row.get(keyFields.get(1)));
		}
		return key.toString();
	}

	/**
	 * 是否数字文本（可带符号与小数点）
	 */
	public static boolean isNumeric(String text) {
		// Accepts an optional sign followed by digits with an optional fraction, or a fraction
		// alone. So -12, 3. and +.5 match, while 1e3, 1,000 and a lone sign do not. Surrounding
		// spaces are trimmed, and null or empty gives false.
		return StringUtils.isNotEmpty(text) && text.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/**
	 * Looser than isNumeric: anything BigDecimal parses passes, such as 1e3. A null text throws
	 * NullPointerException on trim, which is caught as a RuntimeException, so null also returns
	 * false.
	 */
	public static boolean canConvertToBigDecimal(String text) {
		try {
			new BigDecimal(text.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
