/*
 * Guards code-driven value updates with a page-cache flag: stopChange sets it, isStopChange reads
 * it, and it stays set until release removes it.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.form.IPageCache;

/**
 * 值更新的重入控制：在页面缓存中记一个标记，代码赋值引起的值更新据此跳过
 */
public class PropertyChangeHelper {

	private static final String STOP_CHANGE = "msbd_stoppropertychange";

	public static boolean isStopChange(IPageCache pageCache) {
		return "true".equals(pageCache.get(STOP_CHANGE));
	}

	public static void stopChange(IPageCache pageCache) {
		pageCache.put(STOP_CHANGE, "true");
	}

	public static void release(IPageCache pageCache) {
		pageCache.remove(STOP_CHANGE);
	}
}
