// Stand-in for the host platform: the current user's request context, one per thread; a default one is made on first use.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "100001";
    private long orgId = 100000L;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String accountId = "standin";
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath = "http://localhost/ierp/";

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        // Unlike the host platform, where the framework sets up each request's context, this stub
        // makes a default context with fixed user, org, account and language on a thread's first
        // call.
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** A copy for another thread (own trace id kept). */
    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.orgId = orgId;
        rc.traceId = traceId;
        rc.accountId = accountId;
        rc.lang = lang;
        rc.clientFullContextPath = clientFullContextPath;
        return rc;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
