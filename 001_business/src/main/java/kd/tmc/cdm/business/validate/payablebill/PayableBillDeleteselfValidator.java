/*
 * Refuses to delete or void payable notes that are already in use, or whose refunded payment has
 * been paid. A first pass checks each note on its own, querying live draft log records by its id
 * and reading its locked amount. That pass also gathers the source ids of refunded notes that came
 * from CAS. A second pass loads those CAS payment bills in one query, keeping only status D, and
 * uses the id-to-entity map to put the error on the matching note.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述: 应付票据删除校验器
 *
 */
public class PayableBillDeleteselfValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("lockedamount");
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("relatedelcbillid");
        sic.add("isrelatedprebill");
        sic.add("source");
        sic.add("sourcebillid");
        sic.add("draftbilltype");
        sic.add("isrefund");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Set<Long> casBillsIdSet = new HashSet<>(8);
        //记录 ID 和 扩展对象 映射
        Map<Long, ExtendedDataEntity> mapData = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String sourceStr = data.getString("source");
            String sourceBillId = data.getString("sourcebillid");
            boolean isrefund = data.getBoolean("isrefund");
            // Only refunded notes with a non-empty CAS source id qualify, and that id must parse
            // as a long or parseLong throws.
            if (SourceEnum.CAS.getValue().equals(sourceStr) && EmptyUtil.isNoEmpty(sourceBillId) && isrefund) {
                long casId = Long.parseLong(sourceBillId);
                casBillsIdSet.add(casId);
                mapData.put(casId, dataEntity);
            }
            Long payBillId = data.getLong("id");
            QFilter qFilter = new QFilter("draftid", "=", payBillId);
            qFilter.and("deleteflag", "=", "0");
            DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id", new QFilter[]{qFilter});

            BigDecimal lockedamount = data.getBigDecimal("lockedamount");
            // Either condition blocks the note: any log entry whose deleteflag is 0, or a non-null
            // locked amount that is not zero. So an amount of 0.00 passes, but 0.01 or -5 fails.
            if (EmptyUtil.isNoEmpty(draftLogArr) || lockedamount != null && lockedamount.compareTo(new BigDecimal(0)) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据已经被单据使用，不能删除或作废。", "PayableBillDeleteselfValidator_0", "tmc-cdm-business"));
            }
        }

        // Runs only when at least one refunded CAS note was found, so a batch of plain notes needs
        // only the per-note queries.
        if (EmptyUtil.isNoEmpty(casBillsIdSet)) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id", new QFilter[]{
                    new QFilter("id", "in", casBillsIdSet),
                    new QFilter("billstatus", "=", "D")
            });
            for (DynamicObject payBill : payBills) {
                long casBillId = payBill.getLong("id");
                ExtendedDataEntity extendedDataEntity = mapData.get(casBillId);
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("对应的付款单已付款，且票据已经发生退票的票据，不能删除或作废。", "PayableBillDeleteselfValidator_1", "tmc-cdm-business"));
            }
        }
    }
}
