// Stand-in for the host platform: a job plus the settings of the progress form that would show it.
package kd.bos.schedule.form;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private String clickClassName;
    private boolean canBackground;
    private int timeout;
    private String caption;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
}
