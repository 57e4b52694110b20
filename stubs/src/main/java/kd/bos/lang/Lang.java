// Stand-in for the host platform: the user's language; get() reads it from the current RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US, vi_VN, VI;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
