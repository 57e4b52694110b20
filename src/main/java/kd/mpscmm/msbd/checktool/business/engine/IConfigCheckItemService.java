/*
 * Runs as the scheduled task for one check item and is also the base class of the check
 * implementations. execute reads checkId and plugin from the job parameters, creates the plugin
 * class by name and runs its check on a pooled thread, bounded by a configurable timeout. It then
 * hands whatever results it has to afterItemCheck, which writes them into the item's single check
 * log. A timeout or an exception becomes one result carrying the message instead of failing the
 * job.
 */
package kd.mpscmm.msbd.checktool.business.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;

public class IConfigCheckItemService extends AbstractTask {

    private static final Log log = LogFactory.getLog(IConfigCheckItemService.class);

    /**
     * Implementations override this to return one result per checked object; the base version
     * throws, and execute turns that into a logged error result.
     */
    protected List<ConfigCheckResult> check() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A missing checkId throws here, before the try, so no log is written for that run.
        long checkItemId = (Long) map.get("checkId");
        String plugin = (String) map.get("plugin");
        List<ConfigCheckResult> checkResults = null;
        SCMCThread scmcThread = SCMCThread.getDefault();
        // Read before the try, so a timeout value that cannot be parsed also ends the task without
        // writing a log.
        int timeout = getTimeout();
        try {
            Future<List<ConfigCheckResult>> future = scmcThread.submit(() -> {
                // A fresh plugin instance is created on the worker thread for every run; a failed
                // cast or a failed check arrives through future.get as an exception handled by the
                // outer catch.
                IConfigCheckItemService configCheckItem = (IConfigCheckItemService)TypesContainer.createInstance(plugin);
                return configCheckItem.check();
            });
            try {
                // With the default of 10000 the wait is 10 seconds; a plugin that takes longer
                // goes to the timeout branch.
                checkResults = future.get(timeout, TimeUnit.MILLISECONDS);
                log.info("Plugin method executed successfully within the timeout.");
            } catch (TimeoutException e) {
                log.info("Plugin method execution timed out.", e);
                // Interrupting only stops the plugin if its code reacts to interruption; execute
                // does not wait for it to end.
                future.cancel(true); // Interrupt the thread on timeout
                String timeoutTips = ResManager.loadKDString("检查项执行时间超过最大限制，任务已终止。", "MSCOMMON-E-348485", "mpscmm-msbd-checktool");
                checkResults = new ArrayList<>(2);
                // An empty object name with the default FAIL level makes the timeout appear as one
                // failed entry in the log.
                ConfigCheckResult configCheckResult = new ConfigCheckResult("");
                configCheckResult.setErrMsg(timeoutTips);
                checkResults.add(configCheckResult);
            }
        } catch (Exception e) {
            // 出现异常，记录log，但是不影响其他检查项的执行
            log.error("插件：" + plugin + "配置检查时发生异常", e);
            checkResults = new ArrayList<>(2);
            ConfigCheckResult configCheckResult = new ConfigCheckResult("");
            configCheckResult.setErrMsg(e.getMessage());
            checkResults.add(configCheckResult);
            // The finally block still runs after this return, so the error result built here is
            // saved.
            return;
        } finally {
            afterItemCheck(checkItemId, checkResults);
        }
    }


    /**
     * Reuses the log row already linked to checkId and creates it only the first time, so each
     * item keeps one log that every run overwrites. Example: results SUCCESS, WARNING, FAIL give
     * two entries with seq 1 and 2 and an overall ckresult of fail. A null or empty list writes no
     * entries, leaves existing entries in place and sets success. Errors during building or saving
     * are logged and not rethrown.
     */
    public void afterItemCheck(long checkId, List<ConfigCheckResult> configCheckResults) {
        // 先查询有没有已经存在的检查日志，有则复用
        QFilter qFilter = new QFilter("checkitem", QCP.equals, checkId);
        DynamicObject checkLog = BusinessDataServiceHelper.loadSingle("msbd_check_log", qFilter.toArray());
        if (checkLog == null) {
            checkLog = BusinessDataServiceHelper.newDynamicObject("msbd_check_log");
            // 初始化检查日志
            checkLog.set("checkitem", checkId);
            checkLog.set("creator", UserServiceHelper.getCurrentUserId());
            // 日志初始状态是B
            checkLog.set("checkstatus", "B");
            checkLog.set("enable", "1");
            checkLog.set("status", "C");
            checkLog.set("traceid", RequestContext.get().getTraceId());
        }

        try {
            int warningCount = 0;
            int failCount = 0;
            if (configCheckResults != null && !configCheckResults.isEmpty()) {
                DynamicObjectCollection logEntryDy = checkLog.getDynamicObjectCollection("entryentity");
                // Clearing first drops the previous run's entries before this run's non-success
                // results are added.
                logEntryDy.clear();
                int seq = 1;
                for (ConfigCheckResult configCheckResult : configCheckResults) {
                    CheckResultEnum checkResult = configCheckResult.getCheckResult();
                    // Successes are not written, and seq advances only for written entries, so the
                    // numbering has no gaps.
                    if (checkResult == CheckResultEnum.SUCCESS) {
                        continue;
                    }
                    // 记录未通过的检查结果
                    DynamicObject logEntry = logEntryDy.addNew();
                    logEntry.set("seq", seq);
                    logEntry.set("ckfield", configCheckResult.getObjName());
                    if (checkResult == CheckResultEnum.FAIL) {
                        failCount++;
                    } else if (checkResult == CheckResultEnum.WARNING) {
                        warningCount++;
                    }
                    logEntry.set("checkresult", checkResult.getType());
                    String errMsg = configCheckResult.getErrMsg();
                    if (errMsg != null) {
                        logEntry.set("log", errMsg.length() > 255 ? errMsg.substring(0, 200) : errMsg);
                        // log_tag keeps the whole message, while log holds a shortened copy when
                        // the message is long.
                        logEntry.set("log_tag", errMsg);
                    }
                    seq++;
                }
            }

            // Fail outranks warning: any FAIL gives fail, otherwise any WARNING gives warning,
            // otherwise success.
            String ckResult = "success";
            if (failCount > 0) {
                ckResult = "fail";
            } else if (warningCount > 0) {
                ckResult = "warning";
            }
            checkLog.set("ckresult", ckResult);
            checkLog.set("checkstatus", "C");
            checkLog.set("status", "C");

            // A new transaction makes the save commit independently of any transaction the caller
            // holds.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{checkLog});
            }
        } catch (Exception e) {
            log.error("ConfigCheckEngine.afterCheck error", e);
        }
    }

    /**
     * Returns milliseconds from the checkToolsTimeout key in im_invdbparam. It returns 10000 when
     * the query fails, finds no row or finds a blank value; a non-numeric value makes parseInt
     * throw.
     */
    private int getTimeout() {
        DynamicObject queryOne = null;
        try {
            queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter("key", QCP.equals, "checkToolsTimeout").toArray());
        } catch (Exception e) {
            log.error(e);
        }
        if (queryOne != null && !StringUtils.isBlank(queryOne.getString("value"))) {
            return Integer.parseInt(queryOne.getString("value"));
        } else {
            return 10000;
        }
    }
}
