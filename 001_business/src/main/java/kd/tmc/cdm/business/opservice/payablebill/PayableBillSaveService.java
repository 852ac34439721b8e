package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description : 应付票据保存
 */
public class PayableBillSaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillSaveService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList(20);
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("draftbillno");
        sic.add("issuedate");
        sic.add("bizdate");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("creditlimit");
        sic.add("creditamount");
        sic.add("id");
        sic.add("company");
        sic.add("currency");
        sic.add("draftbilltype");
        sic.add("draweraccount");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        sic.add("subbillrange");
        sic.add("billidentitycode");
        sic.add("originalsubbillamount");
        //子票区间
        sic.add("originalsubbillrang");
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        sic.add("issplit");
        sic.add("subbillstartflag");
        sic.add("subbillendflag");
        sic.add("source");
        sic.add("relatedelcbillid");
        return sic;
    }

    /**
     * For each bill, fills defaults before saving. An empty supperbillamount takes the bill
     * amount. An empty creditamount takes the amount, but only when a credit limit is chosen. A
     * chosen base draft copies its number into draftbillno and has its cheque checked and filled.
     * The drawer bank fields, bill code and sub-bill attributes are then set from helpers.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            Object billNo = data.get("basedraftbillno");
            BigDecimal billamount = data.getBigDecimal("supperbillamount");
            BigDecimal amount = data.getBigDecimal("amount");
            // For example, a bill with amount 5000 and no supperbillamount is saved with 5000 in
            // both fields.
            if (EmptyUtil.isEmpty(billamount)) {
                data.set("supperbillamount", amount);
            }

            // 占用金额为0时，取票据金额
            DynamicObject creditLimit = data.getDynamicObject("creditlimit");
            // Without a credit limit, creditamount stays exactly as entered, even when it is
            // empty.
            if (EmptyUtil.isNoEmpty(creditLimit)) {
                BigDecimal creditAmount = data.getBigDecimal("creditamount");
                if (EmptyUtil.isEmpty(creditAmount)) {
                    data.set("creditamount", data.getBigDecimal("amount"));
                }
            }
            // basedraftbillno holds a referenced object, so it is cast to read its billno and id.
            if (!EmptyUtil.isEmpty(billNo)) {
                data.set("draftbillno", ((DynamicObject) billNo).get("billno"));
                // The helpers take a list, so the single referenced id is wrapped in one.
                List<Long> ids = new ArrayList();
                ids.add(((DynamicObject) billNo).getLong("id"));
                // checkCheque runs before updateCheques4Fill, so the referenced cheque is checked
                // against this bill's id before it is filled with this bill's entity name, billno
                // and amount.
                ChequeHelper.checkCheque(ids, data.getLong("id"));
                ChequeHelper.updateCheques4Fill(ids, data.getLong("id"), "cdm_payablebill", data.getString("billno"), data.getBigDecimal("amount"));
            }

            //设置出票人开户行和银行支付行号
            setDrawerBankNameAndNo(data);

            //开票登记保存时设置 推码号码，子票属性
            DraftHelper.setBillCodeinfo(data);
            DraftHelper.setSubBillInfo(data);
        }
    }

    /**
     * 出票单位开户银行/银行支行 、银行支付行号 默认设置
     * 优先取账户维护中的票据开户行信息，没有时取出票账户开户银行的信息
     */
    private void setDrawerBankNameAndNo(DynamicObject data) {
        // Without a drawer account, neither drawerbankname nor drawerbankno is changed.
        DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
        if(!EmptyUtil.isEmpty(drawerAccount)){
            // Matches account maintenance records by the drawer account's bank account number.
            // Only the first match is read below.
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname", new QFilter[]{new QFilter("account.bankaccountnumber", "=", drawerAccount.getString("bankaccountnumber"))});
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                accountmaintenances[0].getDynamicObject("billbank");
                // drawerbankname is set only when billbank is present. drawerbankno is still
                // overwritten from billbankname, whatever that holds.
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    data.set("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }
                data.set("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableBillSaveService accountmaintenances not empty,billbank is ："+accountmaintenances[0].getDynamicObject("billbank")+",billbankname is :"+accountmaintenances[0].getString("billbankname"));
            } else {
                // The fallback path runs only when the account has a bank. Otherwise both bank
                // fields keep their current values.
                if (!EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    data.set("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                    // With no bebank on the financial org record, its own union_number is used.
                    // Otherwise the bebank record's union_number is used, and when that is empty,
                    // the bebank number is used.
                    if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                        data.set("drawerbankno", finOrgInfoDO.getString("union_number"));
                    } else {
                        DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                        String union_number = beBank.getString("union_number");
                        if(EmptyUtil.isEmpty(union_number)){
                            data.set("drawerbankno", beBank.getString("number"));
                        } else {
                            data.set("drawerbankno", union_number);
                        }
                    }
                    logger.info("PayableBillSaveService accountmaintenances is empty");
                }
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The parent's afterProcess runs before any write-back or payment for the batch.
        super.afterProcess(dataEntities);
        for (DynamicObject data : dataEntities) {
            // The app id is looked up again on every pass of the loop.
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The issucwriteback parameter is read per bill's company. Bills of different
            // companies in one batch can therefore take different branches.
            boolean isSucWriteBack = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", data.getLong("company.id"), "issucwriteback");
            // Bills without a source payment bill skip both the payment and the status write-back.
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid"))) {
                if (!isSucWriteBack) {
                    Date issuedate = data.getDate("issuedate");
                    // An empty issue date falls back to the business date. That date becomes the
                    // payment finish date in genPurPay.
                    if (EmptyUtil.isEmpty(issuedate))
                        issuedate = data.getDate("bizdate");
                    // The second argument is this bill's id. genPurPay passes it to the pay
                    // operation as the draftbillno variable.
                    this.genPurPay(data.getString("sourcebillid"), data.getString("id"), issuedate);
                } else {
                    // With write-back on, the source payment bill is only marked as drafting and
                    // is not paid here.
                    CasWriteBackHelper.writePayStatus(data.getString("sourcebillid"), PayBillStatusEnum.DRAFTING.getValue());
                }
            }
        }
        // Runs once for the whole batch, after every source bill has been handled.
        dealAutoRelatedPrebill(dataEntities);
        // 确认担保使用
        Map<String, String> operationVariable = getOperationVariable();
        if(EmptyUtil.isNoEmpty(operationVariable)){
            // Guarantee use is confirmed only when the modifysave operation variable is exactly
            // the string "true".
            if("true".equals(operationVariable.get("modifysave"))){
                logger.info("is start to do confirmGuaranteeUse");
                GuaranteeUseHelper.confirmGuaranteeUse(dataEntities);
                logger.info("end do confirmGuaranteeUse");
            }
        }
        logger.info("end do afterProcess");
    }

    /**
     * Collects the ids of bills whose source is "apply" and whose relatedelcbillid is non-zero. It
     * then runs autorelatedprebill once on all of them. When no bill matches, no operation is run.
     */
    private void dealAutoRelatedPrebill(DynamicObject[] dataEntities) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dataEntitie : dataEntities) {
            String source = dataEntitie.getString("source");
            Long relatedelcbillid = dataEntitie.getLong("relatedelcbillid");
            // A zero relatedelcbillid counts as having no related bill.
            if ("apply".equals(source) && relatedelcbillid != null && relatedelcbillid != 0L) {
                ids.add(dataEntitie.getLong("id"));
            }
        }
        if(EmptyUtil.isNoEmpty(ids)){
            TmcOperateServiceHelper.execOperate("autorelatedprebill", "cdm_payablebill", ids.toArray(new Long[0]), OperateOption.create());
        }
    }

    /**
     * 对来源付款单执行付款
     *
     * @param issuedate    出票日期
     */
    public void genPurPay(String sourceBillId, String draftbillno, Date issuedate) {
        // The payment runs in a new transaction that try-with-resources closes when the block
        // ends, separate from the save's own transaction.
        try (TXHandle tx = TX.requiresNew()) {
            // Long.valueOf throws NumberFormatException when sourceBillId is not a number.
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    // A payment bill already in PAYED status is left out, so a paid source bill is
                    // not paid again.
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(Long.valueOf(payBill.getLong("id")));
                    }
                }
                if (!ids.isEmpty()) {
                    logger.info("save issuedate is:"+issuedate);
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("draftbillno", draftbillno);
                    // The issue date goes to the pay operation as a yyyy-MM-dd string under the
                    // bizFinishDate variable.
                    create.setVariableValue("bizFinishDate", DateUtils.formatString(issuedate,"yyyy-MM-dd"));
                    TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                }
            }
        }
    }
}
