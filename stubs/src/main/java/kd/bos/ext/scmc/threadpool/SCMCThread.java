// Stand-in for the host platform: a real thread pool that carries the caller's RequestContext to the worker;
// awaitIdle() waits until every piece of submitted work (also work submitted by workers) has finished.
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class SCMCThread {
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "scmc-pool-" + THREADS.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });
    private static final Object IDLE = new Object();
    private static int pending;

    private final SCMCTaskType type;

    private SCMCThread(SCMCTaskType type) {
        this.type = type;
    }

    public static SCMCThread getDefault() {
        return new SCMCThread(SCMCTaskType.SCMC_DEFAULT);
    }

    public static SCMCThread get(SCMCTaskType type) {
        return new SCMCThread(type);
    }

    public SCMCTaskType getType() {
        return type;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        started();
        return POOL.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                finished();
            }
        });
    }

    public Future<?> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public void execute(Runnable task) {
        submit(task);
    }

    private static void started() {
        synchronized (IDLE) {
            pending++;
        }
    }

    private static void finished() {
        synchronized (IDLE) {
            pending--;
            IDLE.notifyAll();
        }
    }

    /** Waits until all work submitted to any pool has finished; false when it has not after the given time. */
    public static boolean awaitIdle(long timeout, TimeUnit unit) {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (IDLE) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    IDLE.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Waits (up to 60 s) until all submitted work has finished; throws if it has not. */
    public static void awaitIdle() {
        if (!awaitIdle(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("pool work still running after 60 s");
        }
    }
}
