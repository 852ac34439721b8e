/*
 * Runs the submit step for payable draft bills and keeps the referenced draft, credit limits and
 * source payment bills in step with it. process fills the capital amount and the draft number,
 * fills the referenced draft, and marks due sight promissory bills from CAS as paid off and
 * audited. For each bill with a credit limit it occupies the limit once and then confirms it
 * remotely. afterProcess then writes back to the source CAS payment bill, pushes receipt for the
 * recorded sight bills and confirms guarantee use. handlerException cancels credit limits, relying
 * on the isRpcSuccess and sightDraftIds fields that process fills for the later phases.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应付提交单据状态服务类
 * 
 */
public class PayableBillSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillSubmitService.class);

    /**
     * Becomes true once any bill's credit confirmation succeeds in process and is never set back
     * to false here, so handlerException knows there may be confirmed limits to cancel.
     */
    private boolean isRpcSuccess;
    /**
     * Primary keys of bills that process marked as paid off; afterProcess checks membership to
     * decide which bills get the automatic receive push.
     */
    private Set<Long> sightDraftIds = new HashSet<>(10);


    @Override
    public List<String> getSelector() {
        // Properties the framework must load on each entity before process runs; the later phases
        // read these fields from the same entities.
        List<String> sic = new ArrayList<>(20);
        sic.add("creditlimit");
        sic.add("basedraftbillno");
        sic.add("draftbillno");
        sic.add("amount");
        sic.add("supperbillamount"); //大写金额
        sic.add("billno");
        sic.add("sourcebillid");
        sic.add("draftbilltype");
        sic.add("source");
        sic.add("issuedate");
        sic.add("receiver");//收款人
        sic.add("bizdate");
        sic.add("draftbillstatus");
        sic.add("billstatus");
        sic.add("company");
        sic.add("payeetype");//收款人账户类型
        sic.add("subbillrange");//子票据总数量
        sic.add("billidentitycode");//子票据票据识别码
        sic.add("originalsubbillamount");//各票据的子票据总金额
        sic.add("originalsubbillrang");//各票据的子票据范围集合
        sic.add("availableamount");//可贴现额
        sic.add("lockedamount");//锁定金额
        sic.add("usedamount");//已用金额
        sic.add("accepterfinorg");
        sic.add("creditlimitorg");
        sic.add("creditlimitcompany");
        sic.add("issplit");
        sic.add("subbillstartflag");
        sic.add("subbillendflag");
        sic.add("issuedate");
        sic.add("innercreditlimit");
        sic.add("suretymoney"); // 保证金金额
        return sic;
    }

    /**
     * @Description 提交检验
     * 
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("is start to do process");
        CdmBizResource cdmBizResource = new CdmBizResource();
        // Message template with two placeholders, filled with the draft number and the error text
        // that the fill call returned for that draft.
        String cdmBizResourceTipSubmitCheck = cdmBizResource.getTipSumbtiCheck();
        for (DynamicObject data : dataEntities) {
            BigDecimal billamount = data.getBigDecimal("supperbillamount");
            BigDecimal amount = data.getBigDecimal("amount");
            // An empty capital amount falls back to the numeric amount, so both fields hold the
            // same value after submit.
            if(EmptyUtil.isEmpty(billamount)){
                data.set("supperbillamount", amount);
            }
            Object billNo = data.get("basedraftbillno");
            // The fill and sight-payoff steps only apply when the bill references an existing base
            // draft.
            if (!EmptyUtil.isEmpty(billNo)) {
                //更新票据状态、被背书人、背书日期
                data.set("draftbillno", ((DynamicObject) billNo).get("billno"));
                Long id = data.getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(((DynamicObject)billNo).getLong("id"));
                // The result maps draft ids to error messages, and an empty map means the fill
                // succeeded. Any entry aborts the whole submit by throwing, using the message
                // stored for this draft's id.
                Map<Long, String> resultMsg = ChequeHelper.updateCheques4Fill(ids, id, "cdm_payablebill",
                        data.getString("billno"), data.getBigDecimal("amount"));
                if (resultMsg.size()>0){
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[] { String.format(cdmBizResourceTipSubmitCheck, data.getString("draftbillno"), resultMsg.get(((DynamicObject) billNo).getLong("id"))) });
                }
                //来源是签发单据的即期，需要自动触发兑付
                if(isFromCasPromissory(data)){
                    Date issueDate = data.getDate("issuedate");
                    // Both sides are compared at day level. For example, a draft issued at 15:00
                    // yesterday truncates to midnight yesterday, today is later, so it is marked
                    // paid off. An issue date of tomorrow leaves the status unchanged.
                    if(DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate))>=0){
                        data.set("draftbillstatus", DraftBillStatusEnum.PAYOFFED.getValue());
                        data.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        // Stored so that afterProcess, which receives the same bills, can trigger
                        // the receive operation only for these.
                        sightDraftIds.add((Long)data.getPkValue());
                    }
                }
            }
            // These two helpers run for every bill, whether or not a base draft was referenced.
            DraftHelper.setBillCodeinfo(data);
            DraftHelper.setSubBillInfo(data);
            if(EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))){
                //调用额度占用。
                logger.info("start to do cfm" );
                Long id = data.getLong("id");
                DynamicObject creditLimit = data.getDynamicObject("creditlimit");
                if (EmptyUtil.isNoEmpty(creditLimit)){
                    // 查询是否已存在同单据同额度的占用记录
                    QFilter filterSourceId = new QFilter("sourcebillid", "=", id);
                    QFilter filterCreditLimit = new QFilter("creditlimit", "=", creditLimit.getLong("id"));
                    boolean isExist = TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{filterSourceId,filterCreditLimit});
                    logger.info("cfm isExist ?" + isExist );

                    if (!isExist) {
                        CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                        // Marks the use as a direct occupation rather than a pre-occupation before
                        // the limit number and id are attached.
                        useBean.setPreOccupy(false);
                        useBean.setCreditLimitNo(creditLimit.getString("number"));
                        useBean.setCreditLimitId(creditLimit.getLong("id"));
                        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    }
                    logger.info("do cfm end" );
                    // Non-null only for bills whose source is "apply"; otherwise the confirmation
                    // gets a null source bill.
                    DynamicObject srcdate = findSrcdate(data);
                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, srcdate, false, data.getDate("issuedate")); //调用额度远程服务器
                    // The flag is OR-accumulated across bills. If the first bill confirms and the
                    // second fails, it stays true, and handlerException then cancels limits for
                    // every bill in the array that has a credit limit.
                    isRpcSuccess = isRpcSuccess || creditLimitInfo.isSuccess();
                    if (!creditLimitInfo.isSuccess()) {
                        // 设置调用是否成功标识
                        this.operationResult.setSuccess(Boolean.FALSE);
                        throw new TmcBizException(TmcErrorCode.COMMON, new String[] { creditLimitInfo.getMessage() });
                    }
                }
            }
        }
    }

    /**
     * @Description 是否满足来源为CAS签发，且流程为票据签发单据的即期
     * @Param [data]
     **/
    private boolean isFromCasPromissory(DynamicObject data) {
        // All three conditions must hold: a non-empty source bill id, a source equal to the CAS
        // value, and a draft bill type that DraftHelper treats as promissory.
        if(!EmptyUtil.isEmpty(data.getString("sourcebillid")) &&
                SourceEnum.CAS.getValue().equals(data.getString("source"))){
            DynamicObject billtypeObj = data.getDynamicObject("draftbilltype");
            if(DraftHelper.isPromissory(billtypeObj)){
                return true;
            }
        }
        return false;
    }

    /**
     * @Description 提交单据状态到CAS
     * 
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject data : dataEntities) {
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The write-back parameter is read per bill for that bill's company, so bills of
            // different companies in one batch may take different branches.
            boolean isSucWriteBack = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", data.getLong("company.id"), "issucwriteback");
            logger.info("isSucWriteBack is:" + isSucWriteBack);
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid"))) {
                // With write-back on success turned off, the source payment bill is paid directly;
                // otherwise only the drafting status is written to it.
                if (!isSucWriteBack) {
                    Date issuedate = data.getDate("issuedate");
                    // A missing issue date falls back to the business date, which becomes the
                    // finish date of the payment.
                    if (EmptyUtil.isEmpty(issuedate)) {
                        issuedate = data.getDate("bizdate");
                    }
                    // The bill's own id, not its draft number, is passed as the draftbillno
                    // argument.
                    this.genPurPay(data.getString("sourcebillid"),data.getString("id"), issuedate);
                } else {
                    CasWriteBackHelper.writePayStatus(data.getString("sourcebillid"), PayBillStatusEnum.DRAFTING.getValue());
                }
            }

            //即期的情况下，计划收入。需要调用接收服务。
            if(sightDraftIds.size() > 0 && sightDraftIds.contains((Long)data.getPkValue())) {
                // 查询收款单中付款方，付款方为当前银行的，发起上推之间进行审核上推收款单
                Object companyId = PayableBillHelp.getCompanyIdByRec(data);
                if (EmptyUtil.isNoEmpty(companyId)){
                    //查询参数
                    //判断当前组织是否银行组织，并且组织下存在企业资金池的情况下，才能签收

                    boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long)companyId, "isreceiveoppnote");
                    // Returns the organization only when its fisbankroll flag is "1"; an empty
                    // result means the company is not a fund-pool organization, and the bill is
                    // skipped.
                    DynamicObject[] bankrollDy = BusinessDataServiceHelper.load("bos_org",
                            "id,fisbankroll", new QFilter[]{
                                    new QFilter("id", "=", companyId), new QFilter("fisbankroll", "=", "1")
                            });
                    logger.info("companyId" + companyId + "is isbankroll?" + EmptyUtil.isNoEmpty(bankrollDy));
                    if (!EmptyUtil.isNoEmpty(bankrollDy)) {
                        continue;
                    }
                    // The push runs only when the company is a fund-pool organization and its cdm
                    // parameter isreceiveoppnote is on.
                    if(isReceiveOppNote){
                        //自动触发接收的服务调用。
                        TmcOperateServiceHelper.execOperate("pushrece", "cdm_payablebill", new DynamicObject[]{data},
                                OperateOption.create());
                    }


                }
            }
        }

        //保函预占、预占释放、预占使用的确认处理
        logger.info("start to do confirmGuaranteeUse" );
        // Runs once for the whole array after the loop; the continue above skips only the rest of
        // a single bill's iteration, never this step.
        GuaranteeUseHelper.confirmGuaranteeUse(dataEntities);

    }


    /**
     * Returns null unless source is "apply". Otherwise it loads the manual apply bill that has an
     * entry whose id equals this bill's sourcebillid and whose entry credit amount is positive;
     * callers check the result for null.
     */
    private DynamicObject findSrcdate(DynamicObject data) {
        String source = data.getString("source");
        if (!"apply".equals(source)){
            return null;
        }

        long sourcebillid = data.getLong("sourcebillid");
        QFilter qFilter = new QFilter("entryentity.id", "=", sourcebillid);
        QFilter qFilterCriedamount = new QFilter("entryentity.entry_amountofcredit", ">", 0);
        DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("cdm_payablebill_ap_manual",
                new QFilter[] { qFilter, qFilterCriedamount });
        return srcbill;
    }

    /**
     * @Description 获取单据得额度使用信息
     * 
     */
    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill){
        // Assembles the credit-use request. The financial organization depends on the settlement
        // type, the credit type falls back to the comprehensive type, and the amounts come from
        // creditamount.
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());
        DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");

        if(EmptyUtil.isNoEmpty(draftbilltype)) {
            String settlementType = draftbilltype.getString("settlementtype");
            // Bank settlement takes the lender from creditlimitorg as a financial institution.
            // Business settlement takes it from creditlimitcompany as an internal organization
            // when the limit is internal, or else from the drawer account's bank. Any other
            // settlement type sets no financial organization.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)){
                // 设置放款金融机构
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)){
                boolean innerCreditLimit = bill.getBoolean("innercreditlimit");
                if (innerCreditLimit){
                    DynamicObject creditLimitCompany = bill.getDynamicObject("creditlimitcompany");
                    useBean.setFinOrgId(creditLimitCompany.getLong("id"));
                    useBean.setCreditFinType("bos_org");
                }else {
                    // 不是内部额度，取出票人开户银行
                    DynamicObject drawerAccount = bill.getDynamicObject("draweraccount");


                    if (EmptyUtil.isEmpty(drawerAccount)) {
                        // A non-internal business-settlement bill cannot be submitted without a
                        // drawer account, because the lender bank comes from it.
                        throw new KDBizException(String.format(ResManager.loadKDString("%s请先填写出票人开户银行。", "PayableBillSubmitService_1", "tmc-cdm-business", new Object[0]),
                               bill.getString("billno")));
                    }
                    long bankId = drawerAccount.getDynamicObject("bank").getLong("id");

                    useBean.setFinOrgId(bankId);
                    useBean.setCreditFinType("bd_finorginfo");
                }
            }

            // 设置额度类型
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            } else {
                // 综合授信
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype",
                        "iscomprehensive",
                        new QFilter[]{
                                new QFilter("iscomprehensive", "=", "1")
                        });
                useBean.setCreditTypeId((Long) creditType.getPkValue());
            }

            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        BigDecimal creditRatio = getCreditRatio(bill);
        useBean.setCreditRatio(creditRatio);
        // Both the maximum and the business amount are the bill's creditamount, and the validity
        // runs from issue date to draft expiry date.
        useBean.setMaxAmt(bill.getBigDecimal("creditamount"));
        useBean.setStartDate(bill.getDate("issuedate"));
        useBean.setEndDate(bill.getDate("draftbillexpiredate"));
        useBean.setBizAmt(bill.getBigDecimal("creditamount"));
        // When an apply source bill is found, it is recorded as the source of the credit use.
        DynamicObject srcdate = findSrcdate(bill);
        if (null!=srcdate) {
            logger.info("srcdate is not null");
            useBean.setSourceBillId(srcdate.getLong("id"));
            useBean.setSourceType(srcdate.getDataEntityType().getName());
        }

        return useBean;
    }


    /**
     * 获取占用比例
     */
    private BigDecimal getCreditRatio(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();


        // An existing credit-use record for this bill keeps its stored ratio; with none found, the
        // ratio defaults to Constants.ONE_HUNDRED.
        DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long) bill.getPkValue(), entityName);
        if (creditUseBill != null) {
            return creditUseBill.getBigDecimal("creditratio");
        }
        return Constants.ONE_HUNDRED;
    }

    public void genPurPay(String sourceBillId,String draftbillno, Date issuedate) {
        // The pay operation runs in its own new transaction, separate from the submit's
        // transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (payBills.length > 0){
                List<Long> ids = new ArrayList<>(payBills.length);

                for (DynamicObject payBill : payBills) {
                    // Payment bills already in the paid status are left out, so a repeated submit
                    // does not pay them again; if none remain, no operation runs.
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(payBill.getLong("id"));
                    }
                }
                if (!ids.isEmpty()){
                    logger.info("=======调用付款单付款操作请求参数：draftbillno:{}, issuedate:{}",draftbillno, issuedate);
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("draftbillno", (String)draftbillno);
                    // The finish date is passed as a day-only yyyy-MM-dd string, so any time part
                    // of the issue or business date is dropped.
                    create.setVariableValue("bizFinishDate", DateUtils.formatString(issuedate, "yyyy-MM-dd"));
                    TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                }
            }
        }
    }

    /**
     * 异常时，取消额度占用
     * 
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // Cancellation is attempted only when process confirmed at least one limit. A failure
        // before any confirmation has nothing to undo.
        if(isRpcSuccess) {
            try {
                for (DynamicObject data : dataEntities) {
                    if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                        DynamicObject srcdate = findSrcdate(data);
                        // Cancels the limit for each bill that has one, looking up its apply
                        // source bill in the same way as the confirmation did.
                        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(data, srcdate, false);
                        if (!creditLimitInfo.isSuccess()) {
                            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                        }
                    }
                }
            } catch (Exception e) {
                // Any cancellation error is logged and then rethrown, so the caller still sees the
                // failure.
                logger.error("handlerException异常。", e);
                throw e;
            }
        }
    }
}
