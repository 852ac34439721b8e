// Replacement for the treasury base library's kd.tmc.fbp.common.util.AmountUtil: amounts in words.
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountUtil {
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    /** The amount in Chinese capital money words, e.g. 1200.50 as 壹仟贰佰元伍角; no amount is empty text. */
    public static String number2CNMontrayUnit(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        BigDecimal rounded = amount.setScale(2, RoundingMode.HALF_UP);
        String sign = rounded.signum() < 0 ? "负" : "";
        rounded = rounded.abs();
        long yuan = rounded.longValue();
        int cents = rounded.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        if (yuan == 0 && cents == 0) {
            return "零元整";
        }
        StringBuilder s = new StringBuilder(sign);
        if (yuan > 0) {
            s.append(integerWords(yuan)).append('元');
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        if (cents == 0) {
            s.append('整');
        } else {
            if (jiao > 0) {
                s.append(DIGITS[jiao]).append('角');
            } else if (yuan > 0) {
                s.append('零');
            }
            if (fen > 0) {
                s.append(DIGITS[fen]).append('分');
            } else {
                s.append('整');
            }
        }
        return s.toString();
    }

    private static String integerWords(long number) {
        StringBuilder s = new StringBuilder();
        int section = 0;
        boolean zeroPending = false;
        while (number > 0) {
            int part = (int) (number % 10000);
            number /= 10000;
            if (part == 0) {
                zeroPending = s.length() > 0;
            } else {
                String words = sectionWords(part) + SECTIONS[section];
                if (zeroPending || (part < 1000 && number > 0)) {
                    words = (s.length() > 0 || number > 0) && part < 1000 ? "零" + words : words;
                }
                if (zeroPending && !words.startsWith("零")) {
                    words = words + "零";
                }
                s.insert(0, words);
                zeroPending = false;
            }
            section++;
        }
        return s.toString().replaceAll("零+", "零").replaceAll("零$", "").replaceAll("^零", "");
    }

    private static String sectionWords(int part) {
        StringBuilder s = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int d = (int) (part / Math.pow(10, i)) % 10;
            if (d == 0) {
                zero = s.length() > 0;
            } else {
                if (zero) {
                    s.append('零');
                    zero = false;
                }
                s.append(DIGITS[d]).append(UNITS[i]);
            }
        }
        return s.toString();
    }
}
