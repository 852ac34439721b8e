/*
 * Blocks batch pushing of payable bills to issuance registration unless the bill's status is "C"
 * and at least one entry is neither invalid nor already payable. getSelector lists the fields the
 * validate pass reads, and validate attaches an error message to each failing bill instead of
 * throwing.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 功能描述: 应付票据批量推送
 *
 */
public class PayableBillBatchPushValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Only these two fields are requested because validate reads nothing else from the bill.
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("entryentity");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {

            DynamicObject data = dataEntity.getDataEntity();
            String status = data.getString("billstatus");

            // The initial true is always overwritten in both branches below.
            boolean isSubmit = true;
            // 单据状态
            if (!"C".equals(status)) {
                isSubmit = false;
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据且未提交开票登记的记录才能提交开票登记。", "PayableBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
            } else {
                // 分录均已提交开票登记或已废弃时不能再次提交
                isSubmit = data.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(entry -> !entry.getBoolean("invalid") && !entry.getBoolean("payable"));
                // Example: two entries, one invalid and one already payable, give false, and so
                // does an empty entry collection.
                if (!isSubmit) {
                    this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据且未提交开票登记的记录才能提交开票登记。", "PayableBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
                }
            }
        }
    }
}
