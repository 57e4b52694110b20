// Stand-in for the host platform: the print/export error.
package com.kingdee.bos.ctrl.print.io;

public class KDPException extends RuntimeException {
    public KDPException(String message) {
        super(message);
    }
}
