/*
 * Calculates amounts on a bill trade from its entry rows: totals and counts, discount interest and
 * net amounts, and the sub-bill ranges of the two packages a split produces. Each method reads
 * fields from the passed DynamicObject and either writes its results back to it or returns them in
 * a map or tuple. Split ranges rely on subbillstartflag, subbillendflag and standardbillamount.
 * One sub-bill is worth the standard amount, or 0.01 when that amount is not positive.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.Tuple;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 票据业务处理单金额计算
 */
public class TradeBillAmountHelper {

    /** 新一代票据的子票包以0.01元为一张子票 */
    private static final BigDecimal SUB_BILL_UNIT = new BigDecimal("0.01");

    /** 百分比利率换算 */
    private static final BigDecimal PERCENT_BASE = new BigDecimal("100");

    /**
     * 重算业务处理单的合计金额与票据张数：交易失败的票据不计入
     *
     * @param tradeBill 业务处理单（含 entrys.billamt、entrys.transtatus）
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        // Totals only rows that are not in failing status; a row with a null status is counted.
        // For example, rows of 100, 200 and 300 where the 200 row failed give amount 400 and count
        // 2.
        BigDecimal amount = BigDecimal.ZERO;
        int count = 0;
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entrys) {
            // The constant is on the left, so a null transtatus compares false instead of
            // throwing.
            if (DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                continue;
            }
            amount = amount.add(entry.getBigDecimal("billamt"));
            count++;
        }
        tradeBill.set("amount", amount);
        tradeBill.set("draftcount", count);
    }

    /**
     * 拆分第一个子票包：子票区间的后段，即票据金额扣除第二个子票包后剩余的部分
     *
     * @param draftBill      被拆分的票据（subbillstartflag、subbillendflag、amount、standardbillamount）
     * @param subtractAmount 第二个子票包的金额（为0时第二个子票包取一张子票）
     */
    public static Map<String, Object> addFisrtSplitEntry(DynamicObject draftBill, BigDecimal subtractAmount) {
        // The second package takes the front of the range, so the first starts right after it.
        // With range 1-10000 at 0.01 each and subtractAmount 30.00, secondQuantity is 3000, so
        // this package is 3001-10000: 7000 sub-bills worth 70.00.
        long secondQuantity = secondQuantity(draftBill, subtractAmount);
        long start = draftBill.getLong("subbillstartflag") + secondQuantity;
        long end = draftBill.getLong("subbillendflag");
        long quantity = end - start + 1;
        // The range text is start and end joined by a dash, e.g. "3001-10000".
        return getSubDataMap(end, start, quantity, start + "-" + end, unit(draftBill));
    }

    /**
     * 拆分第二个子票包：子票区间的前段，金额为 subtractAmount
     *
     * @param draftBill      被拆分的票据
     * @param subtractAmount 第二个子票包的金额（为0时取一张子票）
     */
    public static Map<String, Object> addSecondSplitEntry(DynamicObject draftBill, BigDecimal subtractAmount) {
        // In the same example this gives start 1, end 3000, range "1-3000" and amount 30.00, so
        // the two packages meet with no gap or overlap.
        long quantity = secondQuantity(draftBill, subtractAmount);
        long start = draftBill.getLong("subbillstartflag");
        long end = start + quantity - 1;
        return getSubDataMap(end, start, quantity, start + "-" + end, unit(draftBill));
    }

    /**
     * 子票包数据
     *
     * @param subBillEndFlag      子票区间结束标识
     * @param subBillStartFlag    子票区间起始标识
     * @param subBillQuantity     子票张数
     * @param subBillRange        子票区间
     * @param standardBillAmount  每张子票金额
     */
    public static Map<String, Object> getSubDataMap(long subBillEndFlag, long subBillStartFlag, long subBillQuantity,
                                                    String subBillRange, BigDecimal standardBillAmount) {
        // subbillamount is the unit amount times the quantity, rounded half-up to 2 decimals; for
        // example, 0.01 × 3000 gives 30.00.
        Map<String, Object> map = new HashMap<>(8);
        map.put("subbillendflag", subBillEndFlag);
        map.put("subbillstartflag", subBillStartFlag);
        map.put("subbillquantity", subBillQuantity);
        map.put("subbillsrange", subBillRange);
        map.put("subbillamount", standardBillAmount.multiply(BigDecimal.valueOf(subBillQuantity)).setScale(2, RoundingMode.HALF_UP));
        return map;
    }

    /** 每张子票的金额：票据的标准金额，未设置时为0.01元 */
    private static BigDecimal unit(DynamicObject draftBill) {
        BigDecimal standard = draftBill.getBigDecimal("standardbillamount");
        // A zero or negative standard amount falls back to one cent per sub-bill.
        return standard.signum() > 0 ? standard : SUB_BILL_UNIT;
    }

    private static long secondQuantity(DynamicObject draftBill, BigDecimal amount) {
        // A null, zero or negative amount yields exactly one sub-bill.
        if (amount == null || amount.signum() <= 0) {
            return 1L;
        }
        // Rounds down, so 30.005 at 0.01 per sub-bill gives 3000. An amount below one unit gives
        // 0; the second package then has end = start − 1, and the first covers the whole range.
        return amount.divide(unit(draftBill), 0, RoundingMode.DOWN).longValue();
    }

    /**
     * 业务处理单所选票据的票面金额合计（allbillsamount），交易金额（amount）可以只是票面的一部分
     *
     * @param tradeBill 业务处理单（含 entrys.draftbill）
     */
    public static void setAllBillAmount(DynamicObject tradeBill) {
        // Sums the face amounts of the referenced drafts and skips rows with no draft. Failed rows
        // are included here, unlike in calcTradeBillAmount.
        BigDecimal all = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft != null) {
                all = all.add(draft.getBigDecimal("amount"));
            }
        }
        tradeBill.set("allbillsamount", all);
    }

    /**
     * 所选票据的张数及交易金额合计：分录中选了票据的行
     *
     * @param tradeBill 业务处理单（entrys.draftbill、entrys.billamt）
     * @return item1 张数，item2 金额合计
     */
    public static Tuple<Integer, BigDecimal> sumDraftAmtAndCount(DynamicObject tradeBill) {
        // Counts only rows that reference a draft and sums their billamt; a trade with no such
        // rows gives (0, 0).
        int count = 0;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            if (entry.getDynamicObject("draftbill") != null) {
                count++;
                amount = amount.add(entry.getBigDecimal("billamt"));
            }
        }
        return new Tuple<>(count, amount);
    }

    /**
     * 按表头利率及调整天数计算贴现（代付息）利息：每张票据 交易金额 × 年利率 × 计息天数 ÷ 年计息天数，
     * 计息天数 = 到期日 - 业务日期 + 调整天数；协议付息时按协议付息比例分出代付利息
     *
     * @param tradeBill 业务处理单（tradetype、bizdate、rate、interestday、discount_days、ispaybyagree、agreerate、
     *                  currency、entrys.billamt、entrys.draftbill.draftbillexpiredate）
     * @return roughly_interest 总利息，payinterestamount 协议代付利息，discount_interest 本方承担的贴现利息；
     *         不是贴现或代付息时为空
     */
    public static Map<String, BigDecimal> calcDiscountInterest(DynamicObject tradeBill) {
        Map<String, BigDecimal> result = new HashMap<>(4);
        String tradeType = tradeBill.getString("tradetype");
        Date bizDate = tradeBill.getDate("bizdate");
        BigDecimal rate = tradeBill.getBigDecimal("rate");
        // Only discount and pay-interest trades with a business date and a non-zero rate are
        // calculated. Otherwise an empty map is returned rather than zeros, so callers can tell
        // "not applicable" from "zero interest".
        if (!(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType))
                || bizDate == null || rate.signum() == 0) {
            return result;
        }
        // Interest is rounded to the currency's amount precision.
        int precision = precision(tradeBill);
        String interestDayText = tradeBill.getString("interestday");
        // An empty interestday means a 360-day year; otherwise its text is parsed as the day
        // count, e.g. "365".
        BigDecimal yearDays = new BigDecimal(interestDayText.isEmpty() ? "360" : interestDayText);
        int adjustDays = tradeBill.getInt("discount_days");
        BigDecimal roughly = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null || draft.getDate("draftbillexpiredate") == null) {
                continue;
            }
            // For example, a business date of 1 March, an expiry of 31 March and 2 adjustment days
            // give 32 days. A billamt of 100000 at rate 3.6 with a 360-day year then gives 100000
            // × 3.6 × 32 ÷ 36000 = 320.00.
            long days = daysBetween(bizDate, draft.getDate("draftbillexpiredate")) + adjustDays;
            // Each row is rounded before it is added, so the total is the sum of rounded row
            // interests.
            roughly = roughly.add(entry.getBigDecimal("billamt").multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(PERCENT_BASE.multiply(yearDays), precision, RoundingMode.HALF_UP));
        }
        BigDecimal payInterest = BigDecimal.ZERO;
        // With agreed payment, the payer's share is the total × agreerate ÷ 100. For example,
        // 320.00 at 40 gives 128.00, leaving 192.00 as discount_interest.
        if (tradeBill.getBoolean("ispaybyagree")) {
            payInterest = roughly.multiply(tradeBill.getBigDecimal("agreerate")).divide(PERCENT_BASE, precision, RoundingMode.HALF_UP);
        }
        result.put("roughly_interest", roughly);
        result.put("payinterestamount", payInterest);
        result.put("discount_interest", roughly.subtract(payInterest));
        return result;
    }

    /**
     * 贴现净额：贴现时为交易金额减去本方承担的贴现利息，其他交易为0
     *
     * @param tradeBill 业务处理单（tradetype、amount、discount_interest）
     */
    public static BigDecimal calcDiscAmt(DynamicObject tradeBill) {
        // Reads amount and discount_interest from the header, so calcDiscountInterest results must
        // already be written there. For example, 100000 − 192.00 gives 99808.00.
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.getString("tradetype"))) {
            return BigDecimal.ZERO;
        }
        return tradeBill.getBigDecimal("amount").subtract(tradeBill.getBigDecimal("discount_interest"));
    }

    /**
     * 托收金额：托收时为交易金额减去手续费，其他交易为0
     *
     * @param tradeBill 业务处理单（tradetype、amount、poundage）
     */
    public static BigDecimal calcCollection(DynamicObject tradeBill) {
        // For example, an amount of 50000 and poundage of 20 give 49980.
        if (!DraftTradeTypeEnum.COLLECT.getValue().equals(tradeBill.getString("tradetype"))) {
            return BigDecimal.ZERO;
        }
        return tradeBill.getBigDecimal("amount").subtract(tradeBill.getBigDecimal("poundage"));
    }

    /**
     * 贴现提交前是否无需确认利息：未做贴现试算（试算的本方利息及代付利息都为0），或单据的贴现利息、代付利息与
     * 试算结果一致；不是贴现时也无需确认
     *
     * @param tradeBill 业务处理单（tradetype、discount_interest、payinterestamount、owndiscountinterest、payinteramount_bank）
     */
    public static boolean notConfirmDisounctInterest(DynamicObject tradeBill) {
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.getString("tradetype"))) {
            return true;
        }
        BigDecimal ownBank = tradeBill.getBigDecimal("owndiscountinterest");
        BigDecimal payBank = tradeBill.getBigDecimal("payinteramount_bank");
        // Both bank-side trial figures being zero means no trial calculation was done, so no
        // confirmation is asked.
        if (ownBank.signum() == 0 && payBank.signum() == 0) {
            return true;
        }
        // compareTo ignores scale, so 192.0 and 192.00 count as equal.
        return ownBank.compareTo(tradeBill.getBigDecimal("discount_interest")) == 0
                && payBank.compareTo(tradeBill.getBigDecimal("payinterestamount")) == 0;
    }

    /** 币别的金额精度，没有币别时为2位 */
    private static int precision(DynamicObject tradeBill) {
        DynamicObject currency = tradeBill.getDynamicObject("currency");
        // A currency that lacks the amtprecision property also falls back to 2 decimals.
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }

    /** 两个日期之间的自然日天数（不计时分秒） */
    private static long daysBetween(Date from, Date to) {
        // Both dates pass through DateUtils.getDataFormat before subtracting. The gap is divided
        // by 86400000 ms and rounded, so a 23- or 25-hour day still counts as one.
        return Math.round((DateUtils.getDataFormat(to, true).getTime() - DateUtils.getDataFormat(from, true).getTime()) / 86400000.0);
    }
}
