/*
 * Carries out a reject-refund operation on draft trade bills. In process, a bill with its repay
 * flag set first looks for a follow-on trade bill that is saved and was generated by repay. If one
 * is found, the bill's entries for the drafts in that follow-on bill are marked failing, those
 * drafts are marked failing too, and the follow-on bill is deleted. Each bill is then flagged as
 * electronic and put through the draw-bill-save operation. In afterProcess, a refund trade bill is
 * pushed for each bill, and on success the source and its downstream trade bills are marked. Bills
 * are saved before each operation that takes only their primary key.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 拒付业务处理
 */
public class TradeBillRejectRefundService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillRejectRefundService.class);

    @Override
    public List<String> getSelector() {
        // Adds to the base selector the fields that process and afterProcess read or write,
        // including the entry collection and each entry's draft reference.
        List<String> selector = super.getSelector();
        selector.add("isrejectrefund");
        selector.add("electag");
        selector.add("isrejectrefundgen");
        selector.add("isrepay");
        selector.add("entrys");
        selector.add("entrys.draftbill");
        selector.add("draftbilltranstatus");
        selector.add("transtatus");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillRejectRefundService process start.");

        for (DynamicObject dataEntity : dataEntities) {
            // 追票时取后续交易单中的草稿id
            boolean isrepay = dataEntity.getBoolean("isrepay");
            // nextDraftId holds the draft ids of the follow-on bill's entries; draftBillIds
            // collects, without duplicates, the ids of the entries matched against that list.
            List<Long> nextDraftId = new ArrayList<>();
            Set<Long> draftBillIds = new HashSet<>();
            if (isrepay) {
                // A null result skips the whole repay block, so isrepay stays true and no entry is
                // touched.
                DynamicObject nextTradBill = getNextTradBillId(dataEntity);
                if (nextTradBill != null && nextTradBill.getLong("id") != 0) {
                    if (nextTradBill != null && nextTradBill.getLong("id") != 0) {
                        DynamicObjectCollection nextEntrys = nextTradBill.getDynamicObjectCollection("entrys");
                        if (nextEntrys != null && nextEntrys.size() > 0) {
                            for (DynamicObject nextEntry : nextEntrys) {
                                nextDraftId.add(nextEntry.getDynamicObject("draftbill").getLong("id"));
                            }
                        }
                    }

                    // 后续交易单中包含的草稿，对应分录置为拒付中
                    DynamicObjectCollection dynamicObjectList = dataEntity.getDynamicObjectCollection("entrys");
                    if (dynamicObjectList != null && dynamicObjectList.size() > 0) {
                        for (DynamicObject entry : dynamicObjectList) {
                            // For example, if the follow-on bill holds drafts 11 and 12 and this
                            // bill's entries hold 11, 12 and 13, then entries 11 and 12 become
                            // failing, draftBillIds becomes {11, 12}, and entry 13 is left as it
                            // was.
                            if (nextDraftId.contains(entry.getDynamicObject("draftbill").getLong("id"))) {
                                // 交易状态置为拒付中
                                entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                                draftBillIds.add(entry.getDynamicObject("draftbill").getLong("id"));
                            }
                        }
                    }
                    // The header status becomes failing, and clearing isrepay means a later run of
                    // this operation skips the follow-on lookup for this bill.
                    dataEntity.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                    dataEntity.set("isrepay", false);

                    // The bill is saved before its drafts are updated and before the follow-on
                    // bill is deleted.
                    TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});

                    if (EmptyUtil.isNoEmpty(draftBillIds)) {
                        // 根据收付类型查询单据，
                        DynamicObject[] dratBills;
                        String rptype = dataEntity.getString("rptype");
                        // The receive/pay type picks the entity to load the drafts from: payable
                        // drafts for the pay type, receivable drafts for any other value.
                        if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
                            dratBills = BusinessDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
                        } else {
                            dratBills = BusinessDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        }
                        if (EmptyUtil.isNoEmpty(dratBills)) {
                            for (DynamicObject dratBill : dratBills) {
                                dratBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                            }
                        }
                        // Saves the loaded drafts with their new failing transaction status.
                        TmcDataServiceHelper.save(dratBills);
                    }

                    // 删除后续交易单
                    OperateOption deleteOption = OperateOption.create();
                    deleteOption.setVariableValue("specialdelete", "true");
                    // The follow-on bill is deleted by id through the standard delete operation,
                    // with the specialdelete variable set in its options.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cdm_drafttradebill", new Object[]{nextTradBill.getLong("id")}, deleteOption);
                    if (!operationResult.isSuccess()) {
                        // A failed delete throws with the decoded error message, which ends the
                        // loop, so bills later in the array are not processed.
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                }
            }


            // 设置电票标识
            dataEntity.set("electag", true);
            // The electronic flag is saved before draw-bill-save runs, because that operation
            // receives only the primary key.
            TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});

            // 执行出票保存操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("rejectRefund", "true");
            // The draw-bill-save operation is given the ishasright and rejectRefund variables.
            OperationResult opResult = OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
            if (!opResult.isSuccess()) {
                // Throws with the operation's message when it fails, which stops the processing of
                // the remaining bills.
                throw new KDBizException(opResult.getMessage());
            }
        }
        logger.info("TradeBillRejectRefundService process end.");
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillRejectRefundService afterProcess start.");
        for (DynamicObject dataEntity : dataEntities) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("rejectRefund", "true");
            // 生成退票申请单
            OperationResult result = TmcOperateServiceHelper.execOperate("pushrefunddrafttradebill", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
            // 退票申请提交成功，修改拒付来源单状态
            if (result.isSuccess()) {
                // The reject-refund flag is set only when the push succeeds, but the source bill
                // is saved at the end of the loop either way.
                dataEntity.set("isrejectrefund", "1");
                // Returns every downstream bill of this trade bill, grouped by entity key. Only
                // the trade bill targets are used, which can include the refund bill just pushed.
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{dataEntity.getLong("id")});
                HashSet<Long> pkValues = botpMap.get("cdm_drafttradebill");
                // 看是否有存在的退票数据，标记为拒付退票生成
                if (null != pkValues && pkValues.size() > 0) {
                    Object[] targetBillIds = pkValues.toArray();
                    DynamicObject[] targetBills = TmcDataServiceHelper.load(targetBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                    for (DynamicObject targetBill : targetBills) {
                        targetBill.set("isrejectrefundgen", "1");
                        // 获取草稿的办结状态，修改草稿办结状态成功
                        DynamicObjectCollection dynamicObjectCollection = targetBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject failedEntry : dynamicObjectCollection) {
                            DynamicObject failedReceiveDraftF7 = failedEntry.getDynamicObject("draftbill");
                            // The target's own receive/pay type picks whether its drafts are
                            // loaded as payable or as receivable drafts.
                            String draftEntityKey = ReceivePayTypeEnum.PAYBILL.getValue().equals(targetBill.getString("rptype")) ? "cdm_payablebill" : "cdm_receivablebill";
                            DynamicObject failedReceiveDraft = TmcDataServiceHelper.loadSingle(failedReceiveDraftF7.getPkValue(), EntityMetadataCache.getDataEntityType(draftEntityKey));
                            // Each draft is loaded, set to the success transaction status with the
                            // electronic flag cleared, and saved on its own, once per entry.
                            failedReceiveDraft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                            failedReceiveDraft.set("electag", "0");
                            TmcDataServiceHelper.save(new DynamicObject[]{failedReceiveDraft});
                        }

                    }

                    // The targets, carrying their reject-refund-generated flag, are saved only
                    // after all of their drafts.
                    TmcDataServiceHelper.save(targetBills);
                }
            }

            TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});
        }
        logger.info("TradeBillRejectRefundService afterProcess end.");
    }

    /**
     * Returns the follow-on bill itself, not an id. Among the direct BOTP targets of the given
     * bill, only the first row whose main table is the trade bill table is checked. That bill is
     * returned only if it is saved and was generated by repay; otherwise the method returns null,
     * even if later rows would match.
     */
    private DynamicObject getNextTradBillId(DynamicObject tradeBill) {
        if (EmptyUtil.isEmpty(tradeBill)) {
            return null;
        }
        long id = tradeBill.getLong("id");
        // This table id is compared with each row's main table id to keep only targets that are
        // trade bills.
        Long tableIdByEntityKey = BotpHelper.getTableIdByEntityKey("cdm_drafttradebill");
        Map<Long, List<BFRow>> botpMap = BFTrackerServiceHelper.findDirtTargetBills("cdm_drafttradebill", new Long[]{id});
        if (botpMap == null || CollectionUtils.isEmpty(botpMap)) {
            return null;
        }
        // The rows are looked up by the source bill id; a missing or empty list means there is no
        // target to check.
        List<BFRow> bfRows = botpMap.get(id);
        if (bfRows == null || bfRows.size() == 0) {
            return null;
        }
        for (BFRow bfRow : bfRows) {
            BFRowId tRow = bfRow.getId();
            if (tRow.getMainTableId().equals(tableIdByEntityKey)) {
                Long billId = tRow.getBillId();
                // The candidate is loaded in full, so the caller can read its entries and their
                // drafts.
                DynamicObject nextTradBill = TmcDataServiceHelper.loadSingle(billId, "cdm_drafttradebill");
                String status = nextTradBill.getString("billstatus");
                boolean isrepaygen = nextTradBill.getBoolean("isrepaygen");
                if (BillStatusEnum.SAVE.getValue().equals(status) && isrepaygen) {
                    return nextTradBill;
                }

                return null;
            }
        }
        return null;
    }
}
