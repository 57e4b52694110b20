// Stand-in for the host platform: a multi-language text holding one value in the current language.
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.LocaleString;

public class MulLangUtil {
    public static LocaleString getLocaleStringBySingle(String value) {
        return new LocaleString(value);
    }
}
