/*
 * Shared electronic-draft utilities: classifying a draft as new-generation or legacy, converting
 * sub-ticket ranges between the system "start-end" form and the bank's 12-digit zero-padded
 * "start,end" form, and splitting a partly used divisible draft. Every range conversion goes
 * through tranSubRangeToLeftRight, which accepts either separator and returns null for anything
 * that is not exactly two numbers. Each caller maps that null to its own result: an empty string,
 * the raw text or "0". splitBill uses the same parser and the one-cent sub-ticket size to cut a
 * range in two.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 电票公共方法：新老票据判断、子票区间格式转换（系统内为 起-止，银企报文为 12 位补零的 起,止）、电票拆分
 */
public class EleDraftHelper {

    /** 子票区间号的位数（银企报文） */
    private static final int SUB_NO_LENGTH = 12;

    /** 一张子票的金额 */
    private static final BigDecimal SUB_TICKET_AMOUNT = new BigDecimal("0.01");

    /**
     * 新一代票据（有票据状态或有效的子票区间）返回 NEW，否则为原电票 OLD
     */
    public static String isNewECDs(String noteStatus, String subRange) {
        // A sub-range of "0" is the same placeholder the bank-format conversions below return for
        // a non-range, so it does not count as a range.
        boolean hasSubRange = StringUtils.isNotEmpty(subRange) && !"0".equals(subRange.trim());
        if (StringUtils.isNotEmpty(noteStatus) || hasSubRange) {
            return EleDraftIsNewECDS.NEW.getValue();
        }
        return EleDraftIsNewECDS.OLD.getValue();
    }

    /**
     * 子票区间转为系统格式 起-止（去掉前补的零）：银企报文的 起,止 或 起-止；空值返回空串，无法解析的原样返回
     */
    public static String tranSubRangeStyle(String subRange) {
        if (StringUtils.isBlank(subRange)) {
            return "";
        }
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        if (range == null) {
            return subRange.trim();
        }
        return range.getLeft() + "-" + range.getRight();
    }

    /**
     * 子票区间的起止号，非区间返回null
     */
    public static Pair<Long, Long> tranSubRangeToLeftRight(String subRange) {
        if (StringUtils.isBlank(subRange)) {
            return null;
        }
        // Splitting on either a comma or a hyphen lets "000000000001,000000000100" and "1-100"
        // both parse to (1, 100); leading zeros drop when parsed as long.
        String[] parts = subRange.trim().split("[,\\-]");
        // Exactly two all-digit parts are required. "-5" splits into an empty part and "5" and is
        // rejected. A digit string too long for a long makes parseLong throw
        // NumberFormatException.
        if (parts.length != 2 || !StringUtils.isNumeric(parts[0].trim()) || !StringUtils.isNumeric(parts[1].trim())
                || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
            return null;
        }
        return Pair.of(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()));
    }

    /**
     * 系统格式的子票区间转为银企报文格式：12 位补零的 起,止；非区间返回 0
     */
    public static String tranSubRangeToYQ(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        if (range == null) {
            return "0";
        }
        // For example, "1-100" becomes "000000000001,000000000100".
        return pad(range.getLeft()) + "," + pad(range.getRight());
    }

    /**
     * 子票区间起始号（12 位补零），非区间返回 0
     */
    public static String tranSubRangeStartNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : pad(range.getLeft());
    }

    /**
     * 子票区间截止号（12 位补零），非区间返回 0
     */
    public static String tranSubRangeEndNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : pad(range.getRight());
    }

    /**
     * 拆分电票：可分包的电票只使用了部分金额（拆分金额 locamt 小于票面金额）时，电票保留使用部分的子票区间和金额，
     * 其余子票区间另存为一张新电票
     */
    public static void splitBill(DynamicObject electBill) {
        // Only drafts flagged grdbag are split; any other draft is left untouched.
        if (electBill == null || !electBill.getBoolean("grdbag")) {
            return;
        }
        BigDecimal amount = electBill.getBigDecimal("amount");
        BigDecimal usedAmount = electBill.getBigDecimal("locamt");
        Pair<Long, Long> range = tranSubRangeToLeftRight(electBill.getString("subrange"));
        // Nothing is split when the range does not parse, nothing is used, or the used amount
        // reaches the face amount.
        if (range == null || usedAmount.signum() <= 0 || usedAmount.compareTo(amount) >= 0) {
            return;
        }
        // Each sub-ticket is worth 0.01, so the used amount becomes a count rounded down: 12.345
        // gives 1234 sub-tickets.
        long usedCount = usedAmount.divide(SUB_TICKET_AMOUNT, 0, RoundingMode.DOWN).longValue();
        // Example: range 1-10000 with locamt 50.00 gives 5000 used sub-tickets, so usedEnd is
        // 5000. The kept range becomes 1-5000 and the remainder gets 5001-10000.
        long usedEnd = range.getLeft() + usedCount - 1;
        // If the used count reaches the end of the range, no sub-tickets are left to split off.
        if (usedEnd >= range.getRight()) {
            return;
        }
        // The remainder is a clone with id and sourceid set to 0, its locamt reset to zero and its
        // amount set to the unused part.
        DynamicObject rest = TmcDataServiceHelper.clone(electBill);
        rest.set("id", 0L);
        rest.set("subrange", (usedEnd + 1) + "-" + range.getRight());
        rest.set("amount", amount.subtract(usedAmount));
        rest.set("locamt", BigDecimal.ZERO);
        rest.set("sourceid", 0L);
        // Only the remainder is saved below; the new range and amount are set on the passed
        // object, and this method does not save that object.
        electBill.set("subrange", range.getLeft() + "-" + usedEnd);
        electBill.set("amount", usedAmount);
        SaveServiceHelper.save(new DynamicObject[]{rest});
    }

    /**
     * Left-pads with zeros to 12 digits; longer numbers are kept whole, not cut.
     */
    private static String pad(long no) {
        return StringUtils.leftPad(String.valueOf(no), SUB_NO_LENGTH, '0');
    }
}
