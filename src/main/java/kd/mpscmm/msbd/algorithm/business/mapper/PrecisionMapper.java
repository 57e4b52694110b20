/*
 * Holds precision numbers per kind (qty, price or amount) and per control object id. They are
 * filled by load from measurement unit or currency objects and read back by get.
 */
package kd.mpscmm.msbd.algorithm.business.mapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 精度映射：数量取计量单位精度，单价、金额取币别的单价精度、金额精度
 */
public class PrecisionMapper {

	/**
	 * Kind → (control object primary key → precision).
	 */
	private final Map<String, Map<Long, Integer>> precisions = new HashMap<>(4);

	/**
	 * @param kind qty、price或amount
	 * @param controlObjs 计量单位（qty）或币别（price、amount）
	 */
	public void load(String kind, Collection<DynamicObject> controlObjs) {
		String precisionField;
		if ("qty".equals(kind)) {
			precisionField = "precision";
		} else if ("price".equals(kind)) {
			precisionField = "priceprecision";
		} else if ("amount".equals(kind)) {
			precisionField = "amtprecision";
		} else {
			// An unknown kind stores nothing, so get returns null for it.
			return;
		}
		// A later load for the same kind adds to the existing map; a repeated id takes the newer
		// value.
		Map<Long, Integer> kindPrecisions = precisions.computeIfAbsent(kind, k -> new HashMap<>(16));
		for (DynamicObject controlObj : controlObjs) {
			// The primary key must be a Long, otherwise the cast fails.
			kindPrecisions.put((Long) controlObj.getPkValue(), controlObj.getInt(precisionField));
		}
	}

	public Integer get(String kind, Long id) {
		Map<Long, Integer> kindPrecisions = precisions.get(kind);
		// Returns null when the kind was never loaded or the id is unknown.
		return kindPrecisions == null ? null : kindPrecisions.get(id);
	}
}
