// Stand-in for the host platform: OpenAPI error codes.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    Data_Invalid
}
