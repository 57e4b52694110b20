/*
 * Translates comparison codes from rule settings into QFilter operator strings, accepting both
 * letter codes and literal symbols, and reports which codes count as value comparisons.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CompareTypeParser {

    public static String toQFilterType(String type) {
        switch (type) {
            case "A":
            case "=":
            case "G":
                return "=";
            case "B":
            case ">":
                return ">";
            case "C":
            case "<":
                return "<";
            case "D":
                return "in";
            case "E":
                return "is not null";
            case "F":
                return "is null";
            // Any other code, including a lowercase letter, raises a KDBizException that names it.
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持此类的比较符：%1$s。", "CompareTypeParser_0", "mpscmm-mscommon-reserve"), type));
        }
    }

    /**
     * Returns true only for A, B, C and D. Null, the symbol forms, and E, F and G all give false.
     */
    public static boolean isValueType(String type) {
        if (type == null) return false;
        switch (type) {
            case "A":
            case "B":
            case "C":
            case "D":
                return true;
            default:
                return false;
        }
    }
}
