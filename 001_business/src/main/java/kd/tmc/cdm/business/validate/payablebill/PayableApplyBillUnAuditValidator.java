/*
 * Blocks un-auditing a payable application bill while any cdm_payablebill still refers to it
 * through sourceBillId with a billstatus other than "H". Each bill in the batch is checked on its
 * own and gets its own error.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableApplyBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
            // 判断是否产生下游
            long id = payableApplyBillDO.getLong("id");
            // Only the id field is loaded, since the check needs to know only whether any match
            // exists.
            DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill", "id", new QFilter[]{
                    new QFilter("sourceBillId", "=", id).and("billstatus", "<>", "H")
            });
            // An empty or null result means no downstream bill, so the un-audit may go ahead.
            if(!EmptyUtil.isEmpty(payBills)){
                String message = String.format(ResManager.loadKDString("已存在下游开票登记单，不允许反审核。", "PayableApplyBillBatchUnAuditValidator_1", "tmc-cdm-business"), payableApplyBillDO.getString("billno"));
                this.addErrorMessage(dataEntity,message);
            }
        }
    }
}
