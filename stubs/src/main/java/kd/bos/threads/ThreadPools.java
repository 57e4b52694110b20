// Stand-in for the host platform: makes named thread pools; all of them run on the SCMCThread pool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.ext.scmc.threadpool.SCMCThread;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size, String appId) {
        return newFixedThreadPool(name, size);
    }

    /**
     * Ignores size (and appId above): every pool hands its work to the one shared SCMCThread
     * default.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        SCMCThread pool = SCMCThread.getDefault();
        return new ThreadPool() {
            @Override
            public void execute(Runnable task) {
                pool.execute(task);
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return pool.submit(task);
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
