// Stand-in for the host platform: amounts in words. ZH gives the Chinese capital form (e.g. 壹佰贰拾叁元肆角伍分),
// EN English words ("ONE HUNDRED TWENTY-THREE AND 45/100"); other languages fail with a message.
package kd.bos.i18n.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.i18n.mservice.utils.AmountConvertResult;

public class I18nServiceHelper {
    private static final String[] ZH_DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] ZH_UNITS = {"", "拾", "佰", "仟"};
    private static final String[] ZH_GROUPS = {"", "万", "亿", "万亿"};
    private static final String[] EN_SMALL = {"ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT",
            "NINE", "TEN", "ELEVEN", "TWELVE", "THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN", "SEVENTEEN", "EIGHTEEN",
            "NINETEEN"};
    private static final String[] EN_TENS = {"", "", "TWENTY", "THIRTY", "FORTY", "FIFTY", "SIXTY", "SEVENTY",
            "EIGHTY", "NINETY"};
    private static final String[] EN_GROUPS = {"", " THOUSAND", " MILLION", " BILLION", " TRILLION"};

    public static AmountConvertResult amountConvertUppercase(String lang, String currency, String amount,
            String isSimple) {
        BigDecimal value;
        try {
            value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return new AmountConvertResult(false, null, "not an amount: " + amount);
        }
        String sign = value.signum() < 0 ? ("ZH".equals(lang) ? "负" : "MINUS ") : "";
        value = value.abs();
        long whole = value.longValue();
        int cents = value.subtract(BigDecimal.valueOf(whole)).movePointRight(2).intValue();
        if ("ZH".equals(lang)) {
            return new AmountConvertResult(true, sign + zh(whole, cents), null);
        }
        if ("EN".equals(lang)) {
            return new AmountConvertResult(true, sign + en(whole) + " AND " + String.format("%02d", cents) + "/100",
                    null);
        }
        return new AmountConvertResult(false, null, "unsupported language: " + lang);
    }

    private static String zh(long whole, int cents) {
        StringBuilder text = new StringBuilder();
        if (whole > 0) {
            String digits = Long.toString(whole);
            boolean zero = false;
            for (int i = 0; i < digits.length(); i++) {
                int pos = digits.length() - 1 - i;
                int d = digits.charAt(i) - '0';
                if (d == 0) {
                    zero = true;
                } else {
                    if (zero) {
                        text.append(ZH_DIGITS[0]);
                    }
                    zero = false;
                    text.append(ZH_DIGITS[d]).append(ZH_UNITS[pos % 4]);
                }
                if (pos % 4 == 0 && pos > 0 && !groupEmpty(digits, i)) {
                    text.append(ZH_GROUPS[pos / 4]);
                }
            }
            text.append("元");
        }
        if (cents == 0) {
            return text.length() == 0 ? "零元整" : text.append("整").toString();
        }
        if (cents / 10 > 0) {
            text.append(ZH_DIGITS[cents / 10]).append("角");
        } else if (whole > 0) {
            text.append(ZH_DIGITS[0]);
        }
        if (cents % 10 > 0) {
            text.append(ZH_DIGITS[cents % 10]).append("分");
        }
        return text.toString();
    }

    /** Whether the four digits of the group ending at index end are all zero. */
    private static boolean groupEmpty(String digits, int end) {
        for (int i = Math.max(0, end - 3); i <= end; i++) {
            if (digits.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    private static String en(long whole) {
        if (whole == 0) {
            return EN_SMALL[0];
        }
        StringBuilder text = new StringBuilder();
        for (int group = 0; whole > 0; group++, whole /= 1000) {
            int part = (int) (whole % 1000);
            if (part > 0) {
                text.insert(0, enHundreds(part) + EN_GROUPS[group] + (text.length() > 0 ? " " : ""));
            }
        }
        return text.toString();
    }

    private static String enHundreds(int n) {
        StringBuilder text = new StringBuilder();
        if (n >= 100) {
            text.append(EN_SMALL[n / 100]).append(" HUNDRED");
            n %= 100;
            if (n > 0) {
                text.append(" ");
            }
        }
        if (n >= 20) {
            text.append(EN_TENS[n / 10]).append(n % 10 > 0 ? "-" + EN_SMALL[n % 10] : "");
        } else if (n > 0) {
            text.append(EN_SMALL[n]);
        }
        return text.toString();
    }
}
