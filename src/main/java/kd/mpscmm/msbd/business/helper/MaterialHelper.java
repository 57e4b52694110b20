/*
 * Converts quantities and rates between a material's units of measure and answers related material
 * checks. The conversion methods share one pattern: they reject missing inputs and identical
 * units, then read the numerator and denominator of the material's unit conversion from
 * BaseDataServiceHelper.getMUConv. When asked, they read it through AppCacheUtils under a key of
 * "getMUConv_" plus the material, source unit and target unit ids, so an entry stored by one
 * method is read by the others. checkUnit and getAllMUList fetch the material's assistant unit
 * list with their own cache keys. The remaining methods match service attributes between a
 * material and a line type, and fetch material filters from a remote service.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物料通用的方法，方便调用
 * 
 *
 */
public class MaterialHelper {

	/**
	 * 计算目标辅助单位数量：目标辅助数量 = 来源基本数量 * 换算分子 / 换算分母
	 * 
	 * @param materialId       物料ID
	 * @param srcBaseUnit      来源基本单位
	 * @param srcBaseUnitQty   基本数量
	 * @param desAssistantUnit 目标辅助单位
	 * @param fromCache        是否使用缓存
	 * @return BigDecimal 辅助数量
	 *
	 */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcBaseUnit, BigDecimal srcBaseUnitQty,
			DynamicObject desAssistantUnit, boolean fromCache) {

		// 若物料、单位、辅助单位是否有空值
		if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcBaseUnit) || CommonUtils.isNull(desAssistantUnit)) {
			// With a missing material or unit no conversion is possible, so the quantity passes
			// through unchanged.
			return srcBaseUnitQty;
		}
		// 若基本单位、辅助单位相同
		if (srcBaseUnit.getPkValue().equals(desAssistantUnit.getPkValue())) {
			// The same primary key on both units means a 1:1 ratio, so no lookup is made.
			return srcBaseUnitQty;
		}
		// Holds the conversion as a map with "numerator" and "denominator" keys; it stays null
		// when no conversion record exists, and the quantity is then returned as given.
		Map<String, Integer> timelyMuConv = null;
		if (fromCache) {
			// The key uses the id fields of both units, in the same form the Long-id overloads
			// build, so all conversion methods share cached entries.
			String cacheKey = "getMUConv_" + materialId + "_" + srcBaseUnit.getLong("id") + "_"
					+ desAssistantUnit.getLong("id");
			Object temp = AppCacheUtils.get(cacheKey, Map.class);
			// Only a map found in the cache is reused; anything else falls through to a fresh
			// lookup.
			if (temp instanceof Map<?, ?>) {
				timelyMuConv = (Map<String, Integer>) temp;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcBaseUnit.getLong("id"),
						desAssistantUnit.getLong("id"));
				// Only an initialized conversion record is cached; when there is none the map
				// stays null and nothing is stored, so the next call looks it up again.
				if (muConv != null && muConv.isInitialized()) {
					timelyMuConv = new HashMap<String, Integer>(16);
					// 分子
					timelyMuConv.put("numerator", muConv.getInt("numerator"));
					// 分母
					timelyMuConv.put("denominator", muConv.getInt("denominator"));
					AppCacheUtils.put(cacheKey, timelyMuConv);
				}
			}
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcBaseUnit.getLong("id"),
					desAssistantUnit.getLong("id"));
			// Without caching, the record is used whenever it is non-null, with no initialization
			// check.
			if (muConv != null) {
				timelyMuConv = new HashMap<String, Integer>(16);
				// 分子
				timelyMuConv.put("numerator", muConv.getInt("numerator"));
				// 分母
				timelyMuConv.put("denominator", muConv.getInt("denominator"));
			}
		}
		// A zero denominator skips the division and returns the quantity unchanged.
		if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
			BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
			BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));

			// 待换算单位的精确度
			int precision = desAssistantUnit.getInt("precision") == 0 ? 10 : desAssistantUnit.getInt("precision");

			// 待换算单位的精度舍入规则
			String precisionAccount = desAssistantUnit.getString("precisionaccount");
			// Scale comes from the target unit's precision, with 0 replaced by 10 places;
			// precisionaccount "3" rounds up, "2" truncates, and any other value rounds half up.
			// For example, 10 base units with numerator 1, denominator 3 and precision 2 give 3.34
			// under "3", and 3.33 under "2" or otherwise.
			RoundingMode roundingMode = RoundingMode.HALF_UP;
			if ("3".equals(precisionAccount)) {
				roundingMode = RoundingMode.UP;
			} else if ("2".equals(precisionAccount)) {
				roundingMode = RoundingMode.DOWN;
			}
			// 目标辅助数量 = 基本数量 * 来源与目标单位 换算分子 / 来源与目标单位换算分母
			srcBaseUnitQty = srcBaseUnitQty.multiply(numerator).divide(denominator, precision, roundingMode);
		}
		// Returns the converted quantity, or the input quantity when no usable conversion was
		// found.
		return srcBaseUnitQty;
	}

	/**
	 * 计算单据上单位与基本单位之间的换算率
	 * 
	 * @param materialId
	 * @param srcUnit
	 * @param desUnit
	 * @param fromCache
	 * @return
	 */
	public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit,
			boolean fromCache) {
		// Defaults to 1, which is also the result for missing inputs, identical units, no
		// conversion record or a zero denominator.
		BigDecimal unitRate = BigDecimal.ONE;

		// 若物料、单位、辅助单位是否有空值
		if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) {
			return unitRate;
		}
		// 若基本单位、辅助单位相同
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return unitRate;
		}
		Map<String, Integer> timelyMuConv = null;
		if (fromCache) {
			// Same key format as getDesQtyConv, so cached conversions are shared between the two.
			String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
			Object temp = AppCacheUtils.get(cacheKey, Map.class);
			if (temp instanceof Map<?, ?>) {
				timelyMuConv = (Map<String, Integer>) temp;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"),
						desUnit.getLong("id"));
				if (muConv != null && muConv.isInitialized()) {
					timelyMuConv = new HashMap<String, Integer>(16);
					// 分子
					timelyMuConv.put("numerator", muConv.getInt("numerator"));
					// 分母
					timelyMuConv.put("denominator", muConv.getInt("denominator"));
					AppCacheUtils.put(cacheKey, timelyMuConv);
				}
			}
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"),
					desUnit.getLong("id"));
			if (muConv != null) {
				timelyMuConv = new HashMap<String, Integer>(16);
				// 分子
				timelyMuConv.put("numerator", muConv.getInt("numerator"));
				// 分母
				timelyMuConv.put("denominator", muConv.getInt("denominator"));
			}
		}
		if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
			BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
			BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
			// The rate is numerator divided by denominator at scale 10, half up; for example 1/12
			// gives 0.0833333333.
			unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
		}
		return unitRate;
	}

	/**
	 * 根据单位ID计算单位之间的换算率
	 * 
	 * @param materialId
	 * @param srcUnit
	 * @param desUnit
	 * @param fromCache
	 * @return
	 */
	public static BigDecimal getMUConv(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
		// As in the DynamicObject overload, 1 is the fallback for every case without a usable
		// conversion.
		BigDecimal unitRate = BigDecimal.ONE;

		// 若物料、单位、辅助单位是否有空值
		if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) {
			return unitRate;
		}
		// 若基本单位、辅助单位相同
		if (srcUnit.equals(desUnit)) {
			return unitRate;
		}
		Map<String, Integer> timelyMuConv = null;
		if (fromCache) {
			// Built from the raw ids, this key matches the one the DynamicObject overloads build
			// from the units' id fields.
			String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
			Object temp = AppCacheUtils.get(cacheKey, Map.class);
			if (temp instanceof Map<?, ?>) {
				timelyMuConv = (Map<String, Integer>) temp;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
				if (muConv != null && muConv.isInitialized()) {
					timelyMuConv = new HashMap<String, Integer>(16);
					// 分子
					timelyMuConv.put("numerator", muConv.getInt("numerator"));
					// 分母
					timelyMuConv.put("denominator", muConv.getInt("denominator"));
					AppCacheUtils.put(cacheKey, timelyMuConv);
				}
			}
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
			if (muConv != null) {
				timelyMuConv = new HashMap<String, Integer>(16);
				// 分子
				timelyMuConv.put("numerator", muConv.getInt("numerator"));
				// 分母
				timelyMuConv.put("denominator", muConv.getInt("denominator"));
			}
		}
		if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
			BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
			BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
			unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
		}
		return unitRate;
	}

	/**
	 * 获取计量单位之间换算率，包括分子，分母
	 * 
	 * @param materialId
	 * @param srcUnit
	 * @param desUnit
	 * @param fromCache
	 * @return
	 */
	@SdkDeprecated
	public static int[] getMUConvFraction(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {

		// 若物料、单位、辅助单位是否有空值
		if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) {
			// Missing inputs give null rather than a fraction, so callers must check for null.
			return null;
		}
		// 若基本单位、辅助单位相同
		if (srcUnit.equals(desUnit)) {
			// Identical units give the fraction 1/1 without any lookup.
			return new int[] { 1, 1 };
		}
		Map<String, Integer> timelyMuConv = null;
		if (fromCache) {
			// Shares the conversion cache key with the rate methods.
			String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
			Object temp = AppCacheUtils.get(cacheKey, Map.class);
			if (temp instanceof Map<?, ?>) {
				timelyMuConv = (Map<String, Integer>) temp;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
				if (muConv != null && muConv.isInitialized()) {
					timelyMuConv = new HashMap<String, Integer>(16);
					// 分子
					timelyMuConv.put("numerator", muConv.getInt("numerator"));
					// 分母
					timelyMuConv.put("denominator", muConv.getInt("denominator"));
					AppCacheUtils.put(cacheKey, timelyMuConv);
				}
			}
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
			if (muConv != null) {
				timelyMuConv = new HashMap<String, Integer>(16);
				// 分子
				timelyMuConv.put("numerator", muConv.getInt("numerator"));
				// 分母
				timelyMuConv.put("denominator", muConv.getInt("denominator"));
			}
		}
		// Returns {numerator, denominator} exactly as stored, a zero denominator included; without
		// a conversion record the result is null.
		if (timelyMuConv != null) {
			int numerator = timelyMuConv.get("numerator");
			int denominator = timelyMuConv.get("denominator");
			return new int[] { numerator, denominator };
		}
		return null;
	}

	/**
	 * 校验物料和行类型的服务属性匹配
	 * 
	 * @param material
	 * @param lineType
	 * @param isMaterialInfo
	 * @return boolean 是否匹配
	 */
	public static Boolean checkLineTypeAndMaterial(DynamicObject material, DynamicObject lineType,
			boolean isMaterialInfo) {
		// A null material or line type yields false.
		if (material != null && lineType != null) {
			DynamicObject lineTypeServiceattribute = lineType.getDynamicObject("serviceattribute");
			// A line type without a service attribute never matches.
			if (lineTypeServiceattribute == null) {
				return false;
			}
			DynamicObject materialmasterid;
			// When isMaterialInfo is true, the given object is a record whose "masterid" field
			// holds the material; otherwise the object is the material itself.
			if (isMaterialInfo) {
				materialmasterid = material.getDynamicObject("masterid");
			} else {
				materialmasterid = material;
			}
			if (materialmasterid != null) {
				DynamicObjectCollection materialServiceattribute = materialmasterid
						.getDynamicObjectCollection("serviceattribute");
				// Collects the base data id of each service attribute on the material; the check
				// succeeds when the line type's service attribute id is among them.
				List<Object> ids = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id"))
						.collect(Collectors.toList());
				if (ids.contains(lineTypeServiceattribute.getPkValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据单据类型、业务类型、行类型获取物料过滤条件
	 * 
	 * @param billTypeId
	 * @param bizTypeId
	 * @param lineTypeId
	 * @param isMaterialInfo
	 * @return
	 */
	public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId,
			boolean isMaterialInfo) {
		QFilter[] resultQf = null;
		// Any missing id yields null without calling the service.
		if (billTypeId == null || bizTypeId == null || lineTypeId == null) {
			return null;
		}
		// The filters come from the remote BillTypeMaterialService of the mscommon app, called
		// through DispatchServiceHelper with the four arguments in this order; the result is cast
		// to QFilter[].
		resultQf = (QFilter[]) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
				"BillTypeMaterialService", "getQFilterByLineType",
				new Object[] { billTypeId, bizTypeId, lineTypeId, isMaterialInfo });
		return resultQf;
	}

	/**
	 * 校验物料单位换算
	 * 
	 * @param materialId
	 * @param srcUnit
	 * @param desUnit
	 * @param fromCache
	 * @return 单位换算率，无法换算或单位相同时为null
	 * 
	 */
	public static BigDecimal checkMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit,
			boolean fromCache) {
		// Unlike getMUConv, null is the fallback here, so a caller can tell a real rate from the
		// lack of one: missing inputs, identical units, no conversion record and a zero
		// denominator all return null.
		BigDecimal unitRate = null;

		// 若物料、单位、辅助单位是否有空值
		if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) {
			return unitRate;
		}
		// 若基本单位、辅助单位相同
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return unitRate;
		}
		Map<String, Integer> timelyMuConv = null;
		if (fromCache) {
			String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
			Object temp = AppCacheUtils.get(cacheKey, Map.class);
			if (temp instanceof Map<?, ?>) {
				timelyMuConv = (Map<String, Integer>) temp;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"),
						desUnit.getLong("id"));
				if (muConv != null && muConv.isInitialized()) {
					timelyMuConv = new HashMap<String, Integer>(16);
					// 分子
					timelyMuConv.put("numerator", muConv.getInt("numerator"));
					// 分母
					timelyMuConv.put("denominator", muConv.getInt("denominator"));
					AppCacheUtils.put(cacheKey, timelyMuConv);
				}
			}
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"),
					desUnit.getLong("id"));
			if (muConv != null) {
				timelyMuConv = new HashMap<String, Integer>(16);
				// 分子
				timelyMuConv.put("numerator", muConv.getInt("numerator"));
				// 分母
				timelyMuConv.put("denominator", muConv.getInt("denominator"));
			}
		}
		if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
			BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
			BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
			// Rate at scale 10, half up, as in getMUConv.
			unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
		}
		return unitRate;
	}

	/**
	 * 校验基本单位物料相关辅助单位
	 * 
	 * @param materialId
	 * @param baseUnitId
	 * @param unitId
	 * @return 判断基本单位物料相关辅助单位
	 * 
	 */
	public static boolean checkUnit(Long materialId, Long baseUnitId, Long unitId) {
		// Cached per material and base unit; unitId is not part of the key, so one cached list
		// answers checks for every unit.
		String cacheKey = "checkUnit_" + materialId + "_" + baseUnitId;
		List<Object> cache = (List<Object>) AppCacheUtils.get(cacheKey, List.class);
		if (cache == null) {
			List<Long> unitList = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1");
			// The list is read back from the cache after storing, so the check below works on the
			// cached form.
			AppCacheUtils.put(cacheKey, unitList);
			cache = (List<Object>) AppCacheUtils.get(cacheKey, List.class);
		}
		if (cache != null) {
			List<Object> unitIds = new ArrayList<Object>();
			for (int i = 0; i < cache.size(); i++) {
				Object value = cache.get(i);
				// Cached ids may come back as Integer; they are widened to Long because a Long
				// unitId never equals an Integer, and contains would otherwise miss them.
				if (value instanceof Integer) {
					Integer integer = (Integer) cache.get(i);
					unitIds.add(integer.longValue());
				} else {
					unitIds.add(cache.get(i));
				}
			}
			if (unitIds != null && unitIds.contains(unitId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取物料相关单位列表
	 * 
	 * @param materialId
	 * @param srcmuId
	 * @param fromCache
	 * @return List<Long> 物料相关单位列表
	 * 
	 */
	public static List<Long> getAllMUList(Long materialId, Long srcmuId, boolean fromCache) {
		if (fromCache) {
			// The key is "getAllMUList" joined directly to the material id, then "_" and the unit
			// id, unlike the "checkUnit_" key, so the two methods keep separate cache entries for
			// the same lookup.
			Object temp = AppCacheUtils.get("getAllMUList" + materialId + "_" + srcmuId, List.class);
			List<Long> list = null;
			// A cached value is reused only when it is a list that CommonUtils.isNull does not
			// report as null; otherwise the list is fetched again and the cache entry overwritten.
			if (temp instanceof List<?> && !CommonUtils.isNull(temp)) {
				list = (List<Long>) temp;
			} else {
				list = BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
				AppCacheUtils.put("getAllMUList" + materialId + "_" + srcmuId, list);
			}
			return list;
		} else {
			// Without caching, each call queries the assistant unit list directly.
			return BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
		}
	}
}
