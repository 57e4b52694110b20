/*
 * Fills a shared map of ApiResult per API subtask id. The failure builders append messages joined
 * by newlines and set success to false, creating a result for a task that has none yet.
 * buildSucceedApiResult sets success only on results that still have no message, so failures must
 * be recorded before it runs for those tasks to stay failed. getConvertErrorMsg turns a BOTP
 * conversion result into plain text.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口返回结果工具方法类。
 */
public class SCMCApiResultUtil {

    /**
     * 构造失败的 API 返回结果。
     */
    public static ApiResult createFailResult(String errorMessage) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(errorMessage);
        return result;
    }

    /**
     * 构造异常 API 返回结果。
     *
     * @param taskIdSet    任务主键集合。
     * @param bizOpResult  API 处理结果。
     * @param exception    异常对象。
     */
    public static void buildExceptionApiResult(Collection<Long> taskIdSet, Map<Long, ApiResult> bizOpResult,
                                               Exception exception) {
        // An empty collection returns before the stack trace is built and leaves the map
        // untouched.
        if (taskIdSet.isEmpty()) { // 若任务主键集合为空。
            return;
        }

        String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(exception);
        for (Long taskId : taskIdSet) {
            // The result is created on the task's first failure, and the stack trace goes after
            // any earlier message on a new line.
            ApiResult result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
            String apiResultMessage = result.getMessage();
            apiResultMessage = apiResultMessage == null ? stackTraceMessage :
                    apiResultMessage + "\n" + stackTraceMessage;
            result.setMessage(apiResultMessage);
            result.setSuccess(false);
        }
    }

    /**
     * 构造成功的 API 返回结果。
     *
     * @param auditIds            审核成功的单据主键集合，用于判断审核成功的单据 ID。
     * @param taskIdToBillIdMap   API 子任务主键和单据主键的对应关系。
     * @param bizOpResult         API 返回结果。
     */
    public static void buildSucceedApiResult(List<Object> auditIds, Map<Long, Object> taskIdToBillIdMap,
                                             Map<Long, ApiResult> bizOpResult) {
        // A null or empty audit list leaves every result unchanged, so no task is marked
        // successful.
        if (auditIds == null || auditIds.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, Object> taskIdEntry : taskIdToBillIdMap.entrySet()) {
            Long taskId = taskIdEntry.getKey();
            Object id = taskIdEntry.getValue();
            // contains compares with equals, so audit ids must have the same type as the bill keys
            // in the map; for example, Long 100 does not match String "100".
            if (!auditIds.contains(id)) {
                continue;
            }

            // 需要判断错误信息，若赋值失败，则应该保持失败状态，不应该更新成成功。
            ApiResult result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
            // Only a result with no message is marked successful; a task that gathered
            // any error stays failed.
            if (result.getMessage() == null) {
                result.setSuccess(true);
            }
        }
    }

    /**
     * 构造 API 返回结果。
     *
     * @param opResult             服务端操作结果。
     * @param taskIdToBillIdMap    API 子任务主键和单据主键的对应关系。
     * @param bizOpResult          API 返回结果。
     */
    public static void buildApiResult(OperationResult opResult, Map<Long, Object> taskIdToBillIdMap,
                                      Map<Long, ApiResult> bizOpResult) {
        String message = opResult.getMessage();
        // A non-blank overall message is appended to every task in the map, whether or not that
        // task's own bill failed.
        if (!StringUtils.isBlank(message)) {
            for (Long taskId : taskIdToBillIdMap.keySet()) {
                ApiResult result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
                String apiResultMessage = result.getMessage();
                apiResultMessage = apiResultMessage == null ? message : apiResultMessage + "\n" + message;
                result.setMessage(apiResultMessage);
                result.setSuccess(false);
            }
        }

        List<IOperateInfo> validateInfo = opResult.getAllErrorOrValidateInfo();
        if (validateInfo != null && !validateInfo.isEmpty()) { // 校验不通过时，记录校验失败的信息。
            // 同一单据可能对应多个子任务，按单据主键归集子任务主键。
            Map<Object, Set<Long>> idToTaskIdMap = new HashMap<>(taskIdToBillIdMap.size());
            for (Map.Entry<Long, Object> taskIdEntry : taskIdToBillIdMap.entrySet()) {
                Object id = taskIdEntry.getValue();
                // Turns task-to-bill into bill-to-tasks. For example, tasks 1 and 2 on bill 100
                // give 100 → {1, 2}, so one error on bill 100 marks both tasks failed.
                Set<Long> taskIdSet = idToTaskIdMap.computeIfAbsent(id, p -> new HashSet<>(4));
                taskIdSet.add(taskIdEntry.getKey());
            }

            for (IOperateInfo operateInfo : validateInfo) {
                Object billPk = operateInfo.getPkValue();
                String validateMessage = operateInfo.getMessage();
                Set<Long> taskIdSet = idToTaskIdMap.get(billPk);
                // Errors whose primary key matches no bill in the map are ignored.
                if (taskIdSet == null) {
                    continue;
                }
                for (Long taskId : taskIdSet) {
                    ApiResult result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
                    String apiResultMessage = result.getMessage();
                    apiResultMessage = apiResultMessage == null ? validateMessage : apiResultMessage + "\n" + validateMessage;
                    result.setMessage(apiResultMessage);
                    result.setSuccess(false);
                }
            }
        }
    }

    /**
     * 构造转换失败报文。
     *
     * @param result 转换结果报文。
     * @return 转换失败报文。
     */
    public static String getConvertErrorMsg(ConvertOperationResult result) {
        // The message and the bill reports each end with a newline when present; with neither
        // present the result is an empty string.
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(result.getMessage())) {
            errorMsgBuilder.append(result.getMessage()).append("\n");
        }

        if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
            errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
        }

        return errorMsgBuilder.toString();
    }

}
