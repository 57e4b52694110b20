/*
 * Builds the key that identifies one bill row in the price log and picks the business-date field
 * of a bill type.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 取价日志助手
 */
public class QuoteLogHelper {

	/**
	 * 业务日期字段的候选标识，按顺序取第一个存在的
	 */
	private static final List<String> BIZDATE_FIELDS = Arrays.asList("bizdate", "biztime", "billdate");

	/**
	 * 取价日志唯一键（logkey）：单据内码，有分录内码时拼上分录内码，如 100$$17
	 */
	public static String generateUniqueKey(Long billId, Long entryId) {
		StringBuilder key = new StringBuilder(String.valueOf(billId));
		// Both null and 0 mean no entry, so a head-level row keeps the bill id alone, e.g. 100
		// stays 100.
		if (entryId != null && entryId.longValue() != 0L) {
			key.append(PriceConst.RESULT_SPLIT).append(entryId);
		}
		return key.toString();
	}

	/**
	 * 单据的业务日期字段，单据没有时返回空串
	 */
	public static String getBizDateField(MainEntityType billType) {
		// When a bill has several of these fields, bizdate wins over biztime and biztime over
		// billdate.
		for (String field : BIZDATE_FIELDS) {
			if (billType.getAllFields().containsKey(field)) {
				return field;
			}
		}
		return "";
	}
}
