/*
 * Converts between a LocaleString and its text form, which is the entrySet toString of its map.
 * Parsing back splits that text into language=value pairs.
 */
package kd.mpscmm.msbd.workbench.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 工作台卡片标题的多语言文本与其字符串形式（语言=文本 的集合串，如 [zh_CN=流程信息, en_US=Workflow]）之间的转换
 */
public class CardUtils {

    private CardUtils() {
    }

    /**
     * 由集合串还原多语言文本；空串得到空的多语言文本
     */
    public static LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        LocaleString localeString = new LocaleString();
        if (StringUtils.isBlank(mapEntryStr)) {
            return localeString;
        }
        String entries = mapEntryStr.trim();
        // Brackets are stripped only when both are present; otherwise the whole trimmed text is
        // parsed as entries.
        if (entries.startsWith("[") && entries.endsWith("]")) {
            entries = entries.substring(1, entries.length() - 1);
        }
        // 各项以", 语言="分隔，文本中的逗号不作分隔
        for (String entry : entries.split(", (?=[A-Za-z_]+=)")) {
            int index = entry.indexOf('=');
            if (index > 0) {
                localeString.put(entry.substring(0, index), entry.substring(index + 1));
            }
        }
        return localeString;
    }

    /**
     * 多语言文本的集合串
     */
    public static String getMapEntryStrFromLocaleString(LocaleString localeString) {
        // Produces text such as "[zh_CN=text, en_US=text]", in the map's entry order, which the
        // parser above reads back.
        return localeString.entrySet().toString();
    }
}
