/*
 * Completes the confirmation of a payable bill's draw. process fills each bill's unique identity
 * code, may push a receivable bill to the payee's fund organisation, marks the draw transaction
 * successful and saves the whole batch. afterProcess then handles each bill: it pays the source
 * cash pay bill in a new transaction, settles promissory drafts issued today or earlier with a
 * compensating booking, and passes bills with no parent bill to the guarantee confirmation
 * service. addSightDraftIds and isFromCasPromissory pick out promissory drafts that come from cash
 * pay bills and whose issue date has arrived.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * kd.tmc.cdm.business.opservice.payablebill.PayableBillConfirmDrawService
 * 应付票据出票确认后的操作
 */
public class PayableBillConfirmDrawService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayableBillConfirmDrawService.class);
    @Override
    public List<String> getSelector() {
        // The initial capacity matches the 19 fields added below, which are the fields that
        // process and afterProcess read from each entity.
        List<String> fields = new ArrayList<>(19);
        fields.add("payeetype");
        fields.add("receiver");
        fields.add("electag");
        // 出票交易状态
        fields.add("draftbilltranstatus");
        fields.add("draftbilltype");
        // 票据介质
        fields.add("draftbilltype.billmedium");
        // 结算方式
        fields.add("draftbilltype.settlementtype");
        // 出票日期
        fields.add("issuedate");
        // 业务日期
        fields.add("bizdate");
        // 票据状态
        fields.add("draftbillstatus");
        // 源头单据id
        fields.add("sourcebillid");
        fields.add("basedraftbillno");
        // 创建来源
        fields.add("source");

        fields.add("eledraftstatus");
        fields.add("issplit");
        //票据唯一码
        fields.add("billidentitycode");
        fields.add("draftbillno");
        fields.add("subbillrange");
        fields.add("supperbillid");
        return fields;
    }

    /**
     * Changes every entity in memory and saves the whole array in a single call at the end, so a
     * failing push for one bill stops the save for all of them.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("PayableBillConfirmDrawService process is start:" + dataEntities.length);

        // 出票日期已到的承兑汇票
        Set<Long> sightDraftIds = new HashSet<Long>(10);
        addSightDraftIds(sightDraftIds, dataEntities);
        for (DynamicObject data : dataEntities) {

            // 票据唯一码：拆分票据为 票据号码+“-”+子票区间，否则为票据号码
            String draftbillNo = data.getString("draftbillno");
            String billidentitycode = data.getString("billidentitycode");
            boolean isSplit = data.getBoolean("issplit");
            // The code is only filled when a bill number exists and no code has been set, so an
            // existing code is never overwritten; for example, a split bill numbered N with
            // subbill range R gets "N-R".
            if (EmptyUtil.isNoEmpty(draftbillNo) && EmptyUtil.isEmpty(billidentitycode)) {
                if (isSplit) {
                    String subbillrange = data.getString("subbillrange");
                    String billidentitycodeStr = draftbillNo + "-" + subbillrange;
                    data.set("billidentitycode", billidentitycodeStr);
                } else {
                    data.set("billidentitycode", draftbillNo);
                }
            }

            Object companyId = null;
            // 票据没有收款人，需要加载获取
            if(null == data.getDynamicObject("receiver")){
                // The bill is loaded again by primary key and entity name, so PayableBillHelp
                // receives an object that includes the receiver.
                DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
                companyId = PayableBillHelp.getCompanyIdByRec(dyObj);
            }else{
                companyId = PayableBillHelp.getCompanyIdByRec(data);
            }
            // 收款人对应的组织
            if (EmptyUtil.isNoEmpty(companyId)) {
                // 获取参数控制
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long) companyId, "isreceiveoppnote");
                // 结算方式
                String settlementType = data.getDynamicObject("draftbilltype").getString("settlementtype");
                // The query matches only the receiving company when its fisbankroll flag is "1",
                // so a non-empty result means the receiver is a fund organisation.
                DynamicObject[] bankrollDy = BusinessDataServiceHelper.load("bos_org", "id,fisbankroll",
                        new QFilter[]{
                                new QFilter("id", "=", companyId),
                                new QFilter("fisbankroll", "=", "1")});
                logger.info("companyId"+companyId+"is isbankroll that"+EmptyUtil.isNoEmpty(bankrollDy));
                // 收款组织为资金组织&&勾选参数&&非商业承兑汇票时下推
                if (EmptyUtil.isNoEmpty(bankrollDy)
                        && isReceiveOppNote
                        && !StringUtils.equals(settlementType,SettleMentTypeEnum.PROMISSORY.getValue())) {
                    OperateOption operateOption = OperateOption.create();
                    // The draft bill number goes to the pushrece operation as the option variable
                    // "draftbillnobydraw".
                    operateOption.setVariableValue("draftbillnobydraw",data.getString("draftbillno"));
                    TmcOperateServiceHelper.execOperate("pushrece","cdm_payablebill",new DynamicObject[]{data},operateOption);
                }
            }

            // Set for every entity, whether or not a receivable bill was pushed.
            data.set("draftbilltranstatus", "success");
            // 如果是电票，电子票据状态置为已签章
            String billmedium = data.getDynamicObject("draftbilltype").getString("billmedium");
            if("2".equals(billmedium)){
                data.set("eledraftstatus",EleDraftBillStatusEnum.INVOICESIGNED.getValue());
            }
        }
        // 保存出票交易状态
        SaveServiceHelper.save(dataEntities);
        logger.info("PayableBillConfirmDrawService process is end");
    }

    /**
     * 对已付款的付款单执行补偿登账。
     * @param sourceBillId 源头单据id
     */
    private void book(String sourceBillId) {
        // Runs in its own new transaction and books only source pay bills whose status is PAYED.
        // Any error, including a non-numeric sourceBillId failing Long.valueOf, is logged and
        // rethrown to the caller.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    // 已付款的单据进行补偿登账
                    if (BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(payBill.getLong("id"));
                    }
                }
                if (!ids.isEmpty()) {
                    OperateOption create = OperateOption.create();
                    // 手工登账
                    TmcOperateServiceHelper.execOperate("manualbook", "cas_paybill", ids.toArray(), create);
                }
            }
        }catch (Exception e){
            logger.error("开票登记确认出票补偿登账出现异常。", e);
            throw e;
        }
    }

    /**
     * 找出需要登账的承兑汇票
     * @param sightDraftIds
     * @param dataEntities
     */
    private void addSightDraftIds(Set<Long>  sightDraftIds, DynamicObject[] dataEntities) {
        // Skips bills with no base draft bill number and bills that are not promissory drafts
        // generated from a cash pay bill.
        for (DynamicObject data : dataEntities) {
            Object billNo = data.get("basedraftbillno");
            if (EmptyUtil.isEmpty(billNo) || !isFromCasPromissory(data)){
                continue;
            }
            Date issueDate = data.getDate("issuedate");
            // 出票日期小于等于今天的才进行登账
            if (DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate)) >= 0) {
                sightDraftIds.add((Long) data.getPkValue());
            }
        }
    }

    /**
     * 判断是否为付款单生成的承兑汇票
     * @param data
     * @return
     */
    private boolean isFromCasPromissory(DynamicObject data){
        // Both a non-empty source bill id and a source equal to the CAS value are required before
        // the draft type is checked.
        if (EmptyUtil.isEmpty(data.getString("sourcebillid"))
                || !SourceEnum.CAS.getValue().equals(data.getString("source"))) {
            return false;
        }
        DynamicObject billtypeObj = data.getDynamicObject("draftbilltype");
        if (DraftHelper.isPromissory(billtypeObj)) {
            return true;
        }

        return false;
    }

    /**
     * 点击确认出票，对源头付款单执行付款
     * @param sourceBillId 源头单据id
     * @param isSighDraft  是否即期承兑汇票，需要登账
     * @param issuedate  出票日期
     */
    public void genPurPay(String sourceBillId, String draftbillno, Boolean isSighDraft, Date issuedate) {
        // Runs in a new transaction and pays only the source pay bills not yet in PAYED status, so
        // confirming again does not pay a bill twice. Errors are logged and rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    // 已付款的单据不再进行付款
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(payBill.getLong("id"));
                    }
                }
                if (!ids.isEmpty()) {
                    logger.info("drawsave issuedate is:"+issuedate+",draftbillno is:"+draftbillno);
                    OperateOption create = OperateOption.create();
                    // 传入票据号码
                    create.setVariableValue("draftbillno", draftbillno);
                    // 付款日期为票据出票日期，传参格式：2019-10-31
                    create.setVariableValue("bizFinishDate", DateUtils.formatString(issuedate, "yyyy-MM-dd"));
                    // 是否需要登账
                    if (isSighDraft) {
                        // The pay operation receives "Y" for cdmbook only for sight drafts;
                        // otherwise the variable is not set at all.
                        create.setVariableValue("cdmbook", "Y");
                    }
                    TmcOperateServiceHelper.execOperate("pay", "cas_paybill",ids.toArray(), create);
                }
            }
        }catch (Exception e){
            logger.error("确认付款出现异常。", e);
            throw e;
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The parent's afterProcess runs first, and the sight-draft set is rebuilt here from the
        // same entities that process saved.
        super.afterProcess(dataEntities);
        Set<Long> sightDraftIds = new HashSet<Long>(10);
        // 出票日期已到的承兑汇票
        addSightDraftIds(sightDraftIds, dataEntities);

        List<DynamicObject> needUpdateData =  new ArrayList<>(8);
        try {
            List<DynamicObject> needCallCfm = new ArrayList<DynamicObject>(8);
            for (DynamicObject data : dataEntities) {
                // 对源头付款单执行付款
                Long billId = (Long) data.getPkValue();
                // A bill counts as a sight draft only if addSightDraftIds selected it: a
                // promissory draft from a cash pay bill, with a base bill number, issued today or
                // earlier.
                Boolean isSightDraft = Boolean.FALSE;
                logger.error("sight draft ids:" + sightDraftIds.toString());
                if (sightDraftIds.contains(billId)) {
                    isSightDraft = Boolean.TRUE;
                }

                // 付款日期为开票日期
                Date issuedate = data.getDate("issuedate");
                // 开票日期为空时取业务日期
                if (EmptyUtil.isEmpty(issuedate)) {
                    issuedate = data.getDate("bizdate");
                }

                if (EmptyUtil.isNoEmpty(data.getString("sourcebillid"))) {
                    // The payable bill's id string is passed as the draftbillno argument, and
                    // genPurPay forwards it to the pay operation as "draftbillno".
                    genPurPay(data.getString("sourcebillid"),data.getString("id"), isSightDraft, issuedate);
                }

                DynamicObject billtypeObj = data.getDynamicObject("draftbilltype");
                // This check does not require a cash pay bill source, so any promissory draft
                // issued today or earlier is marked paid off.
                if ( DraftHelper.isPromissory(billtypeObj)) {
                    Date issueDate = data.getDate("issuedate");
                    // 出票日期小于等于今天的才进行登账
                    if (DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate)) >= 0) {
                        data.set("draftbillstatus", DraftBillStatusEnum.PAYOFFED.getValue());
                        // 补偿登账
                        if (EmptyUtil.isNoEmpty(data.getString("sourcebillid"))) {
                            // genPurPay runs earlier in the same loop iteration, so book reloads
                            // the pay bill after that payment and books it only if its status is
                            // now PAYED.
                            book(data.getString("sourcebillid"));
                        }
                        needUpdateData.add(data);
                    }
                }
                // 没有上级票据时需要调用担保确认
                long supperbillid = data.getLong("supperbillid");
                // Bills that have a parent bill are not sent for guarantee confirmation; only the
                // others are collected here.
                if (EmptyUtil.isEmpty(supperbillid)) {
                    needCallCfm.add(data);
                }
            }

            if (EmptyUtil.isNoEmpty(needCallCfm)) {
                logger.info("needCallCfm size:"+needCallCfm.size());
                // 调用担保确认服务
                DispatchServiceHelper.invokeBizService("tmc", "cfm", "guaranteeService", "confirm",needCallCfm.toArray(new Object[0]));
                logger.info("needCallCfm end");
            }
            if(EmptyUtil.isNoEmpty(needUpdateData) && needUpdateData.size() >0 ){
                logger.info("will save needUpdateData");
                // Only the bills marked paid off are saved here, because draftbillstatus is the
                // only field that afterProcess changes.
                SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the operation fails; payments and bookings
            // already run in their own new transactions are not part of this save.
            logger.error("guaranteeService has exception:", e);
            throw e;
        }

    }
}
