/*
 * Supplies the localised tip and validation texts of the bill business. Every getter passes a
 * default Chinese text and a unique key to ResManager under one resource group, so translations
 * are looked up by key. Most texts are returned unformatted, and callers fill any %s placeholders.
 * getZeroAmount alone formats its text here. The getters are instance methods, so callers need an
 * instance, but they keep no state.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据业务提示信息
 */
public class CdmBizResource {

    /**
     * Resource group shared by every key in this class; a key is only found under this group.
     */
    private static final String SYSTEM_TYPE = "tmc-cdm-common";

    /**
     * Returns the translation for the key, or the given text when none exists.
     */
    private static String load(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }

    /**
     * Tells that the face amount exceeds the bill type's maximum amount.
     */
    public String getAmount() {
        return load("票面金额不能大于票据类型的最大金额。", "CdmBizResource_1");
    }

    /** %s：申请单的金额 */
    public String getApplyAmountWrong() {
        // The caller must format the result with the application amount, because it is returned
        // with %s unfilled.
        return load("票面金额必须等于开票申请的金额%s。", "CdmBizResource_2");
    }

    public String getCurrencyNotEqual() {
        return load("票据币种与支票簿币种不一致。", "CdmBizResource_3");
    }

    public String getExistCredit() {
        return load("开票方式为占用授信时，请填写授信额度。", "CdmBizResource_4");
    }

    public String getExistsDraftBillNo() {
        return load("票据号码已存在。", "CdmBizResource_5");
    }

    public String getMustInputAccepterAccount() {
        return load("电子票据请填写承兑人账号。", "CdmBizResource_6");
    }

    public String getMustInputAccepterBankNo() {
        return load("请填写承兑人开户行行号。", "CdmBizResource_7");
    }

    public String getMustInputDraftBillNo() {
        return load("请填写票据号码。", "CdmBizResource_8");
    }

    public String getMustInputDrawerBankNo() {
        return load("请填写出票人开户行行号。", "CdmBizResource_9");
    }

    public String getMustInputReceiverBankNo() {
        return load("请填写收款人开户行行号。", "CdmBizResource_10");
    }

    /** %s：支票编号 */
    public String getPbBillnof7Check() {
        // Returned with %s unfilled; the caller supplies the cheque number.
        return load("支票%s不是空白支票，不能使用。", "CdmBizResource_11");
    }

    /** %s：付款单的实付金额 */
    public String getSubPayAmountWrong() {
        return load("票面金额必须等于付款单的实付金额%s。", "CdmBizResource_12");
    }

    public String getTipPayDraft() {
        return load("付款单已生成其他应付票据。", "CdmBizResource_13");
    }

    /** %s：票据号码，%s：原因 */
    public String getTipSumbtiCheck() {
        // Two positional %s placeholders, filled in order: bill number first, then the failure
        // reason.
        return load("票据%s提交失败：%s", "CdmBizResource_14");
    }

    public String getOnlyOneSelectedBillSplitValidatorMsg() {
        return load("每次只能选择一张票据进行拆分。", "CdmBizResource_BillSplit_0");
    }

    /**
     * Lists every condition a splittable bill must meet in one text, so the same message serves
     * whichever condition failed.
     */
    public String getPayableBillTradeSplitValidatorMsg() {
        return load("只有已登记、出票成功、可分包且子票张数大于1、未被锁定的票据才能拆分。", "CdmBizResource_BillSplit_1");
    }

    public String getOnlyOneSelectedTrackDownValidatorMsg() {
        return load("每次只能选择一张票据进行联查。", "CdmBizResource_TrackDown_0");
    }

    public String getTipRecDrafts() {
        return load("收款单已生成其他应收票据。", "CdmBizResource_101");
    }

    public String getSubStartFlagWrong() {
        return load("请填写子票区间的起始号。", "CdmBizResource_102");
    }

    public String getSubEndFlagWrong() {
        return load("请填写子票区间的截止号。", "CdmBizResource_103");
    }

    public String getSubAmountWrong() {
        return load("子票金额不能大于原票据包金额。", "CdmBizResource_104");
    }

    /** %s：收款单的实收金额 */
    public String getCasSubAmountWrong() {
        return load("票面金额必须等于收款单的实收金额%s。", "CdmBizResource_105");
    }

    public String getIssuePromiseDateCheck() {
        return load("出票人承诺日期须在出票日与票据到期日之间。", "CdmBizResource_106");
    }

    public String getAcceptPromiseDateCheck() {
        return load("承兑人承诺日期须在出票日与票据到期日之间。", "CdmBizResource_107");
    }

    public String getIssueGradeExpireDateCheck() {
        return load("出票人评级到期日不能早于出票日。", "CdmBizResource_108");
    }

    public String getPromiseGradeExpireDateCheck() {
        return load("承兑人评级到期日不能早于出票日。", "CdmBizResource_109");
    }

    public String getBankAccountCheck() {
        return load("电子票据请填写收票账号。", "CdmBizResource_110");
    }

    public String getDraftBillNoCheck() {
        return load("已存在相同票据号码的已登记票据，不能重复登记。", "CdmBizResource_111");
    }

    /** 批量开票申请：第row行的开票金额为零 */
    public String getZeroAmount(int row) {
        return String.format(load("第%s行，开票金额不能为零。", "CdmBizResource_ApBatch_0"), row);
    }

    /** 批量开票申请：开票金额超过票据类型的单张最大金额 */
    public String getBatchAmount() {
        return load("开票金额不能大于票据类型的单张票据最大金额。", "CdmBizResource_ApBatch_1");
    }

    public String getTipAccepterNameDiff() {
        return load("解付的票据承兑人必须相同。", "CdmBizResource_301");
    }

    public String getDrawerAcctDiff() {
        return load("留存保证金时所选票据的出票人账户必须相同。", "CdmBizResource_302");
    }

    public String getTipCompanyDiff() {
        return load("所选票据必须属于同一公司。", "CdmBizResource_303");
    }

    public String getDepositAccountNonNull() {
        return load("留存保证金时请填写保证金账户。", "CdmBizResource_304");
    }

    public String getDepositAmountGreaterThanZero() {
        return load("留存金额必须大于0。", "CdmBizResource_305");
    }

    public String getDepositAmountGreaterThanAmount() {
        return load("留存金额不能大于合计金额。", "CdmBizResource_306");
    }

    public String getDeductAmountThanZero() {
        return load("保证金抵扣金额必须大于0。", "CdmBizResource_307");
    }

    public String getNoReFund() {
        return load("票据没有对应的付款单，不能退票。", "CdmBizResource_308");
    }

    public String getSamePayBill() {
        return load("多张票据退票时必须对应同一张付款单。", "CdmBizResource_309");
    }

    public String getNobatchReFund() {
        return load("收付类型为应收时不能多张票据一起退票。", "CdmBizResource_310");
    }

    public String getDraftBillSubAmountWrong() {
        return load("子票据金额合计必须等于所选票据的金额。", "CdmBizResource_311");
    }

    public String getEqualSplitEntrySizeWrong() {
        // Companion to getEqualSplitAmountWrong: an equal split needs exactly two sub-bill rows.
        return load("均等分时子票据明细必须有且只有两行。", "CdmBizResource_312");
    }

    public String getEqualSplitAmountWrong() {
        // The second sub-bill's amount must equal the trade amount.
        return load("均等分时第二张子票据的金额必须等于票据的交易金额。", "CdmBizResource_313");
    }

    public String getTipCurrencyDiff() {
        return load("所选票据的币种必须相同。", "CdmBizResource_314");
    }

    public String getTipPayerShortEd() {
        return load("请填写被背书人。", "CdmBizResource_316");
    }

    public String getTradeBillUnAuditMsg() {
        // Refuses reverse audit while the trade status is set and is not failed.
        return load("票据交易状态不为空且不是交易失败，不能反审核。", "CdmBizResource_317");
    }

    public String getTraDraftAllocationCheck() {
        return load("单据已关联票据调度记录，不能操作。", "CdmBizResource_318");
    }

    public String getTipExistTargetbill() {
        return load("存在非暂存状态的下游单据，不能反审核。", "CdmBizResource_319");
    }

    public String getTipNewBizHappen() {
        return load("票据已发生新的业务，不能操作。", "CdmBizResource_320");
    }

    public String getCancelTipExistTargetBill() {
        return load("存在非暂存状态的下游单据，不能取消完成。", "CdmBizResource_321");
    }

    public String getCancelSameDraftBillCheck() {
        return load("已存在票据号码相同的已登记应收票据，不能取消完成。", "CdmBizResource_322");
    }

    /** %1$s：被占用的票据号码，%2$s：占用票据的业务处理单编号 */
    public String getTipOccupyDraft() {
        // Uses indexed placeholders, so translations may reorder them. %1$s is the occupied bill
        // number and %2$s the occupying trade bill number.
        return load("票据%1$s已被业务处理单%2$s占用。", "CdmBizResource_315");
    }

    public String getViewSuretyCheck() {
        return load("只能选择一张单据查看担保信息。", "CdmBizResource_800");
    }

    public String getTipInvalidNorow() {
        return load("请选择要操作的数据。", "CdmBizResource_330");
    }

    public String getTipInvalidCheck() {
        return load("只能选择一张票据进行作废。", "CdmBizResource_331");
    }

    public String getTipInvalidStatus() {
        return load("只有暂存状态的票据才能作废。", "CdmBizResource_332");
    }

    public String getTipInvalidCom() {
        // Phrased as a question, so it is meant for a confirmation prompt rather than a plain tip.
        return load("票据由出纳付款单生成，作废后付款单需重新处理，是否继续作废？", "CdmBizResource_333");
    }

    public String getTipInvalidSuccess() {
        return load("作废成功。", "CdmBizResource_334");
    }

    public String getNotMulitSelected() {
        return load("只能选择一条数据进行操作。", "CdmBizResource_335");
    }

    public String getTipAccountCheck() {
        return load("请先选择出票人账号。", "CdmBizResource_336");
    }

    public String getTipCurrCheck() {
        return load("请先选择币种。", "CdmBizResource_337");
    }

    public String getTitlePromissory() {
        return load("本票号码", "CdmBizResource_338");
    }

    public String getPbAmountChecknull() {
        return load("请填写实际占用授信金额。", "CdmBizResource_339");
    }

    public String getPbDraftbillexpiredateChecknull() {
        return load("请填写到期日。", "CdmBizResource_340");
    }

    public String getPbDraweraccountChecknull() {
        return load("请填写出票人账号。", "CdmBizResource_341");
    }

    public String getPbCurrencyChecknull() {
        return load("请填写币种。", "CdmBizResource_342");
    }

    public String getRbDraftBillExpiredateCheck() {
        // Both expiry texts say the date was already changed to the latest allowed expiry. This
        // one covers a date beyond the bill type's longest term.
        return load("到期日不能晚于票据类型的最长期限，已改为最长期限的到期日。", "CdmBizResource_343");
    }

    public String getRbDraftBillExpiredateCheck2() {
        // Covers an expiry date not later than the issue date.
        return load("到期日必须晚于出票日，已改为最长期限的到期日。", "CdmBizResource_344");
    }

    public String getTipCsNull() {
        return load("往来单位没有维护银行信息。", "CdmBizResource_345");
    }

    public String getIssuePromiserMsg() {
        return load("请先选择出票保证人。", "CdmBizResource_346");
    }

    public String getAcceptPromiserMsg() {
        return load("请先选择承兑保证人。", "CdmBizResource_347");
    }

    public String getTipReceiverShort() {
        return load("请先选择收款人。", "CdmBizResource_348");
    }

    public String getTipCompanyShort() {
        return load("请先选择公司。", "CdmBizResource_601");
    }

    public String getTipDrafttypeShort() {
        return load("请先选择票据类型。", "CdmBizResource_602");
    }

    public String getTipBiztypeShort() {
        return load("请先选择交易类型。", "CdmBizResource_603");
    }

    public String getTipSelectDraftBillShort() {
        return load("请先选择票据。", "CdmBizResource_604");
    }

    public String getTipBizdateLgExpiredate() {
        return load("业务日期不能晚于票据到期日。", "CdmBizResource_605");
    }

    public String getTipPayerShort() {
        return load("请先选择被背书人。", "CdmBizResource_606");
    }

    public String getTipPledgeShort() {
        return load("请先选择质权人。", "CdmBizResource_607");
    }

    public String getTipAgreePayShort() {
        return load("请先选择协议付息人。", "CdmBizResource_608");
    }

    public String getTbAmountChecknull() {
        // Asks the user to select bills because the total amount must not be zero.
        return load("请先选择票据，合计金额不能为0。", "CdmBizResource_609");
    }

    public String getTbRecBodyChecknull() {
        return load("请先选择受理机构。", "CdmBizResource_610");
    }

    public String getTipDeliverShort() {
        return load("请先选择付款人。", "CdmBizResource_650");
    }

    /** %s：单据来源的名称 */
    public String getRbSourceCheck() {
        // Returned with %s unfilled; the caller supplies the source name. The text is a question
        // asking the user to confirm deleting a bill that was not hand-registered.
        return load("单据来源为%s，不是手工登记，确定要删除吗？", "CdmBizResource_701");
    }

    public String getTipCompany() {
        return load("请先选择资金组织。", "CdmBizResource_702");
    }

    public String getTipMustSelectInquiryShort() {
        // Asks the user to choose one quoting institution in the inquiry information.
        return load("请在询价信息中选择一家报价机构。", "CdmBizResource_703");
    }
}
