/*
 * Static helpers for quote schemes and strategies: they build scheme keys, classify result fields,
 * resolve a scheme's price source entity and fill caption text for quote-sign field paths in a
 * form model's entry rows. isDimensionMode is the shared test: a scheme whose quote entity number
 * is "msbd_pricetax_expenses" redirects getPriceSourceEntity. The same number makes
 * reduceFieldName shorten captions. loadCaption reads the source bill from the model, then writes
 * one caption per non-empty row and raises the caller's flag when it writes.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class QuoteOtherHelper {

	/**
	 * 由主键与序号拼接生成键
	 */
	public static String generateSchemeKey(Object pk, int seq) {
		// Example: pk 1001 and seq 3 give "1001__3"; pk must be non-null or toString throws.
		StringBuilder key = new StringBuilder();
		key.append(pk.toString()).append("__").append(seq);
		return key.toString();
	}

	public static boolean isEntryPriceField(String resultField, List<String> entryNames) {
		for (String entryName : entryNames) {
			// Substring match, not equality: "entryentity.price" matches entry name "entryentity",
			// and an empty list always gives false.
			if (resultField.contains(entryName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断报价方案是否启用多维模式
	 */
	public static boolean isDimensionMode(DynamicObject quoteScheme) {
		// A scheme without a quote entity is never in dimension mode.
		if (quoteScheme.getDynamicObject("quoteentity") != null
				&& "msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity").getString("number"))) {
			return true;
		}
		return false;
	}

	public static String getPriceSourceEntity(DynamicObject quoteScheme) {
		if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
			String sourceEntity = quoteScheme.getDynamicObject("pricesourceentity").getString("number");
			// Returns null when no price source entity is set, even in dimension mode; otherwise
			// dimension mode overrides the stored number.
			if (QuoteOtherHelper.isDimensionMode(quoteScheme)) {
				sourceEntity = "msbd_pricetax_expenses";
			}
			return sourceEntity;
		}
		return null;
	}

	public static boolean isNewMode(DynamicObject quoteStrategy) {
		// Boolean.TRUE.equals keeps this null-safe, so a missing value counts as false.
		if (Boolean.TRUE.equals(quoteStrategy.getBoolean("isnewmode"))) {
			return true;
		}
		return false;
	}

	public static String getFullCaption(MainEntityType quoteBillType, String quoteSign) {
		String quoteSignDes = "";
		String[] quoteSignRex = quoteSign.split("\\.");
		if (quoteSignRex.length > 1) {
			String quoteSignHead = quoteSignRex[0];

			// 判断是否是分录或者字段
			if (quoteBillType.getAllEntities().containsKey(quoteSignHead)) {
				// 去掉前边的分录标识
				int index = quoteSign.indexOf('.', 0);
				quoteSign = quoteSign.substring(index + 1);

				quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
			} else {
				quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
			}
		} else {
			quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
		}
		return quoteSignDes;
	}

	/**
	 * 构造来源值字段，设值名称
	 */
	public static void loadCaption(IDataModel model, String quoteentity, String entryName, String quotesign,
			String quoteSignNameField, AtomicBoolean change) {

		// With no source bill selected, nothing is written and the change flag is left untouched.
		DynamicObject quoteBill = (DynamicObject) model.getValue(quoteentity);
		if (quoteBill == null) { // 当来源单据为空时，不加载字段名称
			return;
		}
		String quoteBillNum = quoteBill.getString("number");
		EntityType quoteType = EntityMetadataCache.getDataEntityType(quoteBillNum);

		for (int row = 0; row < model.getEntryRowCount(entryName); row++) {
			String quoteSign = (String) model.getValue(quotesign, row);
			// Rows with an empty sign are skipped and keep their current caption.
			if (StringUtils.isNotEmpty(quoteSign) == false) {
				continue;
			}

			String[] quoteSign_sub = quoteSign.split("\\.");
			String quoteSignName = null;
			if (quoteSign_sub.length > 1) {
				String tempFieldId = quoteSign_sub[0];
				IDataEntityProperty findProperty = quoteType.findProperty(tempFieldId);
				// When the first segment is an entry property it is stripped; if the rest is
				// exactly "id", the caption is the entry's display name plus ".id". Any other
				// remainder falls through and is captioned without the entry prefix.
				if (findProperty instanceof EntryProp) {
					int index = quoteSign.indexOf('.', 0);
					quoteSign = quoteSign.substring(index + 1);
					if ("id".equals(quoteSign)) {

						StringBuilder quoteSignName2 = new StringBuilder(
								findProperty.getDisplayName().getLocaleValue());
						quoteSignName2.append('.').append("id");

						model.setValue(quoteSignNameField, quoteSignName2.toString(), row);

						// Only ever set to true here, so a caller can share one flag across
						// several calls and check it afterwards.
						change.set(true);
						continue;
					}
				}
			}
			// Non-entry prefixes reach this line with the full dotted path unchanged.
			quoteSignName = EntityParseHelper.buildPropFullCaption(quoteType, quoteSign);
			// 多维模式的来源单据下，字段名称减少一层
			quoteSignName = reduceFieldName(quoteBillNum, quoteSignName);
			model.setValue(quoteSignNameField, quoteSignName, row);
			change.set(true);

		}
	}

	/**
	 * 多维模式的来源单据下，字段名称减少一层
	 */
	private static String reduceFieldName(String quoteBillNum, String fieldCaption) {

		// Drops everything up to the first dot, e.g. "A.B.C" becomes "B.C"; captions without a
		// dot, or from any other bill, pass through unchanged.
		if ("msbd_pricetax_expenses".equals(quoteBillNum)) { // 多维模式下的来源单据
			String[] fieldCaption_sub = fieldCaption.split("\\.");
			if (fieldCaption_sub.length >= 2) {
				int index = fieldCaption.indexOf('.', 0);
				fieldCaption = fieldCaption.substring(index + 1);
			}
		}
		return fieldCaption;
	}
}
