/*
 * Passes the ids of the selected receivable bills to IntoPoolHelper.autoIntoPool with the
 * operation variable isMustInto as a flag; Boolean.parseBoolean turns a missing or non-"true"
 * value into false.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.service.IntoPoolHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillIntoPoolService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] receivableBills) throws KDException {
        IntoPoolHelper.autoIntoPool(Arrays.stream(receivableBills).map(item -> item.getLong("id")).collect(Collectors.toList()),
                Boolean.parseBoolean(this.getOperationVariable().get("isMustInto")));
    }

}
