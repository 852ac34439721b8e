/*
 * Allows releasing the surety deposit of selected bills only when a linked fbd_suretybill exists
 * and its billstatus equals BillStatusEnum.AUDIT's value. The surety bill is first looked up by
 * entry.debtbillid matching the selected bill's primary key. If a cdm_payablebill has no direct
 * match, the lookup falls back to the cdm_payablebill_ap_manual whose entry id equals the bill's
 * sourcebillid. It then searches for a surety bill whose debtbillid is that manual bill's key.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述: 应付票据批量收回保证金校验器
 *
 */
public class PayableBillBatchSuretyReleaseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("entry_surety");
        sic.add("sourcebillid");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {

            QFilter idFilter = new QFilter("entry.debtbillid", "=", dataEntity.getBillPkId());
            //校验保证金信息是否存在
            DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", "billstatus", new QFilter[]{idFilter});
            if (EmptyUtil.isEmpty(suretyBill)) {
                boolean isPayablebill = "cdm_payablebill".equals(dataEntity.getDataEntity().getDataEntityType().getName());
                boolean suretyBillExists = false;
                // The fallback applies only to cdm_payablebill entities. Other entity types with
                // no direct match go straight to the error.
                if (isPayablebill) {
                    Long sourceBillId = dataEntity.getDataEntity().getLong("sourcebillid");
                    if (EmptyUtil.isNoEmpty(sourceBillId)) {
                        // sourcebillid holds an entry id of the manual bill, so the search is on
                        // entryentity.id. The surety bill is then matched against the header key
                        // of the bill that was found.
                        DynamicObject payablebillApManual = TmcDataServiceHelper.loadSingle("cdm_payablebill_ap_manual", "id", new QFilter[]{new QFilter("entryentity.id", "=", sourceBillId)});
                        if (EmptyUtil.isNoEmpty(payablebillApManual)) {
                            suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", "billstatus", new QFilter[]{new QFilter("entry.debtbillid", "=", payablebillApManual.getPkValue())});
                            if (EmptyUtil.isNoEmpty(suretyBill)) {
                                suretyBillExists = true;
                            }
                        }
                    }
                }
                if (!suretyBillExists) {
                    this.addMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作收回保证金", "PayableBillBatchSuretyReleaseValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
                    // continue is required, because suretyBill is still null here and the status
                    // check below would dereference it.
                    continue;
                }
            }

            //只允许收回已审核的保证金
            if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))) {
                // Runs for both direct and fallback matches, since suretyBill is reassigned in the
                // fallback.
                this.addMessage(dataEntity, ResManager.loadKDString("收回保证金失败，仅支持收回已审核的保证金单据", "PayableBillBatchSuretyReleaseValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
            }

        }
    }

}
