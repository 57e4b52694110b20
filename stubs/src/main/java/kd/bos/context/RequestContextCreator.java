// Stand-in for the host platform: makes a copy of the current context for work on a pool thread.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
