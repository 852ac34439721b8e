/*
 * Checks that selected payable bills may have their link to a pre-issued bill cancelled. Each bill
 * must have isrelatedprebill set and a non-zero relatedelcbillid, and the whole selection must
 * belong to one company. Company ids are gathered across the batch, so the consistency check runs
 * once after the loop.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述: 校验应付票据是否允许取消关联
 *
 */
public class PayableBillCancelRelatedPreBillValitor extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("relatedelcbillid");
        sic.add("isrelatedprebill");
        sic.add("company");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // The set keeps each company id once. Bills without a company add nothing, so they never
        // cause the mismatch error.
        Set<Long> companyids = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject paybill = dataEntity.getDataEntity();
            long relatedelcbillid = paybill.getLong("relatedelcbillid");
            boolean isrelatedprebill = paybill.getBoolean("isrelatedprebill");
            DynamicObject company = paybill.getDynamicObject("company");
            if(EmptyUtil.isNoEmpty(company)){
                companyids.add(company.getLong("id"));
            }
            if(!isrelatedprebill||relatedelcbillid==0){
                // Either condition alone fails the bill; for example, the flag true with
                // relatedelcbillid 0 is rejected.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有关联预出票票据的数据才能取消关联。", "PayableBillCancelRelatedPreBillValitor_0", "tmc-cdm-business"));
            }
        }
        if(companyids.size()>1){
            // Example: companies 10, 10 and 20 give a set of size 2. The error is attached only to
            // the first selected bill, not to each one.
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据资金组织不一致，请重新选择。", "PayableBillRelatedPreBillValidator_3", "tmc-cdm-business"));
        }
    }
}
