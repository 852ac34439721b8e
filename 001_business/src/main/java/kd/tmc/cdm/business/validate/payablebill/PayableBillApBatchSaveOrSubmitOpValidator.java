/*
 * Validates batch applications for issuing payable bills before save or submit, and records each
 * failure as an error-level message on the entity instead of stopping at the first one. For each
 * entity, validate checks that detail rows exist, then the mandatory header fields, then each
 * row's mandatory fields according to the header bill type's settlement type and medium. It then
 * checks row amounts against the bill type's maximum, and finally that the header credit amount
 * equals the summed credit of rows not marked invalid. The helpers share no state; each reads what
 * it needs from the entity passed in.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Messages are attached through the inherited addMessage and addErrorMessage, always at error
 * level, so several failures on one entity are all reported together.
 */
public class PayableBillApBatchSaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {
    /**
     * Key of the detail collection. validate reads rows through this constant, but getSelector and
     * the credit-sum step spell the same key literally, so a rename must touch all three places.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Returns the header keys and the entryentity-prefixed row keys that the checks below read.
     */
    @Override
    public List<String> getSelector() {
        // The initial capacity of 36 is only a sizing hint for the list; the order of keys has no
        // effect on the checks.
        List<String> selector = new ArrayList<>(36);
        selector.add("billstatus");
        selector.add("company");
        selector.add("bizdate");
        selector.add("draftbilltype");
        selector.add("currency");
        selector.add("acceptercompany");
        selector.add("creditlimit");
        selector.add("billingtype");
        selector.add("draftbilltype");
        /* select the entryentity */
        selector.add("entryentity");
        // Row fields are written as the collection key plus a dot plus the field name, which
        // matches the rows that validate reads through ENTRY_ENTITY.
        selector.add("entryentity.draweraccount");
        selector.add("entryentity.amount");
        selector.add("entryentity.issuedate");
        selector.add("entryentity.draftbillexpiredate");
        selector.add("entryentity.acceptercompany");
        selector.add("entryentity.invalid");
        /* select AP bill issueInfo use for validate*/
        selector.add("entryentity.drawercompany");
        selector.add("entryentity.receiver");
        selector.add("entryentity.receivername");
        selector.add("entryentity.receiverbank");
        selector.add("entryentity.draweraccount");
        selector.add("entryentity.drawerbankname");
        selector.add("entryentity.receiveraccount");
        /*check receiver type*/
        selector.add("entryentity.payeetype");
        /*check bill info */
        selector.add("entryentity.drawerorg");
        selector.add("entryentity.amount");
        return selector;
    }

    /**
     * Runs every check for each entity independently and without short-circuiting. For example, a
     * missing header currency plus a zero amount on row 2 yields two separate errors on the same
     * entity.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // One resource helper serves all entities; it supplies the zero-amount text, which carries
        // a row number, and the over-limit text, which does not.
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableApplyBillDO = (DynamicObject)dataEntity.getDataEntity();
            DynamicObjectCollection payablebillApplys = payableApplyBillDO.getDynamicObjectCollection(ENTRY_ENTITY);
            // An empty detail collection is reported, but processing continues. The row loops then
            // run zero times and the credit sum becomes zero, so a nonzero header credit amount
            // adds a second error.
            if (EmptyUtil.isEmpty(payablebillApplys)) {
                String message = String.format(ResManager.loadKDString("请添加开票申请明细行。","PayableBillApBatchSaveOrSubmitOpValidator_0",
                        "tmc-cdm-business"), payableApplyBillDO.getString("billno"));
                addMessage(dataEntity, message, ErrorLevel.Error);
            }

            /*check the head bill must input fields */
            checkHeadFieldsMustInput(dataEntity);
            /*check details bill must input fields */
            checkFields(dataEntity, payablebillApplys);
            /* check maximum amount */
            DynamicObject draftbilltype = (DynamicObject) payableApplyBillDO.get("draftbilltype");
            // A missing bill type leaves maxamount null, which turns off the upper-limit check;
            // checkHeadFieldsMustInput reports the missing type itself.
            BigDecimal maxamount = draftbilltype == null ? null : draftbilltype.getBigDecimal("maxamount");
            for (int i = 0; i < payablebillApplys.size(); i++) {
                DynamicObject payablebillApply = (DynamicObject)payablebillApplys.get(i);
                BigDecimal amount = payablebillApply.getBigDecimal("amount");
                // compareTo ignores scale, so 0 and 0.00 both count as zero. A null amount is
                // reported both here and by checkFields, so that row gets two messages. Rows are
                // numbered i + 1, so the first row is reported as 1.
                if (null == amount || BigDecimal.ZERO.compareTo(amount) == 0) {
                    addErrorMessage(dataEntity, cdmBizResource.getZeroAmount(i + 1));
                }else {
                    // The limit test is strictly greater-than: with maxamount 100, an amount of
                    // 100.00 passes and 100.01 fails. Each offending row adds the same row-less
                    // message.
                    if (maxamount != null && amount.compareTo(maxamount) > 0){
                        addErrorMessage(dataEntity, cdmBizResource.getBatchAmount());
                    }
                }
            }
            /* check credit amount against the sum of the valid entries */
            BigDecimal creditamount = payableApplyBillDO.getBigDecimal("creditamount");
            // Only rows whose invalid flag is false contribute, and reduce starts from zero. For
            // example, valid rows with credit 30 and 20 plus an invalid row with 10 sum to 50,
            // which must match creditamount.
            BigDecimal allAmountofcredit = (BigDecimal) payableApplyBillDO.getDynamicObjectCollection("entryentity").stream().filter((o) -> !o.getBoolean("invalid")).map((v) -> {
                return v.getBigDecimal("entry_amountofcredit");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Uses compareTo rather than equals, so a header value of 50.00 matches a row sum of
            // 50.
            if (allAmountofcredit.compareTo(creditamount) != 0){
                String error = ResManager.loadKDString("实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。","PayableBillApBatchSaveOrSubmitOpValidator_24","tmc-cdm-business");
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        }
    }

    /**
     * Check some fields of the header must be input
     * */
    private void checkHeadFieldsMustInput(ExtendedDataEntity dataEntity){
        // Reports each missing header value with its own message, then applies the two rules that
        // depend on the bill type: the acceptor rule and the credit-limit rule.
        DynamicObject payableApplyBillDO = (DynamicObject)dataEntity.getDataEntity();
        DynamicObject company = payableApplyBillDO.getDynamicObject("company");
        Date bizdate = payableApplyBillDO.getDate("bizdate");
        DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
        DynamicObject currency = payableApplyBillDO.getDynamicObject("currency");
        // billingtype is a plain string, so both the emptiness check and the credit rule below
        // work on its text.
        String billingType = payableApplyBillDO.getString("billingtype");
        DynamicObject creditlimit = payableApplyBillDO.getDynamicObject("creditlimit");
        if (EmptyUtil.isEmpty(company)){
            String error = ResManager.loadKDString("请按要求填写“申请组织”。","PayableBillApBatchSaveOrSubmitOpValidator_17",
                    "tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }

        if (EmptyUtil.isEmpty(bizdate)){
            String error = ResManager.loadKDString("请按要求填写“申请日期”。","PayableBillApBatchSaveOrSubmitOpValidator_18",
                    "tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        if (EmptyUtil.isEmpty(currency)){
            String error = ResManager.loadKDString("请按要求填写“币别”。","PayableBillApBatchSaveOrSubmitOpValidator_19",
                    "tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }

        if (EmptyUtil.isEmpty(billingType)){
            String error = ResManager.loadKDString("请按要求填写“开票方式”。","PayableBillApBatchSaveOrSubmitOpValidator_20",
                    "tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }

        // A missing bill type is reported here only once; the dependent checks that follow skip
        // quietly when it is empty, so the same problem is not reported again.
        if (EmptyUtil.isEmpty(draftBillType)){
            String error = ResManager.loadKDString("请按要求填写“票据类型”。",
                    "PayableBillApBatchSaveOrSubmitOpValidator_21","tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }

        /* 根据“票据类型.结算方式”，进行承兑人是否必填判断。
         *  承兑人
         *   结算方式是商业承兑汇票，必填；
         * */
        checkMustInputFields(dataEntity, draftBillType);


        /*开票方式中包含授信、票据类型结算方式为银行、商票，授信额度必填*/
        if (EmptyUtil.isNoEmpty(billingType) && billingType.contains("credit") &&
                EmptyUtil.isNoEmpty(draftBillType) && (SettleMentTypeEnum.BANK.getValue().equals(draftBillType.getString("settlementtype"))
                || (SettleMentTypeEnum.BUSINESS.getValue().equals(draftBillType.getString("settlementtype")))) && EmptyUtil.isEmpty(creditlimit)){
            // Raised only when three things hold: the billing type text contains "credit" anywhere
            // (a substring match), the settlement type is bank or business, and no credit limit is
            // chosen. Other settlement types never require a credit limit.
            String error = ResManager.loadKDString("开票方式包含了授信，请选择占用授信。",
                    "PayableBillApBatchSaveOrSubmitOpValidator_23","tmc-cdm-business");
            addMessage(dataEntity, error, ErrorLevel.Error);
        }


    }

    /**
     * Check some field of the header must be input.
     * according to draftBillType settlementType, check some field,
     *   current fields list:
     *       acceptercompany 承兑人
     * */
    private void checkMustInputFields(ExtendedDataEntity dataEntity, DynamicObject draftBillType){
        // A null bill type is skipped because it was already reported. Only the business
        // settlement type requires the header acceptor; every other type adds nothing here.
        if (EmptyUtil.isNoEmpty(draftBillType)){
            DynamicObject payableApplyBillDO = (DynamicObject)dataEntity.getDataEntity();
            String settlementType = draftBillType.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                /* 商票，承兑人必填 */
                DynamicObject accepterCompany = payableApplyBillDO.getDynamicObject("acceptercompany");
                if (EmptyUtil.isEmpty(accepterCompany)){
                    String error = ResManager.loadKDString("请按要求填写“承兑人全称”。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_22","tmc-cdm-business");
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
            }

        }
    }



    /**
     * Walks the rows with a counter that is incremented before use, so the first row is reported
     * as 1. The same counter goes to checkEntryMustInputField, so all row messages use the same
     * numbering.
     */
    private void checkFields(ExtendedDataEntity dataEntity, DynamicObjectCollection payablebillApplys) {
        int i = 0;
        for (DynamicObject payablebillApply : payablebillApplys) {
            ++i;
            BigDecimal amount = payablebillApply.getBigDecimal("amount");
            String error;
            // Only a null amount is caught here; a zero amount is handled by the loop in validate.
            if (amount == null) {
                error = String.format(ResManager.loadKDString("第%1$s行, 开票金额不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_2",
                        "tmc-cdm-business"), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }

            // Only the presence of the issue and expiry dates is checked; their order, relative to
            // each other or to bizdate, is not compared here.
            Date isSueDate = payablebillApply.getDate("issuedate");
            if (isSueDate == null) {
                error = String.format(ResManager.loadKDString("第%1$s行, 出票日期不能为空。",
                        "PayableBillApBatchSaveOrSubmitOpValidator_3","tmc-cdm-business"), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }

            Date draftBillExpireDate = payablebillApply.getDate("draftbillexpiredate");
            if (draftBillExpireDate == null) {
                error = String.format(ResManager.loadKDString("第%1$s行, 票据到期日不能为空。",
                        "PayableBillApBatchSaveOrSubmitOpValidator_4","tmc-cdm-business"), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            // 根据票据类型等信息，对票据明细行的出票人/收款人等信息进行必填判断。
            checkEntryMustInputField(dataEntity, payablebillApply, i);
        }

    }

    /**
     * Re-reads the header bill type for each row. If there is no bill type, or the settlement type
     * matches none of the four branches, the row gets no drawer or receiver checks.
     */
    private void checkEntryMustInputField(ExtendedDataEntity dataEntity, DynamicObject payablebillApply, int i) {
        DynamicObject payableApplyBillDO = (DynamicObject)dataEntity.getDataEntity();
        DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            String billMedium = draftBillType.getString("billmedium");
            String error;
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                /* 根据票据介质进行判断 */
                 if ("1".equals(billMedium)) {
                     // Medium value "1" requires only the drawer name, the receiver and the
                     // receiver bank. Any other medium, null included, falls to the else branch,
                     // which also requires the drawer account, the drawer bank name and the
                     // receiver account.
                     DynamicObject drawerCompany = payablebillApply.getDynamicObject("drawercompany");
                     if (EmptyUtil.isEmpty(drawerCompany)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。",
                                 "PayableBillApBatchSaveOrSubmitOpValidator_5","tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }

                     // This branch does not require a payee type, but validateMustRecvier still
                     // reads it; if it is empty, the receiver reference must be filled.
                     this.validateMustRecvier(dataEntity, payablebillApply, i);

                     DynamicObject receiverBank = payablebillApply.getDynamicObject("receiverbank");
                     if (EmptyUtil.isEmpty(receiverBank)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_7",
                                 "tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }

                 }else {
                     DynamicObject drawerCompany = payablebillApply.getDynamicObject("drawercompany");
                     if (EmptyUtil.isEmpty(drawerCompany)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_5",
                                 "tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }

                     DynamicObject drawerAccount = payablebillApply.getDynamicObject("draweraccount");
                     if (EmptyUtil.isEmpty(drawerAccount)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_8",
                                 "tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }

                     String drawerBankName = payablebillApply.getString("drawerbankname");
                     if (EmptyUtil.isEmpty(drawerBankName)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_9",
                                 "tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }

                     /*收款人全称*/
                     this.validateMustRecvier(dataEntity, payablebillApply, i);

                     // The receiver account is read as text, while the drawer account above is a
                     // reference, so each goes through a different getter.
                     String receiverAccount = payablebillApply.getString("receiveraccount");
                     if (EmptyUtil.isEmpty(receiverAccount)) {
                         error = String.format(ResManager.loadKDString("第%1$s行,收款人账号不能为空。",
                                 "PayableBillApBatchSaveOrSubmitOpValidator_10","tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }
                     DynamicObject receiverBank = payablebillApply.getDynamicObject("receiverbank");
                     if (EmptyUtil.isEmpty(receiverBank)) {
                         error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_7",
                                 "tmc-cdm-business"), i);
                         addMessage(dataEntity, error, ErrorLevel.Error);
                     }
                 }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                // The business type requires everything the bank non-"1" branch does, plus a payee
                // type, which validateMustRecvier then uses to decide which receiver field must be
                // filled.
                DynamicObject drawerCompany = payablebillApply.getDynamicObject("drawercompany");
                if (EmptyUtil.isEmpty(drawerCompany)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_5",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                DynamicObject drawerAccount = payablebillApply.getDynamicObject("draweraccount");
                if (EmptyUtil.isEmpty(drawerAccount)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_8",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                String drawerBankName = payablebillApply.getString("drawerbankname");
                if (EmptyUtil.isEmpty(drawerBankName)) {
                     error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_9",
                            "tmc-cdm-business"), i);
                     addMessage(dataEntity, error, ErrorLevel.Error);
                }

                /*收款人类型*/
                String payeeType = payablebillApply.getString("payeetype");
                // An empty payee type is reported here, and validateMustRecvier treats it as not
                // "other", so the receiver reference is also required and may add a second
                // message.
                if (EmptyUtil.isEmpty(payeeType)) {
                    error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_11","tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                /*收款人全称*/
                this.validateMustRecvier(dataEntity, payablebillApply, i);

                String receiverAccount = payablebillApply.getString("receiveraccount");
                if (EmptyUtil.isEmpty(receiverAccount)) {
                    error = String.format(ResManager.loadKDString("第%1$s行,收款人账号不能为空。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_10","tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                DynamicObject receiverBank = payablebillApply.getDynamicObject("receiverbank");
                if (EmptyUtil.isEmpty(receiverBank)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_7",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                // The CHECK type takes the drawer from drawerorg rather than drawercompany, with
                // its own message key, and does not require drawer account, drawer bank name,
                // receiver account or receiver bank.
                DynamicObject drawerOrg = payablebillApply.getDynamicObject("drawerorg");
                if (EmptyUtil.isEmpty(drawerOrg)) {
                    error = String.format(ResManager.loadKDString("第%1$s行,出票人全称不能为空。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_12","tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                /*收款人类型*/
                String payeeType = payablebillApply.getString("payeetype");
                if (EmptyUtil.isEmpty(payeeType)) {
                    error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_11","tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                /*收款人全称*/
                this.validateMustRecvier(dataEntity, payablebillApply, i);

            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                // PROMISSORY requires the same drawer fields and payee type as the business type,
                // but its receiver account and receiver bank are not checked.
                DynamicObject drawerCompany = payablebillApply.getDynamicObject("drawercompany");
                if (EmptyUtil.isEmpty(drawerCompany)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_5",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                DynamicObject drawerAccount = payablebillApply.getDynamicObject("draweraccount");
                if (EmptyUtil.isEmpty(drawerAccount)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_8",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                String drawerBankName = payablebillApply.getString("drawerbankname");
                if (EmptyUtil.isEmpty(drawerBankName)) {
                    error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。","PayableBillApBatchSaveOrSubmitOpValidator_9",
                            "tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                /*收款人类型*/
                String payeeType = payablebillApply.getString("payeetype");
                if (EmptyUtil.isEmpty(payeeType)) {
                    error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。",
                            "PayableBillApBatchSaveOrSubmitOpValidator_11","tmc-cdm-business"), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }

                /*收款人全称*/
                this.validateMustRecvier(dataEntity, payablebillApply, i);

            }
        }
    }

    /**
     * Decides which receiver field counts. A payee type of "other", in any letter case, requires
     * the free-text receivername; any other value, null included, requires the receiver reference.
     * Both cases use message key _6, so the user sees the same text either way.
     */
    private void validateMustRecvier(ExtendedDataEntity dataEntity, DynamicObject payablebillApply, int i) {
        String payeetype = payablebillApply.getString("payeetype");
        DynamicObject receiver = payablebillApply.getDynamicObject("receiver");
        String receiverName = payablebillApply.getString("receivername");
        String error;
        if (!"other".equalsIgnoreCase(payeetype)){
            if (EmptyUtil.isEmpty(receiver)){
                error = String.format(ResManager.loadKDString("第%1$s行, 收款人全称不能为空。",
                        "PayableBillApBatchSaveOrSubmitOpValidator_6","tmc-cdm-business"), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        }else {
            if (EmptyUtil.isEmpty(receiverName)){
                error = String.format(ResManager.loadKDString("第%1$s行, 收款人全称不能为空。",
                        "PayableBillApBatchSaveOrSubmitOpValidator_6","tmc-cdm-business"), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        }
    }
}
