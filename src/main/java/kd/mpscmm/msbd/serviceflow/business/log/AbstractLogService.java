/*
 * Saves track logs in the background. saveTrackLog hands each TrackLogInfo to the SCMC track-log
 * thread pool. There, inside a new transaction, it looks up the msbd_logmanage configuration for
 * appId, the name of classValue and the record's level. The record is serialized and saved only
 * when a matching configuration exists. Failures are written to the log, never thrown to the
 * caller.
 */
package kd.mpscmm.msbd.serviceflow.business.log;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.serviceflow.common.logwrite.TrackLogInfo;

public abstract class AbstractLogService implements LogService {

	private static final Log log = LogFactory.getLog(AbstractLogService.class);

	/** 分析对象 */
	public Class<?> classValue = null;
	/** 应用ID */
	public String appId = "";

	/**
	 * 日志单据
	 */
	public String logWriteEntity = "";
	public static final String START = "start";
	public static final String MID = "mid";
	public static final String END = "end";
	public static final String INFO = "info";
	public static final String WARN = "warn";
	public static final String ERROR = "error";

	public AbstractLogService(Class<?> classValue, String appId, String logWriteEntity) {
		this.classValue = classValue;
		this.appId = appId;
		this.logWriteEntity = logWriteEntity;
	}

	@Override
	public void saveTrackLog(TrackLogInfo trackLogInfo) {

		try {
			SCMCThread trackLogThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
			trackLogThread.execute(() -> {
				// requiresNew runs the save in its own transaction, separate from any transaction
				// the caller holds.
				try (TXHandle tx = TX.requiresNew(AbstractLogService.class.getName())) {
					try {
						String level = trackLogInfo.getLevel();
						if (checkEnableLogging(appId, classValue.getName(), level)){
							// 序列化
							DynamicObject trackLogDyn = trackLogInfo.serialTrackLogInfo();
							// 然后走自定义日志服务保存
							SaveServiceHelper.save(new DynamicObject[] { trackLogDyn });
						}
					} catch (Exception e) {
						// Marking rollback undoes a partial save, and only the stack trace is
						// logged, so the pool thread never sees the exception.
						tx.markRollback();
						log.error("msbd_tracklog seria and save failer:{}", Arrays.toString(e.getStackTrace()));
					}
				}
			});
		} catch (Exception e) {
			// This catches only failures in getting or submitting to the pool, because errors
			// inside the task are handled in the lambda.
			log.error("msbd_tracklog seria and save failer", e);

		}

	}

	/**
	 * 检查标签+应用是否要启用日志
	 */
	private boolean checkEnableLogging(String appNumber, String msKey, String level) {
		QFilter filter = new QFilter("appnumber", "=", appNumber);
		filter.and("entry.mskey", "=", msKey);
		// The level is compared to each entry's logwritelevel with the "match" operator.
		filter.and("entry.logwritelevel", "match", level);

		Map<Object, DynamicObject> logManageData = BusinessDataServiceHelper.loadFromCache("msbd_logmanage", "id",
				filter.toArray());
		boolean flag = false;
		// At least one matching configuration row enables logging, while a null or empty result
		// leaves it off.
		if (logManageData != null && logManageData.size() > 0) {
			flag = true;
		}
		return flag;
	}

}
