/*
 * Supplies one lazily created fixed pool of 5 threads for inspection work, shared by all callers.
 */
package kd.mpscmm.msbd.algox.common.helper;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

@Deprecated
public class InsThreadPoolsHelper {

    private static volatile ThreadPool threadPool;

    /**
     * 获取数据智能巡检线程池（懒加载，全局只创建一次）
     */
    public static ThreadPool getInspectThreadPool() {
        // The volatile field is read once without the lock. Creation happens inside the lock after
        // a second null check, so only one pool is made.
        ThreadPool result = threadPool;
        if (result != null) {
            return result;
        }
        synchronized (InsThreadPoolsHelper.class) {
            if (threadPool == null) {
                threadPool = ThreadPools.newFixedThreadPool("msbd_threadpool", 5, "msbd");
            }
        }
        return threadPool;
    }

    private InsThreadPoolsHelper() {

    }
}
