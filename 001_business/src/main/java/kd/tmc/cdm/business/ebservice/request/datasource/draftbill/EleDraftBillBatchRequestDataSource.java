/*
 * Builds bank-interface request bodies for a batch of electronic draft bill records: a sync body,
 * receivable and payable operation bodies, and a discount calculation body. Header values such as
 * the batch sequence id, account, name and currency come from the first bill. The detail lists
 * hold one entry per bill, filled from that bill's fields and, for some fields, from bank,
 * account, supplier or customer records loaded per bill. The operation-dependent methods compare
 * the stored operation with its underscores removed, so they need the two-argument constructor.
 * The bill list must be non-empty, because every method reads index 0.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.ElcNoteSignEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 * @description 电票批量json报文数据源
 */
public class EleDraftBillBatchRequestDataSource implements IEleDraftBillRequestDataSource {

    /**
     * Logs the operation and ticket status used to pick the sub-business type, and the bill
     * number, id and business date of each receivable detail.
     */
    private static final Log logger = LogFactory.getLog(EleDraftBillBatchRequestDataSource.class);

    /**
     * Holds the sign-in and sign-in-reject operation values. These are the operations whose
     * operation code is taken from the bill's ticket status, falling back to the stored code.
     */
    private static final List<String> OP_SING_IN = Arrays.asList(
            ElcDraftBillOpEnum.NOTESIGNIN.getValue(),
            ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
    /**
     * Bills of one batch. The header fields and the total amount refer to all of them together, so
     * they are expected to share a batch, account and currency.
     */
    private List<DynamicObject> bills;
    /**
     * Operation code, possibly with underscores. It is compared after the underscores are
     * stripped, but getBySub and getSubBizTypeOp use it as given.
     */
    private String op;

    /**
     * Leaves the operation null, so this instance only suits methods that never read it, such as
     * the sync body, account getters and discount calculation.
     */
    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public EleDraftBillBatchRequestDataSource(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
    }

    /**
     * Uses the first bill's batch sequence id. If that is null or empty, the first bill's detail
     * sequence id is sent instead.
     */
    @Override
    public DraftBillSyncRequestBody getSyncRequestBody() {
        DraftBillSyncRequestBody detail = new DraftBillSyncRequestBody();
        detail.setBatchSeqId(bills.get(0).getString("batchseqid"));
        if (detail.getBatchSeqId() == null || "".equals(detail.getBatchSeqId())) {
            detail.setBatchSeqId(bills.get(0).getString("detailseqid"));
        }
        return detail;
    }

    @Override
    public String getAcctNo() {
        return bills.get(0).getString("applicantacctext");
    }

    @Override
    public String getAcctName() {
        return bills.get(0).getString("applicanttext");
    }

    /**
     * Returns the first bill's currency number, or an empty string when the bill has no currency
     * set.
     */
    @Override
    public String getCurrency() {
        DynamicObject dynamicObject = bills.get(0).getDynamicObject("currency");
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        return "";
    }


    /**
     * 功能描述 票据操作op-应收
     * @return 请求Body
     * @note 各接口请求报文body结构有差异，但主要结构类似。所以下面操作各自组装请求报文
     */
    @Override
    public DraftBillOpRequestBody getReceivableOpRequest() {
        // The body's batch id is the first bill's batchseqid. It is also the fallback detail
        // business number for every bill that has none.
        DraftBillOpRequestBody body = new DraftBillOpRequestBody();
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        List<DraftRecBillNoteDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DraftRecBillNoteDetail detail = new DraftRecBillNoteDetail();
            String noteStatus = bill.getString("notestatus");
            String subRange = bill.getString("subrange");
            // Whether the bill is treated as a new-system draft depends on its note status and
            // sub-range. This choice decides which block below fills the range and status fields.
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, subRange);
            detail.setIsNewECDS(isNewECDS);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                // Only bills flagged as packaged (grdbag) send a real range start, end and
                // sub-range. Other bills send "0" for each of them.
                detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
                detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
                detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
                detail.setSubRange(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeToYQ(subRange) : "0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setInterest(bill.getString("interest"));
                detail.setSettleWay(bill.getString("settleway"));
                detail.setClearType(bill.getString("cleartype"));
                detail.setNoteStatus(bill.getString("notestatus"));
            } else {
                // Old-system bills send the bank value mapped from the ticket status. That value
                // is null when the status is unknown or maps to several comma-separated values.
                detail.setNoteStatus(getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            String ticketStatus = bill.getString("ticketstatus");
            // For sign-in and sign-in-reject, a non-empty ticket status is resolved to its sign
            // code by name. Otherwise the operation code stored on the bill is sent unchanged.
            if (OP_SING_IN.contains(op.replace("_", ""))) {
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setOperationCode(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                } else {
                    detail.setOperationCode(bill.getString("operationcode"));
                }
            } else if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(op.replace("_", ""))) {
                // For cancellation, the operation code comes from the bill's original trade type,
                // not from the current operation.
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(bill.getString("tradetype")).getCode());
                if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)){
                    if (subRange.length() > 1) {
                        BigDecimal locAmt = bill.getBigDecimal("locamt");
                        BigDecimal amount = bill.getBigDecimal("amount"); // 基准金额
                        // Narrows the range only for a partial split, where the converted amount
                        // is positive and differs from the base amount. Each range unit is one
                        // cent. For example, sub-range "1-10000" with locamt 50.00 gives end 1 +
                        // 5000 - 1 = 5000, so "1-5000" is sent. The range start is the text before
                        // the first hyphen.
                        if (locAmt.compareTo(new BigDecimal(0)) > 0 && locAmt.compareTo(amount) != 0) { //拆分折算金额
                            String startFlag = subRange.substring(0, subRange.indexOf("-"));
                            // stripTrailingZeros with toPlainString drops the scale picked up from
                            // the amount, so 5000.00 is written as "5000".
                            String endFlag = new BigDecimal(startFlag).add(locAmt.multiply(new BigDecimal(100))).subtract(new BigDecimal(1)).stripTrailingZeros().toPlainString();
                            String subEleBill = startFlag + "-" + endFlag; // 拆分出来的票据范围
                            detail.setSubRange(EleDraftHelper.tranSubRangeToYQ(subEleBill));
                            detail.setStartNo(EleDraftHelper.tranSubRangeStartNo(subEleBill));
                            detail.setEndNo(EleDraftHelper.tranSubRangeEndNo(subEleBill));
                        }
                    }
                }
            } else if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""))) {
                // Discount always sends operation code RM00 and settle way ST01. The contract
                // number falls back to today's date as yyyyMMdd.
                detail.setOperationCode("RM00");
                //合同号为空时，使用当天日期
                detail.setContractNo(StringUtils.isEmpty(bill.getString("tradecontractno")) ? DateUtils.formatString(new Date(), "yyyyMMdd") : bill.getString("tradecontractno"));
                // For discount, an auto-accept flag of true is sent as "0" and false as "1".
                detail.setAutoAccept(bill.getBoolean("autoaccept") ? "0" : "1");
                detail.setSettleWay("ST01");
            } else if (ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_", ""))) {
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(op.replace("_", "")).getCode());
                //已过到期日时，操作码改为21
                boolean isOverDue = new Date().compareTo(bill.getDate("exchangebillexpiredate")) > 0;
                if (isOverDue) {
                    detail.setOperationCode("21");
                }
            } else if (ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_", ""))) {
                detail.setReserved2(bill.getString("pledgeetype"));
                detail.setReserved3(bill.getString("othercode"));
                detail.setReserveds(bill.getString("oppaccname"));
            }
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno")) ? batchSeqId : bill.getString("detailbizno"));
            // This branch tests the bill's trade type, not the current operation. Discount and
            // presentment bills take acceptor details from the linked acceptor account, while
            // others use the acceptor text fields on the bill.
            if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype"))
                    || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))) {
                DynamicObject promiseAccount = bill.getDynamicObject("promiseracc");
                detail.setAcceptorAccNo(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("bankaccountnumber"));
                detail.setAcceptorAccName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("acctname"));
                if (!ObjectUtils.isEmpty(promiseAccount)) {
                    // Loads the financial institution record for the acceptor account's bank. It
                    // supplies the CNAPS union number, address, country, province and city, each
                    // blank if the record is missing.
                    DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingle(promiseAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    detail.setAcceptorCnapsCode(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("union_number"));
                    detail.setAcceptorBankName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getDynamicObject("bank").getString("name"));
                    detail.setAcceptorBankAddr(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("address"));
                    detail.setAcceptorCountry(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("country").getString("name"));
                    detail.setAcceptorProvince(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("province").getString("name"));
                    detail.setAcceptorCity(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("city").getString("name"));
                }
                // For the discount operation, a non-empty promiseorgno replaces the acceptor city
                // value set just above.
                if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", "")) && StringUtils.isNotEmpty(bill.getString("promiseorgno"))){
                    detail.setAcceptorCity(bill.getString("promiseorgno"));
                }
            } else {
                detail.setAcceptorAccNo(bill.getString("promiseracctext"));
                detail.setAcceptorAccName(bill.getString("promisertext"));
                detail.setAcceptorCnapsCode(bill.getString("promiserbankno"));
                detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            }
            detail.setOppAccNo(bill.getString("oppaccno"));
            detail.setOppAccName(bill.getString("oppaccname"));
            detail.setOppCnapsCode(bill.getString("oppcnapscode"));
            // For sign-in and sign-in-reject, the counterparty CNAPS code is replaced with the
            // applicant bank number text.
            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op.replace("_", ""))
                    || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_", ""))) {
                detail.setOppCnapsCode(bill.getString("applicantbanknotext"));
            }
            detail.setOppBankName(bill.getString("oppbankname"));
            detail.setOppBankAddr(bill.getString("oppbankaddr"));
            detail.setOppCountry(bill.getString("oppcountry"));
            detail.setOppProvince(bill.getString("oppprovince"));
            detail.setOppCity(bill.getString("oppcity"));
            //对手金额，取折算金额，若折算金额为0，则取基准金额
            BigDecimal draftAmount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);//基准金额，必填
            BigDecimal amount = bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP);//折算金额
            boolean isAmountEmpty = amount == null || amount.compareTo(new BigDecimal("0.00")) == 0;
            // The counterparty amount is the converted amount unless it equals 0.00, in which case
            // the base amount is used. For example, amount 100.5 with locamt 0 sends "100.50" for
            // both fields.
            detail.setOppAmount(isAmountEmpty ? draftAmount.toString() : amount.toString());
            detail.setDraftAmount(draftAmount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";//EM00 可转让，EM01 不可转让
            detail.setTransferFlag(transfer);
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDesc(bill.getString("explain"));
            // Sign-in reject sends the remark as the description instead of the explain text.
            if (ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_", ""))) {
                detail.setDesc(bill.getString("remark"));
            }
            //贴现率
            BigDecimal discountRate = bill.getBigDecimal("discountrate");
            // Zero is sent as "0". Any other rate is rounded half-down to four decimals, so 2.5
            // becomes "2.5000".
            detail.setDisCountRate(discountRate.compareTo(BigDecimal.ZERO) == 0 ? "0" : discountRate.setScale(4, RoundingMode.HALF_DOWN).toString());
            // As with the acceptor fields, this tests the bill's trade type. Discount and
            // presentment bills send their own other-info, while others use the text defined on
            // the operation enum, looked up by the raw operation.
            if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype"))
                    || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))) {
                detail.setOtherInfo(bill.getString("otherinfo"));
            } else {
                detail.setOtherInfo(ElcDraftBillOpEnum.getBySub(op).getOtherInfo());
            }
            detail.setDiscountType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            detail.setDiscountRate(bill.getString("increaserate"));
            // Both discount account fields come from the first bill, not the current one, through
            // the header getters.
            detail.setDiscountAccNo(getAcctNo());
            detail.setDiscountAccName(getAcctName());
            detail.setRegisterName(bill.getString("issueticketertext"));
            detail.setRegisterAcno(bill.getString("issueticketacctext"));
            detail.setRegisterBankName(bill.getString("issueticketbanktext"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            // A missing business date is booked as today in yyyyMMdd form.
            detail.setBookingDate(DateUtils.formatString(bill.getDate("bizdate") == null ? new Date() : bill.getDate("bizdate"), "yyyyMMdd"));

            logger.info("票据号码 = {},票据id = {},业务日期 = {}", bill.get("billno"), bill.get("id"), bill.getDate("bizdate"));
            detail.setDiscountAmount(bill.getString("actdiscountamount"));
            // String.valueOf turns a null discount days value into the text "null".
            detail.setAddDate(String.valueOf(bill.get("discountdays")));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            // For new-system bills in discount, presentment, endorsement or pledge, an empty
            // settle way defaults to ST01 and an empty clear type to CT01. This overrides the
            // values copied earlier for new-system bills.
            boolean isAllowSetSettleWay = EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS) && (
                    ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""))
                            || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_", ""))
                            || ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(op.replace("_", ""))
                            || ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_", ""))
            );
            if (isAllowSetSettleWay) {
                detail.setSettleWay(EmptyUtil.isEmpty(bill.getString("settleway")) ? "ST01" : bill.getString("settleway"));
                detail.setClearType(EmptyUtil.isEmpty(bill.getString("cleartype")) ? "CT01" : bill.getString("cleartype"));
            }
            boolean isDiscountFlag = ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""));
            // Invoice type, number, code, check number, amount and date are sent only for
            // discount. A missing invoice date becomes an empty string.
            if (isDiscountFlag) {
                detail.setInvcType(bill.getString("invctype"));
                detail.setInvcNo(bill.getString("invcno"));
                detail.setInvcCode(bill.getString("invccode"));
                detail.setInvcChkNo(bill.getString("invcchkno"));
                detail.setInvcAmt(bill.getString("invcamt"));
                Date invcDate = bill.getDate("invcdate");
                String invcDateStr = EmptyUtil.isEmpty(invcDate)?"":DateUtils.formatString(invcDate, "yyyyMMdd");
                detail.setInvcDate(invcDateStr);
            }
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // Sums the counterparty amounts already written as strings, giving the batch total. For
        // example, "100.50" and "200.00" give 300.50. An empty batch gives "0.00".
        BigDecimal totalAmount = detailList.stream().map(DraftRecBillNoteDetail::getOppAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    /**
     * 功能描述 票据操作op-应付
     * @return 请求Body
     * @note 各接口请求报文body结构有差异，但主要结构类似。所以下面操作各自组装请求报文
     */
    @Override
    public DraftPayBillOpRequestBody getPayableOpRequest() {
        // Like the receivable body, the batch id comes from the first bill and is reused as the
        // fallback detail business number.
        DraftPayBillOpRequestBody body = new DraftPayBillOpRequestBody();
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        List<DraftPayBillNoteDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DraftPayBillNoteDetail detail = new DraftPayBillNoteDetail();
            String noteStatus = bill.getString("notestatus");
            String subRange = bill.getString("subrange");
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, subRange);
            detail.setIsNewECDS(isNewECDS);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
                detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
                detail.setSubRange(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeToYQ(subRange) : "0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setDraftAmount(bill.getString("amount"));
                // New-system note status "preregister" is sent as "999999" and "registering" as an
                // empty string. Any other status is passed through as is.
                detail.setNoteStatus("preregister".equals(bill.getString("notestatus")) ? "999999" : "registering".equals(bill.getString("notestatus")) ? "" : bill.getString("notestatus"));
            } else {
                detail.setNoteStatus(getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            // Unlike the receivable body, the packaged flag is sent for old-system bills as well.
            detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
            String ticketStatus = bill.getString("ticketstatus");

            // A transaction type is set only for remittance revocation and remittance
            // cancellation. It comes from the ticket status by name, or from the stored operation
            // code when the status is empty.
            if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_", ""))
                    || ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(op.replace("_", ""))) {
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setTranType(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                }else {
                    detail.setTranType(bill.getString("operationcode"));
                }
            }
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno")) ? batchSeqId : bill.getString("detailbizno"));
            detail.setAcceptorAccNo(bill.getString("promiseracctext"));
            detail.setAcceptorAccName(bill.getString("promisertext"));
            detail.setAcceptorBankCnaps(bill.getString("promiserbankno"));
            detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            detail.setAcceptorOrg(bill.getString("promiseorgno"));
            // 出票人账号
            String issueTicketAcc = bill.getString("issueticketacctext");
            detail.setDrawerAccNo(issueTicketAcc);
            // 查询取出对应的出票人账户名称
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("am_accountbank", "id,acctname,name",
                    new QFilter[]{new QFilter("number", "=", issueTicketAcc)});
            if (drawerAccountBank.length > 0)
                detail.setDrawerAccName(drawerAccountBank[0].getString("acctname"));
            detail.setDrawerCnapsCode(bill.getString("issueticketbankno"));
            detail.setDrawerCnapsName(bill.getString("issueticketbanktext"));

            String collectionAcc = bill.getString("collectionacctext");
            detail.setPayeeAccNo(collectionAcc);
            DynamicObject[] payeeAccountBank = BusinessDataServiceHelper.load("am_accountbank", "id,acctname,name",
                    new QFilter[]{new QFilter("number", "=", collectionAcc)});

            // 非本单位账户时，按供应商、客户的银行信息查找收款人
            DynamicObject[] payeeAccountBank_other = new DynamicObject[]{};
            if (EmptyUtil.isEmpty(payeeAccountBank)) {
                payeeAccountBank_other = BusinessDataServiceHelper
                        .load("bd_supplier",
                                "id,number,name,entry_bank.bankaccount,entry_bank.accountname",
                                new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and("name","=",bill.getString("collectionertext"))});
                if (EmptyUtil.isEmpty(payeeAccountBank_other)) {
                    payeeAccountBank_other = BusinessDataServiceHelper
                            .load("bd_customer",
                                    "id,number,name,entry_bank.bankaccount,entry_bank.accountname",
                                    new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and("name","=",bill.getString("collectionertext"))});
                }
            }
            if (payeeAccountBank.length > 0) {
                detail.setPayeeAccName(payeeAccountBank[0].getString("acctname"));
            } else if (EmptyUtil.isNoEmpty(payeeAccountBank_other)) {
                // The matched partner can have several bank entries, so the entry whose account
                // equals the collection account supplies the name. If none matches, the payee name
                // stays unset.
                DynamicObjectCollection entry_banks = payeeAccountBank_other[0].getDynamicObjectCollection("entry_bank");
                if (EmptyUtil.isNoEmpty(entry_banks)) {
                    for (DynamicObject entry_bank : entry_banks) {
                        String bankaccount = entry_bank.getString("bankaccount");
                        if (StringUtils.isNotEmpty(collectionAcc) && StringUtils.isNotEmpty(bankaccount)
                                && collectionAcc.equals(bankaccount)) {
                            detail.setPayeeAccName(entry_bank.getString("accountname"));
                            break;
                        }
                    }
                }
            }
            else {
                detail.setPayeeAccName(bill.getString("collectionertext"));
            }
            detail.setPayeeCnapsCode(bill.getString("collectionbankno"));
            detail.setPayeeBankName(bill.getString("collectionbanktext"));
            detail.setPayeeBankAddr(bill.getString("acceptorbankaddr"));
            detail.setPayeeCountry(bill.getString("acceptorcountry"));
            detail.setPayeeProvince(bill.getString("acceptorprovince"));
            detail.setPayeeCity(bill.getString("acceptorcity"));
            detail.setPayeeOrg(bill.getString("collectionorgno"));
            // Face amount, required and rounded half-up to two decimals. The batch total below is
            // the sum of these values.
            BigDecimal amount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);//票面金额，必填
            detail.setAmount(amount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";//EM00 可转让，EM01 不可转让
            detail.setTransferFlag(transfer);
            boolean autoAccept = bill.getBoolean("autoaccept");
            // For payable bills, auto-accept and auto-receive are sent as "1" when true and "0"
            // when false.
            detail.setAutoAccept(autoAccept ? "1" : "0");
            boolean autoReceive = bill.getBoolean("autoreceive");
            detail.setAutoReceive(autoReceive ? "1" : "0");
            // The booking date here is the issue date, not the business date used by the
            // receivable body.
            detail.setBookingDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setFlowSerialNo(bill.getString("flowserialno"));
            detail.setDesc(bill.getString("explain"));
            // The attachment id, name and path go into the three reserved fields, and the
            // encryption flag goes into the general reserved field.
            detail.setReserved1(bill.getString("fileid"));
            detail.setReserved2(bill.getString("filename"));
            detail.setReserved3(bill.getString("filepath"));
            detail.setContractNo(bill.getString("tradecontractno"));
            detail.setReserveds(bill.getString("fileencrypt"));

            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));

            detail.setAcpFlg(bill.getString("acpFlg"));
            detail.setAcpFer(bill.getString("acpFer"));
            detail.setBalTyp(bill.getString("balTyp"));
            detail.setBalEac(bill.getString("balEac"));
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // The total is the sum of the detail amount strings, rounded to two decimals. An empty
        // batch gives "0.00".
        BigDecimal totalAmount = detailList.stream().map(DraftPayBillNoteDetail::getAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }


    /**
     * 功能描述 票据贴现率计算
     * @return 请求Body
     * @note 各接口请求报文body结构有差异，但主要结构类似。所以下面操作各自组装请求报文
     */
    @Override
    public DraftBillDiscountCalRequestBody getDiscountCalRequest() {
        DraftBillDiscountCalRequestBody body = new DraftBillDiscountCalRequestBody();
        // Each call generates a new serial number instead of reusing the bills' batchseqid.
        String batchSeqId = BeServiceHelper.generateSerialNumber();
        body.setBatchSeqId(batchSeqId);
        // 设置批量条数
        body.setTotalCount(bills.size());
        // 电票信息状态 取第一条默认为当前批量请求的电票状态
        String noteStatus = bills.get(0).getString("notestatus");
        // 电票是否真电票
        String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, "");
        body.setIsNewECDS(isNewECDS);
        List<EleBillDiscountCalDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(bill.getString("billno"));
            // The converted amount, rounded half-up to two decimals, is sent as the amount to
            // discount. The discount amount is left empty for the bank to fill.
            detail.setAmount(bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP).toString());
            detail.setDraftType(bill.getString("drafttype"));
            detail.setCurrency(bill.getDynamicObject("currency").getString("number"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDiscountAmount("");
            detail.setPayRateType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            String subRange = bill.getString("subrange");
            // Packaged bills send their range start and end. Others send "0" for both.
            detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
            detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
            detail.setIntDaysAdjust(bill.getString("discountdays"));
            detail.setIntDays(bill.getString("adddate"));
            // The rate is rounded half-up to two decimals here, while the receivable body uses
            // four decimals rounded half-down.
            detail.setDiscountRate(bill.getBigDecimal("discountrate").setScale(2, RoundingMode.HALF_UP).toString());

            // The payee CNAPS code is the union number of the financial institution behind the
            // acceptor account's bank. It is empty when there is no acceptor account.
            if (bill.getDynamicObject("promiseracc") != null) {
                long bankId = bill.getDynamicObject("promiseracc").getDynamicObject("bank").getLong("id");
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                detail.setPayeeCnapsCode(bank.getString("union_number"));
            } else {
                detail.setPayeeCnapsCode("");
            }
            detailList.add(detail);
        }
        body.setTotalCount(bills.size());
        body.setDetails(detailList);
        return body;
    }

    /**
     * 功能描述 撤票时，如果票据状态为已承兑、已保证或已出票，请求op为撤票，其它情况为原op
     */
    @Override
    public String getSubBizTypeOp() {
        // The first bill's ticket status stands for the whole batch.
        String ticketStatus = bills.get(0).getString("ticketstatus");
        logger.info("请求银企报文操作op = {},op对应的票据状态ticketStatus = {}",op,ticketStatus);
        // Remittance revocation becomes the cancellation sub-business type when that status is
        // acceptance, ensure or invoice. Any other operation or status returns the stored
        // operation unchanged.
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_", "")) && (
                ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue())
            || ticketStatus.equals(EleDraftBillStatusEnum.ENSURE.getValue())
            || ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue()))){
            return ElcDraftBillOpEnum.REMITCANCLE.getSubBizType();
        }
        return op;
    }

    /**
     * 功能描述 从电票枚举中获取报文值
     */
    private String getEbNoteStatusVal(String ticketStatus){
        // Maps a ticket status to its bank value. It returns null when the status is unknown, has
        // no bank value, or has a bank value listing several comma-separated codes.
        EleDraftBillStatusEnum noteStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
        if (noteStatusEnum != null){
            String ebValStr = noteStatusEnum.getEbValueState();
            if (ebValStr != null && !ebValStr.contains(",")){
                return ebValStr;
            }
        }
        return null;
    }

    /**
     * 金额必须保留俩位小数
     * @param amount 金额
     * @return 转换后的字符串
     */
    private String transAmount(BigDecimal amount) {
        // A null amount stays null. Otherwise the amount is rounded half-up to two decimals, so
        // 12.345 becomes "12.35".
        if (amount == null) {
            return null;
        }
        return amount.setScale(2, RoundingMode.HALF_UP).toString();
    }
}
