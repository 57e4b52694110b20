/*
 * Contract for splitting one task's parameters, together with caller-supplied custom parameters,
 * into a list of per-subtask parameter maps.
 */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IPartitionTaskExecutor {

    /**
     * 根据任务参数，切分子任务参数
     * @param taskParam：任务参数
     * @return 子任务参数集合
     */
    List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> taskParam, Map<String, Object> customerParam) throws Exception;

}
