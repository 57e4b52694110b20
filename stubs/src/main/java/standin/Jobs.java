// Stand-in for the host platform: the scheduler's JobDispatcher service, on ScheduleServiceHelper's records.
package standin;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class Jobs implements JobDispatcher {

    @Override
    public void deleteJob(String jobId) {
        ScheduleServiceHelper.deleteJob(jobId);
    }
}
