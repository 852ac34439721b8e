/*
 * Checks each selected trade bill before its electronic-bill transaction status is synced, and
 * adds an error to the bill for every unmet condition rather than stopping at the first.
 * getSelector names the four fields that validate reads, so they are loaded with each bill before
 * validate runs.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TradeBillSyncEbStatusValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds to the inherited field list instead of replacing it, so the base class's fields
        // stay selected.
        List<String> selector = super.getSelector();
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("isrepay");
        selector.add("isrejectrefund");
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            boolean eleTag = tradeBill.getBoolean("electag");
            String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
            boolean isRepay = tradeBill.getBoolean("isrepay");
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");

            // The three checks are independent, so one bill can collect up to three messages.
            if(!eleTag){
                this.addErrorMessage(data,ResManager.loadKDString("只有提交电票的单据才能同步电票交易状态", "TradeBillSyncEbStatusValidator_0", "tmc-cdm-business", new Object[0]));
            }
            // Putting the literal first means a null status fails the check instead of throwing.
            if(!"handleing".equals(draftBillTranStatus)){
                this.addErrorMessage(data,ResManager.loadKDString("只有电票处理中的单据才能同步电票交易状态", "TradeBillSyncEbStatusValidator_1", "tmc-cdm-business", new Object[0]));
            }
            if(isRepay || isRejectRefund){
                this.addErrorMessage(data,ResManager.loadKDString("失败重付或拒收退票的不能同步电票交易状态", "TradeBillSyncEbStatusValidator_2", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
