/*
 * Stores each selected pending-sign record as a received e-bill. It passes the record's id and
 * company to RecEleBillStorageService.storage. For each successful result it writes the stored
 * bill's id and number back into sourceid and sourcenumber and updates the record at once. Failed
 * results are gathered into one error message on operationResult.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 待签收票据收票登记入库服务
 *
 */
public class EleDraftSignStorageService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(EleDraftSignStorageService.class);

    @Override
    public List<String> getSelector(){
        // Builds a new list instead of extending the parent's list. Company is needed for the
        // storage call, and sourceid and sourcenumber are the fields written back.
        List<String> selector = new ArrayList<>();
        selector.add("company");
        selector.add("sourceid");
        selector.add("sourcenumber");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each record is stored on its own, as a one-element id list.
            List<Long> storageDataList = Collections.singletonList(dynamicObject.getLong("id"));
            List<StorageResult> StorageResults = RecEleBillStorageService.storage(storageDataList, dynamicObject.getDynamicObject("company"));
            // An empty result means nothing qualified for storage, so the operation is marked
            // failed with a general message.
            if (StorageResults.isEmpty()) {
                operationResult.setSuccess(false);
                operationResult.setMessage(ResManager.loadKDString("选择的数据不满足入库条件", "EleDraftSignStorageService_0", "tmc-cdm-business"));
            } else {
                StringBuilder totalErrMsgSb = new StringBuilder();
                for (StorageResult storageResult : StorageResults) {
                    if (!storageResult.getSuccess()) {
                        // Each failure is appended as "billId:errMsg;".
                        totalErrMsgSb.append(storageResult.getBillId()).append(":");
                        totalErrMsgSb.append(storageResult.getErrMsg()).append(";");
                    }else {
                        // Each successful result is saved straight away, so if one record yields
                        // several successes, the last one's id and number remain.
                        dynamicObject.set("sourceid", storageResult.getBillId());
                        dynamicObject.set("sourcenumber", storageResult.getBillNo());
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }

                if (totalErrMsgSb.length() > 0) {
                    operationResult.setSuccess(false);
                    // Removes the trailing separator. For example, "101:no account;102:bad date;"
                    // becomes "101:no account;102:bad date".
                    operationResult.setMessage(totalErrMsgSb.toString().substring(0, totalErrMsgSb.length() - 1));
                }
            }
        }
    }

}
