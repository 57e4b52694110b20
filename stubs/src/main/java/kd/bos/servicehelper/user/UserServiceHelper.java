// Stand-in for the host platform: the current user, read from the RequestContext.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The main org of the given user; the stand-in knows it only for the current user (its context org). */
    public static long getUserMainOrgId(long userId) {
        RequestContext rc = RequestContext.get();
        return rc.getCurrUserId() == userId ? rc.getOrgId() : 0L;
    }
}
