/*
 * Checks each trade bill before a reject refund and adds one error per failed rule. The header
 * transaction status must be failing or partially successful. A bill that was already repaid
 * passes only if its downstream trade bill is a repay bill still in save status. The entries must
 * include at least one failing draft and none with an empty or handling status. Bills already
 * reject-refunded, and bills whose source is draft allocation, are refused. isStagingNextBill
 * finds the downstream bill through the BOTP link tracker.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

import org.apache.commons.lang3.StringUtils;

/**
* @Desc: 业务处理单拒收退票校验器
*
*/

public class TradeBillRejectRefundValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the header fields and the entry transaction status read by validate.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("isrepay");
        selector.add("source");
        selector.add("isrejectrefund");
        selector.add("entrys");
        selector.add("transtatus");
        selector.add("entrys.transtatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            //票据交易状态 tranStatus不为交易失败或者部分成功，不支持操作拒收退票
            String tranStatus = tradeBill.getString("draftbilltranstatus");
            // StringUtils.equals treats a null status as unequal, so a bill with no transaction
            // status fails this check.
            boolean flag = StringUtils.equals(tranStatus,DraftTranStatusEnum.FAILING.getValue())
                    || StringUtils.equals(tranStatus,DraftTranStatusEnum.PORSUCCESS.getValue());
            if (!flag) {
                addErrorMessage(data, ResManager.loadKDString("票据交易状态为交易失败或部分成功时才能操作。", "TradeBillRejectRefundValidator_0", "tmc-cdm-business"));
            }
            // 校验：是否失败重付
            boolean repay = tradeBill.getBoolean("isrepay");
            if(repay){
                //暂存的失败重付下游单据能操作拒收退票
                boolean stagingNextBill = isStagingNextBill(tradeBill);
                if(!stagingNextBill){
                    addErrorMessage(data, ResManager.loadKDString("已经失败重付的单据不能操作拒收退票", "TradeBillRejectRefundValidator_1", "tmc-cdm-business"));
                }
            }

            // 校验：选取分录时，要求至少一张票据交易状态为交易失败
            boolean hasFailEntry = false;
            // 校验：选取时，如果存在分录的状态为空或为处理中，就不允许操作拒收退票
            boolean hasEmptyOrHandleingEntry = false;
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            // Scans all entries without breaking, because both flags are needed. For example, the
            // statuses FAILING and HANDLEING set both flags, and the bill fails.
            for (DynamicObject entry : entrys) {
                String entryTranStatus = entry.getString("transtatus");
                if(StringUtils.equals(entryTranStatus,DraftTranStatusEnum.FAILING.getValue())) {
                    hasFailEntry = true;
                }
                if(StringUtils.isEmpty(entryTranStatus) ||
                        StringUtils.equals(entryTranStatus, DraftTranStatusEnum.HANDLEING.getValue())) {
                    hasEmptyOrHandleingEntry = true;
                }
            }
            // 至少有一张票据交易状态为交易失败，且没有为空或处理中的交易状态
            if(!hasFailEntry || hasEmptyOrHandleingEntry) {
                addErrorMessage(data,
                        ResManager.loadKDString("已选票据分录的票据交易状态没有处理中且至少有一张票据被拒收（交易失败）才能操作拒收退票。",
                                "TradeBillRejectRefundValidator_2",
                                "tmc-cdm-business"));
            }

            // 校验：是否拒收退票
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
            if (isRejectRefund) {
                addErrorMessage(data, ResManager.loadKDString("已经拒收退票的单据不能操作拒收退票", "TradeBillRejectRefundValidator_3", "tmc-cdm-business"));
            }
            //业务处理单来源为票据调度时，不操作拒收退票
            String source = tradeBill.getString("source");
            // Compared with the literal source key. A null source does not match.
            if (StringUtils.equals(source, "cdm-draftallocate")) {
                addErrorMessage(data, ResManager.loadKDString("业务处理单来源是票据调度，不能操作拒收退票", "TradeBillRejectRefundValidator_4", "tmc-cdm-business"));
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
        // Table id used to keep only link rows whose target is a trade bill.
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
                // The first trade-bill target found decides the result, and the remaining rows are
                // ignored.
                if (tRow.getMainTableId().equals(tableIdByEntityKey)) {
                    Long billId = tRow.getBillId();
                    DynamicObject nextTradBill = TmcDataServiceHelper.loadSingle(billId, "cdm_drafttradebill");
                    String status = nextTradBill.getString("billstatus");
                    boolean isrepaygen = nextTradBill.getBoolean("isrepaygen");
                    //如果是暂存状态，且是失败重付下游，则返回true，否则返回false
                    if(BillStatusEnum.SAVE.getValue().equals(status) && isrepaygen  ){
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
