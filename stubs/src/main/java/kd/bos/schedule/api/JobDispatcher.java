// Stand-in for the host platform: the scheduler's job service (as used: deleting a job).
package kd.bos.schedule.api;

public interface JobDispatcher {
    void deleteJob(String jobId);
}
