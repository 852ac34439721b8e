/*
 * Takes the bill behind a transfer entry out of its bill pool as one step of a transfer
 * allocation. doExecute loads the receivable bill and skips it when its billpool id is zero.
 * Otherwise it gathers the bills derived from it through addGenerateReceivableBills, keeps only
 * the endorsed ones plus the original, and runs pushout on those still tied to a pool. It then
 * loads the resulting out-type pool business bills and submits and audits the ones in status A.
 * Every operation carries autoallocation and the transfer bill id as allocationid, and a failed
 * result ends in a KDBizException.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出池
 */
public class PoolOutAction extends AbstractTransferAction {
    private static final Log logger = LogFactory.getLog(PoolOutAction.class);
    @Override
    protected boolean doExecute() {
        DynamicObject poolEntry = context.getTransferEntry();
        DynamicObject transferBill = context.getTransferBill();
        DynamicObject draftBill = poolEntry.getDynamicObject("e_draftbill");

        DynamicObject receivableBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        // A zero billpool id means the bill sits in no pool, so there is nothing to take out and
        // the step counts as done.
        if (receivableBill.getLong("billpool") == 0) {
            return true;
        }

        // 背书原始单据集合
        Set<DynamicObject> receivableBillSet = new HashSet<>();
        // Collects every generation of bills whose sourcedraft points back to this bill into the
        // set.
        addGenerateReceivableBills(receivableBillSet, new DynamicObject[]{receivableBill});
        // 只出池已背书原始单据
        List<DynamicObject> receivableBillList = receivableBillSet.stream()
                .filter(r -> Objects.equals(r.getString("draftbillstatus"), DraftBillStatusEnum.ENDORSED.getValue()))
                .collect(Collectors.toList());

        // 将已调度票据加入到列表中
        if (receivableBillList.stream().map(DataEntityBase::getPkValue).noneMatch(pk -> pk.equals(receivableBill.getPkValue()))) {
            // The original bill is kept even when it is not endorsed. It is added only once, by
            // comparing primary keys rather than object identity.
            receivableBillList.add(receivableBill);
        }
        // Only bills holding a pool reference are pushed; bills from the chain without one are
        // dropped here.
        Object[] draftBillIds = receivableBillList.stream()
                .filter(bill -> Objects.nonNull(bill.getDynamicObject("billpool")))
                .map(DataEntityBase::getPkValue).toArray();

        // Both option sets pass autoallocation and the transfer bill id as allocationid, so the
        // pushed and submitted bills carry this transfer's id.
        OperateOption operateOptionPush = OperateOption.create();
        operateOptionPush.setVariableValue("autoallocation", "true");
        long allocId = transferBill.getLong("id");
        operateOptionPush.setVariableValue("allocationid", String.valueOf(allocId));

        OperationResult pushResult = TmcOperateServiceHelper.execOperate("pushout", "cdm_receivablebill", draftBillIds, operateOptionPush);
        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            // Matching by source id and the OUT business type picks up only out applications
            // pushed from the bills above.
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
            QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id,bizdate,businesstype,billstatus", new QFilter[]{sourceBillFilter, typeFilter});
            if (outBills == null) {
                throw new KDBizException(ResManager.loadKDString("应收票据下推的出池申请单为空。", "PoolOutAction_0", "tmc-psd-business"));
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("autoallocation", "true");
            operateOption.setVariableValue("allocationid", String.valueOf(allocId));

            OperationResult result = null;
            try {
                // Only bills in status A are submitted; any other out bill returned by the query
                // is left untouched.
                Object[] outBillIds = Arrays.stream(outBills).filter(e1 -> ("A".equalsIgnoreCase(e1.getString("billstatus")))).map(DataEntityBase::getPkValue).toArray();
                if (EmptyUtil.isNoEmpty(outBillIds)) {
                    logger.info("is will submit" + outBillIds.length);
                    result = doOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                    if (result.isSuccess()) {
                        logger.info("is will audit");
                        // Audit runs only on the ids that submit reported as successful, not on
                        // the whole list.
                        result = doOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                    }
                } else {
                    logger.info("outBillIds is null");
                }
            } catch (Exception e) {
                logger.error("出池申请保存提交审核异常。", e);
                throw e;
            }
            // result stays null when no bill needed submitting, and that case is treated as
            // success.
            if (result != null && !result.isSuccess()) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        } else {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
        }
        return true;
    }

    /**
     * Each call handles one generation: it loads the bills sourced from the previous level's ids
     * and stops when a level finds none. Example: if bill A has child B and B has child C, the
     * first load adds B, the second adds C, and the third finds nothing and returns.
     */
    private void addGenerateReceivableBills(Set<DynamicObject> receivableBillSet, DynamicObject[] draftBills) {
        Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,draftbillstatus,billpool",
                new QFilter("sourcedraft", "in", receivableBillIds).toArray());
        if (loadFromDB.length == 0) {
            return;
        }
        receivableBillSet.addAll(Arrays.asList(loadFromDB));
        receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
        // The found bills are reloaded by id against the cdm_draftbillf7 type before recursing;
        // the next level uses only their primary keys.
        draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
        addGenerateReceivableBills(receivableBillSet, draftBills);
    }
}
