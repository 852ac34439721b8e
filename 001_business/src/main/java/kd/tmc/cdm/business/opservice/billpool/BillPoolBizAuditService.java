/*
 * On audit, finds the pool business bills whose business type is OUT, loads their source
 * receivable bills and clears each one's bill pool field in a single save.
 */
package kd.tmc.cdm.business.opservice.billpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据池业务处理单审核：出池单的源应收票据出池
 */
public class BillPoolBizAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Only these two fields are loaded for the audited bills, since process reads nothing
        // else.
        List<String> selector = new ArrayList<>(2);
        selector.add("sourcebillid");
        selector.add("businesstype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] poolBizBills) throws KDException {
        Object[] draftBillIds = Arrays.stream(poolBizBills)
                .filter(bill -> BizBusinessTypeEnum.OUT.getValue().equals(bill.getString("businesstype")))
                .map(bill -> bill.getLong("sourcebillid"))
                .toArray();
        // Returning early skips the load and save when no bill in the batch is an OUT bill.
        if (draftBillIds.length == 0) {
            return;
        }
        DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIds, MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
        for (DynamicObject draftBill : draftBills) {
            draftBill.set("billpool", null);
        }
        TmcDataServiceHelper.save(draftBills);
    }
}
