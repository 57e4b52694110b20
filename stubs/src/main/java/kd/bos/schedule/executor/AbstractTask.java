// Stand-in for the host platform: base of a scheduled task; the scheduler sets the task id and reads fed-back data.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    protected String taskId;
    private TaskInfo taskInfo;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    /** Called by the stand-in scheduler before execute. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
        this.taskId = taskInfo.getId();
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (taskInfo != null) {
            taskInfo.setData(JSON.toJSONString(data));
        }
    }
}
