package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteFilterPlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * 取价扩展点的调用
 */
public class QuoteExtHelper {

	private static final String QUOTE_FILTER_EXT = "MPSCMM_MSBD_QUOTEFILTER";

	/**
	 * 调用取价过滤扩展；返回各扩展的非空结果，非空列表表示过滤条件已被扩展替换
	 */
	public static List<Boolean> callResetFilter(QuoteFilterParam param) {
		PluginProxy<IQuoteFilterPlugin> proxy = PluginProxy.create(new IQuoteFilterPlugin() {
		}, IQuoteFilterPlugin.class, QUOTE_FILTER_EXT, null);
		return proxy.callReplaceIfPresent(plugin -> plugin.resetFilter(param));
	}
}
