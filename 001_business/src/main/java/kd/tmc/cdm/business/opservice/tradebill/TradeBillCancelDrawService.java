/*
 * Undoes the confirmation of draft trade bills. It cancels each trade bill through the draft
 * operate service, restores the linked draft bills to the state saved on the trade entry rows, and
 * deletes documents generated from the trade bill, found through BOTP tracking: receivable and
 * payable split bills, cash receipt and payment bills, bank journals, surety release bills and gm
 * pledge bills. process drives everything; setDraftBillInfo and rlsPledgeFillDate change draft
 * objects loaded once up front, and process saves them. Credit limits whose return was cancelled
 * are kept in a field so handlerException can return them. onReturnOperation releases the locks
 * that were handed to the constructor.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Instance fields carry state from process to handlerException and onReturnOperation, so one
 * instance serves one operation run.
 */
public class TradeBillCancelDrawService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * Trade types whose entry drafts are treated as receivable bills when fillDraftBillFinshDate
     * clears their finish date; only payoff is treated as payable there.
     */
    private static final List<String> TRADTYPES = Arrays.asList(
            DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue());

    public static final String BILLTYPE = "draw";
    public static final String LOGOPTYPE = OperateTypeEnum.CANCEL.getValue();
    //存储加锁成功的电票ID集合，后面对这些电票释放相关锁
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    /**
     * Payable bills whose credit-limit return was cancelled successfully in setDraftBillInfo;
     * handlerException returns their credit again if the operation fails later.
     */
    private List<DynamicObject> successCancelReturnCreditLimitMapList = new ArrayList<>();

    /**
     * Holds the same five values as TRADTYPES in another order; setDraftBillInfo uses it to decide
     * whether eledraftstatus is cleared on a draft.
     */
    private final List<String> TRADELIST = Arrays.asList(
            DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue());

    @Override
    public List<String> getSelector() {
        // Adds the trade bill and entry-row fields that process and its helpers read, including
        // the pledgee fields and the entry's oldstatus, draftbill and billlogid.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("tradetype");
        selector.add("oldstatus");
        selector.add("electag");
        selector.add("sourcebillid");
        selector.add("pledgeenddate");
        selector.add("company");
        selector.add("depositdeduct");  //下游保证金扣款
        selector.add("deductamount");   //下游保证金扣款金额
        selector.add("drafttype");  //票据类型
        selector.add("isrepay");    //应付票据归还
        selector.add("bizfinishdate");
        selector.add("billlogid");
        selector.add("isneedsplit");
        selector.add("billamt");
        selector.add("isequalsplit");
        selector.add("transtatus");
        selector.add("isrejectrefundgen");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        return selector;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the clear in onReturnOperation also
     * empties the list the caller passed in.
     */
    public TradeBillCancelDrawService(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads dataEntities[0], so an empty array throws ArrayIndexOutOfBoundsException before
        // any work is done.
        logger.info("TradeBillDrawBillService is start dataEntities:"+dataEntities[0].getString("billno"));
        //根据票据交易关联的所有草稿id，生成草稿id和票据交易的映射关系
        Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
        // Loads the drafts of all trade bills in one call; Collectors.toMap throws
        // IllegalStateException if the same draft id appears twice in draftArr. The map values are
        // the same objects as in draftArr, so changes made through either one are saved by either
        // save call.
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        //以电票id为key，电票数据库对象为value
        Map<Long,DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e-> e));
        // 释放质押的票据号及电票id集合，用于回填质押相关日期
        List<String> rlspledgeBillIds = new ArrayList<>();
        // Filled only by setDraftBillInfo for release-pledge trades. Both lists are declared
        // outside the loop and never cleared, so ids gathered for one trade bill remain in them
        // for the trade bills that follow.
        List<Long> rlspledgeEntryIds = new ArrayList<>();

        // Receivable bills generated from non-split trades, deleted after the loop with the plain
        // delete operation.
        HashSet<Long> ids = new HashSet<>(10);
        // Receivable bills generated from bill-split trades; after the loop, electronic receivable
        // deals that are linked both ways to these bills are removed before deletesplitbill runs.
        HashSet<Long> recBIllSet = new HashSet<>(10);
        // Payable bills generated from bill-split trades, deleted with deletesplitbill.
        HashSet<Long> payBIllSet = new HashSet<>(10);

        // Gm pledge bills to delete in a separate transaction once the trade bills are saved; a
        // set, so an id found through several trade bills is deleted once.
        HashSet<Long> botpGmPledgeMap = new HashSet<>();
        // Receivable bills whose last endorse entry was removed, saved in one batch after the
        // loop.
        List<DynamicObject> needUpdateDyns = new ArrayList<>(8);
        for (DynamicObject data : dataEntities) {
            // Runs the cancel call on the draft operate service first, so the log ids it returns
            // are written into the entry rows before the trade bill is saved at the end.
            updateBillEqualInfo(data); //票据平分信息更新
            //取消确认时，清空电票的处理状态
            data.set("draftbilltranstatus", null);
            //将标志改为未发布
            data.set("electag", "0");
            //将电票的状态改回原状态
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

            // Drafts of this trade bill only, taken from the shared map; an entry whose draft is
            // not in draftArr yields a null element here.
            DynamicObject[] draftsArr = entrys.stream().map(e -> idAndbillMap.get(e.getDynamicObject("draftbill").getLong("id"))).toArray(DynamicObject[]::new);
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                DynamicObject newDraft = idAndbillMap.get(draft.getLong("id"));
                // setDraftBillInfo finds the owning trade bill through the draft's primary key and
                // changes newDraft in place.
                setDraftBillInfo(draftId2TradeBillMap, rlspledgeBillIds, rlspledgeEntryIds, newDraft);
            }

            //回填质押相关日期
            rlsPledgeFillDate(draftsArr,rlspledgeBillIds,rlspledgeEntryIds);
            // Once any release-pledge draft has been seen, only this trade bill's drafts are
            // saved; otherwise the whole draftArr is saved, which happens again on every pass of
            // the loop.
            if (EmptyUtil.isNoEmpty(rlspledgeEntryIds)) {
                TmcDataServiceHelper.save(draftsArr);
            } else {
                TmcDataServiceHelper.save(draftArr);
            }
            // Passed one trade bill at a time, so the BOTP lookup and the deletes in deleteCasBill
            // run once for each trade bill.
            deleteCasBill(new DynamicObject[]{data});
            // Maps each target entity name to the ids of bills generated from this trade bill; a
            // name with no targets gives null, which the checks below allow for.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{(Long) data.getLong("id")});
            HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
            HashSet<Long> payBillValues = botpMap.get("cdm_payablebill");

            String tradeType = data.getString("tradetype");
            //应收质押一次性开立状态 下进行单据删除操作
            long companyId = data.getDynamicObject("company").getLong("id");
            // Company-level setting; only when it is true are the gm pledge bills generated from a
            // pledge trade collected for deletion.
            boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {//付款
                boolean isDeductPosit = data.getBoolean("depositdeduct");//是否有保证金扣款
                if (isDeductPosit) {
                    // Surety release bills are matched by both the repaying bill id and its entity
                    // name, so a bill of another type that shares the id does not match.
                    QFilter qFilter = new QFilter("repaybillid", "=", data.getPkValue()).and("repaybilltype", "=", data.getDataEntityType().getName());

                    DynamicObjectCollection suretyReleases = QueryServiceHelper.query("fbd_suretyreleasebill", "id", new QFilter[]{qFilter});
                    logger.info("反审核，删除下游保证金存出单：suretyReleases:" + suretyReleases.size() + "," + data.getLong("id"));
                    if (!EmptyUtil.isEmpty(suretyReleases)) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                        List<Long> suretyIds = suretyReleases.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                        // Cancels the surety repayment on the release bills; the debitType
                        // variable passes the trade bill's entity name to that operation.
                        OperationResult deleteResult =
                                TmcOperateServiceHelper.execOperate("cancelsuretyrepay",
                                        "fbd_suretyreleasebill", suretyIds.toArray(), operateOption);
                        if (deleteResult.isSuccess()) {
                            writeBackSuretyInput(data);
                        } else {
                            // A failed cancel is only logged, and suretyinput on the payable bills
                            // is left unchanged; processing of this trade bill goes on.
                            logger.error(String.format("下游保证金存出单据删除失败: [%s], ", data.getLong("id")));
                        }
                    }
                }
            }

            //删除前置单据
            if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)
                    && null != botpMap.get("gm_pledgebill") && isReceiveOppNote) {
                botpGmPledgeMap.addAll(botpMap.get("gm_pledgebill"));
            }

            // For bill-split trades, receivable targets go to recBIllSet to be handled with
            // deletesplitbill; for every other trade type they go to ids and are deleted outright.
            if (null != pkValues && pkValues.size() > 0) {
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    recBIllSet.addAll(pkValues);
                } else {
                    ids.addAll(pkValues);
                }
            }

            // Payable targets are collected only for bill-split trades; for other trade types they
            // are not deleted here.
            if (null != payBillValues && payBillValues.size() > 0
                    && DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                payBIllSet.addAll(payBillValues);
            }

            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // Reads parameter issucwriteback from parameter group "08" of the cdm app for the
            // trade bill's company; if the value comes back null, the cast to boolean throws
            // NullPointerException.
            boolean isSucWriteBack = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08",
                    data.getLong("company.id"), "issucwriteback");
            if (isSucWriteBack) {
                writePayStatus(data.getString("sourcebillid"));
            }
            // Read from tradetype again, so it holds the same value as tradeType.
            String draftType = data.getString("tradetype");
            // Cleared in memory only; the trade bill is saved after the loop.
            data.set("bizfinishdate", null);
            for (DynamicObject entry : entrys) {
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)
                        || DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)
                        || DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                    // Loads a new copy of the receivable bill with the draft's id, separate from
                    // the copy in idAndbillMap, and drops the last row of its endorseentry
                    // collection; a bill with no rows is not saved.
                    DynamicObject draft = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("draftbill").getLong("id"), "cdm_receivablebill");
                    DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
                    if (dynamicObjectCollection.size() > 0) {
                        dynamicObjectCollection.remove(dynamicObjectCollection.size() - 1);
                        needUpdateDyns.add(draft);
                    }
                }
                // Cleared on the entry row in memory; the save of dataEntities after the loop
                // writes it.
                entry.set("transtatus", null);
            }
        }
        if (EmptyUtil.isNoEmpty(needUpdateDyns)) {
            TmcDataServiceHelper.save(needUpdateDyns.toArray(new DynamicObject[0]));
        }
        if (null != ids && ids.size() > 0) {
            // Runs once for all trade bills, after every draft has already been saved.
            TmcOperateServiceHelper.execOperate("delete", "cdm_receivablebill", ids.toArray(), OperateOption.create());
        }
        if (recBIllSet.size() > 0) {
            // 对应的平分单据为电票一次性平分/质押单据
            QFilter qFilterId = new QFilter("id", "in", recBIllSet);
            // 过滤平分生成的虚拟应收单据
            QFilter qFilterIsFrom = new QFilter("isfromequalspilt", "=", '1');
            // 1. 电票一次性平分(存在电子应收单据)
            // 2. 质押单据
            QFilter qFilterEqualType = (new QFilter("euqaldifferetype", "=", "pledge")).and(new QFilter("isequalbill", "=", '1'));
            // Keeps equal-split receivable bills that are either not equal bills or pledge-type
            // equal bills; the two filters before it limit this to the ids in recBIllSet that came
            // from an equal split.
            QFilter qFilterEqualbill = (new QFilter("isequalbill", "=", '0')).or(qFilterEqualType);
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,isequalbill,sourcebillid,amount",
                    new QFilter[]{qFilterId, qFilterIsFrom, qFilterEqualbill});
            if(EmptyUtil.isNoEmpty(recBills)){
                // Each kept receivable bill names its electronic receivable deal in sourcebillid;
                // the matching deal names the bill back in sourceid.
                Set<Long> differeBills = Arrays.stream(recBills).map(x -> x.getLong("sourcebillid")).collect(Collectors.toSet());
                Set<Long> recBillIds = Arrays.stream(recBills).map(x -> x.getLong("id")).collect(Collectors.toSet());

                // 判断平分时生成的电子应收是否存在(电子平分引用电子单据产生的对应的虚拟应收单据)
                QFilter qFilterEleBillId = new QFilter("id", "in", differeBills);
                QFilter qFilterSourceId = new QFilter("sourceid", "in", recBillIds);
                // Loads only deals whose id is one of the collected source ids and whose own
                // sourceid is one of the collected bill ids.
                DynamicObject[] eleBills = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid",
                        new QFilter[]{qFilterEleBillId,qFilterSourceId});
                logger.info("eleBills is null:"+EmptyUtil.isNoEmpty(eleBills));
                if(EmptyUtil.isNoEmpty(eleBills)){
                    //如果存在，删除遗留的电子应收
                    Map<Long, Long> eleIdAndBillIdMap = Arrays.stream(eleBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourceid")));
                    Set<Long> needDeleteEleBillSet = new HashSet<>();
                    for(DynamicObject recBill : recBills){
                        long eleBillId = recBill.getLong("sourcebillid");
                        long billId = recBill.getLong("id");
                        Long billIdInMap = eleIdAndBillIdMap.get(eleBillId);
                        // A deal is deleted only when the link runs both ways. Example: bill 10
                        // with sourcebillid 500 and deal 500 with sourceid 10 puts 500 in the set;
                        // if deal 500 had sourceid 11, it would stay.
                        if(EmptyUtil.isNoEmpty(billIdInMap) && billIdInMap.longValue() == billId){
                            needDeleteEleBillSet.add(eleBillId);
                        }
                    }
                    if(EmptyUtil.isNoEmpty(needDeleteEleBillSet)){
                        logger.info("needDeleteEleBillSet is:"+ SerializationUtils.toJsonString(needDeleteEleBillSet));
                        // Uses DeleteServiceHelper directly on the entity type rather than a named
                        // operation.
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"),needDeleteEleBillSet.toArray() );
                    }
                }
            }

            // Runs whether or not any electronic deals were found, after they have been removed.
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_receivablebill", recBIllSet.toArray(), OperateOption.create());
        }
        if (payBIllSet.size() > 0) {
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_payablebill", payBIllSet.toArray(), OperateOption.create());
        }

        // Writes all in-memory changes to the trade bills: electag, draftbilltranstatus,
        // bizfinishdate, entry transtatus and the filled billlogid values.
        TmcDataServiceHelper.save(dataEntities);

        try {
            //收到指示单据 删除gm前置生成单据
            if (!CollectionUtils.isEmpty(botpGmPledgeMap)) {
                // Runs in a new transaction inside a try block that only logs exceptions, so a
                // failed gm pledge delete does not stop the cancel of the trade bills.
                try (TXHandle tx = TX.requiresNew()) {

                    OperateOption option = OperateOption.create();
                    // cdm_drafttradebill_ignore is set to "1" on this delete, as on the receipt
                    // and payment bill deletes in deleteCasBill.
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", botpGmPledgeMap.toArray(), option, true);
                    if (operationResult.isSuccess()) {
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    } else {
                        logger.info("is error" + operationResult.getSuccessPkIds());
                    }
                }
            }
        } catch (Exception e) {
            logger.info("delete e is:"+e);
        }
        // Runs after the trade bills are saved and clears bizfinishdate on the receivable and
        // payable bills of the entry drafts.
        fillDraftBillFinshDate(dataEntities);

    }

    /**
     * 写回下游单据的保证金出账标志
     *
     * @param data 票据交易数据包
     */
    private void writeBackSuretyInput(DynamicObject data) {
        // Uses the entry draft ids directly as payable bill ids, so a draft with no payable bill
        // of the same id is not touched.
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream()
                .map(row -> row.getDynamicObject("draftbill").getLong("id"))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", draftBillIds);
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                "id,draftbillno,suretymoney,suretyinput", new QFilter[]{idFilter});
        // Sets suretyinput to true on every loaded bill; the save is skipped when none were found.
        Arrays.stream(payableBills).forEach(v -> v.set("suretyinput", true));
        if (!EmptyUtil.isEmpty(payableBills)) {
            SaveServiceHelper.save(payableBills);
        }
    }

    /**
     * 平分票据取消并回填明细行日志id
     * */
    private void updateBillEqualInfo(DynamicObject newDataEntitie) {
        // 获取电票服务接口
        IDraftOperateService instance = IDraftOperateService.getInstance();
        // 获取锁的数据
        DraftOperateInfo draftOperateInfo = new DraftOperateInfo();

        // The variable is cast to String and parsed, so a missing variable or any text other than
        // "true" in any letter case gives false; a non-String value throws ClassCastException.
        boolean formEleUpdate = Boolean.parseBoolean((String)operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        // Replaces the DraftOperateInfo created just above; 0L and false are passed as fixed
        // values.
        draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, newDataEntitie, 0L, false);
        draftOperateInfo.setDraftBillIdFromEle(0L);
        draftOperateInfo.setTradeBillId(newDataEntitie.getLong("id"));
        //取消平分单据，更新状态：确认、电票
        List<DraftOperateResultInfo> cancelResult = instance.cancel(draftOperateInfo);
        //回填电票明细行logId
        fillBillLogId(newDataEntitie,cancelResult);
    }

    /**
     * 回填明细行logId
     *
     * @param data 票据交易数据包
     * @param draftOperateResultInfoList 电票操作结果
     */
    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        //map中key：草稿id，value:日志id
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));
        // Collectors.toMap throws IllegalStateException if the cancel results repeat a draft id,
        // and NullPointerException if a result has a null log id.
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        //变更处理新增的明细行赔不上，因此这里利用新增返回的日志id
        for(DynamicObject entry : dynamicObjectCollection){
            //子单据草稿id
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            //子单据日志id
            long logId = entry.getLong("billlogid");
            // Only rows whose billlogid is still empty get one from the cancel results; rows that
            // already hold a log id keep it.
            if(EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)){
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
    }

    /**
     * Changes the given draft in place; process saves it later. A draft whose key is missing from
     * draftId2TradeBillMap leaves tradeBill null, and the next line throws NullPointerException.
     */
    private void setDraftBillInfo(Map<Object, DynamicObject> draftId2TradeBillMap, List<String> rlspledgeBillIds, List<Long> rlspledgeEntryIds, DynamicObject draft) {
        DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
        String tradeType = tradeBill.getString("tradetype"); // 票据交易类型
        String billmediumStr = tradeBill.getDynamicObject("drafttype").getString("billmedium");
        // Payinterest trades keep the draft's pledgeenddate and only reset ispayinterest to "0";
        // every other trade type clears pledgeenddate.
        if (!"payinterest".equals(tradeType)) {//支付利息 部分归还不动票据质押到期日
            draft.set("pledgeenddate", null);
        } else {
            draft.set("ispayinterest", "0");
        }
        // Finds this draft's row on the trade bill and restores the draft status saved there in
        // oldstatus; a draft with no matching row keeps its current status.
        tradeBill.getDynamicObjectCollection("entrys")
                .stream()
                .filter(o -> o.getDynamicObject("draftbill").getPkValue().equals(draft.getPkValue()))
                .findFirst()
                .ifPresent(o -> {
                    draft.set("draftbillstatus", o.getString("oldstatus"));
                    draft.set("beendorsor", null);
                    draft.set("recbody", null);
                    draft.set("use", null);
                    // Only drafts whose draft type has billmedium "2" and whose trade type is in
                    // TRADELIST get eledraftstatus cleared.
                    if ("2".equals(billmediumStr) && this.TRADELIST.contains(tradeType))
                        draft.set("eledraftstatus", null);
                });
        // For payoff, loads the payable bill whose key equals the draft key;
        // cancelReturnCreditLimit throws on failure, which stops the whole process call.
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            // 获取应付单，存在授信额度时取消返还
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                //取消返还授信额度
                cancelReturnCreditLimit(payableBill);
            }
        } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            //应收票据追索电票反审核，追索标志设置为否
            draft.set("isrefund", "0");
            // Reverses the refund flag and description that a confirmed refund wrote to the draft.
            draft.set("refunddesc", "");
        } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && EmptyUtil.isNotBlank(draft.getString("refunddesc"))) {
            // An endorsed draft that still holds a refund description is flagged as refunded
            // again.
            draft.set("isrefund", "1");
        } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)) {
            //释放质押，获取电票解质押相关时间信息
            rlspledgeBillIds.add(draft.getString("draftbillno"));
            // Collects the draft for rlsPledgeFillDate, which restores pledge status and pledgee
            // data from the matching pledge trade.
            rlspledgeEntryIds.add(draft.getLong("id"));
            if ("2".equals(draft.getDynamicObject("draftbilltype").getString("billmedium")) ){
                String elccirculatestatus = draft.getString("elccirculatestatus");
                //电票已有流通状态时重置
                if(EmptyUtil.isNoEmpty(elccirculatestatus)) {
                    // Resets the circulation status only when the draft already has one; an empty
                    // value is left empty.
                    draft.set("elccirculatestatus","TF0304");
                }

            }
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {  //质押场景清空电票质权人相关信息
            // Clears the pledgee data that a pledge trade placed on the draft; for release-pledge
            // trades rlsPledgeFillDate copies these same fields back.
            draft.set("pledgeetype", null);
            draft.set("pledgeetext", null);
            draft.set("pledgeetypebase", null);
            draft.set("pledgeebase", null);
            draft.set("pledgeeaccounttext", null);
            draft.set("pledgeeaccount", null);
            draft.set("pledgeeopenbank", null);
        }
    }

    private void fillDraftBillFinshDate(DynamicObject[] dataEntities) {
        // Returns at once for a null or empty array.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> payids = new HashSet<>();
        Set<Long> recids = new HashSet<>();
        for (DynamicObject drafttradbill : dataEntities) {
            String tradeType = drafttradbill.getString("tradetype");
            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            // Drafts of trade types in TRADTYPES are looked up as receivable bills, payoff drafts
            // as payable bills; drafts of any other trade type are skipped.
            if (TRADTYPES.contains(tradeType)) {
                for (DynamicObject entry : entrys) {
                    long recid = entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                }
            } else if (Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType)) {
                for (DynamicObject entry : entrys) {
                    long payid = entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                }
            }
        }
        // Sized to the id counts; when a set is empty the array has length zero, so the matching
        // clear and save below are skipped.
        DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
        if (recids != null && recids.size() > 0) {
            QFilter recqFilter = new QFilter("id", "in", recids.toArray(new Long[0]));
            recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[]{recqFilter});
        }
        if (payids != null && payids.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", payids.toArray(new Long[0]));
            paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[]{qFilter});
        }
        if (paydynamicObjects != null && paydynamicObjects.length > 0) {
            for (DynamicObject paybill : paydynamicObjects) {
                paybill.set("bizfinishdate", null);
            }
        }
        if (recdynamicObjects != null && recdynamicObjects.length > 0) {
            for (DynamicObject recbill : recdynamicObjects) {
                recbill.set("bizfinishdate", null);
            }
        }
        if (paydynamicObjects != null && paydynamicObjects.length > 0) {
            TmcDataServiceHelper.save(paydynamicObjects);
        }
        if (recdynamicObjects != null && recdynamicObjects.length > 0) {
            TmcDataServiceHelper.save(recdynamicObjects);
        }
        logger.info("确认完成回填票据业务处理完成日期成功!");
    }

    /**
     * Only the drafts in draftArr are changed, though the pledge query covers every id gathered so
     * far; a draft with no pledge trade is left as setDraftBillInfo set it.
     */
    private void rlsPledgeFillDate(DynamicObject[] draftArr, List<String> rlspledgeBillIds, List<Long> rlspledgeEntryIds) {
        logger.info("rlsPledgeFillDate is start");
        if (!EmptyUtil.isEmpty(rlspledgeBillIds)) {
            try {
                // Finds confirmed pledge trades that contain the released drafts; the query yields
                // one row per matching entry, with the draft id in entrys.draftbill.
                QFilter qFilter1 = new QFilter("entrys.draftbill", "in", rlspledgeEntryIds);
                QFilter qFilter2 = new QFilter("tradetype", "=", "pledge");
                String selectFields = "pledgeenddate,pledgeetype,pledgeetext,pledgeetypebase,pledgeebase,pledgeeaccounttext,pledgeeaccount,pledgeeopenbank,entrys.draftbill";
                DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill", selectFields,
                        new QFilter[]{qFilter1, qFilter2});
                Map<String, DynamicObject> pledgeMap = new HashMap<>();
                for(DynamicObject pledge : pledgebillArr){
                    // Keyed by the draft id as text; if several pledge trades hold the same draft,
                    // the row read last replaces the earlier ones.
                    pledgeMap.put(pledge.getString("entrys.draftbill"), pledge);
                }
                //遍历需要回填的电票ID集合，把所有解释押后的查询到的相关时间信息回填
                for (DynamicObject draft : draftArr) {
                    //如果存在质押记录，则进行回填，否则不动
                    if (null != pledgeMap.get(draft.getPkValue().toString())) {
                        draft.set("draftbillstatus", DraftBillStatusEnum.PLEDGED.getValue());//撤销质押是取消解质押，应该恢复成质押的状态
                        DynamicObject pledge = pledgeMap.get(draft.getPkValue().toString());
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        Date pledgeEndDate = pledge.getDate("pledgeenddate");
                        // The pledge end date is capped at the draft's expiry date. Example:
                        // pledge end on day 30 and expiry on day 20 stores day 20; pledge end on
                        // day 15 stores day 15; if either date is empty, the pledge end date is
                        // stored as is.
                        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(pledgeEndDate) &&
                                pledgeEndDate.compareTo(expireDate) > 0) {
                            draft.set("pledgeenddate", expireDate);//到期日回填到电票里
                        } else {
                            draft.set("pledgeenddate", pledgeEndDate);
                        }
                        draft.set("pledgeetype", pledge.getString("pledgeetype"));
                        draft.set("pledgeetext", pledge.getString("pledgeetext"));
                        draft.set("pledgeetypebase", pledge.getString("pledgeetypebase"));
                        draft.set("pledgeebase", pledge.get("pledgeebase"));
                        draft.set("pledgeeaccounttext", pledge.getString("pledgeeaccounttext"));
                        draft.set("pledgeeaccount", pledge.get("pledgeeaccount"));
                        draft.set("pledgeeopenbank", pledge.get("pledgeeopenbank"));
                    }
                }
                logger.info("fill Date end");
            } catch (Exception e) {
                // Errors are logged and not rethrown, so a failed lookup leaves pledgee fields
                // cleared and the status from setDraftBillInfo.
                logger.error("rlsPledgeFillDate error is:" + e);
            }
        }
    }

    /**
     * Runs in its own transaction, so the cancel of payment is done apart from the transaction of
     * the main cancel.
     */
    private void writePayStatus(String sourceBillId) {
        //在新事务中取消关联付款单的付款
        try (TXHandle tx = TX.requiresNew()) {
            // An empty source id or "0" skips the work; a non-numeric id throws
            // NumberFormatException from Long.valueOf.
            if (EmptyUtil.isNoEmpty(sourceBillId) && !"0".equals(sourceBillId)) {

                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                // Loads the payment bill only to check that it exists before running cancelpay on
                // it.
                if (payBills.length > 0) {
                    long id = Long.parseLong(sourceBillId);
                    List<Long> idList = new ArrayList<>();
                    idList.add(id);
                    OperateOption create = OperateOption.create();
                    // The isfrombill and fromdraw variables tell the cancelpay operation that the
                    // call comes from the draft side.
                    create.setVariableValue("isfrombill", "y");
                    create.setVariableValue("fromdraw", "y");
                    TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill",
                            idList.toArray(), create);
                }
            }
        }
    }


    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // After the parent handling, returns every credit limit whose return was cancelled in this
        // run, so a failed operation does not leave those credit returns cancelled.
        super.handlerException(dataEntities);
        // 返还授信额度
        returnCreditLimit();
    }

    /**
     * 返还授信额度
     */
    private void returnCreditLimit() {
        // The list is not cleared here, so the same payable bills would be processed again if this
        // ran a second time.
        for (DynamicObject payableBill : successCancelReturnCreditLimitMapList) {
            Date date = payableBill.getDate("issuedate");
            if(EmptyUtil.isEmpty(date)){
                // A payable bill with no issue date is returned with the current time.
                date = new Date();
            }
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill, false,
                    payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"), false, date);
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            // A failed return is only logged; the loop goes on with the remaining payable bills.
            if (!isRpcSuccess) {
                logger.error("返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }

    }

    /**
     * 取消返还授信额度
     *
     * @param payableBill 应付票据
     */
    private void cancelReturnCreditLimit(DynamicObject payableBill) {
        // Uses the payable bill's creditamount and id; only a successful call records the bill for
        // compensation in handlerException.
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill,
                payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        if (isRpcSuccess) {
            successCancelReturnCreditLimitMapList.add(payableBill);
        } else {
            // Throws with the service message, which stops process for all trade bills at this
            // point.
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    private void deleteCasBill(DynamicObject[] dataEntities) {
        List<Long> waitDelRecBillTradeIdList = new ArrayList<>();
        List<Long> waitDelPayBillTradeIdList = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String tradeType = data.getString("tradetype");//票据交易类型
            // Discount and collect trades lead to receipt bills; payoff, refund and payinterest
            // trades lead to payment bills and bank journals; other trade types delete nothing
            // here.
            if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                waitDelRecBillTradeIdList.add((Long)data.getPkValue());
            } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                waitDelPayBillTradeIdList.add((Long)data.getPkValue());
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                //应收票据追索，取消确认
                waitDelPayBillTradeIdList.add((Long)data.getPkValue());
            } else if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                //支付利息，取消确认
                waitDelPayBillTradeIdList.add((Long)data.getPkValue());
            }
        }

        if (!CollectionUtils.isEmpty(waitDelRecBillTradeIdList)) {
            // 删除后续 收款单
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelRecBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> recBillIdList = tgtBillMap.get("cas_recbill");
            if (!CollectionUtils.isEmpty(recBillIdList)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");
                // Deletes every receipt bill generated from the collected trade bills in one call,
                // with cdm_drafttradebill_ignore set to "1".
                TmcOperateServiceHelper.execOperate("delete", "cas_recbill", recBillIdList.toArray(), option, true);
            }
        }
        // Only the presence of the key counts, so cancelbycas set to any value, including "false",
        // skips the payment bill delete.
        boolean isCancelbyCas = operationVariable.containsKey("cancelbycas");
        logger.info("cancelbycas is:"+isCancelbyCas);
        if (!CollectionUtils.isEmpty(waitDelPayBillTradeIdList)) {
            // 删除后续 付款单
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelPayBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> payBillIdList = tgtBillMap.get("cas_paybill");
            if (!CollectionUtils.isEmpty(payBillIdList)) {
                if (!isCancelbyCas) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    // isdelbydraft set to "1" marks on the delete operation that the delete was
                    // started from the draft side.
                    option.setVariableValue("isdelbydraft", "1");//标识由票据发起删除
                    TmcOperateServiceHelper.execOperate("delete", "cas_paybill", payBillIdList.toArray(), option, true);
                }
            }

            //删除可能存在的 银行日记账
            HashSet<Long> bankBillIdList = tgtBillMap.get("cas_bankjournal");
            // Bank journal delete runs whether or not cancelbycas is set.
            if (!CollectionUtils.isEmpty(bankBillIdList)) {
                OperateOption create = OperateOption.create();
                create.setVariableValue("delByOp","op");
                TmcOperateServiceHelper.execOperate("delete", "cas_bankjournal", bankBillIdList.toArray(),create, true);
            }
        }
        // When the cancel does not come from cancelbycas, only a log line is written.
        if (!isCancelbyCas) {
            logger.info("is will to do lock deal");

        }

    }

    public void updateDraftLockInfo(List<DynamicObject> waitLockDraftList){
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // Runs after the operation returns, whether or not any work was done; an empty or null
        // lock list only logs and returns.
        super.onReturnOperation(e);
        logger.info("TradeBillCancelDrawService onReturnOperation start");
        if(CollectionUtils.isEmpty(successLockDraftIdList)){
            logger.info("release TradeBillCancelDrawService succLockSet is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));
            //释放电票锁
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "tmc-cdm-business", "draw");
            logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release eror is:", e1);
            // A failed release becomes a KDBizException with a localized message, while the
            // finally block still clears the list.
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business"));
        } finally {
            // Clearing the list prevents a second release of the same locks if this method runs
            // again on the same instance.
            successLockDraftIdList.clear();
        }
    }
}
