package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;
import java.util.Map;

/**
 * 完成来源行已不满足任务服务配置条件的工作台任务
 */
public interface WorkBenchTaskCompleteService {

    /**
     * @param taskData 来源行（id、rowid）
     * @return success、num（完成数）、msg
     */
    Map<String, Object> completeWbTask(List<Map<String, String>> taskData, String billType, long taskId);
}
