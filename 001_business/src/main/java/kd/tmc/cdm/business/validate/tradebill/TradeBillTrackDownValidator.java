/*
 * Allows the track-down operation on only one bill at a time: when more than one entity is passed,
 * each one gets the same error. A single selection or an empty array passes with no message.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TradeBillTrackDownValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        int selectedRows = dataEntities.length;
        CdmBizResource cdmBizResource = new CdmBizResource();
        if (selectedRows > 1) {
            // Every selected row is marked, not only the extra ones.
            for (int i = 0; i < selectedRows; i++) {
                addErrorMessage(dataEntities[i], cdmBizResource.getOnlyOneSelectedTrackDownValidatorMsg());
            }
            return;
        }
    }
}
