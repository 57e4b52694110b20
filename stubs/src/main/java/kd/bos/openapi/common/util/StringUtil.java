// Stand-in for the host platform: string helpers of the OpenAPI package.
package kd.bos.openapi.common.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static int countMatches(String text, char ch) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ch) {
                    count++;
                }
            }
        }
        return count;
    }
}
