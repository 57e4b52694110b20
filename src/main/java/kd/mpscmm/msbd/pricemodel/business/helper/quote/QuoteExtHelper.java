/*
 * Passes price-fetching filter decisions to extension plugins registered under QUOTE_FILTER_EXT,
 * each of which is called as a raw Function on the QuoteFilterParam.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * 取价扩展点的调用
 */
public class QuoteExtHelper {

	private static final String QUOTE_FILTER_EXT = "MPSCMM_MSBD_QUOTEFILTER";

	/**
	 * 调用取价过滤扩展（按参数替换过滤条件，替换了返回 true，不处理返回 null）；
	 * 返回各扩展的非空结果，非空列表表示过滤条件已被扩展替换
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Boolean> callResetFilter(QuoteFilterParam param) {
		PluginProxy<Function> proxy = PluginProxy.create(null, Function.class, QUOTE_FILTER_EXT, null);
		// Each plugin's answer is cast to Boolean, so a plugin returning another type throws
		// ClassCastException.
		return proxy.callReplaceIfPresent(plugin -> (Boolean) plugin.apply(param));
	}
}
