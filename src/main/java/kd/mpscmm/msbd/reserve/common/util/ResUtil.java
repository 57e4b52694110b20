/*
 * Fills positional arguments into a localized message, logging and returning the raw message when
 * formatting fails.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.IllegalFormatException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多语言提示的参数填充
 */
public class ResUtil {

    private static final Log logger = LogFactory.getLog(ResUtil.class);

    private ResUtil() {
    }

    /**
     * 按 %1$s 等占位符填入参数；没有参数或格式不符时返回原提示
     */
    public static String formatMsg(String msg, String key, Object[] args) {
        // A null message, null arguments or an empty argument array return the message unchanged.
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            // E.g. "%1$s missing" with arguments {"qty"} gives "qty missing".
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            // The key only identifies the message in the log.
            logger.error("format message " + key + " failed: " + e.getMessage());
            return msg;
        }
    }
}
