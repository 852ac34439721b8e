/*
 * Cancels the link between payable bills and pre-issued electronic bills. process gathers the
 * selected payable bills by id. It adds bills with billstatus C from the first bill's company that
 * share a selected contract number and are still flagged as related. It resets the relation fields
 * on each gathered bill. It then blanks the source on electronic pay deal records pointing at any
 * gathered bill and saves both groups in one new transaction.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 取消关联预出票
 */
public class PayableBillCancelRelatedPreBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayableBillCancelRelatedPreBillService.class);

    /**
     * Fields the operation loads for the selected bills; process reads contractno and company and
     * rewrites the other relation fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>();
        fields.add("company");
        fields.add("isrelatedprebill");
        fields.add("relatedelcbillid");
        fields.add("electag");
        fields.add("eledraftstatus");
        fields.add("draftbilltranstatus");
        fields.add("contractno");
        return fields;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("PayableBillCancelRelatedPreBillService process is start");
        Map<Long, DynamicObject> allPayBills = new HashMap<>(8);
        // 更新应付的内容
        List<DynamicObject> updatePaybills = new ArrayList<>();
        // 更新电票的内容
        List<DynamicObject> updateElebills = new ArrayList<>();
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        // Only the first selected bill's company scopes the contract-number query below, so bills
        // of other companies in the selection still get reset but pull in no extra bills.
        Long company = dynamicObjects[0].getDynamicObject("company").getLong("id");

        Set<String> contractnos = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Keyed by primary key, so a bill appearing twice in the selection is kept once.
            Long id = (Long) dynamicObject.getPkValue();
            allPayBills.put(id, dynamicObject);

            // Blank contract numbers are skipped so they never widen the query.
            String contractno = dynamicObject.getString("contractno");
            if (EmptyUtil.isNoEmpty(contractno)) {
                contractnos.add(contractno);
            }
        }
        // 根据合同号取关联的预出票的内容
        if (EmptyUtil.isNoEmpty(contractnos) && contractnos.size() > 0) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and("company", "=", company);
            filter.and("isrelatedprebill", "=", "1");
            filter.and("contractno", "in", contractnos.toArray());
            DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "billno,company,contractno,eledraftstatus,isrelatedprebill,relatedelcbillid,electag,draftbilltranstatus,modifier,modifytime", new QFilter[]{filter});
            for (DynamicObject payableBill : payableBills) {
                Long id = payableBill.getLong("id");
                // Selected bills keep their own objects; only bills not already present are added.
                // Example: selected ids 1 and 2 with contract A, query returns 1, 2 and 3, so the
                // map holds the originals 1 and 2 plus loaded 3.
                if (!allPayBills.containsKey(id)) {
                    allPayBills.put(id, payableBill);
                }
            }
        }

        // 更新应付票据
        Collection<DynamicObject> bills = allPayBills.values();
        if (EmptyUtil.isNoEmpty(bills)) {
            for (DynamicObject bill : bills) {
                // 修改内容
                bill.set("isrelatedprebill", false);
                bill.set("relatedelcbillid", 0L);
                bill.set("electag", false);
                String draftbilltranstatus = bill.getString("draftbilltranstatus");
                // Only the HANDLEING transfer status is cleared; any other status is left
                // unchanged.
                if (DraftTranStatusEnum.HANDLEING.getValue().equals(draftbilltranstatus)) {
                    bill.set("draftbilltranstatus", null);
                }
                updatePaybills.add(bill);
            }
        }

        // 更新电票
        Set<Long> ids = allPayBills.keySet();
        if (EmptyUtil.isNoEmpty(ids)) {
            QFilter elefilter = new QFilter("sourceid", "in", ids.toArray());
            DynamicObject[] electronicPayBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,sourceid,sourcenumber,rptype,billno", new QFilter[]{elefilter});
            if (EmptyUtil.isNoEmpty(electronicPayBills)) {
                for (DynamicObject electronicPayBill : electronicPayBills) {
                    // 清空来源
                    electronicPayBill.set("sourcenumber", null);
                    electronicPayBill.set("sourceid", 0L);
                    updateElebills.add(electronicPayBill);
                }
            }
        }

        try {
            // 新事务中执行
            try (TXHandle tx = TX.requiresNew()) {
                if (EmptyUtil.isNoEmpty(updatePaybills) && updatePaybills.size() > 0) {
                    SaveServiceHelper.update(updatePaybills.toArray(new DynamicObject[0]));
                    logger.info("取消预出票成功，更新应付票据" + updatePaybills.size() + "条");
                }
                if (EmptyUtil.isNoEmpty(updateElebills) && updateElebills.size() > 0) {
                    SaveServiceHelper.update(updateElebills.toArray(new DynamicObject[0]));
                    logger.info("取消预出票成功，更新电票" + updateElebills.size() + "条");
                }
            }
        } catch (Exception e) {
            logger.error("取消关联预出票异常。", e);
            throw e;
        }
        logger.info("PayableBillCancelRelatedPreBillService process is end");
    }

}
