/*
 * Turns each row of a strategy-matching DataSet into one exception log on a wrapped QuoteLogProxy,
 * which is built with a null final argument. setMultiStrategeDataSet and setMissedStrategeDataSet
 * differ only in the message they attach. Rows are dropped when logging is off or the DataSet is
 * null. close passes straight to the inner proxy, so use this class in try-with-resources.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 取价策略匹配的日志：匹配到多个取价策略或未匹配到取价策略的行，各写一条异常日志（开启日志时）
 */
public class QuoteStrategeLogProxy implements AutoCloseable {

	private final QuoteLogProxy logProxy;

	public QuoteStrategeLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo,
			QuoteStrategeColl quoteStrategeColl) {
		this.logProxy = new QuoteLogProxy(open, quoteOrgID, entityType, qccInfo, quoteStrategeColl, null);
	}

	public void setMultiStrategeDataSet(DataSet multiDataSet) {
		addLogs(multiDataSet, ResManager.loadKDString("取价行匹配到多个取价策略，不取价。", "QuoteStrategeLogProxy_0", "mpscmm-msbd-pricemodel"));
	}

	public void setMissedStrategeDataSet(DataSet missedDataSet) {
		addLogs(missedDataSet, ResManager.loadKDString("取价行未匹配到取价策略。", "QuoteStrategeLogProxy_1", "mpscmm-msbd-pricemodel"));
	}

	private void addLogs(DataSet dataSet, String message) {
		if (!logProxy.isOpen() || dataSet == null) {
			return;
		}
		// LEFTIDFIELDS names the key columns. The first column is read as the bill id and the
		// second, when present, as the entry id, so a one-key list logs every row with a null
		// entry id.
		List<String> keys = logProxy.getQccInfo().getLEFTIDFIELDS();
		for (Row row : dataSet) {
			Long entryId = keys.size() > 1 ? row.getLong(keys.get(1)) : null;
			logProxy.addLog(logProxy.newLog(row.getLong(keys.get(0)), entryId, null, LogTypeEnum.EXCEPTION, message));
		}
	}

	@Override
	public void close() {
		logProxy.close();
	}
}
