/*
 * Rejects the track-down operation when more than one bill is selected. It counts the selected
 * data entities and flags every one of them when there are several.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 应收票据下查校验，只允许选择一行
 */
public class ReceivableBillTrackDownValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        int selectedRows = dataEntities.length;
        CdmBizResource cdmBizResource = new CdmBizResource();
        // Each selected row gets the same error, so none of them proceeds. A single selection, or
        // none, passes without messages.
        if (selectedRows > 1) {
            for (int i = 0; i < selectedRows; i++) {
                this.addErrorMessage(dataEntities[i], cdmBizResource.getOnlyOneSelectedTrackDownValidatorMsg());
            }
            return;
        }
    }
}
