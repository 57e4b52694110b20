/*
 * Each factory method builds a new ErrorCode. The code is the prefix mpscmm.msbd.partitiontask.
 * plus a short key. The message is loaded through ResManager from the partition task resource app,
 * with that same key as its resource id. Nothing is cached, so every call reloads the text.
 */
package kd.mpscmm.msbd.partitiontask.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 分批任务框架的错误码，消息中的{0}由抛出异常时给出的参数填充
 */
public class PartitionTaskErrorCode {

    private static final String APP = "mpscmm-msbd-partitiontask";

    /**
     * The key serves as both the code suffix and the resource id. For example, of("taskIdError",
     * …) gives the code mpscmm.msbd.partitiontask.taskIdError.
     */
    private static ErrorCode of(String code, String message) {
        return new ErrorCode("mpscmm.msbd.partitiontask." + code, ResManager.loadKDString(message, code, APP));
    }

    /**
     * The message has one {0} slot for the scheme number that was not found.
     */
    public static ErrorCode getTaskNumberError() {
        return of("taskNumberError", "分批任务方案编号{0}不存在。");
    }

    /**
     * The 255 appears only in the message text. No length is checked here.
     */
    public static ErrorCode getMutexKeyOverSizeError() {
        return of("mutexKeyOverSizeError", "互斥键长度不能超过255。");
    }

    /**
     * Like getTaskNumberError, this has one {0} slot, here for the scheme.
     */
    public static ErrorCode getTaskIdError() {
        return of("taskIdError", "分批任务方案{0}不存在。");
    }

    public static ErrorCode getParamParseError() {
        return of("paramParseError", "任务参数解析为json失败。");
    }

    public static ErrorCode getCallMethodError() {
        return of("callMethodError", "调用任务参数拆分方法失败。");
    }

    public static ErrorCode getNotReturnResult() {
        return of("notReturnResult", "任务参数拆分没有返回子任务参数。");
    }

    public static ErrorCode getImplementsPartitionTask() {
        return of("implementsPartitionTask", "任务执行类需要实现IPartitionTaskExecutor接口。");
    }

    public static ErrorCode getImplementsSubTask() {
        return of("implementsSubTask", "子任务执行类需要实现ISubTaskExecutor接口。");
    }

    public static ErrorCode getImplementsLinkForm() {
        return of("implementsLinkForm", "分批任务方案没有配置实现ISubTaskLinkForm接口的联查类。");
    }

    public static ErrorCode getExecTaskError() {
        return of("execTaskError", "分批任务执行失败。");
    }

    public static ErrorCode getTaskMutexError() {
        return of("taskMutexError", "存在互斥的任务正在执行，请稍后再试。");
    }
}
