/*
 * Runs the follow-up steps of saving receivable bills in three phases. process fills defaults and
 * status on each bill. When the operation variable fromdraftschedule is Y, beforeCommit clears
 * pool and lock data on each bill's original draft. For bills that came from cash management,
 * afterProcess uses genReceivingrec, in its own transaction, to settle the linked receipt or fill
 * in its settlement data.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据保存后续操作
 */
public class ReceivableBillSaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReceivableBillSaveService.class);

    @Override
    public List<String> getSelector() {
        // These are the fields loaded on each bill for the three phases, including source,
        // sourcebillid and draftbillno, which afterProcess reads.
        List<String> sic = new ArrayList<>(17);
        sic.add("draftbillno");          //票据号码
        sic.add("source");              //数据来源
        sic.add("sourcebillid");        //对应电子票据
        sic.add("locksourcebilltype");  //锁定，来源单据类型
        sic.add("locksourcebillid");    //锁定，来源单据
        sic.add("amount");
        sic.add("supperbillamount");    // 来自拆票的父票号金额
        sic.add("draftbillstatus");     // 票据状态
        sic.add("isfromequalspilt");    // 是否来自平拆票
        sic.add("isequalbill");     // 是否差额票
        sic.add("euqaldifferetype");    // 差额交易类型
        sic.add("supperbillid");        // 拆票父票据id
        sic.add("draftbilltranstatus"); // 交易状态
        sic.add("subbillrange");        // 子票区间
        sic.add("billidentitycode");    // 票据识别码
        sic.add("originalsubbillamount"); // 原始票面金额
        sic.add("originalsubbillrang");     // 原始子票区间
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        sic.add("billno");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (EmptyUtil.isNoEmpty(dataEntities)) {
            for (DynamicObject bill : dataEntities) {
                // Example: a bill with no parent amount of 1000 gets supperbillamount 1000, while
                // a bill that already carries a parent amount keeps it.
                BigDecimal billamount = bill.getBigDecimal("supperbillamount");
                BigDecimal amount = bill.getBigDecimal("amount");
                // 如果来自拆票的父票号金额为空，则将金额进行赋值
                if (EmptyUtil.isEmpty(billamount)) {
                    bill.set("supperbillamount", amount);
                }
                // 平拆票且为差额票的时候按交易类型设置票据状态
                if (bill.getBoolean("isfromequalspilt") && bill.getBoolean("isequalbill")) {
                    String euqaldifferetype = bill.getString("euqaldifferetype");
                    // For equal-split difference bills, the status comes from
                    // DraftHelper.tradeTypeStatus for the trade type; an empty result leaves the
                    // current status unchanged.
                    String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                    if (EmptyUtil.isNoEmpty(tradeTypeStatus)) {
                        bill.set("draftbillstatus", tradeTypeStatus);
                    }
                }
                // 设置票据编码信息
                DraftHelper.setBillCodeinfo(bill);
            }
        }

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The base beforeCommit runs first. All original drafts are then written together in a
        // single SaveServiceHelper.update call.
        super.beforeCommit(dataEntities);
        Map<String, String> variables = this.getOperationVariable();
        //清空原始票据的票据池及锁定信息
        if ("Y".equals(variables.get("fromdraftschedule"))) { //携带变量fromdraftschedule为Y时处理原始票据
            List<DynamicObject> origDrafts = new ArrayList<>(dataEntities.length);
            for (DynamicObject recDraft : dataEntities) {
                // Each bill's sourcedraft id is loaded as a full cdm_receivablebill record, one
                // load per bill. Its pool fields, lock fields and isendorsepay flag are then
                // reset.
                Long sourceDraftId = recDraft.getLong("sourcedraft");
                DynamicObject origDraftBill = TmcDataServiceHelper.loadSingle(sourceDraftId, "cdm_receivablebill");
                origDraftBill.set("billpool", null);
                origDraftBill.set("intopooltime", null);
                origDraftBill.set("poollockstatus", null);
                origDraftBill.set("poollockorg", null);
                origDraftBill.set("poollocktime", null);
                origDraftBill.set("isendorsepay", "0");
                // 清空原始票据的锁定来源单据类型与锁定来源单据
                origDraftBill.set("locksourcebillid", null);
                origDraftBill.set("locksourcebilltype", null);
                origDrafts.add(origDraftBill);
            }
            SaveServiceHelper.update(origDrafts.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

        /**
         *  来源为现金管理的应收票据，更新对应收款单的结算信息
         *  票据号码：取对应应收票据的票据号。
         */
        for (DynamicObject data : dataEntities) {
            String src = data.getString("source");
            // Only bills whose source is cas and that carry a sourcebillid pass. The second
            // argument is the bill's own id, which genReceivingrec receives under the parameter
            // name draftbillno.
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src)) {
                String draftbillnoStr = data.getString("draftbillno");
                genReceivingrec(data.getString("sourcebillid"), data.getString("id"), draftbillnoStr);
            }
        }
    }

    /**
     * Loads the cas_recbill matching sourceBillId inside a new transaction opened by
     * TX.requiresNew and closed by try-with-resources. A paid receipt with no settlement number
     * gets draftbillnoStr written in and saved, and a paid one that has a number is left as is.
     * Any other receipt is collected for the receivingrec operation. sourceBillId must parse as a
     * long, or Long.valueOf throws.
     */
    public void genReceivingrec(String sourceBillId, String draftbillno, String draftbillnoStr) {
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] recBills = TmcDataServiceHelper.load("cas_recbill", "id,billstatus,settletnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (recBills.length > 0) {
                List<Long> ids = new ArrayList<>(recBills.length);
                List<DynamicObject> casUpdateDyns = new ArrayList<>();
                for (DynamicObject recBill : recBills) {
                    if (BillStatusEnum.PAYED.getValue().equals(recBill.getString("billstatus"))) {
                        //如果收款单是已付款状态并且是没有结算信息的情况下需要把结算信息写进去
                        String settletnumber = recBill.getString("settletnumber");
                        if (EmptyUtil.isEmpty(settletnumber)) {
                            recBill.set("settletnumber", draftbillnoStr);
                            casUpdateDyns.add(recBill);
                        }
                    } else {
                        ids.add(recBill.getLong("id"));
                    }
                }
                if (casUpdateDyns.size() > 0) {
                    logger.info("casUpdateDyns size:" + casUpdateDyns.size());
                    SaveServiceHelper.save(casUpdateDyns.toArray(new DynamicObject[0]));
                }
                if (ids.size() > 0) {
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("draftbillno", draftbillno);
                    // Example: for draftbillno 123, the variables become draftbillno 123 and
                    // draftids ["123"], a JSON array holding that one value.
                    create.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftbillno)));
                    TmcOperateServiceHelper.execOperate("receivingrec", "cas_recbill", ids.toArray(), create);
                }
            }
        }
    }
}
