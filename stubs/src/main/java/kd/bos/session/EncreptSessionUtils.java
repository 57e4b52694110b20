// Stand-in for the host platform: adds the current session to a url so the file server accepts it.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static final String PARAM = "kdedcba";

    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String session = Base64.getUrlEncoder().encodeToString(
                String.valueOf(RequestContext.get().getCurrUserId()).getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + PARAM + "=" + session;
    }
}
