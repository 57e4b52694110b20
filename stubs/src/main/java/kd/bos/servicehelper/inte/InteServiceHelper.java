// Stand-in for the host platform: a user's regional formats, from the bos_user object's fields dateformat (a
// pattern such as "yyyy-MM-dd"; empty = the field's own format) and cnyshowprefix (1 sign, 2 number, 3 none).
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class InteServiceHelper {
    public static String getDateFormat(long userId) {
        DynamicObject user = Store.reference("bos_user", userId);
        return user == null ? null : user.getString("dateformat");
    }

    public static Map<String, String> getCurrencyFormat(long userId) {
        DynamicObject user = Store.reference("bos_user", userId);
        Map<String, String> format = new HashMap<>(4);
        format.put("cnyShowPrefix", user == null ? null : user.getString("cnyshowprefix"));
        return format;
    }

    /** The user's formats; the date pattern is the user's dateformat, "yyyy-MM-dd" when empty. */
    public static kd.bos.entity.format.FormatObject getUserFormat(long userId) {
        String pattern = getDateFormat(userId);
        return new kd.bos.entity.format.FormatObject(new kd.bos.entity.format.DateTimeFormatObject(
                pattern == null || pattern.isEmpty() ? "yyyy-MM-dd" : pattern));
    }
}
