// Stand-in for the host platform: dispatches a job (same as ScheduleServiceHelper.dispatch).
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobClient {

    public static String dispatch(JobInfo jobInfo) {
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}
