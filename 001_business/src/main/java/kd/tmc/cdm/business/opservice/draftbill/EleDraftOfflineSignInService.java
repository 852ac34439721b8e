/*
 * Marks each selected pending-sign electronic draft as signed offline, then brings the previous
 * holder's matching bills and the receipt registration in line with it. process works through the
 * bills one at a time. For each bill it moves the bill's status forward, sets it as held with a
 * bank-success electronic status, saves it, and calls dealSameBillNo. It then registers the bill
 * through RecEleBillStorageService and links the stored record back to the bill. getSelector lists
 * the fields that process and dealSameBillNo read or write on the loaded bills.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @Description 票据管理-待签收票据 离线签收 服务
 * 1. 状态流转
 * 2. 持有标记
 * 3. 同票号背书待签收更新操作
 * 4. 收票登记入库
 */
public class EleDraftOfflineSignInService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftOfflineSignInService.class);

    @Override
    public List<String> getSelector() {
        // Fields loaded on each bill before process runs; rptype is used only in query filters, so
        // it does not need to be listed.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("tradetype");
        selector.add("ticketstatus");
        selector.add("ebstatus");
        selector.add("company");
        selector.add("sourceid");
        selector.add("sourcenumber");
        selector.add("querydrafttype");
        selector.add("billno");
        selector.add("preholdername");
        selector.add("grdbag");
        selector.add("bankmsg");
        selector.add("notestatus");
        selector.add("subrange");
        selector.add("cirstatus");
        selector.add("amount");
        selector.add("locamt");
        selector.add("initsubrange");
        selector.add("usedamount");

        return selector;
    }


    /**
     * Any failure stops the loop, so bills earlier in the array stay saved and stored, and later
     * bills are not touched.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject signDealBill : dataEntities) {
            try {
                // 将交易类型修改为 notesignin
                signDealBill.set("tradetype", "notesignin");
                // 电票新状态
                String notestatus = signDealBill.getString("notestatus");
                String subrange = signDealBill.getString("subrange");
                // isNewECDs decides from notestatus and subrange which status model applies to
                // this bill.
                String isNew = EleDraftHelper.isNewECDs(notestatus, subrange);
                // Bills on the new model change notestatus and cirstatus but keep their
                // ticketstatus, while bills on the old model only move ticketstatus.
                if (EleDraftIsNewECDS.NEW.getValue().equals(isNew)) {
                    signDealBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                    signDealBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());

                } else {
                    // 根据状态下一个状态流转规则流转
                    String nextTicketStatus = EleDraftBillStatusEnum.getNextDraftBillStatus(signDealBill.getString("ticketstatus"));
                    // The next status comes from the rule held in the enum for the current
                    // ticketstatus.
                    signDealBill.set("ticketstatus", nextTicketStatus);
                    logger.info("EleDraftOfflineSignInService process start eleBillId = {},billNo = {},ticketStatus = {}", signDealBill.getLong("id"), signDealBill.getString("billno"), nextTicketStatus);
                }
                // 电票状态设置为 已签收
                signDealBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
                // 标记为持有
                signDealBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                // 签收信息
                signDealBill.set("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线签收", "EleDraftOfflineSignInService_0", "tmc-cdm-business"));

                // Saves the status change before dealSameBillNo and the storage call run, and the
                // storage call is given only this bill's id.
                SaveServiceHelper.save(new DynamicObject[] {signDealBill});

                // 同票号背书待签收 更新操作
                dealSameBillNo(signDealBill);

                // 收票登记入库
                ArrayList<Long> arrayList = new ArrayList<>(1);
                arrayList.add(signDealBill.getLong("id"));
                // Registers the bill as a received bill for its company.
                List<StorageResult> storage = RecEleBillStorageService.storage(arrayList, signDealBill.getDynamicObject("company"));
                logger.info("EleDraftOfflineSignInService process RecEleBillStorageService storage result = " + storage.size() +
                        (storage.size() > 0 ? "-" + storage.get(0).getBillId() + "-" + storage.get(0).getSuccess() : ""));
                // Only the first result is checked: when it succeeds, its bill id and number are
                // written back as the source and the bill is saved a second time.
                if (storage.size() > 0 && storage.get(0).getSuccess()) {
                    signDealBill.set("sourceid", storage.get(0).getBillId());
                    signDealBill.set("sourcenumber", storage.get(0).getBillNo());
                    SaveServiceHelper.save(new DynamicObject[] {signDealBill});
                }

            } catch (Exception e) {
                // Logs the error and rethrows it, so the caller still sees the failure.
                logger.error("EleDraftOfflineSignInService error：" + e);
                throw e;
            }
        }
    }

    /**
     * Finds the previous holder's own copies of the same draft and marks them signed too, on both
     * the receive side and the pay side. Each side is handled only when its query returns exactly
     * one match; zero or several matches leave that side as it is.
     */
    private void dealSameBillNo(DynamicObject electBill) {

        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftOfflineSignInService.dealSameBillNo.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"), tradeType,  ebStatus);

        // process sets tradetype and ebstatus just before calling here, so this check depends on
        // those values matching the NOTESIGNIN and BANK_SUCCESS enum values.
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            // Leaves out the signing bill itself, which has the same billno.
            QFilter eleRecQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            // 同票号、公司为前手持票人、持有类
            eleRecQFilter.and("billno", "=", electBill.getString("billno"));
            // The previous holder is found by matching the company name on the other bill against
            // this bill's preholdername text.
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            eleRecQFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
            // 票据背书待签收
            eleRecQFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            // The or joins only the two status conditions, so the bill matches on either the
            // old-model RECITE status or the new-model CS03 note status.
            eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue())));
            eleRecQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));

            // Only ids are queried here; the full record is loaded afterwards so it can be changed
            // and saved.
            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
            if (electRecBills.size() == 1) {
                // 1.更新背书待签收数据
                long existEleRecId = electRecBills.get(0).getLong("id");
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecId));
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(new Object[]{existEleRecId}, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                // This return also skips the pay-side lookup further down.
                if (existElectRecBills.length == 0) {
                    return;
                }
                for (DynamicObject existElectBill : existElectRecBills) {
                    // grdbag chooses the status model: flagged bills get the new-model note and
                    // circulation statuses, and other bills get RECITESIGNED.
                    if (existElectBill.getBoolean("grdbag")) {
                        // 更新新一代票据状态
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        // 更新状态为已签收
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    // 同步电票状态
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                // The related bill is saved before splitBill and before its own storage call.
                SaveServiceHelper.save(existElectRecBills);

                // 2.拆分电票
                EleDraftHelper.splitBill(electBill);
                // 3.调收票登记入库的接口
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));
                // The related bill is registered under its own company, not the signer's, and the
                // result is only logged.
                List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectRecBills[0].getDynamicObject("company"));
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",
                        results.size() > 0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));
            }


            // The pay-side lookup runs after the receive side, whether or not a receive-side match
            // was found. It is a separate filter on the pay-deal entity.
            QFilter elePayQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            // 同票号、公司为前手持票人
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            // 提示收票待签收
            elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue())));
            elePayQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));

            // Just as on the receive side, exactly one match is needed before anything is changed.
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            if (electPayBills.size() == 1) {
                // 1.更新提示收票待签收数据
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if (existElectPayBills.length == 0) {
                    // An empty load ends the method without saving or storing anything.
                    return;
                }
                for (DynamicObject existElectBill : existElectPayBills) {
                    // The same status-model choice as on the receive side, except that old-model
                    // bills become INVOICESIGNED.
                    if (existElectBill.getBoolean("grdbag")) {
                        // 更新新一代票据状态
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        // 更新状态为已签收
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    // 同步电票状态
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectPayBills);
                // 2.调收票登记入库的接口
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s", existElectPayId));
                // Pay-side storage is called with the id only and no company, and its result is
                // only logged.
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId));
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",
                        results.size() > 0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));

            }
        }

    }
}
