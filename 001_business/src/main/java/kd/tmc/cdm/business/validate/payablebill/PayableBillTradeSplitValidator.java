/*
 * Allows a trade split of a payable bill only when exactly one bill is selected and that bill is
 * in a splittable state. The check reads the loaded status and split fields, then reloads the
 * stored bill's lock fields from cdm_payablebill. Any failure adds a single error message to the
 * bill.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class PayableBillTradeSplitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draftbilltranstatus");
        sic.add("draftbillstatus");
        sic.add("issplit");
        sic.add("subbillquantity");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities)
            throws KDBizException {
        int selectedRows = dataEntities.length;

        CdmBizResource cdmBizResource = new CdmBizResource();
        // With more than one bill selected, each row gets the same single-selection message and no
        // state is checked.
        if (selectedRows > 1) {
            for (int i = 0; i < selectedRows; i++) {
                this.addErrorMessage(dataEntities[i], cdmBizResource.getOnlyOneSelectedBillSplitValidatorMsg());
            }
            return;
        }

        ExtendedDataEntity billDataEntity = dataEntities[0];
        DynamicObject receivableBillDO = billDataEntity.getDataEntity();
        String draftBillTranStatus = receivableBillDO.getString("draftbilltranstatus");
        String draftBillStatus = receivableBillDO.getString("draftbillstatus");
        Boolean isSplit = receivableBillDO.getBoolean("issplit");
        long subBillQuantity = receivableBillDO.getLong("subbillquantity");
        // The lock fields are read from the stored cdm_payablebill record found by the bill's
        // primary key. If no record is found, the null result makes the bill fail below.
        DynamicObject payableBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill",
                "id,locksourcebilltype,locksourcebillid");
        // The bill passes only if it is registered, its transaction status is success, issplit is
        // true, subbillquantity is at least 2, and neither lock field is set. For example,
        // subbillquantity 1 fails.
        if (!StringUtils.equals(draftBillStatus, DraftBillStatusEnum.REGISTERED.getValue())
                || !StringUtils.equals(draftBillTranStatus, DraftTranStatusEnum.SUCCESS.getValue()) || !isSplit
                || subBillQuantity <= 1 || payableBill == null
                || StringUtils.isNotEmpty(payableBill.getString("locksourcebilltype"))
                || StringUtils.isNotEmpty(payableBill.getString("locksourcebillid"))) {
            this.addErrorMessage(billDataEntity, cdmBizResource.getPayableBillTradeSplitValidatorMsg());
        }
    }
}
