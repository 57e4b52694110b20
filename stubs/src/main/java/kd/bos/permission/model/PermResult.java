// Stand-in for the host platform: the outcome of a permission call (code 0 = done, message otherwise).
package kd.bos.permission.model;

public class PermResult {
    private int code;
    private String msg;

    public PermResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() { return code; }
}
