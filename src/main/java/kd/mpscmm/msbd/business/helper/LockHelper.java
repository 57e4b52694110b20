/*
 * Creates, acquires and releases groups of distributed locks by key. The intended order is
 * createDLocks on a set of keys, then tryDLocks, then unDLocks once the protected work is done.
 * tryDLocks is all-or-nothing: it acquires the locks in list order and stops at the first failure
 * or exception. It then releases the whole list and throws KDBizException, so a normal return
 * always means every lock is held. A null or empty input yields null, true or a no-op
 * respectively.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description 分布式锁工具类（注意：使用tryDLocks方法需要捕获异常做好失败提醒，例如：获取锁超时，请尝试刷新页面，重新提交数据）
 *
 */
public class LockHelper {

    private static final Log logger = LogFactory.getLog(LockHelper.class);

    /**
     * 创建分布式锁
     *
     * @param keys          锁KEY数据
     * @param isReentrant   是否是可重入锁
     * @return 分布式锁列表，keys为空时返回null
     */
    public static List<DLock> createDLocks(Set<String> keys, boolean isReentrant) {
        // A null or empty key set gives null, which tryDLocks and unDLocks both accept as "nothing
        // to lock".
        if (CommonUtils.isNull(keys)) {
            return null;
        }
        int size = keys.size();
        List<DLock> dLocks = new ArrayList<>(size);
        for (String key : keys) {
            // Reentrant locks let the same holder acquire a key again without blocking itself.
            DLock dLock = isReentrant ? DLock.createReentrant(key) : DLock.create(key);
            dLocks.add(dLock);
        }
        return dLocks;
    }

    /**
     * 尝试加锁
     *
     * @param dLocks            加锁数据
     * @param timeoutMillis     超时时间（毫秒）
     * @return 是否加锁成功，失败时抛出异常
     */
    public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {
        boolean isSuccess = true;
        if (CommonUtils.isNull(dLocks)) {
            return isSuccess;
        }
        long time;
        if (timeoutMillis == null) {
            // The default wait is 30000 ms, and each lock waits separately, so three contended
            // locks can wait up to about 90 s in total.
            time = 30 * 1000L; // 默认30s
        } else {
            time =  timeoutMillis;
        }
        try {
            for (DLock dLock : dLocks) {
                // Stops at the first lock that times out; the locks after it are not attempted.
                if (!dLock.tryLock(time)) {
                    isSuccess = false;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception during acquisition is only logged, then handled like a timeout.
            logger.error(e.getMessage());
            isSuccess = false;
        }
        if (!isSuccess) {
            // 释放已经加锁的KEY
            unDLocks(dLocks);
            String erromsg = String.format(ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "LockHelper_0",
                    "mpscmm-msbd-common", new Object[0]));
            // The failure is reported by throwing, so false is never returned and callers must
            // catch the exception.
            throw new KDBizException(erromsg);
        }
        return isSuccess;
    }

    /**
     * 解锁
     *
     * @param dLocks        加锁数据
     */
    public static void unDLocks(List<DLock> dLocks) {
        if (CommonUtils.isNull(dLocks)) {
            return;
        }
        // Unlocks each lock in list order.
        for (DLock dLock : dLocks) {
            dLock.unlock();
        }
    }
}
