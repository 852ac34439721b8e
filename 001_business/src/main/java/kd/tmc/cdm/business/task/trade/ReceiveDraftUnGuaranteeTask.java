/*
 * Finds receivable bills that are audited, transferred successfully, endorsed, flagged with
 * guarantee "1" and expiring on the run date. It then drops any bill already referenced by an
 * un-guarantee register whose status is not "C". The remaining bill ids go through the
 * "autoguarantee" operation with the un-guarantee business type. If that succeeds, the task
 * reloads the matching registers and audits them. Failures are only logged, so the scheduled run
 * always ends normally.
 */
package kd.tmc.cdm.business.task.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收票据到期后解除保贴登记
 */
public class ReceiveDraftUnGuaranteeTask extends AbstractTask {
    
    private static final Log LOGGER = LogFactory.getLog(ReceiveDraftUnGuaranteeTask.class);
    
    /**
     * 挑选到期应收票据，若不存在关联的解除保贴登记单据，则进行自动下推保贴单。自动下推成功后则自动审核保贴单
     * @param requestContext 请求上下文信息
     * @param map 参数信息
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("[应收票据到期后解除保贴登记]开始执行！");
        // Start time in milliseconds, used for the elapsed-time log at the end of the run.
        long s = System.currentTimeMillis();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
        qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
        Date today = new Date();
        // Both bounds of the expiry date come from the same instant. DateUtils is called with
        // opposite flags for each bound, so the window covers only the run date. A bill whose
        // expiry day passed before an earlier run is not picked up here.
        qFilters.add(new QFilter("draftbillexpiredate", "<=", DateUtils.getDataFormat(today, false)));
        qFilters.add(new QFilter("draftbillexpiredate", ">=", DateUtils.getDataFormat(today, true)));
        qFilters.add(new QFilter("guarantflag", "=", "1"));
        DynamicObject[] receiveBills = TmcDataServiceHelper.load("cdm_receivablebill",
                "id", qFilters.toArray(new QFilter[]{}));
        if (EmptyUtil.isNoEmpty(receiveBills)) {
            // The bill primary keys are kept in a Set so that ids can be removed by value below.
            // The same set also feeds both the push and the later reload.
            Set<Object> billIdSet = Arrays.stream(receiveBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // 校验未审核的解除保贴登记单据，若存在，则跳过
            DynamicObject[] guaranteeBills = TmcDataServiceHelper.load("cdm_guarantee_discount", "id,billentries,billentries.draftbill",
                    new QFilter[]{new QFilter("billentries.draftbill.id", "in", billIdSet),
                            new QFilter("biztype", "=", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()),
                            new QFilter("billstatus", "!=", "C")});
            // A match here means some bills already have an un-guarantee register that is not in
            // status "C". Those bills are excluded so that no second register is pushed for them.
            if (EmptyUtil.isNoEmpty(guaranteeBills)) {
                LOGGER.info("[应收票据到期后解除保贴登记]已存在部分票据关联未审核的解除保贴登记单据的票据!");
                Arrays.stream(guaranteeBills).forEach(bill-> {
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentries");
                    // Every entry's draft bill key is removed from the set. Example: expiring
                    // bills 1, 2 and 3, where an open register lists bill 2, leave {1, 3} to push.
                    billEntrys.forEach(entry-> billIdSet.remove(entry.getDynamicObject("draftbill").getPkValue()));
                });
                LOGGER.info("[应收票据到期后解除保贴登记]移除已关联未审核的解除保贴登记单据的票据之后的票据id集合：{}", billIdSet);
            }
            // 应收票据下推解除保贴登记单据
            OperateOption option = OperateOption.create();
            // The business type is passed as an operation variable, so the push creates
            // un-guarantee registers rather than another trade type.
            option.setVariableValue("biztype", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
            OperationResult operationResult = OperationServiceHelper.executeOperate("autoguarantee",
                    "cdm_receivablebill", billIdSet.toArray(), option);
            // A failed push is logged only, and no audit is attempted.
            if (!operationResult.isSuccess()) {
                LOGGER.info("[应收票据到期后解除保贴登记]应收票据下推解除保贴登记单据失败，错误信息：{}", operationResult.getMessage());
            } else {
                // The reload uses the same ids and status filter, so it now also returns the
                // registers the push has just created.
                QFilter qFilter = new QFilter("billentries.draftbill.id", "in", billIdSet);
                qFilter.and(new QFilter("biztype", "=", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()));
                qFilter.and(new QFilter("billstatus", "!=", "C"));
                guaranteeBills = TmcDataServiceHelper.load("cdm_guarantee_discount", "id", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(guaranteeBills)) {
                    // The keys are de-duplicated before the audit operation is called on the
                    // register entity.
                    operationResult = OperateServiceHelper.execOperate("audit", "cdm_guarantee_discount",
                            Arrays.stream(guaranteeBills).map(DynamicObject::getPkValue).distinct().toArray(), OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        LOGGER.info("[应收票据到期后解除保贴登记]应收票据下推的解除保贴登记单据审核失败，错误信息：{}", operationResult.getMessage());
                    }
                }
            }
        }
        // Elapsed milliseconds since the start time taken at the top of execute.
        LOGGER.info("[应收票据到期后解除保贴登记]执行完成，耗时：{}", System.currentTimeMillis() - s);
    }
    
}
