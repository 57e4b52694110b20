// Stand-in for the host platform: the job scheduler. dispatch runs the job's task on the SCMCThread pool as the
// job's user (params handed over as the same objects); Host waits with SCMCThread.awaitIdle(). Each dispatched task
// is also a stored sch_task object (id = task id, job, taskclassname) until its job is deleted.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleServiceHelper {
    private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final AtomicLong SEQ = new AtomicLong();
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        String jobId = jobInfo.getId() != null ? jobInfo.getId() : "job-" + SEQ.incrementAndGet();
        jobInfo.setId(jobId);
        TaskInfo taskInfo = newTask(jobId, jobInfo.getTaskClassname());
        AbstractTask task = TypesContainer.createInstance(jobInfo.getTaskClassname());
        task.setTaskInfo(taskInfo);
        RequestContext rc = RequestContext.get().copy();
        if (jobInfo.getRunByUserId() != 0L) {
            rc.setUserId(String.valueOf(jobInfo.getRunByUserId()));
        }
        if (jobInfo.getRunByOrgId() != 0L) {
            rc.setOrgId(jobInfo.getRunByOrgId());
        }
        if (jobInfo.getRunByLang() != null) {
            rc.setLang(jobInfo.getRunByLang());
        }
        RequestContext caller = RequestContext.get();
        RequestContext.set(rc);
        try {
            SCMCThread.getDefault().submit(() -> {
                taskInfo.setStatus(TaskInfo.RUNNING);
                try {
                    task.execute(rc, jobInfo.getParams());
                    taskInfo.setStatus(TaskInfo.COMPLETED);
                } catch (RuntimeException e) {
                    taskInfo.setErrorMessage(e.getMessage());
                    taskInfo.setStatus(TaskInfo.FAILED);
                    log.error("task " + jobInfo.getTaskClassname() + " failed", e);
                }
                return null;
            });
        } finally {
            RequestContext.set(caller);
        }
        return taskInfo.getId();
    }

    /** A task record of the job (and its sch_task row) for a run of taskClassname; a null job id makes a job id. */
    public static TaskInfo newTask(String jobId, String taskClassname) {
        TaskInfo taskInfo = new TaskInfo("task-" + SEQ.incrementAndGet(), jobId != null ? jobId : "job-" + SEQ.incrementAndGet());
        TASKS.put(taskInfo.getId(), taskInfo);
        DynamicObject taskRow = BusinessDataServiceHelper.newDynamicObject("sch_task");
        taskRow.set("id", taskInfo.getId());
        taskRow.set("job", taskInfo.getJobId());
        taskRow.set("taskclassname", taskClassname);
        SaveServiceHelper.save(new DynamicObject[] {taskRow});
        return taskInfo;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** Forgets the job's task records and their sch_task rows (a task already running is not stopped). */
    public static void deleteJob(String jobId) {
        TASKS.values().removeIf(t -> jobId.equals(t.getJobId()));
        DeleteServiceHelper.delete("sch_task", new QFilter("job", "=", jobId).toArray());
    }
}
