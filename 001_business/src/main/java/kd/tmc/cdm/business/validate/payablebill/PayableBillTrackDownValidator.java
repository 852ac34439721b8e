/*
 * Rejects a track-down operation when more than one record is selected, attaching the same error
 * message to every selected entity, while a single or empty selection passes without errors.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 应付追索单
 **/
public class PayableBillTrackDownValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] dataEntities)
      throws KDBizException
    {
        int selectedRows = dataEntities.length;

        CdmBizResource cdmBizResource=new CdmBizResource();
        // With two selected rows, both get the error rather than only the extra one.
        if (selectedRows > 1) {
            for (int i = 0; i < selectedRows; i++) {
                this.addErrorMessage(dataEntities[i],cdmBizResource.getOnlyOneSelectedTrackDownValidatorMsg());
            }
                return;

        }
    }
}
