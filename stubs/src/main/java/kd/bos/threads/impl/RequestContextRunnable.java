// Stand-in for the host platform: runs a task with a given RequestContext in place, then puts the old one back.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void run() {
        RequestContext before = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } finally {
            RequestContext.set(before);
        }
    }
}
