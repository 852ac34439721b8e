/*
 * Blocks a payable-bill record from being pushed to invoice registration unless its billstatus is
 * "C" and no cdm_payablebill row already names it as sourceBillId, ignoring rows whose billstatus
 * is "H". Each check runs on its own and adds an Error-level message to the record, so a record
 * that fails both checks gets the message twice.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description:  应付票据开具登记校验器
 */
public class PayableBillPushValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Only billstatus is declared, because it is the one field validate reads through
        // getString.
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String status = data.getString("billstatus");
            if(!"C".equals(status)){
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据且未提交开票登记的记录才能提交开票登记。", "PayableBillPushValidator_0",
                        "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }
            // 未作废的开票单据一票不可多开
            DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill", "id", new QFilter[]{new QFilter("sourceBillId", "=", data.getPkValue()).and("billstatus", "<>", "H")});
            // A non-null, non-empty result means another registration already points at this
            // record's primary key. The query runs once per record, so a batch of N records costs
            // N loads.
            if(payBills != null && payBills.length > 0){
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据且未提交开票登记的记录才能提交开票登记。", "PayableBillPushValidator_0",
                        "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }

        }
    }

}
