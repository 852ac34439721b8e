/*
 * Refreshes draft information on the linked electronic record after a receivable bill operation.
 * For each bill with a positive sourcebillid it runs draftinfoupdate on cdm_electronic_rec_deal
 * with ishasright set to true; process itself does nothing.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillOnlineUpdateService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("sourcebillid");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {


    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject dataEntity : dataEntities) {
            long sourceBillId = dataEntity.getLong("sourcebillid");
            // Bills with no linked record (id 0 or below) are skipped. Each call overwrites
            // operationResult, so it holds only the last call's result.
            if(sourceBillId > 0){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright","true");
                operationResult =
                        OperationServiceHelper.executeOperate("draftinfoupdate",
                                "cdm_electronic_rec_deal", new Object[]{sourceBillId}, operateOption);

            }
        }


    }
}
