// Stand-in for the host platform: thread life-cycle hooks around pooled work; the stand-in has none to add.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable task) {
        return task;
    }
}
