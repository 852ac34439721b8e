/*
 * Pushes the given cdm_payablebill_ap_manual applications through the push operation. When the
 * push succeeds, sets payable to "1" on every entry not flagged invalid and saves the
 * applications. If the entries of the first application lack a payable property, all applications
 * are reloaded by primary key with full metadata and the reloaded copies are edited and saved.
 * Otherwise the passed-in objects are edited and saved directly. A failed push changes nothing.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 银票申请单下推应付票据后，更新票据下推状态字段
 */
public class PayableBillBatchPushService extends AbstractTmcBizOppService {


    public PayableBillBatchPushService() {
        super();
    }




    public void process(DynamicObject[] dataEntities) throws KDException {
        // The push result decides whether any entries are marked; on failure the method ends with
        // no change.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("push", "cdm_payablebill_ap_manual",
                dataEntities, OperateOption.create());
        if (operationResult.isSuccess()) {
            // Only the first application's entry type is inspected, and the branch it picks
            // applies to the whole batch.
            DynamicObject payableBillApply = dataEntities[0];

            DynamicObjectCollection entryentity =
                    payableBillApply.getDynamicObjectCollection("entryentity");
            DynamicProperty dynamicProperty = entryentity.getDynamicObjectType().getProperty("payable");
            // A missing property means the passed objects cannot hold payable, so full copies are
            // loaded from the entity's metadata.
            if (dynamicProperty == null) {
                Long[] pkIds = new Long[dataEntities.length];
                for(int i=0;i<dataEntities.length;i++){
                    pkIds[i] = (Long) dataEntities[i].getPkValue();
                }
                // The primary keys are cast to Long, so the entity must use long ids.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("cdm_payablebill_ap_manual"));
                for(int i=0;i<dynamicObjects.length;i++){
                    DynamicObjectCollection collection = dynamicObjects[i].getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : collection) {
                        // Invalid entries keep their current payable value in both branches.
                        if (entry.getBoolean("invalid")) {
                            continue;
                        }
                        entry.set("payable", "1");
                    }
                    // Reassigns the edited entry collection to its application before saving.
                    dynamicObjects[i].set("entryentity",collection);
                }
                // Saves the reloaded copies; the objects passed in stay unmarked.
                SaveServiceHelper.save(dynamicObjects);
            }else{
                for(int i=0;i<dataEntities.length;i++){
                    DynamicObject dynamicObject = dataEntities[i];
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : collection) {
                        if (entry.getBoolean("invalid")) {
                            continue;
                        }
                        entry.set("payable", "1");
                    }
                    dynamicObject.set("entryentity",collection);
                }
                // In this branch the passed-in objects themselves carry the change and are saved.
                SaveServiceHelper.save(dataEntities);
            }
        }


    }
}
