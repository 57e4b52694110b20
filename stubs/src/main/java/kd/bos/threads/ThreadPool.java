// Stand-in for the host platform: a named thread pool (work runs on the SCMCThread pool, so awaitIdle sees it).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    String getName();
}
