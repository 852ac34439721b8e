/*
 * Validates a batch of draft trade bills before their completion is cancelled, adding an error to
 * each bill that fails a rule; only a draft shared by two bills in the batch throws and stops the
 * whole batch. validate first indexes every draft in the batch and loads their current transaction
 * status and available amount, then locks the bills through TradeBillHelper. It then runs per-bill
 * checks on status, e-bill processing, equal-split sub drafts, used amounts, downstream bills
 * found by the BOTP tracker, reuse by other trade bills and duplicate draft numbers. Lock ids
 * taken during validation are always appended to the list handed to the constructor, even when
 * validation throws.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 票据业务处理单取消完成校验
 *
 */
public class TrdBillCancelDrawValidator extends AbstractTmcBizOppValidator {
    
    private static final Log logger = LogFactory.getLog(TrdBillCancelDrawValidator.class);
    
    // 用于存放加锁成功的票据ids
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    // 加锁时使用的业务类型标识
    public final static String BILLTYPE = "draw";
    
    /**
     * Adds these properties to the parent's field list so the data entities passed to validate
     * carry them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("billstatus");
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("ispayinterest");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("isrepay");
        selector.add("sourcebilltype");
        selector.add("isgenbysplit");
        selector.add("drafttype");
        selector.add("euqaldifferetype");
        selector.add("rptype");
        selector.add("isequalsplit");
        selector.add("draftbill.subbillstartflag");
        return selector;
    }

    /**
     * The caller's list is kept by reference rather than copied, so ids added in validate's
     * finally block become visible to whoever built this validator.
     */
    public TrdBillCancelDrawValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * Per-bill checks report through addErrorMessage and do not stop later checks for that bill,
     * so one bill can collect several messages. The whole batch is aborted only by the
     * duplicate-draft exception or by any exception from a query.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        
        // Both sets start empty so the finally block has a value to test even when an exception
        // occurs before locking.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        try {
            CdmBizResource cdmBizResource = new CdmBizResource();
            
        	 boolean isFromCasCancel = false;
             // The variable defaults to "" when absent, so only an explicit "y" switches on the
             // cashier-cancel exemption used for psd_schedulebill targets below.
             String cancelbycas = this.getOption().getVariableValue("cancelbycas","");//出纳取消时传入的标识
             if(null != cancelbycas && "y".equals(cancelbycas)){
                 isFromCasCancel = true;
             }
             logger.info("isFromCasCancel is:"+isFromCasCancel);
             
            // Reused per bill: it is cleared and refilled with the current bill's draft primary
            // keys before the reuse query near the end of the loop.
            Set<Object> draftIds = new HashSet<>();
            // 票据id与业务处理单id的对应关系
            Map<Long, Long> billIdAndTradeBillIdMap = new HashMap<>();
            // Collects every draft id across the whole batch; the duplicate test runs against it,
            // so the same draft twice within one bill also throws.
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            for (ExtendedDataEntity dataDy : dataEntity) {
                DynamicObject data = dataDy.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is"+billno);
                // 同一批次的业务处理单不能包含同一张票据
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for(DynamicObject entry:entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // Throwing here aborts the entire batch before any lock is taken, unlike the
                    // per-bill errors added later.
                    if(draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", 
                                "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]), billno, draftBillno));
                    }
                    draftAllBillIdSet.add(draftBillId);
                    // A later bill never overwrites an earlier one here, because a repeated draft
                    // id has already thrown.
                    billIdAndTradeBillIdMap.put(draftBillId, data.getLong("id"));
                }
            }
            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            // One query loads transaction status and available amount for all drafts in the batch,
            // so the per-entry checks below read this map instead of querying per entry.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7",
                    "id,draftbilltranstatus,availableamount",
                    new QFilter[] {new QFilter("id", "in", draftAllBillIdSet)});
            for(DynamicObject draftBill:draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }
            
            // The result map is read under two keys: "succLockSet" holds the ids locked by this
            // call, and "notNeedDealTradeBIllSet" holds trade bill ids, as strings, whose drafts
            // are already being completed or submitted elsewhere.
            Map<String,Set<String>> resultMap =  TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]),BILLTYPE);
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
            
            
            // 根据票据业务处理单获取票据及子票
            Set<Long> billIdSet = billIdAndTradeBillIdMap.keySet();
            Set<Long> tradeBillIdSet = new HashSet<>(billIdAndTradeBillIdMap.values());
            // The returned map is keyed by "tradeBillId_draftId", for example "1001_2002", and
            // holds the sub draft produced from that draft by that bill.
            Map<String, DynamicObject> splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(billIdSet, tradeBillIdSet);
            
            // Holds the current bill's id once a draft fails the e-bill processing or zero-amount
            // check; it is cleared before moving to the next bill, so it is empty again at the
            // start of every iteration.
            Set<String> needSkpiSet = new HashSet<>(8);
            // Set when an equal-split sub draft check fails, and reset to false before skipping,
            // so the next bill starts with it false.
            boolean isNeedSkip = false;
            for(ExtendedDataEntity data: dataEntity) {
            	DynamicObject tradeBill = data.getDataEntity();
            	String draftTradeBillId = tradeBill.getString("id");
                // Bills already being processed by another operation get only this message and
                // skip every other check.
                if(notNeedDealTradeBIllSet.contains(draftTradeBillId)){
                	this.addErrorMessage(data,
                            ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                    continue;
                }
                boolean elecTag = tradeBill.getBoolean("electag");
                String tradeBillBillno = tradeBill.getString("billno");
                DynamicObject draftbilltype = tradeBill.getDynamicObject("drafttype");
                if(elecTag) {
                    addErrorMessage(data, ResManager.loadKDString("是否提交电票为否才允许取消完成", "TrdBillCancelDrawValidator_3", "tmc-cdm-business", new Object[0]));
                }
                
                // 单据状态检查
                String billStatus = tradeBill.getString("billstatus");
                // The message attached to this check describes "C" as the audited state.
                if(!"C".equals(billStatus)) {
                     addErrorMessage(data,ResManager.loadKDString("单据状态为已审核才允许取消完成", "TrdBillCancelDrawValidator_1", "tmc-cdm-business", new Object[0]));
                }
                
                // 票据交易状态为交易成功
                String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
                if(!DraftTranStatusEnum.SUCCESS.getValue().equals(draftBillTranStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("票据交易状态为交易成功才允许取消完成", "TrdBillCancelDrawValidator_0", "tmc-cdm-business", new Object[0]));
                }
                
                // 判断已选票据中是否有电票处理中状态的票据
                // 判断票据的可用金额是否大于0
                DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
                // The draft-type medium comes from the bill header, so every entry of one bill is
                // judged by the same billmedium value.
                for(DynamicObject entry:entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String billmedium = drafttype.getString("billmedium");
                    DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                    String draftBillno = draftbill.getString("billno");
                    
                    // The e-bill processing check uses the status freshly loaded into
                    // draftIdToReceivableBillMap, not the value cached on the entry.
                    if("2".equals(billmedium)) {
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        boolean isHandling =  DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                        if(isHandling) {
                            addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能取消完成", 
                                    "TradeBillDrawBillValidator_0_1_3", "tmc-cdm-business", new Object[0]), draftBillno));
                            needSkpiSet.add(draftTradeBillId);
                        }
                    }
                    
                    BigDecimal availableamount = draftBillDy.getBigDecimal("availableamount");
                    // Zero or a negative available amount fails, for example 0.00 or -5; any
                    // positive amount passes.
                    if(BigDecimal.ZERO.compareTo(availableamount) >= 0) {
                        addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据 %s 可用金额为0，不能取消完成", 
                                "TradeBillDrawBillValidator_0_1_2", "tmc-cdm-business", new Object[0]), draftBillno));
                        needSkpiSet.add(draftTradeBillId);
                    }
                }
                
                // The equal-split sub draft checks run only when no draft failed the two checks
                // above; otherwise the else branch clears the set and skips the bill.
                if(!EmptyUtil.isNoEmpty(needSkpiSet)) {
                    for(DynamicObject entry:entrys) {
                        DynamicObject draftbill = entry.getDynamicObject("draftbill");
                        long draftBillId = draftbill.getLong("id");
                        // Reloads the draft record from cdm_draftbillf7 so that
                        // elccirculatestatus, subbillstartflag and draftbillstatus are read from
                        // stored data rather than the entry's reference.
                        draftbill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
                        String draftBillno = draftbill.getString("billno");
                        
                        String billmedium = draftbilltype.getString("billmedium");
                        String elccirculatestatus = draftbill.getString("elccirculatestatus");
                        // Only drafts with billmedium "2" and a circulation status set are checked
                        // against a sub draft; the other entries pass through.
                        if("2".equals(billmedium) && EmptyUtil.isNoEmpty(elccirculatestatus)) {
                            long tradeBillId = tradeBill.getLong("id");
                            long billId = entry.getDynamicObject("draftbill").getLong("id");
                            String keyStr = tradeBillId+"_"+billId;
                            DynamicObject subRecBillDy = splittradebillidMap.get(keyStr);
                            // A draft with no sub draft produced by this bill has nothing to
                            // compare, so the entry is skipped.
                            if(!EmptyUtil.isNoEmpty(subRecBillDy)) {
                                continue;
                            }
                            
                            BigDecimal lockAmount = subRecBillDy.getBigDecimal("lockedamount");
                            // Log rows with deleteflag "1" are excluded; the sub draft fails only
                            // when it has a nonzero locked amount and at least one remaining log
                            // row.
                            DynamicObjectCollection hasDeal = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid",
                                    new QFilter[] {new QFilter("draftid", "=", subRecBillDy.getLong("id")),
                                            new QFilter("deleteflag", "!=", "1")});
                            if(BigDecimal.ZERO.compareTo(lockAmount) != 0 && EmptyUtil.isNoEmpty(hasDeal)) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成", "TradeBillDrawBillValidator_7", "tmc-cdm-business", new Object[0]), draftBillno));
                                isNeedSkip = true;
                                // The break leaves only the entry loop; isNeedSkip then makes the
                                // outer loop skip the rest of this bill's checks.
                                break;
                            }
                            
                            long subBillEndFlag = subRecBillDy.getLong("subbillendflag");
                            long supBillStartFlag = draftbill.getLong("subbillstartflag");
                            // The sub draft must end directly before the source draft's range
                            // begins: a sub draft ending at 500 passes only if the source draft
                            // starts at 501.
                            boolean isSerial = (subBillEndFlag + 1L) == supBillStartFlag;
                            if(!isSerial) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消完成", "TradeBillDrawBillValidator_8", "tmc-cdm-business", new Object[0]), draftBillno));
                                isNeedSkip = true;
                                break;
                            }
                            
                            String draftbillstatus = draftbill.getString("draftbillstatus");
                            if(!DraftBillStatusEnum.REGISTERED.getValue().equals(draftbillstatus)) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消完成", "TradeBillDrawBillValidator_9", "tmc-cdm-business", new Object[0]), draftBillno));
                                isNeedSkip = true;
                                break;
                            }
                        }
                    }
                } else {
                    // 已有票据校验不通过，跳过后续校验
                    needSkpiSet.clear();
                    // Clearing here keeps this bill's failures from affecting the next bill's
                    // check at the top of this branch.
                    continue;
                }
            	
                if(isNeedSkip) {
                    isNeedSkip = false;
                    logger.info("will skip this tradebill{}",tradeBillBillno);
                    continue;
                }
                
                // 是否关联了票据池
                Long draftEntryId = tradeBill.getLong("allocbillentryid");
                // An allocation link adds an error but does not skip the remaining checks.
                if (EmptyUtil.isNoEmpty(draftEntryId)) {
                   addErrorMessage(data, cdmBizResource.getTraDraftAllocationCheck());

                }

                // The trade type is compared against five enum values; only the flags derived here
                // and depositdeduct decide which downstream-bill rules apply later.
                boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(tradeBill.getString("tradetype"));
                boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeBill.getString("tradetype"));
                boolean isPayInterest = DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeBill.getString("tradetype"));
                boolean isEndorse= DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
                boolean isPayOff= DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeBill.getString("tradetype"));
                boolean isDeductPosit = tradeBill.getBoolean("depositdeduct");
                
                if (isEndorse) {
                    DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                    for (DynamicObject endorseEntry : endorseEntryColl) {
                        DynamicObject entryDy = endorseEntry.getDynamicObject("draftbill");
                        // Reads ispayinterest from each entry's draft reference; the first such
                        // draft adds one error and stops the scan.
                        if (entryDy.getBoolean("ispayinterest")) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。", "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
                            break;
                        }
                    }
                }
                // 拆分单据要求被拆分的票据状态为已拆分，等分化拆分除外
                if (isSplit) {
                    DynamicObjectCollection entryColl = tradeBill.getDynamicObjectCollection("entrys");
                    if (EmptyUtil.isNoEmpty(entryColl)) {
                        // Only the first entry's draft status is checked; equal-split bills are
                        // exempt from the "splited" requirement.
                        DynamicObject entry = entryColl.get(0);
                        String draftBillStatus = entry.getDynamicObject("draftbill").getString("draftbillstatus");
                        boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                        if (!"splited".equals(draftBillStatus) && !isEqualSplit) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("被拆分的票据状态不是已拆分，不能取消完成", "TrdBillCancelDrawValidator_2", "tmc-cdm-business", new Object[0]));
                        }
                    }

                }
        		// 应收票据检查
        		String rpType = tradeBill.getString("rptype");
        		// Only receivable bills get the used-amount checks: first on the drafts
        		// themselves, then on drafts whose equaltradebillid points to this trade bill.
        		if(ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)){
            		//票据已被使用则不能取消完成
        			Set<Long> draftbillIds = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        			if(EmptyUtil.isNoEmpty(draftbillIds)) {
        				DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill", "id,amount,availableamount,draftbillstatus", new QFilter[] {new QFilter("id", "in", draftbillIds.toArray(new Long[0]) )});
        				if(EmptyUtil.isNoEmpty(receivebills)) {
        					for(DynamicObject receivebill:receivebills) {
        						BigDecimal amount = receivebill.getBigDecimal("amount");
        						BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
        						// A draft counts as used when amount and available amount differ,
        						// for example amount 100 and available 60; a null on either side
        						// skips the comparison. Each used draft adds its own message.
        						if(amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
        							addErrorMessage(data,ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消完成", "TrdBillCancelDrawValidator_10", "tmc-cdm-business", new Object[0]));
        						}
        					}
        				}
        			}
        			//单据有拆分则判断拆分后票据有无被使用
        			DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill", "id,amount,availableamount,draftbillstatus", new QFilter[] {new QFilter("equaltradebillid", "=", tradeBill.getLong("id"))});
        			if(EmptyUtil.isNoEmpty(receivebills)) {
        				for(DynamicObject receivebill:receivebills) {
        					BigDecimal amount = receivebill.getBigDecimal("amount");
        					BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
        					if(amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
        						addErrorMessage(data,ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消完成", "TrdBillCancelDrawValidator_11", "tmc-cdm-business", new Object[0]));
        					}
        				}
        			}
                }
                
                // Returns the downstream bill ids created from this trade bill, grouped by entity
                // number; every downstream check below depends on this map being non-empty.
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill",
                        new Long[] {tradeBill.getLong("id")});
                if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                
                // Applies to non-split bills: any downstream receivable draft whose billstatus is
                // not 'A' blocks cancellation, per the existing note that saved ones are allowed.
                if (!isSplit) {
                    HashSet<Long> ids = new HashSet<>(10);
                    HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
                    
                    // 下游应收票据为暂存时可以取消完成
                    if (null != pkValues && pkValues.size() > 0) {
                        ids.addAll(pkValues);
                    }
                    if(null != ids && ids.size() > 0){
                        QFilter qFilterId = new QFilter("id", "in", ids);
                        QFilter qFilterBillStatus = new QFilter("billstatus", "!=", 'A');
                        
                        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{qFilterId,qFilterBillStatus});
                        if (EmptyUtil.isNoEmpty(recBills)) {
                            this.addErrorMessage(data,
                                    ResManager.loadKDString("存在非暂存的下游应收票据不能取消完成", "TrdBillCancelDrawValidator_9", "tmc-cdm-business", new Object[0]));
                        }
                    }
                }
                
                // Each downstream entity is checked separately, and its bills whose status is the
                // SAVE value are filtered out by the query itself.
                for(Map.Entry<String, HashSet<Long>> entry:botpMap.entrySet()) {
                    String entityNumber = entry.getKey();
                    HashSet<Long> targetBillIds = entry.getValue();
                    // 查询非暂存的下游单据
                    DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus",
                            new QFilter[] { new QFilter("id", "in", targetBillIds),
                                new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                            });
                    
                    // The entity is skipped when none of its bills are past the saved status, when
                    // it is cas_bankjournal, or when the trade bill is a split, a pay-interest
                    // bill, or a payoff with deposit deduction.
                    if((EmptyUtil.isEmpty(targetBills) && isReFund && "cas_paybill".equals(entityNumber)) || 
                            (EmptyUtil.isEmpty(targetBills)) || "cas_bankjournal".equals(entityNumber) || // 银行日记账不控制
                            isSplit || isPayInterest || (isDeductPosit && isPayOff)) { // 是拆分或者买方付息的单据则不控制
                    	continue;
                    }
                    
                    if("cas_paybill".equals(entityNumber)) {
                        // 付款单存在非G状态的单据时不能取消完成
                        List<DynamicObject> billstatusList = Arrays.stream(targetBills).filter(e -> !"G".equals(e.getString("billstatus"))).collect(Collectors.toList());
                        if(EmptyUtil.isNoEmpty(billstatusList)){
                            Set<String> billno = billstatusList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                            logger.info("billno is:"+SerializationUtils.toJsonString(billno));
                         	this.addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());

                        }
                    }else {
                    	logger.info("entityNumber is:"+entityNumber+"id:"+SerializationUtils.toJsonString(targetBillIds));
                        // For any other entity, an error follows unless every target is a
                        // discarded cdm_drafttradebill, or the target is psd_schedulebill and the
                        // cancel came from the cashier.
                        boolean isDiscard = isAllDiscardBill(entityNumber,targetBills);
                        // 出纳取消时不校验付款排程单；下游单据存在非暂存状态
                     	if((!isFromCasCancel || !"psd_schedulebill".equals(entityNumber)) && !isDiscard) {
                            this.addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                        }
                    }
                }
                
                // 如果是票据拆分的,检查拆分后的票据是否已经流转,检查依据是应收票据不是暂存状态或者 拆分的票据有锁定来源单据不能取消完成
                if(isSplit) {
                    List<Long> splitSubBills = new ArrayList<>(8);
                    HashSet<Long> recBillIds = botpMap.get("cdm_receivablebill");
                    HashSet<Long> payBillIds = botpMap.get("cdm_payablebill");
                    if(EmptyUtil.isNoEmpty(recBillIds)) {
                        splitSubBills.addAll(recBillIds);
                    }
                    if(EmptyUtil.isNoEmpty(payBillIds)) {
                        splitSubBills.addAll(payBillIds);
                    }
                    DynamicObject[] targetBills = TmcDataServiceHelper.load("cdm_receivablebill", "rptype,billpool,locksourcebilltype,locksourcebillid,draftbillstatus",
                            new QFilter[] { new QFilter("id", "in", splitSubBills)});
                    if(EmptyUtil.isNoEmpty(targetBills)) {
                        for(DynamicObject targetBill:targetBills) {
                            // A sub draft not in "registered" still passes when the trade bill has
                            // isgenbysplit set and the status equals the one DraftHelper maps from
                            // the bill's euqaldifferetype.
                            String draftbillstatus = targetBill.getString("draftbillstatus");
                            if(!"registered".equals(draftbillstatus)) {
                                boolean isgenbysplit = tradeBill.getBoolean("isgenbysplit");
                                String euqaldifferetype = tradeBill.getString("euqaldifferetype");
                                String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                                boolean isEqualStatus = draftbillstatus.equals(tradeTypeStatus);//子票状态与等分化类型对应的状态一致时放行
                                if(!isgenbysplit || !isEqualStatus) {
                                    this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据状态不是已登记，不能取消完成", "TrdBillCancelDrawValidator_4", "tmc-cdm-business", new Object[0]));
                                }
                            } 
                            // The lock source type is matched three ways: any "cas_" prefix,
                            // cdm_drafttradebill, or psd_schedulebill; each match adds its own
                            // message.
                            String lockBillTypeStr = targetBill.getString("locksourcebilltype");
                            if(EmptyUtil.isNoEmpty(lockBillTypeStr)) {
                                if(lockBillTypeStr.startsWith("cas_")) {
                                    this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被出纳单据使用，不能取消完成", "TrdBillCancelDrawValidator_5", "tmc-cdm-business", new Object[0]));
                                }
                                if(lockBillTypeStr.equals("cdm_drafttradebill")) {
                                    this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被票据业务处理单据使用，不能取消完成", "TrdBillCancelDrawValidator_6", "tmc-cdm-business", new Object[0]));
                                }
                                if(lockBillTypeStr.equals("psd_schedulebill")) {
                                    this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被付款排程单据使用，不能取消完成", "TrdBillCancelDrawValidator_8", "tmc-cdm-business", new Object[0]));
                                }
                            }
                            // Only receivable-side sub drafts that carry a bill pool value are
                            // blocked here.
                            if("receivebill".equals(targetBill.getString("rptype")) && EmptyUtil.isNoEmpty(targetBill.getString("billpool"))) {
                                this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已加入票据池，不能取消完成", "TrdBillCancelDrawValidator_7", "tmc-cdm-business", new Object[0]));
                            }
                            
                        }
                        // Any other trade bill, in any status, that lists one of the sub drafts
                        // blocks cancellation; the current bill is excluded by primary key.
                        DynamicObject[] occOtherDedalBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno,tradetype", new QFilter[] {
                                new QFilter("entrys.draftbill", "in", splitSubBills.toArray(new Object[0])),new QFilter("id","not in",tradeBill.getPkValue())});
                        if(!EmptyUtil.isEmpty(occOtherDedalBills)) {
                        
                            this.addErrorMessage(data,
                                    ResManager.loadKDString("拆分后的票据已发生新业务，不允许反审核。", "CdmBizResource_35_1", "tmc-cdm-common", new Object[0]));
                        }
                    }
                }
                }
            
            // 判断源票据有没有被不是当前的票据业务处理单的其他单用
            draftIds.clear();
            entrys.forEach(e -> draftIds.add(e.getDynamicObject("draftbill").getPkValue()));
            // Unlike the sub-draft query above, other trade bills in status "C" or "S" are ignored
            // here, so only bills in the remaining statuses count as reuse.
            DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno", new QFilter[] {
                    new QFilter("entrys.draftbill", "in", draftIds.toArray(new Object[0])),new QFilter("id","not in",tradeBill.getPkValue()),
                    new QFilter("billstatus", "not in", new String[]{"C","S"})
            });
            if(!EmptyUtil.isEmpty(occDraftsBills)) {
                this.addErrorMessage(data, cdmBizResource.getTipNewBizHappen());
            }

            // 解付款的时候存在下游的保证金释放单
            if (isPayOff && isDeductPosit) {
                HashSet<Long> fbd_suretyreleasebill = botpMap.get("fbd_suretyreleasebill");
                if (EmptyUtil.isNoEmpty(fbd_suretyreleasebill)) {
                    QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                    QFilter qFilterId = new QFilter("id", "in", fbd_suretyreleasebill);
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fbd_suretyreleasebill", "billstatus", new QFilter[] {qFilterStatus, qFilterId});
                    if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("存在下游单据不能取消完成", "TrdBillCancelDrawValidator_7_1", "tmc-cdm-business", new Object[0]));
                    }
                }
            }
            
            // Runs for every bill that reached this point, and acts only on endorsement bills.
            this.checkSameDraftBillNo(data);
            }
        } catch (Exception e) {
            logger.error("TradeBillDrawBillValidator has error",e);
            throw e;
        }finally {
            // Runs after success or failure, so the caller receives the ids locked by
            // TradeBillHelper even when an exception is rethrown.
            if(EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                this.successLockDraftIdList.addAll(succLockSet);
            }
        }
        
    }

    
    /**
     * Loads all endorsed drafts with one query and checks each one against registered receivable
     * drafts that carry the same draft number. If an id were loaded twice, the map would keep the
     * first record.
     */
    private void checkSameDraftBillNo(ExtendedDataEntity data) {
        DynamicObject tradeBill = data.getDataEntity();
        boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
        if (isEndorse) {
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            List<Long> draftBillIdList = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            HashMap<Long, DynamicObject> draftBillMap =
                    Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
            for (DynamicObject entry : entrys) {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                DynamicObject draftBill = draftBillMap.get(draftBillId);
                this.checkSameDraftBillNo(draftBill, data);
            }
        }
    }
    
    /**
     * Reports the shared same-number error when another registered receivable draft, not produced
     * by a trade bill, carries this draft's number. Which matches count depends on whether the
     * settlement type allows splitting, whether the draft is split, its sub-range and the drawer
     * bank. Several branches can each add the same message for one draft.
     */
    private void checkSameDraftBillNo(DynamicObject draftBill,ExtendedDataEntity data) {
        CdmBizResource cdmBizResource = new CdmBizResource();
        DynamicObject tradeBill = data.getDataEntity();
        tradeBill.getString("id");
        
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Reads the "ignorejudgere" parameter of the cdm application for the draft's company; when
        // it contains "rec", the split-related duplicate rules below are switched off.
        String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08", draftBill.getLong("company.id"), "ignorejudgere");
        boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("rec");
        
        DynamicObject draftbilltypeDO = draftBill.getDynamicObject("draftbilltype");
        boolean split = draftBill.getBoolean("issplit");
        String settlementtype = draftbilltypeDO.getString("settlementtype"); 
        // Only the BUSINESS and BANK settlement types are treated as splittable; the search also
        // pools these two types together so either can match the other.
        boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue())||settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
        String subBillRange = draftBill.getString("subbillrange");
        String draftBillNo =  draftBill.getString("draftbillno");
        
        DynamicObject drawerBankObj = draftBill.getDynamicObject("drawerbank");
        logger.info("drawerBankObj is null:"+EmptyUtil.isEmpty(drawerBankObj));
        // A draft without a drawer bank is never checked for duplicates.
        if (EmptyUtil.isEmpty(drawerBankObj)) {
            return;
        }
        QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
        if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype) || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
            String[] types =  {SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue()};
            filters.and(new QFilter("draftbilltype.settlementtype", "in",types));
        }else {
            filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
        }
        // Candidates must be registered receivable drafts with billstatus other than "H",
        // excluding this draft itself.
        filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
        filters.and(new QFilter("billstatus", "!=", "H"));
        filters.and(new QFilter("id", "!=", draftBill.getPkValue()));
        filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        filters.and(new QFilter("sourcebilltype", "!=", "cdm_drafttradebill"));// 排除由票据业务处理单生成的票据
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,issplit,drawerbank,subbillrange", new QFilter[] { filters });
        // For non-splittable types, any match is a duplicate regardless of the ignorejudgere
        // parameter.
        if (!isSupportSplit&&bills.length>0) {
            logger.info("bills size is:"+bills.length);
            this.addErrorMessage(data,cdmBizResource.getCancelSameDraftBillCheck());
        }
        // An unsplit draft of a splittable type conflicts with any match at all.
        if (needJudgeRep && isSupportSplit&&!split&&bills.length>0) {
            logger.info("isSupportSplit bills size is:"+bills.length);
            this.addErrorMessage(data,cdmBizResource.getCancelSameDraftBillCheck());
        }
        // Records whether any match is itself unsplit; a split draft conflicts with any such whole
        // draft.
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : bills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        if (needJudgeRep && isSupportSplit&&split&&isExistNoSplit) {
            logger.info("isExistNoSplit bills");
            this.addErrorMessage(data,cdmBizResource.getCancelSameDraftBillCheck());
        }
        // The range text is split on "-" into a start and end; for example "1-100" gives 1 and
        // 100, and overlapping split matches are then compared by bank.
        if (isSupportSplit&&split&& StringUtils.isNotEmpty(subBillRange)&&subBillRange.contains("-")) {
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for (DynamicObject bill : bills) {
                DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                        new QFilter[] {new QFilter("bebank", "=", drawerBankObj.getPkValue())});
                String subBillRangeFrombase = bill.getString("subbillrange");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                logger.info("isSameSubBillRange is:"+isSameSubBillRange);
                // With no financial-org record for the drawer bank, banks are matched by the first
                // three characters of the bank number, or the whole number if it is shorter.
                if (finOrgInfoBills.length == 0) {
                    String number = drawerBankObj.getString("number");
                    number = number.substring(0, Math.min(number.length(), 3));//银行编号识别,取前三位；
                    DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                    if (null != billdrawerbank && null != billdrawerbank.getString("number")&&billdrawerbank.getString("number").startsWith(number)&&isSameSubBillRange ) {
                        logger.info("billdrawerbank number is:"+billdrawerbank.getString("number")+",number:"+number);
                        this.addErrorMessage(data,cdmBizResource.getCancelSameDraftBillCheck());
                    }
                }
                else {
                    DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
                    // Drafts flagged both isfromequalspilt and isequalbill skip the bank-category
                    // comparison.
                    boolean isEqualBill = draftBill.getBoolean("isfromequalspilt")&&draftBill.getBoolean("isequalbill");
                    if (!EmptyUtil.isEmpty(bankCate)&&!isEqualBill) {
                        Long id = bankCate.getLong("id");
                        // 判断银行概念+票号+票据子区间，判断重复申请。
                        DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank");
                        if (drawerBankDo != null) {
                            DynamicObject[] finOrgInfoBillDos = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                                    new QFilter[] {new QFilter("bebank", "=", drawerBankDo.getPkValue())});
                            DynamicObject bankCateDo = null;
                            if (finOrgInfoBillDos != null && finOrgInfoBillDos.length > 0) {
                                bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
                            }
                            if (bankCateDo != null) {
                                Long idDo = bankCateDo.getLong("id");
                                // A conflict needs the same bank category on both drawer banks and
                                // an overlapping sub-range.
                                if (id.compareTo(idDo) == 0&&isSameSubBillRange) {
                                    logger.info("idDo is:"+id);
                                    this.addErrorMessage(data,cdmBizResource.getCancelSameDraftBillCheck());
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true when two "start-end" ranges overlap, inclusive at both ends: 1-100 against
     * 50-200 overlaps because 100 lies in 50..200, while 1-10 against 11-20 does not. A stored
     * range without "-" never counts as a repeat.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            // The third clause catches a new range that fully covers the stored one, which the two
            // endpoint tests would miss.
            boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb)
                    || (endFlag >= startFlagDb && endFlag <= endFlagDb)
                    || (startFlag <= startFlagDb && endFlag >= endFlagDb);
            return isRepeat;
        }
        return false;
    }
    /**
     * 判断下游票据业务处理单是否全部为废弃状态
     *
     */
    private boolean isAllDiscardBill(String entityNumber, DynamicObject[] targetBills) {
        // Starts true so that an entity with no non-discarded bills reports all discarded.
        boolean isAllDiscard = true;

        // Only cdm_drafttradebill targets can count as discarded; every other entity number
        // returns false, so those downstream bills always block cancellation in the caller.
        if("cdm_drafttradebill".equals(entityNumber)){
            List<DynamicObject> billstatusDys = Arrays.stream(targetBills).filter(e -> !BillStatusEnum.DISCARD.getValue().equals(e
                    .getString("billstatus"))).collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(billstatusDys)){
                isAllDiscard = false;
            }
        } else {
            isAllDiscard = false;
        }
        logger.info("isAllDiscard is:"+isAllDiscard);
        return isAllDiscard;
    }
    

}
