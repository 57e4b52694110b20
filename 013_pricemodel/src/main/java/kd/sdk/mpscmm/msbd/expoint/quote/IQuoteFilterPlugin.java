package kd.sdk.mpscmm.msbd.expoint.quote;

/**
 * 取价过滤扩展点：替换了过滤条件时返回 true，不处理时返回 null
 */
public interface IQuoteFilterPlugin {

	default Boolean resetFilter(QuoteFilterParam param) {
		return null;
	}
}
