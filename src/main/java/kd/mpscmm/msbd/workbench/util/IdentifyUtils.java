/*
 * Two wrappers for running work on recognition pages. One turns unexpected exceptions into a
 * user-facing business exception. The other runs the work in a new transaction that rolls back on
 * any throwable.
 */
package kd.mpscmm.msbd.workbench.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 识别相关界面的执行工具
 */
public class IdentifyUtils {

    private static final Log logger = LogFactory.getLog(IdentifyUtils.class);

    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";

    private IdentifyUtils() {
    }

    /**
     * 执行动作：业务异常原样抛出，其他异常记录日志后包装为业务异常提示用户
     */
    public static void executeWithCatchException(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            // Business exceptions already carry a user message, so they pass through unchanged and
            // unlogged.
            throw e;
        } catch (Exception e) {
            logger.error(e);
            // The original message fills the {0} placeholder; the stack trace goes only to the
            // log, not into the new exception.
            throw new KDBizException(ResManager.loadKDString("出现未知异常，请与管理员联系，异常信息：{0}。",
                    "MpscmmCommonMsg_0", MPSCMM_MSBD_WORKBENCH, e.getMessage()));
        }
    }

    /**
     * 在新事务中执行动作，出错时回滚并抛出
     */
    public static void executeWithTxNew(Runnable action) {
        try (TXHandle tx = TX.requiresNew("IdentifyUtils.executeWithTxNew")) {
            try {
                action.run();
            } catch (Throwable e) {
                // Marking rollback before the handle closes makes the close roll back instead of
                // commit. The throwable is then rethrown unchanged, errors included.
                tx.markRollback();
                throw e;
            }
        }
    }
}
