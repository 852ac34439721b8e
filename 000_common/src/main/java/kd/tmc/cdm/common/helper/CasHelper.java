/*
 * Helpers for cashier bills. dealReverse builds an unsaved red-reversal copy of a payment bill for
 * returned drafts. isEmpty and isNotEmpty are null and blank checks. formatDecimal renders amounts
 * with thousands separators. The last two methods wrap operation errors as OperateErrorInfo and
 * show them in the platform's operation result form.
 */
package kd.tmc.cdm.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 出纳单据通用方法
 */
public class CasHelper {

    /**
     * Header amount fields that a reversal negates.
     */
    private static final String[] HEAD_AMOUNTS = {"actpayamt", "fee", "localamt", "dpamt", "dplocalamt", "unmatchamountpay"};
    /**
     * Entry-row amount fields that a reversal negates on every entry row.
     */
    private static final String[] ENTRY_AMOUNTS = {"e_payableamt", "e_payablelocamt", "e_discountamt", "e_discountlocamt",
        "e_actamt", "e_localamt", "e_lockamt", "e_unlockamt", "e_unsettledamt"};

    /**
     * 红冲付款单：复制原付款单为一张新的暂存付款单，金额取反，只保留本次退票的票据行；原付款单没有这些票据时返回null
     *
     * @param oldPayBill 原付款单（cas_paybill，票据在多选基础资料 draftbill.fbasedataid）
     * @param draftIds   退票的票据id
     */
    public static DynamicObject dealReverse(DynamicObject oldPayBill, Set<Long> draftIds) {
        DynamicObjectCollection drafts = oldPayBill.getDynamicObjectCollection("draftbill");
        // The reversal is built only when at least one draft line references a returned draft.
        // Lines with empty base data never match.
        boolean hasDraft = drafts.stream().anyMatch(d -> d.getDynamicObject("fbasedataid") != null
                && draftIds.contains(d.getDynamicObject("fbasedataid").getLong("id")));
        if (!hasDraft) {
            return null;
        }
        // Works on a clone so the original bill is left as it was. The clone gets a "-R" suffix on
        // its bill number, temporarily saved status A and no pay date.
        DynamicObject red = TmcDataServiceHelper.clone(oldPayBill);
        red.set("billno", oldPayBill.getString("billno") + "-R");
        red.set("billstatus", "A");
        red.set("paydate", null);
        for (String field : HEAD_AMOUNTS) {
            // For example, actpayamt 5000 becomes -5000, so the copy offsets the original.
            red.set(field, red.getBigDecimal(field).negate());
        }
        for (DynamicObject entry : red.getDynamicObjectCollection("entry")) {
            for (String field : ENTRY_AMOUNTS) {
                // Every entry row's listed amounts are negated in the same way.
                entry.set(field, entry.getBigDecimal(field).negate());
            }
        }
        // Keeps only the draft lines for returned drafts. A bill paid with drafts A and B,
        // reversing only A, yields a copy that lists A alone.
        red.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") == null
                || !draftIds.contains(d.getDynamicObject("fbasedataid").getLong("id")));
        // Points the reversal back at the original bill through the source fields and flags it as
        // a reverse bill.
        red.set("sourcebilltype", "cas_paybill");
        red.set("sourcebillid", oldPayBill.getPkValue());
        red.set("isreverse", true);
        return red;
    }

    public static boolean isEmpty(DynamicObject bill) {
        return bill == null;
    }

    public static boolean isEmpty(DynamicObject[] bills) {
        return bills == null || bills.length == 0;
    }

    public static boolean isEmpty(String text) {
        return !isNotEmpty(text);
    }

    /**
     * Whitespace-only text counts as empty, e.g. "  " gives false here and true from isEmpty.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** 金额按千分位和指定小数位显示，空为0 */
    public static String formatDecimal(BigDecimal amount, int scale) {
        // Builds the pattern from the scale. Scale 2 gives "#,##0.00", so 1234567.895 formats as
        // "1,234,567.90" under HALF_UP. Scale 0 or a negative scale gives "#,##0".
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < scale; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Null is formatted as zero, e.g. "0.00" at scale 2.
        return format.format(amount == null ? BigDecimal.ZERO : amount);
    }

    /**
     * 一条操作错误
     *
     * @param pkValue 出错单据id
     * @param message 错误信息
     * @param title   操作名称（操作结果界面的标题给出）
     */
    public static OperateErrorInfo getOperateErrorInfo(Object pkValue, String message, String title) {
        return new OperateErrorInfo(pkValue, message, ErrorLevel.Error);
    }

    /** 弹出操作结果界面（bos_operationresult），列出各单据的错误 */
    public static void showOperationResultMulti(OperationResult result, String title, IFormView view) {
        List<String> errors = new ArrayList<>();
        // Collects the message of every error entry in result order.
        for (IOperateInfo info : result.getAllErrorInfo()) {
            errors.add(info.getMessage());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        // Opens modally, passing the title and the message list as the custom parameters title and
        // errorMsg.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorMsg", errors);
        view.showForm(parameter);
    }
}
