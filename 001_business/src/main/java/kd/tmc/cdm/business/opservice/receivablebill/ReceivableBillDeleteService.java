/*
 * When a receivable bill that came from CAS is deleted, this brings its source receipt bill
 * (cas_recbill) back to an editable state. For each such bill, in a new transaction, it loads the
 * receipt bill by sourcebillid. It forces drafting status to audit, or runs "cancelrec" on a paid
 * bill, and in either case clears the settlement number and saves. Any exception is logged and
 * rethrown, so the delete fails.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收票单删除服务
 */
public class ReceivableBillDeleteService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReceivableBillDeleteService.class);

    @Override
    public List<String> getSelector() {
        // Builds a new list instead of extending the parent's selector. Of these fields, process()
        // reads only source and sourcebillid.
        List<String> sic = new ArrayList<>(17);
        // 获取票号
        sic.add("draftbillno");

        sic.add("source");
        sic.add("sourcebillid");
        sic.add("locksourcebilltype");
        sic.add("locksourcebillid");

        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("draftbillstatus");

        // 等分拆单
        sic.add("isfromequalspilt");
        sic.add("isequalbill");
        sic.add("euqaldifferetype");
        sic.add("supperbillid");
        sic.add("draftbilltranstatus");
        sic.add("subbillrange");
        sic.add("billidentitycode");
        sic.add("originalsubbillamount");
        sic.add("originalsubbillrang");

        // 可用金额、冻结金额、已使用金额
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        // 单据编号
        sic.add("billno");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (EmptyUtil.isNoEmpty(dataEntities)) {
            for (DynamicObject data : dataEntities) {
                String sourceBillId = data.getString("sourcebillid");
                // Only CAS-sourced bills with a non-empty source id are handled; others are
                // deleted without touching any receipt bill. The id must parse as a long, and a
                // NumberFormatException reaches the catch below and is rethrown.
                if (SourceEnum.CAS.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {
                    OperateOption create = OperateOption.create();
                    // Both flags go to the cancelrec operation as option variables.
                    create.setVariableValue("isfrombill", "y");
                    // 收票单删除
                    create.setVariableValue("isfrombilldelte", "y");
                    try {
                        // The receipt-bill changes run in a transaction of their own; the handle
                        // is closed when the try block ends.
                        try (TXHandle tx = TX.requiresNew()) {
                            DynamicObject recBill = TmcDataServiceHelper.loadSingle("cas_recbill",
                                    "id,billstatus,settletnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                            if (EmptyUtil.isNoEmpty(recBill)) {
                                logger.info("recBill is:" + recBill.getLong("id"));
                                // A bill in drafting status only has its status changed in memory;
                                // the save below writes it out together with the cleared
                                // settlement number.
                                if (Objects.equals(PayBillStatusEnum.DRAFTING.getValue(), recBill.getString("billstatus"))) {
                                    // 可能会传过来的与现在的状态不符合，强制修改状态
                                    logger.info("writePayStatus  recBill");
                                    recBill.set("billstatus", PayBillStatusEnum.AUDIT.getValue());
                                } else if (Objects.equals(PayBillStatusEnum.PAY.getValue(), recBill.getString("billstatus"))) {
                                    // 撤销收款单
                                    TmcOperateServiceHelper.execOperate("cancelrec", "cas_recbill",
                                            new Object[]{Long.valueOf(sourceBillId)}, create);
                                }
                                // 清除结算号
                                recBill.set("settletnumber", null);
                                SaveServiceHelper.save(new DynamicObject[]{recBill});
                            }
                        }
                    } catch (Exception e) {
                        logger.error("cas invalid bill has error", e);
                        // Rethrowing makes the delete fail instead of leaving the receipt bill
                        // unchanged without notice.
                        throw e;
                    }
                }
            }
        }
    }
}
