/*
 * Joins an operation result's error messages into one string.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果的错误信息
 */
public class ErrorInfoUtils {

    private ErrorInfoUtils() {
    }

    /**
     * 操作结果中的全部错误及校验信息，以分号分隔；没有时为结果的提示信息
     */
    public static String getErrorInfo(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // The separator goes before each message after the first, so there is no trailing
            // semicolon.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(info.getMessage());
        }
        // Falls back to the result's own message only when no error entry exists; if that is null
        // too, the result is an empty string.
        if (sb.length() == 0 && result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        return sb.toString();
    }
}
