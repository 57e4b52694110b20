// Stand-in for the host platform: language resources; the given text is the resource, with %s / %1$s / {0} filled in.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /**
     * Ignores resourceId and project, which the host uses to look text up.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    /** Fills %s, %1$s (and the like) and {0} place holders from the arguments; no arguments: text unchanged. */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.contains("%")) {
            try {
                result = String.format(result, args);
            } catch (RuntimeException e) {
                // not a format string: keep the text as it is
            }
        }
        return result;
    }
}
