/*
 * Completes a batch of draft trade bills: it confirms the draft operation, writes the outcome back
 * onto the drafts, and triggers the downstream documents each trade type needs. For each trade
 * bill, process marks which entries need a split and confirms the operation through
 * IDraftOperateService to obtain split sub bills and log ids. It then writes status, pledge and
 * endorse data onto each draft, may push an opposite receive bill, rolls entry transfer statuses
 * up into the head status, and runs trade-type pushes and cash payment confirmation before one
 * final save. afterProcess then syncs allocation bills, adds endorse, discount and pledge rows to
 * receivable drafts, pushes cash bills, takes drafts out of the pool, queues pledge pushes,
 * deletes draft pledge bills and back-fills finish dates. Two fields hold state across the phases:
 * the locked draft ids are released in onReturnOperation, and successful credit-limit returns are
 * undone in handlerException.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.pool.sync.TradeBillSyncTransBillService;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.allocation.AsyncPushPledgeBill;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.DraftTradeBookJournalBuilder;
import kd.tmc.cdm.common.helper.JournalInfo;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 流程生票
 */
public class TradeBillDrawBillService extends AbstractTmcBizOppService {

    private final static Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * 需回填收票业务完成日期的交易类型
     */
    private static final List<String> TRADTYPES = Arrays.asList(
            DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue());

    /**
     * 下推付款单
     */
    public final static String PUSHPAYBILL = "pushpaybill";
    /**
     * 下推收款单
     */
    public final static String PUSHRECBILL = "pushrecbill";
    
    /**
     * 生成并保存收款单
     */
    public final static String PUSHANDSAVERECBILL = "pushandsaverecbill";

    /**
     * 下推质押
     */
    public final static String PUSHPLEDGE = "pushpledge";
    
    /**
     * 下推保证金付款单
     */
    public final static String DEPOSITPUSH = "depositpush";

    /**
     * 下推付息单
     */
    public final static String PAYINTERESTPUSH = "payinterestpush";
    /**
     * 拆分下推收票
     * */
    public final static String SPLITPUSHRECBILL = "splitpushrecbill";
    /**
     * 拆分下推付票
     * */
    public final static String SPLITPUSHPAYCBILL = "splitpushpaycbill";
    /**
     * 互斥锁业务标识
     */
    public final static String BILLTYPE = "draw";
    /**
     * 成功锁定的汇票id
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);
    /**
     * 返还授信成功的应付票据
     */
    private List<DynamicObject> successReturnCreditLimitMapList = new ArrayList<>();

    /**
     * Extends the superclass's field list in place with the trade bill head fields, entry fields
     * and sub-entry fields that process and afterProcess read, such as tradetype, entrys,
     * transtatus, billlogid and the depositentry columns.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("transtatus");

        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");
        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("roughly_interest");
        selector.add("collection");
        selector.add("electag");
        selector.add("transtatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("interestday");
        selector.add("discount_days");

        selector.add("rate");

        selector.add("sourcebilltype");
        selector.add("isrepay");
        selector.add("isrejectrefundgen");
        selector.add("poundage");
        selector.add("refunddesc");
        // 质押到期日
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");

        // 是否修改汇票贴现分录
        selector.add("iseditdiscountentry");
        // 贴现分录
        selector.add("discountentry");
        // 保证金分录
        selector.add("depositentry");
        // The depositentry sub-fields are read by pushGmDepositBill, which builds the surety
        // repayment from dpbillno, dpdeductamount and dinterestamount, and by
        // writeBackSuretyInput, which splits dpbillnos_tag on semicolons.
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");

        selector.add("billno");
        selector.add("isrejectrefund");
        selector.add("bizdate");
        /**
         * 是否拒付票还款生成
         */
        selector.add("isrepaygen");
        selector.add("billamt");
        selector.add("agreerate");
        selector.add("alldiscountinterest");
        selector.add("owndiscountinterest");
        selector.add("agreepayertype");
        selector.add("payerofinterest");
        selector.add("payerofinterestname");
        selector.add("payinterbankaccount");
        selector.add("payinteropenbank");
        selector.add("payinterestamount");
        selector.add("dis_payinterestamount");
        selector.add("payinteramount_bank");
        selector.add("payerofinteresttype");
        selector.add("dis_owninterest_bank");
        selector.add("dis_payinterest_bank");
        selector.add("dis_subamount");
        selector.add("isgenbysplit");
        selector.add("euqaldifferetype");

        selector.add("isneedsplit");

        selector.add("billoldelestatus");
        /**
         * 等额拆分时每一张票的金额
         */
        selector.add("equalamount");
        selector.add("ispaybyagree");

        /**
         * 生票记录id
         */
        selector.add("billlogid");
        /**
         * 贴现分录选票id及贴现天数
         */
        selector.add("discountentry.dis_selectbillid");
        selector.add("discountentry.dis_days");
        /**
         * 质权人类型
         */
        selector.add("pledgeetype");
        /**
         * 质权人（自定义）
         */
        selector.add("pledgeetext");
        /**
         * 质权人（基础资料）
         */
        selector.add("pledgeebase");
        /**
         * 是否等额拆分
         */
        selector.add("isequalsplit");
        /**
         * 子票号
         */
        selector.add("subentrys");
        /**
         * 子票号金额
         */
        selector.add("e_subbillamount");
        /**
         * 不需要生成接收票据处理单
         */
        selector.add("isnotneedgen");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("isrejectrefundgen");
        /**
         * 抵扣类型
         */
        selector.add("deducttype");
        selector.add("depositentry.dinterestamount");

        return selector;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so the clear() in
     * onReturnOperation also empties the list the caller passed in.
     */
    public TradeBillDrawBillService(List<String> lockDraftIdList) {
        super();
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * Runs once per batch and handles each trade bill in turn: it sets the split flags, confirms
     * the draft operation, updates the drafts, and computes the head transfer status. Per-bill
     * saves happen inside the loop; all trade bills are saved together at the end.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Reads element 0 only for the log line, so an empty array fails here with
        // ArrayIndexOutOfBoundsException before any work is done.
        logger.info("TradeBillDrawBillService is start :" + dataEntities[0].getString("billno"));

        // Operation variables are stored as strings, so each flag is parsed, and an absent key
        // falls back to "false".
        boolean formEleUpdate =
            Boolean.parseBoolean((String)operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));

        boolean rejectRefund = Boolean.parseBoolean((String)operationVariable.getOrDefault("rejectRefund", "false"));

        boolean isrepayrecall = Boolean.parseBoolean((String)operationVariable.getOrDefault("isrepayrecall", "false"));

        // The combined repay-or-reject flag drives sub bill lookup and opposite bill generation.
        // fillDraftBillInfo receives the two flags separately.
        boolean isRepayOrReJect = rejectRefund || isrepayrecall;

        logger.info("formEleUpdate :" + formEleUpdate + ",rejectRefund ,isrepayrecall " + isrepayrecall
            + ",isRepayOrReJect " + isRepayOrReJect);

        for (DynamicObject data : dataEntities) {

            // Loads fresh copies of the drafts referenced by this one trade bill and indexes them
            // by id. Collectors.toMap would throw IllegalStateException if the same id came back
            // twice.
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[] {data});

            Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

            // First pass: gives each entry a provisional isneedsplit and records the draft's
            // current status before anything changes it.
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");

                BigDecimal billamt = entry.getBigDecimal("billamt");
                // For the medium value "2", which the code names isEleDraft, a split is needed
                // unless this entry consumes exactly what remains. Example: original 100000, used
                // 30000, billamt 70000 gives 100000 == 100000, so no split; billamt 50000 gives
                // 80000, so a split is needed. compareTo ignores scale, so 100.00 and 100 count as
                // equal.
                boolean isEleDraft = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                if (isEleDraft) {
                    boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                    if (isRemainBill) {
                        entry.set("isneedsplit", false);
                    } else {
                        entry.set("isneedsplit", true);
                    }
                } else {
                    entry.set("isneedsplit", false);
                }

                // oldstatus captures the draft status before fillDraftBillInfo overwrites it. A
                // later pledge release reads oldstatus from the latest audited pledge trade bill
                // to restore the pre-pledge status.
                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
            }
            // Persists the provisional isneedsplit and oldstatus values before the trade bill is
            // handed to the confirm step in getSupperIdAndSubRecDyData.
            SaveServiceHelper.update(new DynamicObject[] {data});

            Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap<>(8);
            // The map is keyed by parent draft id and holds the sub bill split off for this trade
            // bill. The empty HashMap built on the previous line is simply replaced.
            billLogIdAndSubBillMap = getSupperIdAndSubRecDyData(formEleUpdate, isRepayOrReJect, data);
            Set<DynamicObject> draftBillSet = new HashSet<>();
            // Second pass: picks the object that actually receives the new status and settles the
            // final isneedsplit for each entry.
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");

                DynamicObject newDraft = idAndbillMap.get(draftBillId);

                // When a split produced a sub bill, the sub bill replaces the parent, so status
                // and pledge data go onto the child. Otherwise a positive availableamount still
                // left on the draft marks the entry as split; for example, 0 gives false and 0.01
                // gives true.
                DynamicObject subBill = billLogIdAndSubBillMap.get(draftBillId);
                boolean isSplit = false;
                if (null != subBill) {
                    newDraft = subBill;
                    isSplit = true;
                    entry.set("isneedsplit", true);

                } else {
                    BigDecimal availableAmount = newDraft.getBigDecimal("availableamount");
                    if (BigDecimal.ZERO.compareTo(availableAmount) < 0) {
                        entry.set("isneedsplit", true);

                    } else {
                        entry.set("isneedsplit", false);
                    }
                }
                String transtatus = entry.getString("transtatus");
                // 回填汇票信息
                fillDraftBillInfo(data, formEleUpdate, rejectRefund, isrepayrecall, newDraft, isSplit, transtatus);

                draftBillSet.add(newDraft);
            }
            logger.info("draftBillSet size:" + draftBillSet.size());
            // All touched drafts and sub bills are written in one update call after the loop.
            SaveServiceHelper.update(draftBillSet.toArray(new DynamicObject[0]));
            // 生成接收票据处理单
            genOppRecBill(data, isRepayOrReJect);

            boolean isSubmitEle = data.getBoolean("electag");
            boolean isRepay = data.getBoolean("isrepay");
            boolean isrepaygen = data.getBoolean("isrepaygen");
            boolean isrejectrefund = data.getBoolean("isrejectrefund");
            String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
            logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :"
                + isrejectrefund + ",isrepaygen :" + isrepaygen);

            // Head transfer status is chosen in three ways. A bill not submitted electronically,
            // not from an electronic update and not repay-generated has every entry forced to
            // SUCCESS. A repay-generated bill outside rejectRefund is handled the same way. In
            // every other case the head status is derived from the entries.
            if (!isSubmitEle && !formEleUpdate && !isrepaygen) {
                // 未提交电票，票据流转状态记录为成功
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                }
            } else if (!formEleUpdate && isrepaygen && !rejectRefund) {
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                }
            } else {
                // 根据分录流转状态汇总表头流转状态
                headTransStatus = data.getString("draftbilltranstatus");
                boolean hasFailedRec = false;
                boolean hasSuccessRec = false;
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    String transStatus = entry.getString("transtatus");
                    if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                        hasSuccessRec = true;

                    } else if (DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                        hasFailedRec = true;
                    }
                }
                if (hasFailedRec && hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                } else if (hasFailedRec) {
                    headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                    // 全部失败时重置提交电票标志
                    data.set("electag", "0");
                } else if (hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                }
            }
            data.set("draftbilltranstatus", headTransStatus);

            String tradeType = data.getString("tradetype");
            boolean needReCalcAmount = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType);

            // Amounts are recalculated only for endorse, discount and collect bills that went
            // through the electronic path (electag set or electronic update).
            if ((isSubmitEle || formEleUpdate) && needReCalcAmount) {
                // 电票背书/贴现/收款需重新计算交易金额
                TradeBillAmountHelper.calcTradeBillAmount(data);
            }
            // Offsets, splits and deposit deductions are pushed only after the head status and
            // amounts above are set.
            dealPushTrade(data);
            String src = data.getString("source");
            String billno = data.getString("billno");
            logger.info("billno is that:" + billno + ",isRepay is:" + isRepay + ",rejectRefund is:" + rejectRefund);
            // 来源为资金付款单时，确认付款
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src) && !isRepay && !isrepayrecall) {
                Date bizFinishDate = data.getDate("bizdate");
                boolean isEle = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                logger.info("isSubmitEle is:" + isSubmitEle + ",isEle:" + isEle);
                // An electronically submitted bill with medium "2" finishes now. Otherwise an
                // existing bizfinishdate is kept, or bizdate is used when it is empty.
                if (isSubmitEle && isEle) {

                    bizFinishDate = new Date();
                    data.set("bizfinishdate", bizFinishDate);
                } else {
                    Date bizFinishDateNew = data.getDate("bizfinishdate");
                    if (EmptyUtil.isEmpty(bizFinishDateNew)) {
                        data.set("bizfinishdate", data.getDate("bizdate"));
                    }
                    bizFinishDate = data.getDate("bizfinishdate");
                }
                logger.info("bizFinishDate is:" + bizFinishDate);

                // The trade bill's own id is passed as the second argument; genPurPay puts it into
                // the draftbillno, endorse and fromdraw option variables of the pay operation.
                genPurPay(data.getString("sourcebillid"), data.getString("id"), bizFinishDate);
            }
            // Any bill still lacking a finish date gets the current time. setEndorseDy and
            // setPledgeDy copy bizfinishdate into the registration rows they add later.
            Date bizfinishdate = data.getDate("bizfinishdate");
            if (bizfinishdate == null) {
                data.set("bizfinishdate", new Date());
            }
        }

        // Final save of every trade bill. It covers the transfer statuses, electag resets and the
        // isnotneedgen flags reset in genOppRecBill.
        TmcDataServiceHelper.save(dataEntities);
        logger.info("TradeBillDrawBillService is end!");
    }

    /**
     * 同步票据调度单
     * 
     * @param data
     */
    private void syncAllocBill(DynamicObject data) {
        // Syncs the allocation bill only when the head status is not FAILING, the source type is
        // cdm_draftallocation, and the bill is not a repay. A failed sync throws and stops
        // afterProcess; a successful one continues into dealIntoPool.
        String headTransStatus = data.getString("draftbilltranstatus");
        boolean isRepay = data.getBoolean("isrepay");
        String sourceType = data.getString("sourcebilltype");
        logger.info("headTransStatus is:" + headTransStatus + ",sourceType is:" + sourceType + ",isRepay is:" + isRepay);
        if (!DraftTranStatusEnum.FAILING.getValue().equals(headTransStatus) && "cdm_draftallocation".equals(sourceType) && !isRepay) {
            logger.info("sync allocation is start:" + data.getString("billno"));
            boolean isSuccess = new TradeBillSyncTransBillService(data).sync();
            if (!isSuccess) {
                throw new KDBizException(ResManager.loadKDString("票据调度单同步失败", "TradeBillDrawBillService_0", "tmc-cdm-business", new Object[] {}));
            }
            dealIntoPool(data);
        }
        logger.info("sync allocation is end:" + data.getString("billno"));
    }

    /**
     * 汇票进池
     *
     * @param data
     */
    private void dealIntoPool(DynamicObject data) {
        // Every exception is caught and logged, so a failure to enter the pool never undoes the
        // allocation sync that came before it.
        try {
            logger.info("sync allocation is end and start to into pool:" + data.getString("billno"));
            // 收集需要进池的汇票
            Set<Long> draftBillIdSet = data.getDynamicObjectCollection("entrys").stream().filter(e1 -> e1
                .getBoolean("isneedsplit")).map(x -> x.getDynamicObject("draftbill").getLong("id"))
                .collect(Collectors.toSet());

            if (EmptyUtil.isNoEmpty(draftBillIdSet)) {

                // The load is restricted to receivable bills whose billpool equals 0, so intopool
                // runs only for those rows.
                QFilter poolQFilter = new QFilter("billpool", "=", 0);
                QFilter idQFilter = new QFilter("id", "in", draftBillIdSet);
                DynamicObject[] subBillArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno,billpool",
                    new QFilter[] {idQFilter, poolQFilter});
                if (EmptyUtil.isNoEmpty(subBillArr)) {
                    logger.info("intopool start needInPoolList");
                    // 入池
                    TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", subBillArr, OperateOption.create());
                    logger.info("intopool end,to save bills");
                } else {
                    logger.info("subBillArr is null");
                }
            }
        } catch (Exception e) {
            logger.error("intopool has exception:", e);
        }
    }

    /**
     * 生成接收票据处理单
     * 
     * @param data
     * @param isRepayOrReJect
     */
    private void genOppRecBill(DynamicObject data, boolean isRepayOrReJect ) {
        // Decides which entries need an opposite receive bill for the counterpart company and runs
        // pushrece on the trade bill. isnotneedgen is the per-entry flag for this. The method acts
        // only for endorse bills or bills sourced from "cdm-draftallocate", when the counterpart
        // company is a bankroll org and either its isreceiveoppnote parameter or the
        // autoallocation variable is on.
        String tradeType = data.getString("tradetype");
        data.getLong("allocbillentryid");
        // companyId is the counterpart company taken from the trade bill; it is cast to Long
        // below, so another type would throw ClassCastException.
        Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
        logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
        String billSourceStr = data.getString("source");

        boolean isFromAoll = false;
        if ("cdm-draftallocate".equals(billSourceStr)) {
            isFromAoll = true;
        }
        logger.info("isFromAoll is that:" + isFromAoll);

        if (EmptyUtil.isNoEmpty(companyId)) {
            // 背书或来自调度单才调用
            if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || isFromAoll) {
                logger.info("is start oppnote");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long)companyId, "isreceiveoppnote");

                DynamicObject[] bankrollDy = BusinessDataServiceHelper.load("bos_org", "id,fisbankroll",
                    new QFilter[] {new QFilter("id", "=", companyId), new QFilter("fisbankroll", "=", "1")});
                // get returns null when the variable is absent, and Boolean.parseBoolean(null) is
                // false, so a missing key means no auto allocation.
                String autoAllocationStr = (String)getOperationVariable().get("autoallocation");
                boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
                logger.info("isRepayOrReJect is:" + isRepayOrReJect + ",autoAllocation is:" + autoAllocation + ",isReceiveOppNote is:" + isReceiveOppNote
                    + "companyId is:" + companyId + "is isbankroll?" + EmptyUtil.isNoEmpty(bankrollDy));

                // 资金组织且开启接收参数或自动调配时生成
                if (EmptyUtil.isNoEmpty(bankrollDy)) {
                    if (isReceiveOppNote || autoAllocation) {

                        DynamicObjectCollection selectedReceivableBills = data.getDynamicObjectCollection("entrys");

                        String selectFields = "id,subbillrange,billno,company,delivername";

                        for (DynamicObject selectedReceivableBill : selectedReceivableBills) {

                            boolean isSplit = selectedReceivableBill.getDynamicObject("draftbill").getBoolean("issplit");
                            String draftBillNo =
                                selectedReceivableBill.getDynamicObject("draftbill").getString("draftbillno");
                            String transtatus = selectedReceivableBill.getString("transtatus");
                            boolean isSucc = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                            // 还款或拒付退款流转失败的票据不生成
                            if (isRepayOrReJect && !isSucc) {
                                selectedReceivableBill.set("isnotneedgen", true);
                                logger.info("draftBillNo is rejectRefund but failed:" + draftBillNo);
                            } else {
                                DynamicObject recBill = TmcDataServiceHelper.loadSingle(selectedReceivableBill
                                    .getDynamicObject("draftbill").getPkValue(), "cdm_receivablebill");
                                String settlementType =
                                    recBill.getDynamicObject("draftbilltype").getString("settlementtype");
                                // 查询同票号已登记的收票
                                QFilter statusFilter =
                                    new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                                QFilter noteNoFilter = new QFilter("draftbillno", "=", draftBillNo);
                                QFilter rpTypeFilter = new QFilter("rptype", "=", "receivebill");
                                QFilter billStatusFilter = new QFilter("billstatus", "!=", "H");
                                QFilter idFilter = new QFilter("id", "!=", recBill.getLong("id"));
                                QFilter settlementTypeFilter;
                                // 银行承兑汇票与商业承兑汇票视为同一类
                                if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                                    settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "in",
                                        new String[] {SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                                } else {
                                    settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=",
                                        settlementType);
                                }

                                DynamicObject[] recBillColl =
                                    TmcDataServiceHelper.load("cdm_receivablebill", selectFields, new QFilter[] {statusFilter, noteNoFilter,
                                        settlementTypeFilter, rpTypeFilter, billStatusFilter, idFilter});
                                // This unfiltered load by draft number feeds only the log lines
                                // below.
                                DynamicObject[] recBillCollnew =
                                    TmcDataServiceHelper.load("cdm_receivablebill", selectFields, new QFilter[] {noteNoFilter});
                                // 未拆分票
                                if (!isSplit && recBillColl.length > 0) {

                                    logger.info(" not split recBillColl is that:" + recBillColl.length + ", is that:" + Arrays.stream(recBillColl)
                                        .map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                    logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" + Arrays.stream(recBillCollnew)
                                        .map(e -> e.getString("billno")).collect(Collectors.toSet()));

                                    boolean isNotNeedGen = isExistBeendorBill(recBillColl, data, (Long)companyId);
                                    selectedReceivableBill.set("isnotneedgen", isNotNeedGen);

                                }
                                // 拆分票
                                else if (isSplit && recBillColl.length > 0) {

                                    logger.info("recBillColl is that:" + recBillColl.length + ", is that:" + Arrays.stream(recBillColl)
                                        .map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                    logger.info(" not split recBillCollnew is that:" + recBillCollnew.length + ", is that:" + Arrays.stream(recBillCollnew)
                                        .map(e -> e.getString("billno")).collect(Collectors.toSet()));
                                    String subBillRange =
                                        selectedReceivableBill.getDynamicObject("draftbill").getString("subbillrange");
                                    // subbillrange must look like "start-end" with numeric parts.
                                    // Without a dash, index 1 throws
                                    // ArrayIndexOutOfBoundsException; non-digits throw
                                    // NumberFormatException.
                                    Long startFlag = Long.valueOf(subBillRange.split("-", -1)[0]);
                                    Long endFlag = Long.valueOf(subBillRange.split("-", -1)[1]);
                                    for (DynamicObject receivableBill : recBillColl) {
                                        String subBillRangeFrombase = receivableBill.getString("subbillrange");
                                        if (isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag)) {
                                            boolean isNotNeedGen = isExistBeendorBill(new DynamicObject[] {receivableBill}, data, (Long)companyId);
                                            logger.info("isNotNeedGen is that:" + isNotNeedGen);
                                            selectedReceivableBill.set("isnotneedgen", isNotNeedGen);
                                            if (isNotNeedGen) {
                                                break;
                                            }
                                        }
                                    }
                                } else {

                                    logger.info("recBillColl is null:");
                                }

                            }

                        }
                        // Lists the draft numbers still to generate. If the list is empty the
                        // method returns before the reset loop, so the true flags stay on the
                        // in-memory entries.
                        List<String> needGenDraftBillNos = selectedReceivableBills.stream().filter(o -> !o.getBoolean("isnotneedgen"))
                            .map(v -> v.getDynamicObject("draftbill").getString("draftbillno")).collect(Collectors.toList());
                        logger.info("needGenDraftBillNos size:" + needGenDraftBillNos.size() + ",needGenDraftBillNos:"
                            + SerializationUtils.toJsonString(needGenDraftBillNos));
                        if (EmptyUtil.isEmpty(needGenDraftBillNos)) {
                            return;
                        }

                        // Saves the isnotneedgen flags before pushrece runs against the same trade
                        // bill.
                        SaveServiceHelper.update(new DynamicObject[] {data});
                        OperationResult operationResult = TmcOperateServiceHelper.execOperate("pushrece", "cdm_drafttradebill", new DynamicObject[] {data},
                            OperateOption.create());
                        // Push errors are collected only for logging; the method carries on and
                        // does not throw.
                        if (EmptyUtil.isNoEmpty(operationResult) && EmptyUtil.isNoEmpty((Object)operationResult.getAllErrorInfo())) {
                            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                            List<String> errorList = new ArrayList<>(8);
                            for (OperateErrorInfo opinfo : allErrorInfo) {
                                errorList.add(opinfo.getMessage());
                            }
                            logger.info("pushrece has exception:" + SerializationUtils.toJsonString(errorList));
                        }
                        // 下推完变为false
                        for (DynamicObject selectedReceivableBill : selectedReceivableBills) {
                            selectedReceivableBill.set("isnotneedgen", false);

                        }

                    }
                }
            }
        }
    }

    /**
     * 是否已存在被背书方的收票
     * 
     * @param recBillColl
     * @param data
     * @param beendorsorCompanyId
     * @return
     */
    private boolean isExistBeendorBill(DynamicObject[] recBillColl, DynamicObject data, long beendorsorCompanyId) {
        // Returns true as soon as one bill's delivername equals this trade bill's company name and
        // the bill's company id equals the counterpart id. Example: company "A" endorsing to
        // company 7 matches a bill delivered by "A" and owned by 7, but not one owned by 8.
        boolean isNotNeedGen = false;
        String companyName = data.getDynamicObject("company").getString("name");
        for (DynamicObject receivableBill : recBillColl) {
            long billCompanyId = receivableBill.getDynamicObject("company").getLong("id");

            String deliverName = receivableBill.getString("delivername");
            if (EmptyUtil.equals(deliverName, companyName) && beendorsorCompanyId == billCompanyId) {
                isNotNeedGen = true;
                break;
            }
        }
        return isNotNeedGen;
    }

    /**
     * 获取拆分出的子票，key为父票id
     * 
     * @param formEleUpdate
     * @param isRepayOrReJect
     * @param data
     * @return
     */
    private Map<Long, DynamicObject> getSupperIdAndSubRecDyData(boolean formEleUpdate, boolean isRepayOrReJect, DynamicObject data) {

        // Returns a map from parent draft id to sub bill. On repay or reject, the sub bills are
        // found through split log records of the succeeded entries and confirm runs only when
        // there is sub-operation info. Otherwise confirm always runs and the sub bills come
        // directly from its results.
        Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap<>(8);
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        if (isRepayOrReJect) {
            // 还款或拒付退款，取流转成功分录的生票记录id
            Set<Long> billLogIdSet = new HashSet<>();
            for (DynamicObject entry : entrys) {
                String transStatus = entry.getString("transtatus");
                if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                    continue;
                }
                long billlogid = entry.getLong("billlogid");
                billLogIdSet.add(billlogid);
            }
            // 根据生票记录找到拆分出的子票
            if (EmptyUtil.isNoEmpty(billLogIdSet)) {
                // Only logs flagged issplit are read, and their splitedsubbillid values point to
                // the sub bills loaded next through the cdm_draftbillf7 entity.
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,splitedsubbillid,issplit", new QFilter[] {
                    new QFilter("id", "in", billLogIdSet), new QFilter("issplit", "=", "1")});
                if (EmptyUtil.isNoEmpty(draftbillLogs)) {
                    Set<Long> subBillRecIdSet =
                        Arrays.stream(draftbillLogs).map(e -> e.getLong("splitedsubbillid")).collect(Collectors.toSet());
                    DynamicObject[] subBillArr = BusinessDataServiceHelper.load(subBillRecIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));

                    // Keyed by supperbillid, the parent id, so process can look a sub bill up by
                    // the entry's draft id. Two sub bills with the same parent would make toMap
                    // throw.
                    billLogIdAndSubBillMap = Arrays.stream(subBillArr).collect(Collectors.toMap(e -> e.getLong("supperbillid"), e -> e));
                }

            }
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data, 0L, isRepayOrReJect);

            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            if (!EmptyUtil.isEmpty(draftOperateInfo.getDraftOperateSubInfoList())) {
                // The repay path passes true as the last fillOperateInfo argument; the normal path
                // below passes false.
                List<DraftOperateResultInfo> draftOperateResultList = instance.confirm(draftOperateInfo);
                fillBillLogId(data, draftOperateResultList);
            }

        } else {
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data, 0L, false);

            boolean isequalsplit = data.getBoolean("isequalsplit");
            draftOperateInfo.setIsequalsplit(isequalsplit);
            List<DraftOperateResultInfo> draftOperateResultInfoList = instance.confirm(draftOperateInfo);
            fillBillLogId(data, draftOperateResultInfoList);
            // 得到拆分后的新票
            billLogIdAndSubBillMap = draftOperateResultInfoList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSubBillDy()))
                .collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getSubBillDy()));

        }
        return billLogIdAndSubBillMap;
    }

    /**
     * 分录没有生票记录id时回填
     */
    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {

        // Builds a draft id to log id map from the confirm results. Collectors.toMap throws
        // NullPointerException for a null log id and IllegalStateException for a repeated draft
        // id.
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));

        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : dynamicObjectCollection) {
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            // Existing log ids are never overwritten; an entry is filled only when its own
            // billlogid is empty and the results have a log id for its draft.
            if (EmptyUtil.isEmpty(Long.valueOf(logId)) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
    }

    /**
     * Finds the cash pay bills behind the trade bill and dispatches by trade type: refund leads to
     * red offset, a non-equal bill split leads to a split push, and payoff with deposit deduction
     * leads to the surety repayment.
     */
    private void dealPushTrade(DynamicObject data) {

        boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(data.getString("tradetype"));

        boolean iSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(data.getString("tradetype"));

        boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));

        boolean isequalsplit = data.getBoolean("isequalsplit");

        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

        Set<Long> paybillIds = new HashSet<>(8);

        boolean isrejectrefundgen = data.getBoolean("isrejectrefundgen");
        long draftTradeBillId = data.getLong("id");

        // Reject-refund-generated bills find their pay bills through BOTP source tracking of the
        // trade bill itself. All other bills collect the pay bills linked to each draft.
        if (isrejectrefundgen && EmptyUtil.isNoEmpty(Long.valueOf(draftTradeBillId))) {

            Map<String, HashSet<Long>> sourceBillsMap =
                BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[] {draftTradeBillId});

            if (EmptyUtil.isNoEmpty(sourceBillsMap)) {

                HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");

                if (EmptyUtil.isNoEmpty(payBillIds)) {

                    paybillIds.addAll(payBillIds);

                }

            }

        } else {
            // 获取汇票关联的付款单
            entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
                List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                paybillIds.addAll(tBillIds);
            });
        }

        logger.info("isReFund,paybillIds.size:" + paybillIds.size());

        /**
         * 票据退款 - 红冲
         **/
        if (isReFund && entrys != null && paybillIds.size() > 0) {
            redOrderOffset(data.getLong("id"), entrys, data.getString("billno"), isrejectrefundgen);
        }

        /**
         * 票据拆分
         */
        if (iSplit && !isequalsplit) {
            // 拆分时只能选择同一类型票据，rptype一致
            String rpType = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill")
                .getString("rptype");
            boolean isRec = rpType.equals("receivebill");
            pushSplitBill(data, isRec);
        }

        /**
         * 清算付款
         */
        if (isPayOff) {
            boolean isDeductPosit = data.getBoolean("depositdeduct");
            if (isDeductPosit) {
                pushGmDepositBill(data);
            }
        }

    }

    /**
     * 回填汇票相关信息
     * 
     * @param tradeBill
     * @param formEleUpdate
     * @param rejectRefund
     * @param isrepayrecall
     * @param draft
     * @param isSplit 是否生成了子票
     * @param transStatus
     */
    private boolean fillDraftBillInfo(DynamicObject tradeBill, boolean formEleUpdate, boolean rejectRefund, boolean isrepayrecall, DynamicObject draft,
        boolean isSplit, String transStatus) {
        // Writes this trade's outcome onto one draft or sub bill in memory; the caller saves it.
        // It returns true, leaving the draft untouched, when the entry failed during repay recall
        // or reject refund; otherwise it returns false after setting the transfer status, the bill
        // status, the electronic status and the trade-specific fields.
        long billId = draft.getLong("id");
        boolean isSubmitEle = draft.getBoolean("electag");
        boolean isRepay = tradeBill.getBoolean("isrepay");
        Date bizdate = tradeBill.getDate("bizdate");
        // An empty bizdate is replaced by now; the date is used only for the credit limit return
        // on payoff.
        if (EmptyUtil.isEmpty(bizdate)) {
            bizdate = new Date();
        }

        boolean isrejectrefund = tradeBill.getBoolean("isrejectrefund");

        boolean isEleBills = "2".equals(tradeBill.getDynamicObject("drafttype").getString("billmedium"));
        logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :" + isrejectrefund
            + ",rejectRefund :" + rejectRefund + ",isrepayrecall:" + isrepayrecall + ",bizdate:" + bizdate + ",transStatus is:" + transStatus);

        if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus) && (isrepayrecall || rejectRefund)) {
            logger.info("bill " + billId + "is continue because transStatus is " + transStatus);
            return true;
        }
        // 流转状态回填
        draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());

        String tradeType = tradeBill.getString("tradetype");

        boolean isequalsplit = tradeBill.getBoolean("isequalsplit");
        String draftStatus = "";
        // Pledge release restores the status the draft had before it was pledged. An equal-split
        // child uses its parent's id, because the pledge trade bill refers to the parent.
        if ("rlspledge".equals(tradeType)) {
            boolean isequalbill = draft.getBoolean("isequalbill");// 是否为等额拆分产生的
            boolean isfromequalspilt = draft.getBoolean("isfromequalspilt");// 是否为等额拆分过的票
            
            long draftPkId = draft.getLong("id");// 主键
            if (isfromequalspilt && isequalbill) {
                // 等额拆分产生的票，取上级票据的质押记录
                draftPkId = draft.getLong("supperbillid");// 上级id
            } 
            // 取最近一笔质押交易中的原状态
            DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                "tradetype,entrys.oldstatus,entrys.draftbill,createtime",
                new QFilter[] {new QFilter("entrys.draftbill.id", "in", new Object[] {Long.valueOf(draftPkId)}),
                    new QFilter("tradetype", "=", "pledge"), new QFilter("billstatus", "=", "C")}, "createtime desc");
            if (EmptyUtil.isNoEmpty(tradeBills)) {
                DynamicObjectCollection entrys = tradeBills[0].getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    if (draftPkId == entry.getDynamicObject("draftbill").getLong("id")) {
                        draftStatus = entry.getString("oldstatus");
                        break;
                    }
                }
            } else {
                logger.info("tradeBills is null");
            }
            // Release clears every pledgee field that the pledge branch further down fills.
            draft.set("pledgeenddate", null);
            draft.set("pledgeetype", null);
            draft.set("pledgeetext", null);
            draft.set("pledgeetypebase", null);
            draft.set("pledgeebase", null);
            draft.set("pledgeeaccounttext", null);
            draft.set("pledgeeaccount", null);
            draft.set("pledgeeopenbank", null);
            
            // For medium "2", a draft with no circulation status gets eledraftstatus
            // releaseofedgsigned; one that already has a circulation status gets
            // elccirculatestatus "TF0301" instead.
            if (isEleBills) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                if (EmptyUtil.isEmpty(elccirculatestatus)) {
                    draft.set("eledraftstatus", "releaseofedgsigned");
                } else {
                    draft.set("elccirculatestatus", "TF0301");
                }
            }
            
        } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)) {
            draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
        } else {
            // For all other trade types the status comes from DraftBillStatusEnum, looked up by
            // the trade type value.
            draftStatus = DraftBillStatusEnum.getValue(tradeType);
        }
        // 付息仅标记已付息，不改票据状态
        if ("payinterest".equals(tradeType)) {
            draft.set("ispayinterest", "1");
        }
        // Bill status is written for every type except payinterest, and for bill splits only when
        // the split is not equal.
        if (!"payinterest".equals(tradeType)) {
            boolean isSplitTradeType = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
            if (isSplitTradeType) {
                if (!isequalsplit) {
                    draft.set("draftbillstatus", draftStatus);
                }
            } else {
                draft.set("draftbillstatus", draftStatus);
            }
            logger.info("bill " + billId + " draftbillstatus is that " + draft.getString("draftbillstatus"));

            if (isEleBills) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                // 没有电票流转状态时，按交易类型设置电票状态
                if (EmptyUtil.isEmpty(elccirculatestatus)) {
                    // Types without a mapping in setBillEleStatus return "", so eledraftstatus is
                    // left as it was.
                    String eleStatusStr = setBillEleStatus(tradeType);
                    if (EmptyUtil.isNoEmpty(eleStatusStr)) {
                        draft.set("eledraftstatus", eleStatusStr);
                    }
                }
            }

        }

        // The stored pledge end date is the earlier of the trade bill's pledge end and the draft's
        // expiry. For example, a pledge ending three months after expiry is cut back to the expiry
        // date. A null pledgeenddate on the trade bill throws NullPointerException at compareTo.
        if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            // 质押到期日不晚于汇票到期日
            Date draftbillexpiredate = draft.getDate("draftbillexpiredate");
            Date pledgeDate = tradeBill.getDate("pledgeenddate");
            if (pledgeDate.compareTo(draftbillexpiredate) > 0) {
                draft.set("pledgeenddate", draftbillexpiredate);
            } else {
                draft.set("pledgeenddate", pledgeDate);
            }
            draft.set("pledgeetype", tradeBill.getString("pledgeetype"));
            draft.set("pledgeetext", tradeBill.getString("pledgeetext"));
            draft.set("pledgeetypebase", tradeBill.getString("pledgeetypebase"));
            DynamicObject pledgeebase = tradeBill.getDynamicObject("pledgeebase");
            if (EmptyUtil.isNoEmpty(pledgeebase)) {
                draft.set("pledgeebase", pledgeebase.getPkValue());
            }
            draft.set("pledgeeaccounttext", tradeBill.getString("pledgeeaccounttext"));
            draft.set("pledgeeaccount", tradeBill.get("pledgeeaccount"));
            DynamicObject pledgeeopenbank = tradeBill.getDynamicObject("pledgeeopenbank");
            if (EmptyUtil.isNoEmpty(pledgeeopenbank)) {
                draft.set("pledgeeopenbank", pledgeeopenbank.getPkValue());
            }

        }

        // Counterparty text and receiving body are copied only when present, so an empty value
        // never clears what the draft already has.
        String beendorsor = tradeBill.getString("beendorsortext");
        if (!EmptyUtil.isEmpty(beendorsor)) {
            draft.set("beendorsor", beendorsor);
        }

        String recBodyName = tradeBill.getString("recbodyname");
        if (EmptyUtil.isNotBlank(recBodyName)) {
            draft.set("recbody", recBodyName);
        }

        draft.set("use", tradeBill.get("description"));

        // Payoff reloads the draft as a payable bill and returns its credit limit only if one is
        // attached. A failed return throws and aborts the batch.
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                // 返还授信额度
                returnCreditLimit(payableBill, bizdate);
            }

        } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            draft.set("isrefund", "1");
            draft.set("refunddesc", tradeBill.getString("refunddesc"));
        } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            draft.set("isrefund", "0");
        }
        return false;
    }

    /**
     * 释放互斥锁
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {

        // Releases the mutex locks held under the "draw" business type for the ids passed to the
        // constructor. A release error is turned into a KDBizException; the finally block clears
        // the list either way, so a second call does nothing.
        super.onReturnOperation(e);

        logger.info("TradeBillDrawBillService onReturnOperation start");
        // 数据没锁定
        if (CollectionUtils.isEmpty(successLockDraftIdList)) {
            logger.info("TradeBillDrawBillService successLockDraftIdList is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));

            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "tmc-cdm-business", BILLTYPE);
            logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        } finally {
            // 清空
            successLockDraftIdList.clear();
        }

    }

    /**
     * 判断票据子票区间是否重复
     *
     * @param subBillRangeDb 已有子票区间
     * @param startFlag 开始序号
     * @param endFlag 结束序号
     * @return
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag, long endFlag) {
        // Treats "start-end" ranges as inclusive and reports any overlap. Example: stored 1-100
        // against 50-150 is true (start inside), 101-200 is false, and 1-500 is true through the
        // covering clause. An empty or dashless stored range returns false.
        logger.info("subBillRangeDb is:" + subBillRangeDb + "startFlag:" + startFlag + "endFlag:" + endFlag);
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
        // 两个区间有重叠即视为重复
        boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb) || (endFlag >= startFlagDb && endFlag <= endFlagDb)
            || (startFlag <= startFlagDb && endFlag >= endFlagDb);

        logger.info("isRepeat is that:" + isRepeat);
        return isRepeat;
    }

    /***
     * 红冲
     * 
     * @param draftTradeBillId
     * @param entrys
     * @param billno
     * @param isrejectrefundgen
     */
    private void redOrderOffset(Long draftTradeBillId, DynamicObjectCollection entrys, String billno, boolean isrejectrefundgen) {
        // <汇票id, <付款单id, 付款金额>>
        Map<Long, Map<Long, BigDecimal>> paybillIdMap = new HashMap<Long, Map<Long, BigDecimal>>(0);
        // <汇票id, 交易金额>
        Map<Long, BigDecimal> draftBillMap = new HashMap<Long, BigDecimal>(0);

        Map<Long, String> idAndBillnoMap = new HashMap<Long, String>(0);
        // 汇票id set
        Set<Long> draftIdSet = new HashSet<Long>(8);

        for (DynamicObject entry : entrys) {

            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            BigDecimal billamt = entry.getBigDecimal("billamt");

            Long draftBillId = draftBill.getLong("id");

            draftIdSet.add(draftBillId);

            List<Long> paybillIds = new ArrayList<Long>(8);
            // This repeats the pay bill lookup in dealPushTrade for each entry, so reject-refund
            // bills give every draft the same source pay bills.
            if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {

                Map<String, HashSet<Long>> sourceBillsMap =
                    BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[] {draftTradeBillId});

                if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                    HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                    if (EmptyUtil.isNoEmpty(payBillIds)) {
                        paybillIds.addAll(payBillIds);
                    }
                }

            } else {

                // 获取汇票关联的付款单
                paybillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");

            }

            logger.info("paybillIds:" + SerializationUtils.toJsonString(paybillIds));
            if (paybillIds.size() > 0) {

                // Only the newest pay bill per draft is kept, so each inner map ends up with
                // exactly one key whose value starts at zero.
                paybillIds = getLatestPayBillId(paybillIds);
                logger.info("getLatestPayBillId,paybillIds:" + SerializationUtils.toJsonString(paybillIds));
                paybillIdMap.put(draftBillId, paybillIds.stream().collect(Collectors.<Long, Long, BigDecimal>toMap(key -> key, value -> BigDecimal.ZERO)));
                draftBillMap.put(draftBillId, billamt);
                idAndBillnoMap.put(draftBillId, draftBill.getString("draftbillno"));
            }

        }

        // 所有付款单id
        Set<Long> paybillIds =
            paybillIdMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.<Long>toSet());

        // Nothing is offset when no draft had a pay bill or when none of the pay bills loaded.
        if (paybillIds.size() < 1) {

            return;
        }
        DynamicObject[] paybills = BusinessDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        if (paybills.length < 1) {

            return;
        }
        Map<Long, DynamicObject> newPayBillMap = new HashMap<Long, DynamicObject>(0);

        // 当前精度
        int currPrecision = 0;
        for (DynamicObject oldPayBill : paybills) {
            logger.info("oldPayBill billno is:" + oldPayBill.getString("billno"));

            currPrecision = oldPayBill.getDynamicObject("currency").getInt("amtprecision");

            // dealReverse receives every selected draft id. When it returns null there is no copy
            // for that bill and its amount stays zero in paybillIdMap.
            DynamicObject newPayBill = CasHelper.dealReverse(oldPayBill, draftIdSet);
            if (newPayBill != null) {

                newPayBill.set("sourcebilltype", "cdm_drafttradebill");
                newPayBill.set("sourcebillid", draftTradeBillId);
                newPayBill.set("sourcebillnumber", billno);

                newPayBillMap.put(oldPayBill.getLong("id"), newPayBill);

                // 填入付款金额
                paybillIdMap.values().stream().forEach(item -> {
                    if (item.containsKey(oldPayBill.getLong("id"))) {

                        item.put(oldPayBill.getLong("id"), oldPayBill.getBigDecimal("actpayamt"));

                    }
                });
            }
        }

        for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
            // 选择的汇票交易金额
            BigDecimal draftBillAmount = draftBillMap.get(paybillMap.getKey());
            // 付款单金额
            BigDecimal payBillAmount = paybillMap.getValue().values().stream().reduce(BigDecimal::add).get();

            logger.info("draftBillAmount is:" + draftBillAmount + "and payBillAmount is:" + payBillAmount);
            // When the draft amount is at least the pay amount, no scaling is done and the copy
            // keeps its full amounts. This includes a pay amount left at zero because dealReverse
            // returned null.
            if (draftBillAmount.compareTo(payBillAmount) >= 0) {
                continue;
            }
            // 比例精度：币种精度 + 付款金额整数位数 - 1
            int scaleNum = currPrecision + payBillAmount.toBigInteger().abs().toString().length() - 1;

            // 均摊比例
            BigDecimal payBillAmountProportion = draftBillAmount.divide(payBillAmount, scaleNum, BigDecimal.ROUND_DOWN);
            // The tail is pay × proportion − draft amount, which is negative when the rounded
            // proportion undershoots. Added to a scaled header amount, it makes the result come
            // out at the exact draft figure, e.g. -300 × 0.3333 + (-0.01) = -100.00.
            BigDecimal draftBillTail = draftBillAmount.subtract(payBillAmount.multiply(payBillAmountProportion)).negate();

            logger.info("scaleNum is:" + scaleNum + ",currPrecision is:" + currPrecision + ",payBillAmountProportion is:" + payBillAmountProportion.toString()
                + ",draftBillTail is:" + draftBillTail.toString());

            logger.info("paybillMap is:" + SerializationUtils.toJsonString(paybillMap));

            logger.info("idAndBillnoMap is:" + SerializationUtils.toJsonString(idAndBillnoMap));

            // A local copy is needed because lambdas may only capture effectively final variables.
            int finalCurrPrecision = currPrecision;
            paybillMap.getValue().keySet().stream().forEach(item -> {
                
                DynamicObject newPayBill1 = newPayBillMap.get(item);
                if (newPayBill1 != null) {

                    DynamicObjectCollection oldAmountEntry = newPayBill1.getDynamicObjectCollection("entry");

                    // 获取分摊前总金额
                    BigDecimal e_payableamt_all = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt_all = BigDecimal.ZERO;
                    BigDecimal e_actamt_all = BigDecimal.ZERO;
                    BigDecimal e_localamt_all = BigDecimal.ZERO;
                    BigDecimal e_lockamt_all = BigDecimal.ZERO;
                    BigDecimal e_unlockamt_all = BigDecimal.ZERO;
                    for (DynamicObject entry1 : oldAmountEntry) {
                        e_payableamt_all = e_payableamt_all.add(entry1.getBigDecimal("e_payablelocamt"));
                        e_payablelocamt_all = e_payablelocamt_all.add(entry1.getBigDecimal("e_payablelocamt"));
                        e_discountamt_all = e_discountamt_all.add(entry1.getBigDecimal("e_discountamt"));
                        e_discountlocamt_all = e_discountlocamt_all.add(entry1.getBigDecimal("e_discountlocamt"));
                        e_actamt_all = e_actamt_all.add(entry1.getBigDecimal("e_actamt"));
                        e_localamt_all = e_localamt_all.add(entry1.getBigDecimal("e_localamt"));
                        e_lockamt_all = e_lockamt_all.add(entry1.getBigDecimal("e_lockamt"));
                        e_unlockamt_all = e_unlockamt_all.add(entry1.getBigDecimal("e_unlockamt"));
                    }

                    Set<Long> draftIds = newPayBill1.getDynamicObjectCollection("draftbill").stream()
                        .map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                    logger.info("draftIds is that:" + SerializationUtils.toJsonString(draftIds));
                    logger.info(" paybillMap.getKey() is that:" + paybillMap.getKey());
                    // Draft rows for other drafts are removed unless they share the offset draft's
                    // number, so rows for sibling sub bills with the same draft number stay. When
                    // no other rows exist, removeIf removes nothing.
                    List<DynamicObject> collect = newPayBill1.getDynamicObjectCollection("draftbill").stream()
                        .filter(d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != (paybillMap.getKey()))
                        .collect(Collectors.toList());
                    // 删除不属于本次红冲汇票的票据行
                    if (EmptyUtil.isEmpty(collect)) {
                        logger.info("collect is null");
                        newPayBill1.getDynamicObjectCollection("draftbill").removeIf(
                            d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != (paybillMap.getKey()));
                    } else {
                        logger.info("collect is not null");
                        newPayBill1.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") != null
                            && d.getDynamicObject("fbasedataid").getLong("id") != (paybillMap.getKey())
                            && !d.getDynamicObject("fbasedataid").getString("draftbillno").equals(idAndBillnoMap.get(paybillMap.getKey())));
                    }
                    // fee is scaled without the tail; actpayamt, localamt, dpamt and dplocalamt
                    // each get scale plus tail.
                    newPayBill1.set("actpayamt", newPayBill1.getBigDecimal("actpayamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill1.set("fee", newPayBill1.getBigDecimal("fee").multiply(payBillAmountProportion));
                    newPayBill1.set("localamt", newPayBill1.getBigDecimal("localamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill1.set("dpamt", newPayBill1.getBigDecimal("dpamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill1.set("dplocalamt", newPayBill1.getBigDecimal("dplocalamt").multiply(payBillAmountProportion).add(draftBillTail));
                    DynamicObjectCollection newPayBillEntrys = newPayBill1.getDynamicObjectCollection("entry");

                    BigDecimal e_payableamt = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt = BigDecimal.ZERO;
                    BigDecimal e_discountamt = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt = BigDecimal.ZERO;
                    BigDecimal e_actamt = BigDecimal.ZERO;
                    BigDecimal e_localamt = BigDecimal.ZERO;
                    BigDecimal e_lockamt = BigDecimal.ZERO;
                    BigDecimal e_unlockamt = BigDecimal.ZERO;
                    BigDecimal actpayamt = newPayBill1.getBigDecimal("actpayamt");
                    // The new actpayamt becomes the full unmatched amount of the copy.
                    newPayBill1.set("unmatchamountpay", actpayamt);
                    for (int i = 0; i < newPayBillEntrys.size(); i++) {
                        DynamicObject entry1 = (DynamicObject)newPayBillEntrys.get(i);
                        // Every row but the last is scaled and rounded half-up (rounding mode 4)
                        // to the currency precision. The last row takes the scaled total minus the
                        // earlier rows, so the rows sum to the header; e_payableamt and e_actamt
                        // are measured against actpayamt. Lock amounts are set to zero and
                        // e_unsettledamt equals each row's payable amount.
                        if (i == newPayBillEntrys.size() - 1) {
                            // 最后一行用总额减去前面各行，消除尾差
                            entry1.set("e_payableamt", actpayamt.subtract(e_payableamt));
                            entry1.set("e_payablelocamt", e_payablelocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_payablelocamt));
                            entry1.set("e_discountamt", e_discountamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_discountamt));
                            entry1.set("e_discountlocamt",
                                e_discountlocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_discountlocamt));
                            entry1.set("e_actamt", actpayamt.subtract(e_actamt));
                            entry1.set("e_localamt", e_localamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_localamt));
                            entry1.set("e_lockamt", 0);
                            entry1.set("e_unlockamt", e_unlockamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4).subtract(e_unlockamt));
                            entry1.set("e_unsettledamt", entry1.getBigDecimal("e_payableamt"));

                        } else {
                            entry1.set("e_payableamt", entry1.getBigDecimal("e_payableamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_payablelocamt",
                                entry1.getBigDecimal("e_payablelocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1
                                .set("e_discountamt", entry1.getBigDecimal("e_discountamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_discountlocamt",
                                entry1.getBigDecimal("e_discountlocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_actamt", entry1.getBigDecimal("e_actamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_localamt", entry1.getBigDecimal("e_localamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_lockamt", 0);
                            entry1
                                .set("e_unlockamt", entry1.getBigDecimal("e_unlockamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, 4));
                            entry1.set("e_unsettledamt", entry1.getBigDecimal("e_payableamt"));

                            e_payableamt = e_payableamt.add(entry1.getBigDecimal("e_payableamt"));
                            e_payablelocamt = e_payablelocamt.add(entry1.getBigDecimal("e_payablelocamt"));
                            e_discountamt = e_discountamt.add(entry1.getBigDecimal("e_discountamt"));
                            e_discountlocamt = e_discountlocamt.add(entry1.getBigDecimal("e_discountlocamt"));
                            e_actamt = e_actamt.add(entry1.getBigDecimal("e_actamt"));
                            e_localamt = e_localamt.add(entry1.getBigDecimal("e_localamt"));
                            e_lockamt = e_lockamt.add(entry1.getBigDecimal("e_lockamt"));
                            e_unlockamt = e_unlockamt.add(entry1.getBigDecimal("e_unlockamt"));
                        }
                    }
                    Set<Long> draftIdsForSave = newPayBill1.getDynamicObjectCollection("draftbill").stream()
                        .map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    logger.info("draftIdsForSave is that:" + SerializationUtils.toJsonString(draftIdsForSave));

                }

            });

        }
        // The copies are saved in their own transaction. Any failure in saving or relation
        // building marks it for rollback and rethrows the message as a KDBizException.
        if (newPayBillMap.size() > 0) {
            // 保存红冲付款单
            TXHandle handle = TX.requiresNew();
            try {
                SaveServiceHelper.save(newPayBillMap.values().toArray(new DynamicObject[0]));
                List<Long> newPayBillIds = new ArrayList<Long>(0);
                // 关联关系建立
                for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
                    paybillMap.getValue().keySet().stream().filter(
                        item -> newPayBillMap.containsKey(item))
                        .forEach(item -> newPayBillIds.add(newPayBillMap.get(item).getLong("id")));
                }
                if (newPayBillIds.size() > 0) {
                    BotpHelper.saveRelation(DBRouteConst.cas, "cdm_drafttradebill", draftTradeBillId,
                        "cas_paybill", newPayBillIds);
                }
            } catch (Exception e2) {
                logger.error("Exception:", e2);
                handle.markRollback();
                throw new KDBizException(e2.getMessage());
            } finally {
                if (handle != null) {
                    handle.close();
                }
            }
        }

    }

    /**
     * Returns a one-element list with the id of the most recently created pay bill. An empty load
     * throws IndexOutOfBoundsException, and a null createtime throws NullPointerException inside
     * the comparator.
     */
    private List<Long> getLatestPayBillId(List<Long> paybillIds) {

        List<Long> retPayBillIds = new ArrayList<Long>();
        
        DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));

        List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());

        Collections.sort(paybillList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject arg0, DynamicObject arg1) {
                Date createtime1 = arg0.getDate("createtime");
                Date createtime2 = arg1.getDate("createtime");
                return createtime2.compareTo(createtime1);
            }
        });
        retPayBillIds.add(paybillList.get(0).getLong("id"));
        return retPayBillIds;

    }

    /**
     * Takes the trade bill's pooled drafts out of the pool: it pushes out-of-pool business bills
     * from them, then submits and audits those bills. Only drafts that reference a pool and whose
     * transfer status is SUCCESS are included.
     */
    private void poolOut(DynamicObject data) {
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        Object[] draftBillIds = entry.stream()
                .map(row -> (DynamicObject) row.getDynamicObject("draftbill"))
                .filter(Objects::nonNull)
                .filter(draft-> Objects.nonNull(draft.getDynamicObject("billpool")))
                .filter(draft-> DraftTranStatusEnum.SUCCESS.getValue().equals(draft.getString("draftbilltranstatus")))
                .map(DataEntityBase::getPkValue)
                .toArray();

        if (draftBillIds.length == 0) {
            return;
        }

        OperationResult pushResult = OperateServiceHelper.execOperate("pushout", "cdm_receivablebill", draftBillIds, OperateOption.create());
        DynamicObject[] outBills = null;
        // A failed push throws with the decoded message. On success the out-type pool business
        // bills are looked up by the draft ids as their source.
        if (pushResult.isSuccess()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
            QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus", new QFilter[] {sourceBillFilter, typeFilter});
            if (outBills == null) {
                throw new KDBizException(ResManager.loadKDString("票据下推的出池申请单为空。", "TradeBillDrawBillService_2", "tmc-cdm-business", new Object[0]));
            }
        } else {
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(pushResult));
        }

        // 提交并审核下推的出池申请单
        OperationResult result = null;
        try {
            // Only bills in status "A" are submitted; audit then runs on the ids the submit
            // reported as successful. A failed submit or audit is only logged, while exceptions
            // are logged and rethrown.
            Object[] outBillIds = Arrays.stream(outBills)
                    .filter(e -> "A".equalsIgnoreCase(e.getString("billstatus")))
                    .map(DataEntityBase::getPkValue).toArray();
            if (EmptyUtil.isNoEmpty(outBillIds)){
                logger.info("is will submit:" + outBillIds.length);
                OperateOption operateOption = OperateOption.create();
                result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                if (result.isSuccess()) {
                    List<Long> needLockDrafts = entry.stream()
                            .map(row -> row.getDynamicObject("draftbill"))
                            .filter(Objects::nonNull)
                            .map(d-> (Long) d.getPkValue()).collect(Collectors.toList());
                    Long outBillId = (Long) result.getSuccessPkIds().get(0);
                    logger.info("is will audit");
                    result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                    if (!result.isSuccess()) {
                        logger.info("出池申请保存审核失败。");
                    }
                } else {
                    logger.info("出池申请保存提交失败。");
                }
            }else{
                logger.info("outBillIds is null");
            }
        } catch (Exception e2) {
            logger.error("出池申请保存提交审核异常。", e2);
            throw e2;
        }
    }

    /**
     * Wraps the given draft ids in a single lock request sourced from the given cdm_billpoolbiz
     * bill and hands it to LockDraftHelper.releaseOrLockDrafts.
     */
    private void lockDrafts(List<Long> needLockDrafts,Long outBillId) {
        List<DraftLockInfo> lockDraftList = new ArrayList<>();
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(outBillId);
        draftLockInfo.setSourceBillType("cdm_billpoolbiz");
        draftLockInfo.setLockBillIdList(needLockDrafts);
        lockDraftList.add(draftLockInfo);
        //锁定该出池票据
        LockDraftHelper.releaseOrLockDrafts(lockDraftList);
    }

    /**
     * Pushes a cash pay bill from the trade bill, and a cash receive bill from the first entry's
     * receivable draft, each by a fixed conversion rule id. Both are saved in a new transaction
     * only when both pushes produced something; an exception rolls back and is rethrown.
     */
    private void generateCasBill(DynamicObject data) {
        // 下推付款单
        DynamicObject[] paymentBills = BotpHelper.pushByRule(data,"cas_paybill","1292067123941645312");
        // 根据汇票下推收款单
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        DynamicObject draftBill = entry.get(0).getDynamicObject("draftbill");
        DynamicObject recDraftBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        DynamicObject[] recBills = BotpHelper.pushByRule(recDraftBill, "cas_recbill","1292117912768779264");
        if (paymentBills.length > 0 && recBills.length > 0) {
            // 保存付款单和收款单
            TXHandle tx = TX.requiresNew();
            try {
                OperateServiceHelper.execOperate("drafttradesave","cas_paybill",paymentBills,OperateOption.create());
                OperateServiceHelper.execOperate("save","cas_recbill",recBills,OperateOption.create());
            } catch (Exception e){
                tx.markRollback();
                logger.error("下推保存付款单和收款单失败。", e);
                throw e;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // After the superclass handling, every credit limit returned during this run is taken
        // back.
        super.handlerException(dataEntities);
        // 撤销已返还的授信额度
        cancelReturnCreditLimit();
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs the follow-up work for the whole batch once process has saved it. The two loops
        // need the statuses, sub bill map and finish dates set earlier.
        super.afterProcess(dataEntities);
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        List<DraftLockInfo> draftLockInfos = new ArrayList<>();
        List<Object> depositPushList = new ArrayList<>();

        boolean formEleUpdate =
            Boolean.parseBoolean((String)operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean isrepayrecall = Boolean.parseBoolean((String)operationVariable.getOrDefault("isrepayrecall", "false"));

        boolean autoAllocation = Boolean.parseBoolean((String)operationVariable.getOrDefault("autoallocation", "false"));

        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // Drafts whose transfer succeeded and which carry a lock source bill; only these are
        // candidates for lock release below.
        Set<Long> draftArrSet = Arrays.stream(draftArr)
            .filter(item -> DraftTranStatusEnum.SUCCESS.getValue().equals(item.getString("draftbilltranstatus"))
                && EmptyUtil.isNoEmpty(item.getString("locksourcebillid")))
            .map(o -> o.getLong("id")).collect(Collectors.toSet());
        logger.info("isrepayrecall is" + isrepayrecall + ",draftArrSet is:" + SerializationUtils.toJsonString(draftArrSet));
        // Loaded once for the batch and keyed "parentDraftId_tradeBillId", so registration rows
        // and finish dates can go onto split sub bills.
        Map<String, DynamicObject> subBillIdAndDyMap = getSubBIllData(dataEntities);
        for (DynamicObject data : dataEntities) {
            boolean isSubmitEle = data.getBoolean("electag");
            String tradeStatus = data.getString("draftbilltranstatus");
            String draftType = data.getString("tradetype");
            // 未提交电票直接执行，电票流转未失败时执行
            if (!isSubmitEle && !formEleUpdate || !DraftTranStatusEnum.FAILING.getValue().equals(tradeStatus)) {
                if (!autoAllocation) {
                    syncAllocBill(data);
                }

                Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
                logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
                String billSourceStr = data.getString("source");
                boolean isFromAoll = false;
                if ("cdm-draftallocate".equals(billSourceStr)) {
                    isFromAoll = true;
                }
                logger.info("isFromAoll is that:" + isFromAoll);
                if (EmptyUtil.isNoEmpty(companyId)) {

                    // 背书或来自调度单才调用
                    if ((DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType) || isFromAoll) && !isSubmitEle && !formEleUpdate) {
                        boolean isGenerateCasBill = DraftHelper.getCdmParameterBoolean((Long)companyId, "isgeneratecasbill");
                        String sourceStr = data.getString("source");
                        boolean isFromBillSch = (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cdm-draftallocate"
                            .equals(sourceStr));
                        logger.info("isGenerateCasBill" + isGenerateCasBill + "and isFromBillSch :" + isFromBillSch);
                        if (isGenerateCasBill && isFromBillSch) {
                            // 下推生成付款单和收款单
                            generateCasBill(data);
                        }
                    }

                }

                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

                for (DynamicObject entry : entrys) {

                    String transStatus = entry.getString("transtatus");
                    // Registration rows are added for every entry of a non-electronic bill; for an
                    // electronic bill, only for entries whose transfer succeeded.
                    if (!isSubmitEle && !formEleUpdate || DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {

                        // 记录操作前的票据状态
                        entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));

                        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)) {
                            //背书登记
                            genEndorseInfo(data, entry, subBillIdAndDyMap);
                        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)) {
                            //贴现登记
                            genNoteDiscountInfo(data, entry, subBillIdAndDyMap);
                        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                            //质押登记
                            genPledgeInfo(data, entry, subBillIdAndDyMap);
                        }
                    }
                }

                // 按票据类型参数决定是否下推资金单据
                Long orgId = (Long)data.getDynamicObject("company").getPkValue();
                String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
                if (StringUtils.equals(SettleMentTypeEnum.BANK.getValue(), settlementtype)
                    || StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(), settlementtype)) {
                    if (DraftHelper.getCdmParameterBoolean(orgId, "isdraft")) {
                        pushdataEmtities.add(data);
                    }
                } else if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)) {
                    if (DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote")) {
                        pushdataEmtities.add(data);
                    }
                } else if (StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(), settlementtype)) {
                    if (DraftHelper.getCdmParameterBoolean(orgId, "ischeck")) {
                        pushdataEmtities.add(data);
                    }
                }

                String tradeType = data.getString("tradetype");

                // A release request is built unless the bill is a payoff already queued for the
                // cash push. Drafts referenced by a receive bill, and all drafts of
                // allocation-sourced bills, are left out.
                if (!pushdataEmtities.contains(data) || !tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {

                    List<Long> newDraftIds = new ArrayList<>(10);
                    List<Long> draftIds = entrys.stream()
                        .filter(o -> (!EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))
                            && draftArrSet.contains(o.getDynamicObject("draftbill").getLong("id"))))
                        .map(p -> p.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());

                    for (Long draftId : draftIds) {

                        String sourceType = data.getString("sourcebilltype");
                        Boolean isAllocation = EmptyUtil.isNoEmpty(sourceType) && "cdm_draftallocation".equals(sourceType);

                        if (!LockDraftHelper.draftIsQuoteRec(draftId) && !isAllocation) {
                            newDraftIds.add(draftId);
                        }
                    }
                    if (newDraftIds.size() > 0) {
                        DraftLockInfo draftLockInfo = new DraftLockInfo();
                        draftLockInfo.getReleaseBillIdList().addAll(newDraftIds);
                        draftLockInfo.setSourceBillId(data.getLong("id"));
                        draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
                        draftLockInfos.add(draftLockInfo);
                    }
                }

                // Payoff bills with the deposit flag are pushed as deposit pay bills after the
                // loop.
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {

                    if (data.getBoolean("deposit")) {
                        depositPushList.add(data.getPkValue());
                    }

                }

                // 退款票据重新登记并入池
                if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
                    Object[] recBillIds = entrys.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
                    setRecDraftBillStatusIntoPool(data, recBillIds);
                }

            }

        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        String rejectRefundStr = (String)getOperationVariable().get("rejectRefund");
        Boolean.parseBoolean(rejectRefundStr);
        logger.info("draftLockInfos is:" + SerializationUtils.toJsonString(draftLockInfos) + ",autoAllocation is:" + autoAllocation);
        boolean isSperialRepay = Boolean.parseBoolean((String)operationVariable.getOrDefault("issperialrepay", "false"));
        if (!CollectionUtils.isEmpty(draftLockInfos)) {

            if (!autoAllocation && !isSperialRepay) {

                logger.info("TradeBillDrawBillService.afterProcess,releaseOrLockDrafts");

            }

        }
        // Cash pushes run once for all qualifying bills after the loop, so a push failure raised
        // there happens after every bill's registrations were saved.
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        if (!CollectionUtils.isEmpty(depositPushList)) {
            depositPushPayBill(depositPushList);

        }

        List<Object> pushPledgeList = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String sourceBillType = data.getString("sourcebilltype");
            String tradeType = data.getString("tradetype");
            // Endorse bills that originated from a cash pay bill have their drafts taken out of
            // the pool.
            if (Objects.equals(DraftTradeTypeEnum.ENDORSE.getValue(), tradeType) && Objects.equals(sourceBillType, "cas_paybill")) {
                poolOut(data);
            }
            boolean isRleDge = DraftTradeTypeEnum.PLEDGE.getValue().equals(data.getString("tradetype"));
            DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
            if (isRleDge) {
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                // Pledge bills are queued for automatic pledge generation only when the company's
                // isautogenpledge parameter is on.
                if (isReceiveOppNote) {
                    pushPledgeList.add(data.getPkValue());
                }
            }
        }
        /**
         * 质押自动生成质押单
         */
        try {
            // The pledge push runs on a separate thread through ThreadPools.executeOnce. Only
            // errors raised while submitting the task are caught here.
            if (pushPledgeList.size() > 0) {
                ThreadPools.executeOnce("synpushPledge", new AsyncPushPledgeBill(pushPledgeList.toArray(new Object[0])));
            }
        } catch (Exception e) {
            logger.error("pushPledge error:" + e);
        }
        
        deleteGmPledgeData(dataEntities);

        fillDraftBillFinshDate(dataEntities, subBillIdAndDyMap);
        // Persists the registration-related changes to the trade bills, such as the oldstatus set
        // in the entry loop.
        SaveServiceHelper.update(dataEntities);
        logger.info("end that");

    }

    /**
     * Collects the log ids from every entry of the batch, finds split logs that name a sub bill,
     * and loads those sub receivable bills. Each sub bill is keyed
     * "supperbillid_equaltradebillid", e.g. "1001_2002". Two sub bills with the same key would
     * make toMap throw.
     */
    private Map<String, DynamicObject> getSubBIllData(DynamicObject[] dataArr) {
        Map<String, DynamicObject> subBillIdAndDyMap = new HashMap<>(8);
        Set<Long> allBillIdSet = new HashSet<>(8);

        for (DynamicObject data : dataArr) {
            Set<Long> billLogIdSet =
                data.getDynamicObjectCollection("entrys").stream().map(x -> x.getLong("billlogid")).collect(Collectors.toSet());
            allBillIdSet.addAll(billLogIdSet);
        }
        // 查到所有拆分的生票记录
        QFilter qFilterBIllLogId = new QFilter("id", "in", allBillIdSet);
        QFilter qFilterSplit = new QFilter("issplit", "=", "1");
        QFilter qFilterSplitBIllId = new QFilter("splitedsubbillid", "!=", 0);

        DynamicObject[] logDyArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,draftid,splitedsubbillid,issplit,deleteflag",
            new QFilter[] {qFilterBIllLogId, qFilterSplit, qFilterSplitBIllId});
        if (EmptyUtil.isNoEmpty(logDyArr)) {

            Set<Long> subBillIdSet = Arrays.stream(logDyArr).map(e -> e.getLong("splitedsubbillid")).collect(Collectors.toSet());

            QFilter qFilterSubBIllLogId = new QFilter("id", "in", subBillIdSet);
            DynamicObject[] subBillArr = TmcDataServiceHelper.load("cdm_receivablebill",
                "supperbillid,id,bizfinishdate,endorseentry,endorseentry.endorsetype,endorseentry.endorseistransfer,endorseentry.signdate,endorseentry."
                    + "initiatorname,endorseentry.opponentname,equaltradebillid,endorseentry.pledgereleasedate",
                new QFilter[] {qFilterSubBIllLogId});

            // 父票据id与交易单id获取子票
            subBillIdAndDyMap = Arrays.stream(subBillArr).collect(Collectors
                .toMap(x -> x.getLong("supperbillid") + "_" + x.getLong("equaltradebillid"), x -> x));
        }

        return subBillIdAndDyMap;
    }

    /**
     * Copies each trade bill's finish date (bizfinishdate, or bizdate when empty) onto its drafts
     * and split sub bills. Endorse, pledge, discount, collect and release go to receivable bills,
     * payoff to payable bills, and other types are ignored.
     */
    private void fillDraftBillFinshDate(DynamicObject[] dataEntities, Map<String, DynamicObject> subBillIdAndDyMap) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        Map<Long, Date> finishDate = new HashMap<>();
        Set<Long> payids = new HashSet<>();
        Set<Long> recids = new HashSet<>();
        Set<DynamicObject> subRecSet = new HashSet<>();
        for (DynamicObject drafttradbill : dataEntities) {
            String tradeType = drafttradbill.getString("tradetype");
            Date bizfinishdate = drafttradbill.getDate("bizfinishdate");
            if (bizfinishdate == null) {
                bizfinishdate = drafttradbill.getDate("bizdate");
            }
            // 质押释放不给业务完成日期
            if (Objects.equals(DraftTradeTypeEnum.RLSPLEDGE.getValue(), tradeType)){
                bizfinishdate = null;
            }
            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            if (TRADTYPES.contains(tradeType)) {
                for (DynamicObject entry : entrys) {
                    long recid = entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                    // If two trade bills in the batch touch the same draft, the later one's date
                    // wins.
                    finishDate.put(recid, bizfinishdate);

                    // 拆分出来的子票，需要回写业务完成日期
                    String keyStr = recid + "_" + drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(subDraftBill)) {
                        subDraftBill.set("bizfinishdate", bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            } else if (Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType)) {
                for (DynamicObject entry : entrys) {
                    long payid = entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                    finishDate.put(payid, bizfinishdate);

                    // 拆分出来的子票，需要回写业务完成日期
                    String keyStr = payid + "_" + drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(subDraftBill)) {
                        subDraftBill.set("bizfinishdate", bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            }
        }

        DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
        if (recids != null && recids.size() > 0) {
            QFilter recqFilter = new QFilter("id", "in", recids.toArray(new Long[0]));
            recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[] {recqFilter});
        }
        if (payids != null && payids.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", payids.toArray(new Long[0]));
            paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[] {qFilter});
        }
        if (paydynamicObjects != null && paydynamicObjects.length > 0) {
            for (DynamicObject paybill : paydynamicObjects) {
                Date date = finishDate.get(paybill.getLong("id"));
                paybill.set("bizfinishdate", date);
            }
        }
        if (recdynamicObjects != null && recdynamicObjects.length > 0) {
            for (DynamicObject recbill : recdynamicObjects) {
                Date date = finishDate.get(recbill.getLong("id"));
                recbill.set("bizfinishdate", date);
            }
        }
        if (paydynamicObjects != null && paydynamicObjects.length > 0) {
            SaveServiceHelper.update(paydynamicObjects);
        }
        if (recdynamicObjects != null && recdynamicObjects.length > 0) {
            SaveServiceHelper.update(recdynamicObjects);
        }

        // 保存拆分子票，回写业务完成日期
        if (EmptyUtil.isNoEmpty(subRecSet)) {
            SaveServiceHelper.update(subRecSet.toArray(new DynamicObject[0]));
        }
        logger.info("确认完成回填票据业务处理完成日期成功!");

    }

    /**
     * 质押释放时删除未提交的质押单
     * 
     * @param dataEntities
     */
    private void deleteGmPledgeData(DynamicObject[] dataEntities) {
        // For pledge release bills whose company has isautogenpledge on, deletes pledge bills in
        // status "A" that came from draft trade bills and whose pledgename equals one of the
        // released draft numbers. Any exception is only logged, so this step never fails the
        // operation.
        try {
            List<String> pledgeList = new ArrayList<>();
            for (DynamicObject data : dataEntities) {
                boolean isRlspleDge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                // 未开启自动生成质押单参数时不处理
                if (isRlspleDge && isReceiveOppNote) {
                    List<String> draftBillNos =
                        data.getDynamicObjectCollection("entrys").stream()
                            .map(row -> row.getDynamicObject("draftbill").getString("draftbillno"))
                            .collect(Collectors.toList());
                    pledgeList.addAll(draftBillNos);
                }
            }
            logger.info("pledgeList size is:" + pledgeList.size());
            if (!CollectionUtils.isEmpty(pledgeList)) {
                TXHandle tx = TX.requiresNew();
                try {
                    QFilter qFilter1 = new QFilter("billsource", "=", "cdm_drafttradebill");
                    QFilter qFilter2 = new QFilter("pledgename", "in", pledgeList);
                    QFilter qFilter3 = new QFilter("billstatus", "=", "A");
                    DynamicObject[] pledgebillArr =
                        BusinessDataServiceHelper.load("gm_pledgebill", "id", new QFilter[] {qFilter1, qFilter2, qFilter3});
                    Set<Object> pledgeIds = Arrays.stream(pledgebillArr).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    OperateOption option = OperateOption.create();
                    // The ignore variable is passed to the pledge bill delete operation along with
                    // the ids.
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    OperationResult operationResult =
                        TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", pledgeIds.toArray(), option, true);
                    if (operationResult.isSuccess()) {
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    } else {
                        logger.info("delete is error" + operationResult.getSuccessPkIds());
                    }
                } finally {
                    if (tx != null) {
                        tx.close();
                    }
                }

            }
        } catch (Exception e) {

            logger.info("delete is e" + e);
        }
    }

    /**
     * 对来源付款单执行付款
     * 
     * @param sourceBillId 来源付款单id
     */
    public void genPurPay(String sourceBillId, String draftbillno, Date bizFinishDate) {

        // Runs the pay operation on the source cash pay bill unless it is already PAYED. A
        // non-numeric id throws NumberFormatException, which is logged and rethrown by the outer
        // catch.
        try {
            TXHandle tx = TX.requiresNew();
            try {
                DynamicObject[] payBills =
                    TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[] {new QFilter("id", "=", Long.valueOf(sourceBillId))});
                // 排除已付款的付款单
                if (payBills.length > 0) {
                    List<Long> ids = new ArrayList<>(payBills.length);
                    for (DynamicObject payBill : payBills) {
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(payBill.getLong("id"));
                        }
                    }
                    if (!ids.isEmpty()) {

                        OperateOption create = OperateOption.create();
                        create.setVariableValue("draftbillno", draftbillno);
                        create.setVariableValue("endorse", draftbillno);
                        create.setVariableValue("fromdraw", draftbillno);
                        // The finish date is passed as a yyyy-MM-dd string.
                        create.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                        TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                    }
                }
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        } catch (KDBizException e) {
            e.getErrorCode();
            String message = e.getMessage();
            // A KDBizException whose message equals the localized voucher-review notice is only
            // logged, so payment still counts as done; every other exception is rethrown.
            if (!message.equals(ResManager.loadKDString("未能自动复核凭证，可到凭证查询列表手工复核！", "TradeBillDrawBillValidator_10", "tmc-cdm-business", new Object[] {}))) {
                logger.error("确认付款出现非凭证业务异常。", e);
                throw e;
            } else {
                logger.error("确认付款出现凭证业务异常。", e);
            }
        } catch (Exception e) {
            logger.error("确认付款出现异常。", e);
            throw e;
        }

    }

    /**
     * 下推保证金付款单
     * 
     * @param depositPushList
     */
    private void depositPushPayBill(List<Object> depositPushList) {
        // Deposit pushes use the payoff trade type variable plus deposit=true and run the
        // depositpush operation on all ids at once.
        OperateOption operateOption = getOperateOption();
        operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));
        pushCasBill(DEPOSITPUSH, depositPushList.toArray(), operateOption);

    }

    /**
     * 下推付款单/收款单
     *
     * @param dataEntities 交易单合集
     */
    private void pushCasBill(DynamicObject[] dataEntities) {

        // Groups bills by trade type and pushes discount bills to receive bills, collect bills to
        // saved receive bills, payoff bills to pay bills or the bank journal, and payinterest
        // bills to interest pay bills. Stream.of on a missing group yields a single null, which
        // the filter drops.
        List<String> legalType = Arrays.asList(
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue(),
            DraftTradeTypeEnum.PAYINTEREST.getValue());
        //按照交易类型分组
        Map<String, List<DynamicObject>> typeMap = Arrays.stream(dataEntities)
            .filter(o -> legalType.contains(o.getString("tradetype")))
            .collect(Collectors.groupingBy(o -> o.getString("tradetype")));
        //贴现下推收款单
        List<Object> pushRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.DISCOUNT.getValue()))
            .filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        //收款下推收款单
        List<Object> pushCollectRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.COLLECT.getValue()))
            .filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        //下推付款单
        List<DynamicObject> pushPayingBillList = typeMap.get(DraftTradeTypeEnum.PAYOFF.getValue());
        //下推付息单
        List<DynamicObject> PayInerestBillList = typeMap.get(DraftTradeTypeEnum.PAYINTEREST.getValue());
        
        
        if (!CollectionUtils.isEmpty(pushRecBillIdList)) {
            pushCasBill(PUSHRECBILL, pushRecBillIdList.toArray(), OperateOption.create());
            
        }

        if (!CollectionUtils.isEmpty(pushCollectRecBillIdList)) {
            pushCasBill(PUSHANDSAVERECBILL, pushCollectRecBillIdList.toArray(), OperateOption.create());
        }

        if (!CollectionUtils.isEmpty(pushPayingBillList)) {
            //根据参数判断是否记银行日记账
            Iterator<DynamicObject> iterators = pushPayingBillList.iterator();
            List<DynamicObject> pushBanks = new ArrayList<>();
            while (iterators.hasNext()){
                DynamicObject ite = iterators.next();

                DynamicObject company = ite.getDynamicObject("company");
                if (company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay")){
                    if (checkFromCas(ite)) {
                        pushBanks.add(ite);
                        iterators.remove();
                    }
                }
            }

            //银行日记账
            if (!CollectionUtils.isEmpty(pushBanks)){
                List<JournalInfo> bankJouranls = DraftTradeBookJournalBuilder.doJournalInfoList(pushBanks);
                if (!EmptyUtil.isEmpty(bankJouranls)) {
                    // The journal entries are serialized to JSON and sent to the fi/cas
                    // tmcbookservice "book" method.
                    DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "book",
                            new Object[] {SerializationUtils.toJsonString(bankJouranls)});
                }


            }

            // 保证金与抵扣金额已覆盖票面金额的不下推付款单
            pushPayingBillList.removeIf(bill ->
                Objects.equals(bill.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue())
                    && bill.getBigDecimal("depositamount").add(bill.getBigDecimal("deductamount")).compareTo(
                    bill.getBigDecimal("amount")) == 0);
            if (!CollectionUtils.isEmpty(pushPayingBillList)) {
                pushCasBill(PUSHPAYBILL, pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(), getOperateOption());
            }
        }

        if (!CollectionUtils.isEmpty(PayInerestBillList)) {
            logger.info("PayInerestBillList size:" + PayInerestBillList.size());
            // Each interest push is isolated, so one failure is logged and the rest still run.
            for (DynamicObject payInterest : PayInerestBillList) {
                try {
                    pushPayInteresttBill(payInterest);
                } catch (Exception e) {
                    logger.error("pushPayInteresttBill has error:", e);
                }
            }


        }
    }

    /**
     * Supplies the payoff trade type variable used by both the pay bill push and the deposit push.
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
        return operateOption;
    }

    /**
     * True only for a single-entry bill whose draft came from "cas" or is quoted by a cash
     * document; a bill with two entries always returns false.
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        if (entrys != null && entrys.size() == 1){
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null){
                Long draftId = draftBill.getLong("id");
                //资金发起或被资金引用的票据
                if ("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs a push operation on trade bills without throwing. On failure it deletes the ids
     * reported as successful from cas_paybill (pay and deposit pushes) or cas_recbill (the rest),
     * logs any that could not be deleted, and then throws the decoded error.
     */
    private void pushCasBill(String pushOpKey, Object[] pkIds, OperateOption operateOption) {
        TXHandle tx = TX.requiresNew();
        try {
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(pushOpKey, "cdm_drafttradebill", pkIds, operateOption);
            if (!result.isSuccess()) {
                // 下推失败时删除已生成的下游单据
                List<Object> successPkIds = result.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    String entityName;
                    if (PUSHPAYBILL.equals(pushOpKey) || DEPOSITPUSH.equals(pushOpKey)) {
                        entityName = "cas_paybill";
                    } else {
                        entityName = "cas_recbill";
                    }
                    OperationResult deleteResult =
                        TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                    if (!deleteResult.isSuccess()) {
                        successPkIds.removeAll(deleteResult.getSuccessPkIds());
                        String errMsg = String.format("出纳下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString());
                        logger.error(errMsg);
                    }
                }
                String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
                throw new KDBizException(errMsg);
            }
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 返还授信额度
     * 
     * @param payableBill
     * @param bizdate
     */
    private void returnCreditLimit(DynamicObject payableBill, Date bizdate) {
        // Returns the payable bill's creditamount to its credit limit as of bizdate. On success
        // the bill is recorded so cancelReturnCreditLimit can undo it; on failure the message is
        // thrown as a KDBizException.
        logger.info("is start returnCreditLimit");
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"),
            payableBill.getLong("id"), false, bizdate);
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        logger.info("returnCreditLimit isRpcSuccess" + isRpcSuccess);
        if (isRpcSuccess) {
            successReturnCreditLimitMapList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());

        }

    }

    /**
     * 取消返还授信额度
     */
    private void cancelReturnCreditLimit() {
        // Undoes every recorded return. A failed cancel is logged and the loop carries on with the
        // remaining bills; the list itself is not cleared.
        for (DynamicObject payableBill : successReturnCreditLimitMapList) {
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill, payableBill, false,
                payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("撤销返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }

    }

    /**
     * 质押登记
     *
     * @param tradeBill
     */
    private void genPledgeInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // Adds a pledge row to the draft's endorse history. A blank row is always added to the
        // loaded draft, but when a split sub bill exists for this trade bill, the filled row goes
        // onto the sub bill and only the sub bill is saved.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("pledge trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);

        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        // 存在拆分子票时登记到子票
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subPledge = subBilllEndorseentrys.addNew();

            setPledgeDy(tradeBill, draft, subPledge);
            TmcDataServiceHelper.save(new DynamicObject[] {subBill});

        } else {
            setPledgeDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[] {draft});
        }
    }

    /**
     * @param tradeBill
     * @param draft
     * @param dynamicObject
     */
    private void setPledgeDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        // signdate is the trade bill's finish date set in process. The release date is the trade
        // bill's pledgeenddate, not the value clamped to draft expiry in fillDraftBillInfo.
        dynamicObject.set("endorsetype", "pledge");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String pledgeetype = tradeBill.getString("pledgeetype");
        // With a pledgee type other than "other", pledgeebase must be set, or getString throws
        // NullPointerException.
        if ("other".equals(pledgeetype)) {
            dynamicObject.set("opponentname", tradeBill.getString("pledgeetext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("pledgeebase").getString("name"));
        }
        Date pledgeenddate = tradeBill.getDate("pledgeenddate");
        dynamicObject.set("pledgereleasedate", pledgeenddate);
    }

    /**
     * 背书登记
     *
     * @param tradeBill
     */
    private void genEndorseInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // Same sub bill routing as genPledgeInfo, but the row records a transfer endorsement.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("endorse trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);

        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();

        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subEndorese = subBilllEndorseentrys.addNew();

            setEndorseDy(tradeBill, draft, subEndorese);
            TmcDataServiceHelper.save(new DynamicObject[] {subBill});

        } else {
            setEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[] {draft});
        }
    }

    /**
     * @param tradeBill
     * @param draft
     * @param dynamicObject
     */
    private void setEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "transfer");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String payeeTypeText = tradeBill.getString("payeetypetext");
        // The "other" payee type takes the free-text counterparty; any other type reads the name
        // from the beendorsor reference.
        if ("other".equals(payeeTypeText)) {
            dynamicObject.set("opponentname", tradeBill.getString("beendorsortext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
        }
    }

    /**
     * 贴现登记
     *
     * @param tradeBill
     */
    private void genNoteDiscountInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        // Same sub bill routing as genPledgeInfo, but the row records a note discount.
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        tradeBill.getString("tradetype");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("discount trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);

        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();

        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject endorseDy = subBilllEndorseentrys.addNew();

            setDiscountEndorseDy(tradeBill, draft, endorseDy);

            TmcDataServiceHelper.save(new DynamicObject[] {subBill});

        } else {
            setDiscountEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[] {draft});

        }
    }

    /**
     * @param tradeBill
     * @param draft
     * @param dynamicObject
     */
    private void setDiscountEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "notediscount");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        // Unlike the endorse and pledge rows, discount rows are signed on bizdate, and the
        // opponent is the receiving body's name.
        dynamicObject.set("signdate", tradeBill.getDate("bizdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        dynamicObject.set("opponentname", tradeBill.getDynamicObject("recbody").getString("name"));
    }

    /**
     * 退款票据重新登记并入池
     * 
     * @param tradeBill
     */
    private void setRecDraftBillStatusIntoPool(DynamicObject tradeBill, Object[] recBillIds) {

        // Reloads the refund drafts, sets them back to registered, saves them, and then runs
        // intopool on the saved objects.
        String draftType = tradeBill.getString("tradetype");
        if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
            DynamicObject[] recBills = TmcDataServiceHelper.load(recBillIds, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            if (recBillIds.length <= 0) {
                return;
            }
            for (DynamicObject recBill : recBills) {
                recBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            }
            SaveServiceHelper.save(recBills);
            TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", recBills, OperateOption.create());

        }

    }

    /**
     * 拆分交易单下推拆分票
     * 
     * @param dataEntities 交易单
     */
    private void pushSplitBill(DynamicObject dataEntities, boolean isRec) {
        // Picks the receivable or payable split push from the draft's rptype. On failure it
        // deletes the ids reported as successful from the matching draft entity and logs any that
        // remain.
        String opKey = SPLITPUSHRECBILL;
        String entityName = "cdm_receivablebill";
        if (!isRec) {
            opKey = SPLITPUSHPAYCBILL;
            entityName = "cdm_payablebill";
        }
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill", new DynamicObject[] {dataEntities}, operateOption);
        if (!result.isSuccess()) {
            // 下推失败时删除已生成的下游单据
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                OperationResult deleteResult =
                    TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    String errMsg = String.format("拆分下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString());
                    logger.error(errMsg);
                }
            }
            TmcOperateServiceHelper.decodeErrorMsg(result);
        } 
        
    }
    
    /**
     * 清算付款时以保证金抵扣还款
     * 
     * @param data
     */
    private void pushGmDepositBill(DynamicObject data) {
        // For each deposit entry, calls the surety repayment on its surety bill and, on success,
        // clears suretyinput on the payable bills named in the entry. Any exception is rethrown as
        // a KDBizException carrying only its message.
        try {
            DynamicObjectCollection suretyEntries = data.getDynamicObjectCollection("depositentry");
            Map<String, DynamicObject> payableBillMap = getDraftBillsMap(data);
            for (DynamicObject suretyEntry : suretyEntries) {
                OperateOption operateOption = OperateOption.create();
                Map<String, Object> returnDataMap = new HashMap<>(16);
                returnDataMap.put("srcEntity", data.getDataEntityType().getName());
                returnDataMap.put("bizno", data.get("billno"));
                Map<String, Object> suretyEntryMap = DynamicObjectCompareHelper.dynamicObj2Map(suretyEntry);
                Map<String, Map<String, Object>> suretyIdEntryMap = new HashMap<>(2);
                long suretyId = suretyEntry.getDynamicObject("dpbillno").getLong("id");
                // The entry map is placed into suretyIdEntryMap before repaydate and repayamount
                // are added; this works because the same map instance is serialized afterwards.
                suretyIdEntryMap.put(String.valueOf(suretyId), suretyEntryMap);
                // 还款日期
                suretyEntryMap.put("repaydate", data.getDate("bizdate"));
                // 还款金额
                suretyEntryMap.put("repayamount", suretyEntry.getBigDecimal("dpdeductamount"));
                returnDataMap.put("valueMap", suretyIdEntryMap);
                String returnData = SerializationUtils.toJsonString(returnDataMap);
                // 返回数据集合
                operateOption.setVariableValue("returnDataMap", returnData);
                operateOption.setVariableValue("debitId", String.valueOf(data.getPkValue()));
                operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                // 收益方式
                String revenuewayStr = suretyEntry.getDynamicObject("dpbillno").getString("revenueway");
                // 抵扣方式
                String deducttype = data.getString("deducttype");
                // 还款方式
                operateOption.setVariableValue("repayType", deducttype);
                // Deduct type "1" passes the interest amount unless the surety bill's revenue way
                // is "norevenue" or the amount is empty, in which case repayType is changed to
                // "2".
                if ("1".equalsIgnoreCase(deducttype)) {
                    // 还款利息金额
                    BigDecimal bigDecimal = suretyEntry.getBigDecimal("dinterestamount");
                    if (!"norevenue".equalsIgnoreCase(revenuewayStr) && EmptyUtil.isNoEmpty(bigDecimal)) {
                        operateOption.setVariableValue("repayIntAmt", String.valueOf(bigDecimal));
                    } else {
                        operateOption.setVariableValue("repayType", "2");
                    }
                }
                Map<String, String> variables = operateOption.getVariables();
                logger.info("param is:" + SerializationUtils.toJsonString(variables));
                OperationResult result = TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", new Object[] {suretyId}, operateOption);
                if (result.isSuccess()) {
                    // 应付票据回填保证金录入标识
                    writeBackSuretyInput(payableBillMap, suretyEntry);
                }

            }
        } catch (Exception e) {
            logger.error("push deposit bill has Exception:", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 查询交易单中的应付票据，key为票据号
     * 
     * @param data
     * @return
     */
    private Map<String, DynamicObject> getDraftBillsMap(DynamicObject data) {
        // Indexes the trade bill's payable drafts by draft number; on a duplicate number the first
        // bill is kept.
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream()
            .map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", draftBillIds);
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,suretymoney,suretyinput", new QFilter[] {idFilter});
        HashMap<String, DynamicObject> payableBillMap =
            Arrays.stream(payableBills).collect(Collectors.toMap(v -> v.getString("draftbillno"), o -> o, (o1, o2) -> o1, HashMap::new));
        return payableBillMap;
    }

    /**
     * 应付票据回填保证金录入标识
     * 
     * @param payableBillMap
     * @param suretyEntry
     */
    private void writeBackSuretyInput(Map<String, DynamicObject> payableBillMap, DynamicObject suretyEntry) {
        // The tag holds draft numbers joined by ";", e.g. "A;B" checks two numbers. Numbers
        // missing from the map are ignored, and nothing is saved when none match.
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdatePayableBills = new ArrayList<>(8);
        for (String draftBillNo : draftBillNos) {
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                payableBill.set("suretyinput", false);
                needUpdatePayableBills.add(payableBill);
            }
        }
        if (!EmptyUtil.isEmpty(needUpdatePayableBills)) {
            SaveServiceHelper.save(needUpdatePayableBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回填保证金金额
     * 
     * @param suretyEntry
     * @param payableBillMap
     */
    private void writeBackSuretyAmount(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        // 应付票据
        writeBackPayableBill(suretyEntry, payableBillMap);
        // 应付票据申请单
        writeBackPayableApplyBill(suretyEntry, payableBillMap);
    }

    /**
     * 保存保证金分录对应的应付票据
     * 
     * @param suretyEntry
     * @param payableBillMap
     */
    private void writeBackPayableBill(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        // Collects the payable bills whose numbers appear in the entry's tag and saves them as
        // loaded.
        suretyEntry.getBigDecimal("dpdeductamount");
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdatePayableBills = new ArrayList<>(8);
        for (String draftBillNo : draftBillNos) {
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                payableBill.getBigDecimal("suretymoney");
                needUpdatePayableBills.add(payableBill);
            }
        }
        if (!EmptyUtil.isEmpty(needUpdatePayableBills)) {
            SaveServiceHelper.save(needUpdatePayableBills.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 保存保证金分录对应的应付票据申请单
     * 
     * @param suretyEntry
     * @param payableBillMap
     */
    private void writeBackPayableApplyBill(DynamicObject suretyEntry, Map<String, DynamicObject> payableBillMap) {
        // An apply bill is selected when one of its entries has an id equal to a payable bill's
        // sourcebillid. The same apply bill can be added more than once if several numbers point
        // into it.
        Set<Long> sourceBillIdSet = payableBillMap.values().stream().map(a -> a.getLong("sourcebillid")).collect(Collectors.toSet());
        QFilter entryIdsFilter = new QFilter("entryentity.id", "in", sourceBillIdSet);
        DynamicObject[] payableApplyBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
            "id,billno,entryentity,entryentity.id,entryentity.entry_suretyamount", new QFilter[] {entryIdsFilter});
        suretyEntry.getBigDecimal("dpdeductamount");
        String dpBillNos = suretyEntry.getString("dpbillnos_tag");
        List<String> draftBillNos = Arrays.asList(dpBillNos.split(";"));
        List<DynamicObject> needUpdateBills = new ArrayList<>(8);
        for (String draftBillNo : draftBillNos) {
            DynamicObject payableBill = payableBillMap.get(draftBillNo);
            if (!EmptyUtil.isEmpty(payableBill)) {
                long sourceBillId = payableBill.getLong("sourcebillid");
                for (DynamicObject payableApplyBill : payableApplyBills) {
                    DynamicObjectCollection entrys = payableApplyBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        long entryId = entry.getLong("id");
                        entry.getBigDecimal("entry_suretyamount");
                        if (entryId == sourceBillId) {
                            needUpdateBills.add(payableApplyBill);
                        }
                    }
                }
            }

        }
        if (!EmptyUtil.isEmpty(needUpdateBills)) {
            SaveServiceHelper.save(needUpdateBills.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 根据保证金分录的票据号查询已审核的应付票据
     * 
     * @param data
     * @return
     */
    private Map<String, DynamicObject> getPayableBillMap(DynamicObject data) {
        // Gathers every draft number from the deposit entry tags and loads the audited ("C")
        // payable bills of rptype paybill with those numbers, keeping the first bill per number.
        DynamicObjectCollection suretyEntries = data.getDynamicObjectCollection("depositentry");
        // 所有的汇票号
        Set<String> dpBillNos = suretyEntries.stream().map(a -> a.getString("dpbillnos_tag"))
            .collect(Collectors.toSet());
        Set<String> draftBillNoSet = new HashSet<>(8);
        for (String draftBillNoStr : dpBillNos) {
            List<String> draftBillNoList = Arrays.asList(draftBillNoStr.split(";"));
            draftBillNoSet.addAll(draftBillNoList);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftBillNoSet);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");

        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,sourcebillid,draftbillno,suretymoney",
            new QFilter[] {draftBillNoFilter, rpTypeFilter, billStatusFilter});
        HashMap<String, DynamicObject> payableBillMap =
            Arrays.stream(payableBills).collect(Collectors.toMap(v -> v.getString("draftbillno"), o -> o, (o1, o2) -> o1, HashMap::new));
        return payableBillMap;
    }

    /**
     * 下推付息付款单
     * 
     * @param dataEntities 交易单
     */
    private void pushPayInteresttBill(DynamicObject dataEntities) {

        // Pushes the interest pay bill for one trade bill. On failure it deletes the successful
        // ids from cas_paybill, logs any left behind and does not throw; pushCasBill also catches
        // exceptions around each call.
        String opKey = PAYINTERESTPUSH;
        String entityName = "cas_paybill";
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill", new DynamicObject[] {dataEntities}, operateOption);
        if (!result.isSuccess()) {
            // 下推失败时删除已生成的下游单据
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                OperationResult deleteResult =
                    TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    String errMsg = String.format("买方付息下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString());
                    logger.error(errMsg);
                }
            }
        }

    }

    /**
     * 根据交易类型获取电票状态
     * 
     * @param tradeType
     * @return
     */
    public String setBillEleStatus(String tradeType) {

        // Maps endorse, pledge, rlspledge, discount and collect to their signed electronic status,
        // and every other type to ""; a null tradeType throws NullPointerException in the switch.
        String eleStatus = "";
        switch (tradeType) {
            case "endorse":
                eleStatus = "recitesigned";
            break;
            case "pledge":
                eleStatus = "pledgesigned";
            break;
            case "rlspledge":
                eleStatus = "releaseofedgsigned";
            break;
            case "discount":
                eleStatus = "notediscountsigned";
            break;
            case "collect":
                eleStatus = "paymentsigned";
            break;
            default:
            break;
        }
        return eleStatus;

    }

}
