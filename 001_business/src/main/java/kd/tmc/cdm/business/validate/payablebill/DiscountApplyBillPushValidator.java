/*
 * Checks that each discount application is audited and not yet pushed before it goes on to
 * business processing. Each failed check adds its own error, so one bill can get both messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 功能描述: 校验贴现申请单是否允许提交业务处理
 *
 */
public class DiscountApplyBillPushValidator extends AbstractTmcBizOppValidator {

    /**
     * Declares the two fields that validate reads, so that they are loaded on each data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("ispushtradebill");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String status = data.getString("billstatus");
            Boolean isPushTradeBill = data.getBoolean("ispushtradebill");
            // 单据状态
            if (!BillStatusEnum.AUDIT.getValue().equals(status)) {
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的单据才能提交业务处理。", "DiscountApplyBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
            }
            // A true push flag blocks a repeat submission even when the bill is audited.
            if (isPushTradeBill) {
                this.addMessage(dataEntity, ResManager.loadKDString("不能重复提交业务处理。", "DiscountApplyBillPushValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
            }

        }
    }
}
