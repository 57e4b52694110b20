// Stand-in for the host platform: the platform's common error codes (as used).
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
}
