/*
 * Runs a discount trial calculation for the electronic bills picked on a trade bill. The public
 * method loads the receivable bills behind the trade bill's entries and then their electronic bill
 * records. It stops early if nothing is found, if the records span more than one applicant
 * account, or if the bank-enterprise time check fails. Otherwise it writes days, interest type,
 * amount, rate and account onto each loaded record and hands the whole array to the bank service
 * facade. Every outcome is wrapped in an EleBillDiscountCalResult, except exceptions, which are
 * rethrown.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票贴现试算Helper(贴现)
 */
public class EleBillDiscountHelper {
    /**
     * Returns a result object in every non-exception path; callers read its success flag and
     * message rather than catching errors for the validation failures.
     */
    public static EleBillDiscountCalResult getBillDiscountByTradeBill(DynamicObject tradeBill) {
        EleBillDiscountCalResult calResult = new EleBillDiscountCalResult();
        if (tradeBill != null) {
            try {
                DynamicObjectCollection dynamicObjects = tradeBill.getDynamicObjectCollection("entrys");
                // 获取应收汇票
                Object[] recBillIds = dynamicObjects.stream().map(o -> o.getDynamicObject("draftbill").getLong("id")).toArray();
                // Only the sourcebillid field is loaded, since the next step reads nothing else
                // from the receivable bills.
                QFilter qFilter = new QFilter("id", "in", recBillIds);
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "sourcebillid", new QFilter[]{qFilter});
                // No matching receivable bill means no electronic bill ids to follow, so the
                // method returns before querying with an empty id array.
                if (recBills.length <= 0) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败",
                            "EleBillDiscountHelper_1", "tmc-cdm-business"));
                    return calResult;
                }
                // 获取电票业务
                Object[] eleBillIds = Arrays.stream(recBills).map(o -> o.getLong("sourcebillid")).toArray();
                // Loads by primary key, taking each receivable bill's sourcebillid as the
                // electronic bill id.
                DynamicObject[] eleBills = BusinessDataServiceHelper.load(
                        eleBillIds,
                        EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                if (eleBills.length <= 0) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败",
                            "EleBillDiscountHelper_1", "tmc-cdm-business"));
                    return calResult;
                }
                // 检验贴现申请单是否满足电票贴现规则：同一笔贴现，申请人电票账号必须相同
                Map<String, List<DynamicObject>> groupByConnectNo = Arrays.stream(eleBills)
                        .collect(Collectors.groupingBy(o -> o.getString("applicantacctext")));
                // One group key means all accounts match. For example, accounts A and A give size
                // 1 and continue, while A and B give size 2 and fail. A null account makes
                // groupingBy throw, which lands in the catch block.
                if (groupByConnectNo.size() > 1) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据对应的在手票据所属的电票直连账号不一致，贴现试算失败",
                                "EleBillDiscountHelper_4", "tmc-cdm-business"));
                    return calResult;
                }

                // The single NoteResult gives the time check a slot to report into; its error
                // message becomes the response text when the check fails.
                List<NoteResult> returnResult = new ArrayList<>(1);
                returnResult.add(new NoteResult());
                // 验证是否处于银企系统维护时间，维护时间内不可调用电票接口
                boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(returnResult,
                        tradeBill.getDynamicObject("company").getLong("id"));
                if (!isCorrectTime) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(returnResult.get(0).getErrMsg());
                    return calResult;
                }

                // 分录所有业务单
                DynamicObjectCollection entryList = tradeBill.getDynamicObjectCollection("entrys");
                // 在手票据id对应的拆分金额
                Map<Long, String> draftIdToSplitAmountMap = entryList.stream().collect(Collectors.toMap(o ->
                                o.getDynamicObject("draftbill").getLong("id"), o -> o.getString("billamt"), (a, b) -> a));
                // Discount entries are keyed by their selected bill id; duplicates keep the first
                // entry.
                DynamicObjectCollection discountEntries = tradeBill.getDynamicObjectCollection("discountentry");
                // 贴现分录按所选票据id映射
                Map<Object, DynamicObject> eleBillNoMap = discountEntries.stream().collect(Collectors.toMap(
                        o -> o.getDynamicObject("dis_selectbillid").get("id"), Function.identity(), (k1, k2) -> k1));
                // Chooses whether days come from each discount entry or from the header.
                boolean isEditDiscountEntry = tradeBill.getBoolean("iseditdiscountentry");
                // 试算参数赋值
                for (DynamicObject eleBill : eleBills) {
                    // sourceid is the key used for both the discount entry map and the split
                    // amount map.
                    long sourceId = eleBill.getLong("sourceid");
                    // 编辑过贴现分录时，只有存在于分录中的票据才参与试算
                    if (isEditDiscountEntry) {
                        // A bill with no matching entry is skipped here and gets no trial
                        // parameters, yet it stays in the array sent to the bank service.
                        DynamicObject discountEntry = eleBillNoMap.get(sourceId);
                        if (discountEntry == null) {
                            continue;
                        }
                        // 天数为分录
                        eleBill.set("discountdays", discountEntry.getInt("dis_days"));
                        // adddate holds whole days from business date to expiry plus the discount
                        // days. For example, 1 Jan to 31 Jan is 30 days, and with dis_days 3 it
                        // becomes 33.
                        eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"),
                                eleBill.getDate("exchangebillexpiredate"),
                                discountEntry.getInt("dis_days")));
                    } else {
                        // 天数为表头
                        eleBill.set("discountdays", tradeBill.getInt("discount_days"));
                        eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"),
                                eleBill.getDate("exchangebillexpiredate"),
                                tradeBill.getInt("discount_days")));
                    }
                    // 贴现付息方式
                    setDiscountPayType(tradeBill, eleBill);
                    // 是否可拆分票据
                    boolean grdBag = eleBill.getBoolean("grdbag");
                    // Splittable bills take the amount string from the trade entry; where two
                    // entries name the same draft, the first amount wins.
                    if (grdBag) {
                        // 可拆分票据取分录中的拆分金额
                        eleBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
                    } else {
                        eleBill.set("locamt", eleBill.getBigDecimal("amount"));
                    }
                    // Rate and promiser account come from the header, so every bill in one trial
                    // shares them.
                    eleBill.set("discountrate", tradeBill.getBigDecimal("rate"));
                    eleBill.set("promiseracc", tradeBill.getDynamicObject("bankaccount"));
                }
                IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
                // Receives every loaded electronic bill, including those skipped above.
                List<EleBillDiscountCalDetail> result = bankService.getDraftBillDiscountCalResult(Arrays.asList(eleBills));
                // An empty list from the facade is treated as a failure, not as a valid zero-row
                // result.
                if (result.size() > 0) {
                    calResult.setSuccessFlg(Boolean.TRUE);
                    calResult.setDetails(result);
                    return calResult;
                } else {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("银企云贴现试算接口返回内容为空，贴现试算失败",
                            "EleBillDiscountHelper_2", "tmc-cdm-business"));
                    return calResult;
                }
            } catch (Exception e) {
                // The result is filled in but the exception is rethrown, so callers see the
                // exception and not this object.
                calResult.setSuccessFlg(Boolean.FALSE);
                calResult.setResponseMsg(String.format(ResManager.loadKDString("银企云贴现试算接口调用异常，贴现试算失败：%1$s",
                        "EleBillDiscountHelper_3", "tmc-cdm-business"), e.getMessage()));
                throw e;
            }
        } else {
            // A null trade bill fails without touching the database or the bank service.
            calResult.setSuccessFlg(Boolean.FALSE);
            calResult.setResponseMsg(ResManager.loadKDString("业务处理单不存在，贴现试算失败",
                    "EleBillDiscountHelper_0", "tmc-cdm-business"));
            return calResult;
        }
    }

    /**
     * 设置贴现付息方式
     */
    private static void setDiscountPayType(DynamicObject tradeBill, DynamicObject eleBill) {
        // 是否协议付息
        boolean isPayByAgree = tradeBill.getBoolean("ispaybyagree");
        // Agreement interest derives the pay type from the agreed rate; otherwise a fixed
        // pre-deduction type is used.
        if (isPayByAgree) {
            // 协议利率
            BigDecimal agreeRate = tradeBill.getBigDecimal("agreerate");
            // compareTo ignores scale, so 100.00 matches 100 where equals would not.
            if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
                // 100为贴现后付息
                eleBill.set("discountpaytype", "2");
            } else {
                // 其他为提利率
                eleBill.set("discountpaytype", "3");

            }
            // The agreed rate is stored as the increase rate for both pay types 2 and 3.
            eleBill.set("increaserate", agreeRate);
        } else {
            // Non-agreement bills get an empty increase rate with pay type 1.
            eleBill.set("increaserate", "");
            // 1为预扣息
            eleBill.set("discountpaytype", "1");
        }
    }

    /**
     * Both dates are required; a null throws instead of yielding a guessed day count.
     */
    private static int getDiffDays(Date bizDate, Date endDate, int intDaysAdjust) {
        if (bizDate == null || endDate == null) {
            throw new IllegalArgumentException("getDiffDays param is null!");
        } else {
            // Divides the millisecond gap by 86,400,000 (one day) with integer truncation, so 1.5
            // days counts as 1, an expiry before bizDate gives a negative count, and a 23-hour
            // daylight-saving day can drop one.
            return (int) ((endDate.getTime() - bizDate.getTime()) / 86400000L) + intDaysAdjust;
        }
    }
}
