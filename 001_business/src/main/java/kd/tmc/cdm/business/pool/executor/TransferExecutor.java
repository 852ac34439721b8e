/*
 * Runs the transfer steps for the chosen entries of a transfer bill. For each entry it takes a
 * network mutex keyed by the entry id and builds a state machine. It then runs each step's action,
 * validate first and execute second, until no step is left or an action fails. Error messages go
 * into one instance-level list, which execute, handleOpResult and getErrMsgList share, so the list
 * keeps growing across calls on the same instance. Once every entry on the bill succeeds, the bill
 * is flagged, its draft bills are moved out of the pool and the source payment bill is pushed on.
 * The bill is then saved, and execute returns true only when no message was collected.
 */
package kd.tmc.cdm.business.pool.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.opservice.allocation.scheduling.CalculationHeadService;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.business.pool.state.TransferStateMachine;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 执行调度
 */
public class TransferExecutor implements ITransferExecutor {

    private static Log logger = LogFactory.getLog(TransferExecutor.class);


    //触发校验失败的收集信息
    private List<String> errMsgList = new ArrayList<>();


    /**
     * 处理分录信息
     *
     * @param transferBill 调度单
     */
    @Override
    public boolean execute(DynamicObject transferBill, List<Long> entryIdList) {

        // Only entries whose id appears in entryIdList are processed; ids with no matching entry
        // are ignored, and a repeated id does not process an entry twice because the filter runs
        // over the entries.
        List<DynamicObject> entryList = transferBill.getDynamicObjectCollection("entryentity").stream()
                .filter(o -> entryIdList.contains(o.getLong("id"))).collect(Collectors.toList());

        // Each entry is handled on its own: a skip or failure on one entry moves on to the next
        // and never stops the rest.
        for (DynamicObject entry : entryList) {
            // 触发调度时间
            entry.set("e_executetime", DateUtils.getCurrentTime());
            // The entry must reference a draft bill, since its number is read outside the try
            // block and is used in every message below.
            DynamicObject draftBill = entry.getDynamicObject("e_draftbill");
            String noteNo = draftBill.getString("draftbillno");
            String entryIdStr = entry.getString("id");
            logger.info("获取票据" +noteNo+"调度的网络互斥锁");
            // The lock is scoped by entry id, entity and operation, so two transfers of the same
            // entry cannot run at once; when the lock is held elsewhere the entry is skipped with
            // a message and nothing is released, because the try block starts after this check.
            boolean isRequired = MutexServiceHelper.request(entryIdStr, "cdm_draftallocation", "draftbilltransfer");
            if (!isRequired) {
                String mutexErrMsg = String.format(ResManager.loadKDString("操作失败, 票据[%s]正在进行票据调度操作",
                        "TransferExecutor_2", "tmc-cdm-business"), noteNo);
                errMsgList.add(mutexErrMsg);
                continue;
            }
            logger.info("获取票据" +noteNo+"调度的网络互斥锁成功");
            // Every exit from this block releases the lock in the finally clause, including the
            // continue statements and the loop break inside it. Any exception is recorded with its
            // stack trace text.
            try {
                // 根据调度单 明细Id生成状态机
                    TransferStateMachine stateMachine = new TransferStateMachine(transferBill, entry);
                    TransferStateEnums currState = stateMachine.getState();
                    // A null state means the machine could not work out where this entry stands,
                    // so the entry is reported and skipped.
                    if (null == currState) {
                        logger.info("获取票据" +noteNo+"操作状态失败");
                        errMsgList.add(String.format(ResManager.loadKDString("票据号码:[%s]状态异常导致调度失败, 请联系管理员",
                                "TransferExecutor_0", "tmc-cdm-business"), noteNo));
                        continue;
                    }
                    // A final state means every step has already run, so running again is reported
                    // as an error rather than ignored.
                    if (currState.isFinalState()) {
                        logger.info("票据" +noteNo+"已经完成全部调度任务");
                        errMsgList.add(String.format(ResManager.loadKDString("操作失败, 票据[%s]已完成全部调度任务",
                            "TransferExecutor_3", "tmc-cdm-business"),noteNo));
                        continue;
                    }


                    // The context carries the bill, the entry and the current state to each action
                    // that the state creates.
                    TransferActionContext context = new TransferActionContext();
                    context.setTransferBill(transferBill);
                    context.setTransferEntry(entry);

                    DynamicObject transferEntry = context.getTransferEntry();

                    do {
                        // The entry's operation status is read on every pass. When it is FAIL,
                        // next() is skipped and currState keeps its value, so the step that failed
                        // last time is attempted again instead of advancing.
                        String opStatus = transferEntry.getString("e_transoptionstatus");
                        if(!TransBillOpStatusEnum.FAIL.getValue().equals(opStatus)){
                            currState = stateMachine.next();
                        }

                        // 当currentState为空的时候表示, 该明细分录单已经确认完所有的调度 已完成，不需要再处理
                        if (null == currState){
                            break;
                        }
                        String name = currState.getName();
                        logger.info("name is:"+name);
                        context.setCurrState(currState);
                        ITransferAction action = currState.createAction(context);
                        boolean isSuccess = false;
                        // An exception from validate is treated as a validation failure: isSuccess
                        // stays false, so after this block the loop also breaks.
                        try {
                            //执行校验逻辑
                            isSuccess = action.validate();
                        }catch (Exception e) {
                            logger.error("action.validate 异常",e);
                            errMsgList.add(e.getMessage());
                            // The entry is marked FAIL and the failing state's bill type and step
                            // are stored, which lets a later run re-enter at this step through the
                            // FAIL check above.
                            entry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                            // Only the first 50 characters go into e_errmsg, and the full text
                            // goes into e_errmsg_TAG; a 120-character message, for example, is
                            // stored as characters 0 to 49.
                            entry.set("e_errmsg", e.getMessage().substring(0,Math.min(e.getMessage().length(), 50)));
                            entry.set("e_errmsg_TAG", e.getMessage());
                            TransferStateEnums currStatus = context.getCurrState();
                            entry.set("e_opbilltype", currStatus.getBillType());
                            entry.set("e_opbilltsteps", currStatus.getOpVal());
                        }
                        // execute only runs after a successful validate, and its result replaces
                        // isSuccess, so the same failure check below covers both stages.
                        if (isSuccess) {
                            logger.info("校验成功, 开始执行调拨任务");
                            //执行业务操作
                            isSuccess = action.execute();
                            TransferStateEnums currStatus = context.getCurrState();
                            if (isSuccess) {
                                logger.info("调度成功{}，{}",currStatus.getBillType(),currStatus.getOpVal());
                            } else {
                                logger.info("调度失败:"+ String.join(";",action.getErrMsgList()) );
                            }
                        } else {
                            logger.info("校验失败:"+ String.join(";",action.getErrMsgList()) );
                        }
                        // 失败时收集提示信息并跳出循环
                        if (!isSuccess) {
                            // On failure the action's own messages are collected and the loop
                            // ends, so the later steps of this entry do not run in this call.
                            errMsgList.addAll(action.getErrMsgList());
                            break;
                        }
                    } while (true);

            } catch (Exception e) {
                logger.error("票据调度中, 产生异常:", e);
                errMsgList.add(String.format(ResManager.loadKDString("票据调度中, 产生异常:%s",
                        "TransferExecutor_1", "tmc-cdm-business"), ExceptionUtils.getExceptionStackTraceMessage(e)));
            }finally {
                logger.info("释放票据" +noteNo+"调度的网络互斥锁");
                MutexServiceHelper.release(entryIdStr, "cdm_draftallocation", "draftbilltransfer");
            }
        }

        //是否是全部成功的校验
        CalculationHeadService.fillHeader(transferBill,entryIdList);
        // The check covers every entry of the bill, not only those passed in. With three entries
        // where two selected ones succeed and the third is still pending, allSuccess is false. A
        // bill with no entries counts as all successful, because allMatch is true on an empty
        // stream.
        boolean allSuccess = transferBill.getDynamicObjectCollection("entryentity").stream().
                allMatch(d-> Objects.equals(d.getString("e_transoptionstatus"), TransBillOpStatusEnum.SUCCESS.getValue()));
        if(allSuccess){
            logger.info("all is Success"+transferBill.getLong("id"));
            // The flag is set on the in-memory bill and only persisted by the save below.
            transferBill.set("issubmitendorse","1");
            // A KDBizException from this call propagates out of execute, so the save below is
            // skipped. Messages that poolOutDeal adds make execute return false.
            pushDraftTradeBills(transferBill);
        }

        //保存调度单
        SaveServiceHelper.save(new DynamicObject[]{transferBill});
        //如果没有收集到错误异常返回true
        return errMsgList.isEmpty();
    }


    /**
     * 出池处理
     */
    private void poolOutDeal(DynamicObject transferBill) {
        // Every entry's draft bill is gathered, not only the processed ones.
        Set<DynamicObject> entrysBill = transferBill.getDynamicObjectCollection("entryentity").stream()
                .map(e1 -> e1.getDynamicObject("e_draftbill"))
                .collect(Collectors.toSet());
        DynamicObject[] bills = entrysBill.toArray(new DynamicObject[0]);
        // Pool-out works on the last bills generated from the draft bills, and only those that
        // carry a pool reference.
        DynamicObject[] realbills = getGenerateReceivableBills(bills);
        Object[] billIdsArr = Arrays.stream(realbills)
                .filter(e1 -> (EmptyUtil.isNoEmpty(e1.getDynamicObject("billpool"))))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isEmpty(billIdsArr)) {
            return;
        }
        logger.info("will out pool bills:" + SerializationUtils.toJsonString(billIdsArr));

        // Push-out runs on the receivable bills; only when it succeeds are the generated out-type
        // pool business bills looked up by their source bill ids.
        OperationResult pushResult = TmcOperateServiceHelper.execOperate("pushout", "cdm_receivablebill", billIdsArr, OperateOption.create());
        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", billIdsArr);
            QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus", new QFilter[]{sourceBillFilter, typeFilter});
        } else {
            logger.info("pushout has exception:"+ TmcOperateServiceHelper.decodeErrorMsg(pushResult));
        }
        // outBills stays null only when push-out failed. An empty result from load is handled
        // instead by the empty-id check below.
        if (outBills == null) {
            logger.info(ResManager.loadKDString("应收票据下推的出池申请单为空。", "PoolOutAction_0", "tmc-psd-business"));
            return ;
        }
        OperateOption operateOption = OperateOption.create();
        long allocId = transferBill.getLong("id");
        // These variables mark the downstream submit and audit as automatic allocation and tell
        // them which transfer bill caused them.
        operateOption.setVariableValue("autoallocation", "true");
        operateOption.setVariableValue("allocationid", String.valueOf(allocId));

        OperationResult result = null;
        try {
            // Only bills whose billstatus equals "A", ignoring case, are submitted.
            Object[] outBillIds = Arrays.stream(outBills).filter(e1 -> ("A".equalsIgnoreCase(e1.getString("billstatus")))).map(DataEntityBase::getPkValue).toArray();
            if (EmptyUtil.isNoEmpty(outBillIds)) {
                logger.info("is will submit" + outBillIds.length);
                // doOperate adds any failure message to errMsgList. Audit then runs only on the
                // ids that submitted successfully, so a partly failed submit still audits the
                // rest.
                result = doOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                if (result.isSuccess()) {
                    logger.info("is will audit");
                    result = doOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                }
            } else {
                logger.info("outBillIds is null");
            }
        } catch (Exception e) {
            // Exceptions here are logged and swallowed, so a pool-out problem never stops the
            // payment bill push that follows.
            logger.error("出池申请保存提交审核异常。", e);
        }
        if (result != null && !result.isSuccess()) {
            logger.info("pushout has exception:"+TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }


    /**
     * 自动出池提交以及付款单下推业务处理单
     */
    private void pushDraftTradeBills(DynamicObject transferBill) {
        // Without a positive source payment bill id nothing happens, not even pool-out.
        long paymentBillId = transferBill.getLong("sourcebillid");
        if (paymentBillId > 0) {

            Set<DynamicObject> entrysBill = transferBill.getDynamicObjectCollection("entryentity").stream()
                    .map(e1 -> e1.getDynamicObject("e_draftbill"))
                    .collect(Collectors.toSet());
            DynamicObject[] bills = entrysBill.toArray(new DynamicObject[0]);
            try {
                poolOutDeal(transferBill);
            } catch (Exception e) {
                logger.error("出池失败。", e);
            }
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(paymentBillId, "cas_paybill");
            if (EmptyUtil.isNoEmpty(bills)) {

                // 校验是否到账
                DynamicObjectCollection entitys = transferBill.getDynamicObjectCollection("entryentity");
                // Numbers and amounts are matched as two separate sets. With entries (N1, 100) and
                // (N2, 200), a receivable bill N1 with available amount 200 also passes the query.
                Set<String> draftbillNoSet = new HashSet<>(8);
                Set<BigDecimal> draftAmountSet = new HashSet<>(8);
                for (DynamicObject entity : entitys) {
                    String draftbillno = entity.getDynamicObject("e_draftbill").getString("draftbillno");
                    BigDecimal e_subbillamt = entity.getBigDecimal("e_subbillamt");
                    draftbillNoSet.add(draftbillno);
                    draftAmountSet.add(e_subbillamt);
                }
                logger.info("billno is that:" + SerializationUtils.toJsonString(draftbillNoSet));
                // The receivable bills are searched in the payment bill's org, with status C, type
                // receivebill and registered draft status.
                QFilter qFilterCompany = new QFilter("company", "=", payBill.getDynamicObject("org").getPkValue());
                QFilter qFilterBillno = new QFilter("draftbillno", "in", draftbillNoSet);
                QFilter qFilterAmount = new QFilter("availableamount", "in", draftAmountSet);
                QFilter qFilterStatus = new QFilter("billstatus", "=", "C");
                QFilter qFilterRptype = new QFilter("rptype", "=", "receivebill");
                QFilter qFilterDraftBIllStatus = new QFilter("draftbillstatus", "=", "registered");
                DynamicObject[] recIds = BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno", new QFilter[]{qFilterCompany,
                        qFilterBillno, qFilterStatus, qFilterRptype, qFilterDraftBIllStatus, qFilterAmount
                });


                if (EmptyUtil.isNoEmpty(recIds)) {
                    Set<String> draftbillnoSet = Arrays.stream(recIds).map(e1 -> e1.getString("draftbillno")).collect(Collectors.toSet());
                    Set<Long> draftbillIdSet = Arrays.stream(recIds).map(e1 -> e1.getLong("id")).collect(Collectors.toSet());
                    logger.info("draftbillnoSet.size() :" + draftbillnoSet.size()
                            + ",draftbillNoSet.size() is:" + draftbillNoSet.size()
                            + ",draftbillIdSet is:" + SerializationUtils.toJsonString(draftbillIdSet)
                    );
                    // The push runs only when every distinct entry bill number was found. Three
                    // entry numbers with two found, for example, skips it with a log line.
                    if (draftbillnoSet.size() == draftbillNoSet.size()) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("autoallocation", "true");
                        logger.info("付款单:"+ payBill.getString("billno")+"付款单当前状态"+payBill.get("billstatus"));

                        OperationResult result;
                        try {
                            // Both an exception and a failed result are raised to the caller,
                            // unlike the pool-out errors above, which are only logged.
                            result = OperateServiceHelper.execOperate("pushdrafttrade", "cas_paybill",
                                    new Object[]{payBill.getPkValue()}, operateOption);
                        } catch (Exception e) {
                            logger.error("付款单下推业务处理单失败。", e);
                            throw e;
                        }
                        if (result != null && !result.isSuccess()) {
                            logger.error("付款单下推业务处理单失败。");
                            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                        }
                    } else {
                        logger.info("payOrgGeneBillsSet size not equals bills");
                    }
                } else {
                    logger.info("recIds is null");
                }
            }
        }
    }


    @Override
    public List<String> getErrMsgList() {
        // The live list is returned, not a copy, and it holds every message collected by this
        // instance so far.
        return errMsgList;
    }


    
    /**
     * 递归查找应收票据生成的单据
     * @param draftBills 从源头向下找的 应收票据生成的单据集合（应收待处理/理财/融资）
     * @return 最后一级的生成单据（应收待处理）
     */
    private DynamicObject[] getGenerateReceivableBills(DynamicObject[] draftBills) {
        // Each call loads the cdm_draftbillf7 bills whose sourcedraft is one of the given ids and
        // recurses on them. When none exist, it reloads and returns the given bills. For a chain
        // A→B→C, the calls go A, then B, then C, and C is returned. A bill with no children is
        // dropped when any bill at the same level has one: with {A, X} where only A has child B,
        // only B's line continues.
        Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7", "id",
                new QFilter("sourcedraft", "in", receivableBillIds).toArray());
        if (loadFromDB.length == 0) {
            draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
            return draftBills;
        }
        receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
        draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
        return getGenerateReceivableBills(draftBills);
    }


    /**
     * Runs the operation, records any failure through handleOpResult and returns the result so the
     * caller can chain a further operation on its successful ids.
     */
    protected OperationResult doOperate(String opName, String entityName, Object[] idArr, OperateOption option) {
        OperationResult result = TmcOperateServiceHelper.execOperate(opName, entityName, idArr, option);
        handleOpResult(result);
        return result;
    }

    private void handleOpResult(OperationResult result) {
        if (!result.isSuccess()) {
            // All of the result's errors are decoded into one message, which becomes a single
            // entry in errMsgList.
            String errMsg = TmcOperateServiceHelper.decodeMultiErrorMsg(result);
            errMsgList.add(errMsg);
        }
    }

}
