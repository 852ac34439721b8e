/*
 * On audit, runs the drawbillsave operation on cdm_payablebill for bills that qualify. Whether a
 * bill qualifies depends on the cdm parameter iselectronicbill for its drawer company. When the
 * parameter is off, every bill is saved. When it is on, only bills whose draft type has billmedium
 * "1" are saved. After processing, an empty supperbillamount is filled from amount and all bills
 * are saved again.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillAuditService.class);

    public PayableBillAuditService() {
        super();
    }


    /**
     * Lists the fields that process and afterProcess read.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("creditlimit");
        sic.add("draftbilltranstatus");
        sic.add("draftbilltype");
        sic.add("drawercompany");
        sic.add("amount");
        sic.add("supperbillamount");

        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("PayableBillAuditService process is start that:" + dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject drawerCompany = dataEntity.getDynamicObject("drawercompany");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read per drawer company and cast straight to Boolean, so it must
            // hold a value for that company.
            boolean isElectronicBill = (Boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"), "iselectronicbill");
            OperateOption option = OperateOption.create();
            // The ishasright variable is passed to drawbillsave in the operation option.
            option.setVariableValue("ishasright", "true");
            if (!isElectronicBill) {
                TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",
                        new Object[]{dataEntity.getPkValue()}, option);
            }else{
                String draftBillType = dataEntity.getDynamicObject("draftbilltype").getString("billmedium");
                // With electronic bills enabled, only a billmedium of "1" triggers the save; other
                // media are left as they are.
                if ("1".equals(draftBillType)) {
                    TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",
                            new Object[]{dataEntity.getPkValue()}, option);
                }

            }
        }

        logger.info("PayableBillAuditService process is end");
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("afterProcess is start");
        // The base class hook runs before the amount fill.
        super.afterProcess(dataEntities);

        try {
            for (DynamicObject dataEntity : dataEntities) {
                BigDecimal billamount = dataEntity.getBigDecimal("supperbillamount");
                BigDecimal amount = dataEntity.getBigDecimal("amount");
                // Only an empty supperbillamount is replaced, so a value already set is kept.
                if (EmptyUtil.isEmpty(billamount)) {
                    dataEntity.set("supperbillamount", amount);
                }

            }


            // The whole array is saved even when no amount changed. A failure here is only logged
            // and does not undo the audit.
            TmcDataServiceHelper.save(dataEntities);
        } catch (Exception e) {
            logger.error("afterProcess has error :", e);
        }

        logger.info("afterProcess is end");
    }



}
