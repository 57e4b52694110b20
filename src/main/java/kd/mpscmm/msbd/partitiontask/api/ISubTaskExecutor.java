package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 子任务执行器，由定制方实现
 */
@SdkDeprecated
public interface ISubTaskExecutor {
    /**
     * 子任务-任务执行器
     * @param taskParam
     * @throws Exception
     *
     */
    void execute(Map<String, Object> taskParam) throws Exception;

}
