/*
 * Rejects un-cancelling a cheque unless it is in status "3", which the message names as cancelled,
 * and has no related bill number. Both checks run, so a record can collect two messages.
 */
package kd.tmc.cdm.business.validate.cheque;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.lang3.StringUtils;

public class ChequeBookCancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Lists the two fields the checks below read.
        List<String> selector = new ArrayList<>();
        selector.add("chequestatus");
        selector.add("relatebillnumber");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject cheque = extendedDataEntity.getDataEntity();
            // Because equals is called on the literal, a null status fails this check instead of
            // throwing.
            if (!"3".equals(cheque.getString("chequestatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对已作废状态票据进行反作废。", "ChequeBookCancelValidator_0", "tmc-cdm-business", new Object[0]));
            }
            // isNotBlank treats null, empty and whitespace-only numbers as absent, so only those
            // pass.
            if (StringUtils.isNotBlank(cheque.getString("relatebillnumber"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能反作废未填开的票据。", "ChequeBookCancelValidator_1", "tmc-cdm-business", new Object[0]));
            }
        }
    }

}
