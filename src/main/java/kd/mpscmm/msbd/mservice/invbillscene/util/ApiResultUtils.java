/*
 * Adapts callers that hold a bill-id→task-id map to SCMCApiResultUtil, which expects
 * task-id→bill-id. It inverts the map before delegating. The failure and exception helpers pass
 * through unchanged.
 */
package kd.mpscmm.msbd.mservice.invbillscene.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCApiResultUtil;

/**
 * 接口返回结果工具方法类（单据主键 - 子任务主键 的对应关系）。
 */
public class ApiResultUtils {

    public static ApiResult createFailResult(String errorMessage) {
        return SCMCApiResultUtil.createFailResult(errorMessage);
    }

    public static void buildApiResult(OperationResult opResult, Map<Object, Long> billIdToTaskIdMap,
                                      Map<Long, ApiResult> bizOpResult) {
        SCMCApiResultUtil.buildApiResult(opResult, toTaskIdToBillId(billIdToTaskIdMap), bizOpResult);
    }

    public static void buildSucceedApiResult(List<Object> succeedIds, Map<Object, Long> billIdToTaskIdMap,
                                             Map<Long, ApiResult> bizOpResult) {
        SCMCApiResultUtil.buildSucceedApiResult(succeedIds, toTaskIdToBillId(billIdToTaskIdMap), bizOpResult);
    }

    public static void buildExceptionApiResult(Set<Long> taskIds, Map<Long, ApiResult> bizOpResult, Exception e) {
        SCMCApiResultUtil.buildExceptionApiResult(taskIds, bizOpResult, e);
    }

    /**
     * billIdToTaskIdMap must not be null, since size() is called on it. For example, {b1→7, b2→8}
     * becomes {7→b1, 8→b2}. If two bills share a task id, the one later in the map's iteration
     * order overwrites the other.
     */
    private static Map<Long, Object> toTaskIdToBillId(Map<Object, Long> billIdToTaskIdMap) {
        Map<Long, Object> taskIdToBillIdMap = new HashMap<>(billIdToTaskIdMap.size());
        billIdToTaskIdMap.forEach((billId, taskId) -> taskIdToBillIdMap.put(taskId, billId));
        return taskIdToBillIdMap;
    }
}
