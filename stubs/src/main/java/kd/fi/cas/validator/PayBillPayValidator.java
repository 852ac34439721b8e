// Replacement for the cashier product's (cas) pay bill check before payment (operations pay_validate and
// pay of cas_paybill): only an audited pay bill (C), or one waiting for its draft to be issued (J), is paid.
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PayBillPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject payBill = entity.getDataEntity();
            String status = payBill.getString("billstatus");
            if ("D".equals(status)) {
                addErrorMessage(entity, String.format("付款单%s已付款。", payBill.getString("billno")));
            } else if (!"C".equals(status) && !"J".equals(status)) {
                addErrorMessage(entity, String.format("付款单%s未审核，不能付款。", payBill.getString("billno")));
            }
        }
    }
}
