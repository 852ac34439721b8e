/*
 * Checks each trade bill before a failure repay. A bill must have status "C" and a transaction
 * status of failing or partially successful, and it must not already be repaid. A bill that has
 * been reject-refunded passes only if its downstream trade bill is a reject-refund bill that is
 * still saved and not submitted. isStagingNextBill finds that downstream bill through the BOTP
 * link tracker.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* @Desc: 业务处理单失败重付校验器
*
*/
public class TradeBillRePayValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("isrepay");
        selector.add("draftbilltranstatus");
        selector.add("billstatus");
        selector.add("isrejectrefund");

        return selector;

    }

    /**
     * Every check adds its own error, so one bill can get several messages.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            String status = tradeBill.getString("billstatus");
            String tranStatus = tradeBill.getString("draftbilltranstatus");
            boolean flag = DraftTranStatusEnum.FAILING.getValue().equals(tranStatus)
                    || DraftTranStatusEnum.PORSUCCESS.getValue().equals(tranStatus);
            // A wrong bill status, a wrong transaction status, or both give the same single
            // message.
            if(!"C".equals(status) || !flag){
                addErrorMessage(data, ResManager.loadKDString("只有单据状态为已审核，票据交易状态为部分成功/交易失败才可失败重付。", "TradeBillRePayValidator_0", "tmc-cdm-business"));
            }
            // 校验：是否失败重付  true:已重付
            Boolean repay = tradeBill.getBoolean("isrepay");
            if (repay) {
                addErrorMessage(data, ResManager.loadKDString("已发起过失败重付", "TradeBillRePayValidator_2", "tmc-cdm-business"));
            }
            // 校验：是否拒收退票 true:已操作
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
            if(isRejectRefund){
                //暂存的拒收退票下游单据能操作失败重付
                boolean stagingNextBill = isStagingNextBill(tradeBill);
                if(!stagingNextBill){
                    addErrorMessage(data, ResManager.loadKDString("已经拒收退票的单据不允许失败重付", "TradeBillRePayValidator_1", "tmc-cdm-business"));
                }
            }
        }

    }


    /**
     * 是否是暂存的下游单据
     */
    private boolean isStagingNextBill(DynamicObject tradeBill) {
        if(EmptyUtil.isEmpty(tradeBill)){
            return false;
        }
        long id = tradeBill.getLong("id");
        // Table id used to pick, from the link rows, only targets that are trade bills themselves.
        Long tableIdByEntityKey = BotpHelper.getTableIdByEntityKey("cdm_drafttradebill");
        // Finds the direct target bills of this trade bill, keyed by source id.
        Map<Long, List<BFRow>> botpMap = BFTrackerServiceHelper.findDirtTargetBills("cdm_drafttradebill", new Long[]{id});
        if (botpMap != null && !CollectionUtils.isEmpty(botpMap)) {
            List<BFRow> bfRows = botpMap.get(id);
            if (bfRows == null || bfRows.size() == 0) {
                return false;
            }
            for (BFRow bfRow : bfRows) {
                BFRowId tRow = bfRow.getId();
                // The first trade-bill target found decides the result, and any later rows are not
                // checked.
                if (tRow.getMainTableId().equals(tableIdByEntityKey)) {
                    Long billId = tRow.getBillId();
                    DynamicObject nextTradBill = TmcDataServiceHelper.loadSingle(billId, "cdm_drafttradebill");
                    String status = nextTradBill.getString("billstatus");
                    boolean isrejectrefundgen = nextTradBill.getBoolean("isrejectrefundgen");
                    //如果是暂存状态，且是拒收退票下游，则返回true，否则返回false
                    if(BillStatusEnum.SAVE.getValue().equals(status) && isrejectrefundgen  ){
                        return true;
                    }else{
                        return false;
                    }
                }
            }
        }
        return false;
    }

}
