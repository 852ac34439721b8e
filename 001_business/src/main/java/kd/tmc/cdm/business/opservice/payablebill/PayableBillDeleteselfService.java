/*
 * Deletes payable draft bills and undoes the links they made to other bills. process first frees
 * each bill's base draft through ChequeHelper and clears the payable flag on the apply entry for
 * bills sourced from "apply". It then runs cancelrelatedprebill for bills tied to a pre-bill,
 * deletes every bill not in status "H", and repoints or cancels surety links in
 * updateSuretyInputInfo. Last, for CAS-sourced bills it resets the originating payment bill in its
 * own transaction. If that fails, restorePayBill resets the payable bill and, for promissory
 * bills, its cheque. The surety and CAS steps still read ids and sourcebillid from the in-memory
 * entities after the delete.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ChequeStatusEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillDeleteselfService extends AbstractTmcBizOppService {

    private static Log logger=LogFactory.getLog(PayableBillDeleteselfService.class);

    @Override
    public List<String> getSelector() {
        // These are the payable-bill fields that process and its helpers read besides the primary
        // key, so a field newly read from the entities has to be added here too.
        List<String> sic = new ArrayList<>();
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("relatedelcbillid");
        sic.add("isrelatedprebill");
        sic.add("source");
        sic.add("sourcebillid");
        sic.add("draftbilltype");
        sic.add("isrefund");
        sic.add("draftbillno");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // basedraftbillno is a reference object, which is why it is cast to DynamicObject to
            // take its primary key.
            Object billNo = data.get("basedraftbillno");
            if (!EmptyUtil.isEmpty(billNo)) {
                ChequeHelper.updateByDel(((DynamicObject) billNo).getPkValue());
            }
            /*
             删除应付的时候到源单消除对应的关联关系
             */
            String source = data.getString("source");
            if ("apply".equals(source)) {
                // For "apply"-sourced bills, sourcebillid holds the entry id of the apply bill
                // row, matched on FENTRYID in the update below.
                long applyEntityId = data.getLong("sourcebillid");
                String updateSQL = "UPDATE T_CDM_PAYABLEBILL_AP_M_E SET FPAYABLE = '0' WHERE FENTRYID = ?";
                DB.execute(DBRouteConst.TMC, updateSQL, new Object[] { applyEntityId });
            }
        }
        Set<Long> ids=new HashSet<>();
        for (DynamicObject dataEntitie : dataEntities) {
            long relatedelcbillid=dataEntitie.getLong("relatedelcbillid");
            boolean isrelatedprebill=dataEntitie.getBoolean("isrelatedprebill");
            // A pre-bill link counts only when the flag is set and the related id is non-zero, so
            // a flagged bill with relatedelcbillid 0 is skipped.
            if (isrelatedprebill&&relatedelcbillid!=0){
                ids.add(dataEntitie.getLong("id"));
            }
        }
        // ids is never null here, so this guard only skips the operation when no bill has a
        // pre-bill link.
        if (ids!=null&&ids.size()>0){
            OperateOption create=OperateOption.create();
            TmcOperateServiceHelper.execOperate("cancelrelatedprebill","cdm_payablebill",ids.toArray(),create);
        }
        // Bills in status "H" are left out of the delete but still go through the surety and
        // payment-bill steps; with statuses A, H and C, two ids are deleted.
        Object[] deleteIds = Arrays.stream(dataEntities).filter(o -> !o.get("billstatus").equals("H")).map(DynamicObject::getPkValue).toArray();
        // The entity type comes from the first element, so dataEntities must not be empty.
        DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), deleteIds);
        /*
          更新保函保证金通知单的关联债务编号
         */
        updateSuretyInputInfo(dataEntities);
        //删除的时候更新付款单的状态为“已审核”
        for (DynamicObject data : dataEntities) {
            String sourceBillId = data.getString("sourcebillid");
            // Only CAS-sourced bills that carry a payment-bill id reach the write-back below.
            if (SourceEnum.CAS.getValue().equals(data.get("source"))&& EmptyUtil.isNoEmpty(sourceBillId)) {
                OperateOption create = OperateOption.create();
                // This option is passed only to the cancelpay operation further down.
                create.setVariableValue("isfrombill", "y");
                // Kept outside the transaction so the catch block can hand the cheque reference to
                // restorePayBill.
                Object billNo1 = data.get("basedraftbillno");
                // requiresNew runs the payment-bill changes in a separate transaction from the
                // delete above.
                try (TXHandle tx = TX.requiresNew()) {
                    //查询付款单的单据状态
                    DynamicObject payBill = TmcDataServiceHelper.loadSingle("cas_paybill",
                            "id,billstatus,draftbill,sourcebillid,sourcebilltype,applyorg,entrustorg", new QFilter[] { new QFilter("id", "=", Long.valueOf(sourceBillId)) });
                    if (EmptyUtil.isNoEmpty(payBill)) {
                        logger.info("payBill is:" + payBill.getLong("id"));
                        // Null unless the payment bill was itself generated from an entrusted
                        // payment bill.
                        DynamicObject srcPaybill = querySourceBills(payBill);
                        //如果是草稿，则改成已审核即可
                        if (Objects.equals(PayBillStatusEnum.DRAFTING.getValue(), payBill.getString("billstatus"))) {
                            logger.info("writePayStatus  paybill");
                            CasWriteBackHelper.writePayStatus(sourceBillId, PayBillStatusEnum.AUDIT.getValue());
                            //来源付款单也是草稿时，同样改成已审核
                            if (null != srcPaybill) {
                                if (PayBillStatusEnum.DRAFTING.getValue().equals(srcPaybill.getString("billstatus"))) {
                                    logger.info("writePayStatus  srcPaybill:" + srcPaybill.getLong("id"));
                                    CasWriteBackHelper.writePayStatus(srcPaybill.getString("id"), PayBillStatusEnum.AUDIT.getValue());
                                }
                            }
                        } else {
                            //除了草稿状态外其他状态不能直接改状态，需执行取消付款
                            if (!data.getBoolean("isrefund")) {
                                logger.info("cancelpay  srcPaybill:" + sourceBillId);
                                TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill", new Object[] { Long.valueOf(sourceBillId) }, create);
                                // The status set here is saved at the end together with the
                                // cleared draftbill, on this copy loaded before cancelpay ran.
                                payBill.set("billstatus", PayBillStatusEnum.AUDIT.getValue());
                                //如果是付款申请单生成的，也需要将付款申请单的折算单据编号清空
                                String sourcebilltype = payBill.getString("sourcebilltype");
                                long sourcebillid = payBill.getLong("sourcebillid");
                                if ("cas_payapplybill".equals(sourcebilltype) && EmptyUtil.isNoEmpty(Long.valueOf(sourcebillid))) {
                                    DynamicObject payapplyBill = TmcDataServiceHelper.loadSingle("cas_payapplybill",
                                            "id,cas_payinfo,entry_settletnumber", new QFilter[] { new QFilter("id", "=", Long.valueOf(sourcebillid)) });
                                    DynamicObjectCollection cas_payinfo = payapplyBill.getDynamicObjectCollection("cas_payinfo");
                                    if (EmptyUtil.isNoEmpty(cas_payinfo)) {
                                        for (DynamicObject payInfo : cas_payinfo) {
                                            String entry_settletnumber = payInfo.getString("entry_settletnumber");
                                            String draftbillno = data.getString("draftbillno");
                                            // Only pay-info rows whose settlement number equals
                                            // the deleted bill's draftbillno are cleared; other
                                            // rows are kept.
                                            if (EmptyUtil.isNoEmpty(entry_settletnumber) && entry_settletnumber.equals(draftbillno)) {
                                                payInfo.set("entry_settletnumber", (Object)null);
                                            }
                                        }
                                        // The apply bill is saved whenever it has pay-info rows,
                                        // even if none matched.
                                        SaveServiceHelper.save(new DynamicObject[]{payapplyBill});
                                    }
                                }
                            }
                        }
                        //清除付款单与票据的关联
                        payBill.set("draftbill", (Object)null);
                        // Reached in every branch once the payment bill is found, so the draft
                        // link is always cleared for it.
                        SaveServiceHelper.save(new DynamicObject[]{payBill});
                    }
                } catch (Exception ex) {
                    // Any failure is logged, the payable bill and cheque are reset, and the
                    // exception is rethrown so the caller still sees it.
                    logger.error("cas invalid bill has error", ex);
                    restorePayBill(data, billNo1);
                    throw ex;
                }
            }
        }
    }

    /**
     * 更新保函保证金通知单的关联债务编号
     */
    private void updateSuretyInputInfo(DynamicObject[] dataEntities){
        // 当期应付单id集合
        Set<Long> payableBillIds = Arrays.stream(dataEntities).map(a -> a.getLong("id")).collect(Collectors.toSet());

        // 查询通知单中是否包含对应要删除的应付单
        QFilter debtBillIdFilter = new QFilter("entry.debtbillid", "in", payableBillIds);
        // First looks for surety bills whose entries point at a deleted payable bill's id.
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                new QFilter[]{debtBillIdFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            // 根据应付单关联的付款申请单查询
            logger.info("updateSuretyInputInfo,query by sourcebillid");
            // Fallback: match entry applybillid against each bill's sourcebillid when no entry
            // points at the payable bill directly.
            Set<Long> sourceBillIds = Arrays.stream(dataEntities).map(a -> a.getLong("sourcebillid")).collect(Collectors.toSet());
            QFilter filter = new QFilter("entry.applybillid", "in", sourceBillIds);
            suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                    "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                    new QFilter[]{filter});
        }

        // 若无对应的保函债务通知单，则直接取消保函关联
        if (EmptyUtil.isEmpty(suretyBills)) {
            logger.info("cancelSuretiesLink start");
            // With no surety bill found by either query, the links of all the deleted bills are
            // cancelled outright.
            SuretyHelper.cancelSuretiesLink(dataEntities);
            return ;
        }

        logger.info("updateSuretyInputInfo,suretyBills.size:" + suretyBills.length + ",payableBillIds:" + JSON.toJSONString(payableBillIds));
        // 有对应的保函债务通知单，进行处理，将关联单据设为关联的应付申请单的主键id
        List<DynamicObject> needUpdateBills = new ArrayList<>(8);
        // Built once for all surety bills so each entry resolves its apply bill by number without
        // another query.
        HashMap<String, DynamicObject> payableApplyBillsMap = getPayableApplyBillMap(suretyBills);
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long applyBillId = entry.getLong("applybillid");
                String applyBillNo = entry.getString("applybillno");
                // 只针对由付款申请单生成的付款单进行处理
                if (EmptyUtil.isEmpty(applyBillId) || EmptyUtil.isEmpty(applyBillNo)) {
                    // 清除
                    logger.info("cancelSuretiesLink start");
                    // Runs once per entry lacking apply data, and each call cancels links for
                    // every bill in dataEntities, not just this entry's.
                    SuretyHelper.cancelSuretiesLink(dataEntities);
                    continue;
                }
                DynamicObject payableApplyBill = payableApplyBillsMap.get(applyBillNo);
                // If no apply bill has this number, the entry is left unchanged and its surety
                // bill is not saved for it.
                if (EmptyUtil.isEmpty(payableApplyBill)) {
                    continue;
                }
                // 将对应的保函通知单进行修改
                entry.set("debtbillid", payableApplyBill.getLong("id"));
                // 设置付款申请单编号
                entry.set("debtbillno", applyBillNo);
                // 设置付款申请单号
                entry.set("bizno", applyBillNo);
                // 设置债务类型
                entry.set("debttype", "cdm_payablebill_ap_manual");
                // Added once per updated entry, so a surety bill with two updated entries appears
                // twice in the list.
                needUpdateBills.add(suretyBill);
            }
        }
        // The set removes those repeats for the log line only; the save below still gets the full
        // list.
        Set<String> suretyBillNos = needUpdateBills.stream().map(a -> a.getString("billno")).collect(Collectors.toSet());
        logger.info("needUpdateBills.size:" + needUpdateBills.size() + ",suretyBillNos:" + JSON.toJSONString(suretyBillNos));
        // 若有需要更新的保函通知单，更新
        if (!EmptyUtil.isEmpty(needUpdateBills)) {
            SaveServiceHelper.save(needUpdateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按编号查询应付申请单
     */
    private HashMap<String, DynamicObject> getPayableApplyBillMap(DynamicObject[] suretyBills) {
        // 获取编号
        Set<String> applyBillNoSet = new HashSet<>(8);
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            // Numbers are gathered across all entries of all surety bills so a single query loads
            // every apply bill.
            Set<String> applyBillNos = entrys.stream().map(a -> a.getString("applybillno")).collect(Collectors.toSet());
            applyBillNoSet.addAll(applyBillNos);
        }
        QFilter billNoFilter = new QFilter("billno", "in", applyBillNoSet);
        // 查询对应的应付申请单
        DynamicObject[] payableApplyBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
                "id,billno",
                new QFilter[]{billNoFilter});
        // When two apply bills share a number, the merge function keeps the first one loaded.
        HashMap<String, DynamicObject> payableApplyBillsMap = Arrays.stream(payableApplyBills).collect(Collectors.toMap(v -> v.getString("billno"), o -> o, (o1, o2) -> o1, HashMap::new));
        return payableApplyBillsMap;
    }
    /**
     * 查询来源对象
     * @param paybill 付款单详情信息
     * @return 来源付款单对象，无则为null
     */
    private DynamicObject querySourceBills(DynamicObject paybill) {
        if (EmptyUtil.isEmpty(paybill)) {
            return null;
        }
        DynamicObject srcPayBill = null;
        String sourcebilltype = paybill.getString("sourcebilltype");
        DynamicObject applyorg = paybill.getDynamicObject("applyorg");
        long sourcebillid = paybill.getLong("sourcebillid");
        // A source payment bill is looked up only when the type is cas_paybill, applyorg is set
        // and the id is non-zero.
        if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0) {
            QFilter[] qFilters = new QFilter[] {
                    new QFilter("id", "=", Long.valueOf(sourcebillid)),
                    new QFilter("entrustorg", "is not null", null),
                    new QFilter("entrustorg", "!=", 0) };
            // The entrustorg filters make this return null when the source bill has no entrusting
            // org, even if the id exists.
            srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill", "id,billstatus,draftbill", qFilters);
        }
        return srcPayBill;
    }

    /**
     * 还原各单据状态
     */
    private void restorePayBill(DynamicObject data, Object billNo) {
        // Resets the payable bill to status "A" and saves it, undoing the change made before the
        // failure.
        data.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] { data });
        //还原支票状态
        if (DraftHelper.isPromissory(data.get("draftbilltype")) && EmptyUtil.isNoEmpty(billNo)) {
            DynamicObject cheque = (DynamicObject)billNo;
            // The cheque is reloaded from cdm_cheque_book by key rather than saved through the
            // reference on the payable bill.
            DynamicObject newCheque = TmcDataServiceHelper.loadSingle(cheque.getPkValue(), "cdm_cheque_book");
            newCheque.set("chequestatus", ChequeStatusEnum.FILL.getValue());
            // Clearing the invalidating user and date along with setting FILL returns the cheque
            // to its filled state.
            newCheque.set("invaliduser", Long.valueOf(0L));
            newCheque.set("invaliddate", null);
            SaveServiceHelper.save(new DynamicObject[] { newCheque });
        }
    }




}
