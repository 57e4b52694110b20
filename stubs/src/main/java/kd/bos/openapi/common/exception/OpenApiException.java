// Stand-in for the host platform: an OpenAPI error with its code; args fill %s / %1$s in the message.
package kd.bos.openapi.common.exception;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends KDBizException {
    private final ApiErrorCode apiErrorCode;

    public OpenApiException(ApiErrorCode apiErrorCode, String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args));
        this.apiErrorCode = apiErrorCode;
    }
}
