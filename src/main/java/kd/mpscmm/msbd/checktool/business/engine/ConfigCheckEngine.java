/*
 * Turns check-item ids into background check jobs without waiting for any result. The id overload
 * loads the enabled items and passes them to the array overload. That overload takes a per-item
 * distributed lock and calls dispatchTask. dispatchTask packs the item's id, number,
 * implementation class name and app number into a real-time job whose task class is
 * IConfigCheckItemService, so the check itself runs later on the scheduler.
 */
package kd.mpscmm.msbd.checktool.business.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 配置检查引擎
 *
 */
public class ConfigCheckEngine {
    private static final Log log = LogFactory.getLog(ConfigCheckEngine.class);

    /**
     * Ids that are not found, or whose item is disabled, are dropped by the query, so the array
     * passed on may be shorter than the id list.
     */
    public void execute(List<Long> checkConfigIds) {
        // 查询已启用的检查项
        QFilter qFilter = new QFilter("id", QCP.in, checkConfigIds);
        qFilter.and("enable", QCP.equals, true);
        // The selected fields are exactly the ones dispatchTask reads, so a new job parameter
        // taken from the item needs its field added here too.
        DynamicObject[] checkItems = BusinessDataServiceHelper.load("msbd_checkitem", "id,number,impl,app.number", qFilter.toArray());
        execute(checkItems);
    }

    /**
     * Each item is handled on its own: a lock conflict or a dispatch exception for one item is
     * logged, and the loop moves on to the next.
     */
    public void execute(DynamicObject[] checkItems) {
        // 执行检查
        // 执行检查异步统一调度，让调度的作业，生成一个真正检查作业
        for (DynamicObject checkItem : checkItems) {
            long checkItemId = checkItem.getLong("id");
            String checkItemNumber = checkItem.getString("number");
            // 执行检查分布式锁，短时间内不允许执行重复的检查
            String lockKey = "checkItem_" + checkItemId;
            // The key depends only on the item id, so two callers dispatching the same item
            // collide, while different items never block each other.
            DLock dLock = DLock.create(lockKey);
            if (!dLock.tryLock()) {
                log.info("检查项：{}正在执行中，请稍后再试", checkItemNumber);
                // 排外锁，已经加锁了就不再执行
                continue;
            }
            try {
                dispatchTask(checkItem);
            } catch (Exception e) {
                log.error("调度报错了", e);
            } finally {
                // Unlocking right after dispatch returns means the lock covers only the dispatch
                // call, not the run of the scheduled job.
                dLock.unlock();
            }
        }
    }

    /**
     * The map keys must match what IConfigCheckItemService.execute reads, which casts checkId back
     * to Long and plugin back to String.
     */
    private void dispatchTask(DynamicObject checkItem) {
        String checkItemNumber = checkItem.getString("number");
        String plugin = checkItem.getString("impl");
        String appNumber = checkItem.getString("app.number");
        Map<String, Object> params = new HashMap<>(8);
        params.put("checkId", checkItem.getLong("id"));
        params.put("checkNumber", checkItemNumber);
        params.put("plugin", plugin);
        params.put("appnumber", appNumber);

        String jobName = ResManager.loadKDString("检查项“{0}”检查任务", "ConfigCheckToolsFormPlugin_4", "mpscmm-msbd-checktool", checkItemNumber);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setlName(new LocaleString(jobName));
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs as the user and org of the request that dispatches it, in that request's
        // language.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        // The scheduler instantiates this base class, whose execute then creates the class named
        // by the plugin parameter.
        jobInfo.setTaskClassname("kd.mpscmm.msbd.checktool.business.engine.IConfigCheckItemService");
        jobInfo.setParams(params);
        jobInfo.setAppId(appNumber);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setClickClassName("");
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(10);
        // 调度检查任务
        ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

}
