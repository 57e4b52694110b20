/*
 * Writes at most one exception log, through its own QuoteLogProxy, when closed. cancle starts
 * true, so nothing is written unless setCancle(false) was called and a non-empty result text was
 * set. Only then is the inner proxy closed, and it saves the log if logging is open.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 取价异常日志：设置了异常信息且未取消时，关闭时写一条异常日志
 */
public class QuoteExpLogProxy implements AutoCloseable {

	private final QuoteLogProxy logProxy;

	private String logResult;

	private boolean cancle = true;

	public QuoteExpLogProxy(boolean open, Long quoteOrgID, String entityType) {
		this.logProxy = new QuoteLogProxy(open, quoteOrgID, entityType, null, null, null);
	}

	public void setLogResult(String logResult) {
		this.logResult = logResult;
	}

	public void setCancle(boolean cancle) {
		this.cancle = cancle;
	}

	@Override
	public void close() {
		if (cancle || StringUtils.isEmpty(logResult)) {
			return;
		}
		logProxy.addLog(logProxy.newLog(null, null, null, LogTypeEnum.EXCEPTION, logResult));
		logProxy.close();
	}
}
