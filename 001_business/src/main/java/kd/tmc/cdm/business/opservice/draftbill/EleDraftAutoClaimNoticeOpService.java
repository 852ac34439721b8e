/*
 * Runs after the operation, since process does nothing, and links receivable bills to the claim
 * receipts created for pending-sign e-bill records. It handles the records passed in or, when none
 * are passed, loads every pending-sign record that has a notice bill, a processing e-bill status
 * and a bank data source. It handles a record only if its company has the cdm parameter
 * autoclaimnoticesign switched on. For such a record it runs querynotereceivable in a new
 * transaction. On success it finds the claim announcement by the notice bill number and the
 * receipt built from that announcement, then saves a relation from the receivable bill named by
 * sourceid to that receipt. Per-record operation failures are only logged, while any exception
 * stops the run and is rethrown as KDBizException.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 待签收票据通知认领数据更新服务
 */
public class EleDraftAutoClaimNoticeOpService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftAutoClaimNoticeOpService.class);

    @Override
    public List<String> getSelector() {
        // Adds sourceid and signnoticebill to the parent's field list so that afterProcess can
        // read them on the passed records.
        List<String> selector = super.getSelector();
        selector.add("sourceid");
        selector.add("signnoticebill");
        return selector;
    }

    /**
     * Left empty, so all of the work happens in afterProcess.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {

        logger.info("待签收票据通知认领数据更新操作结果开始...");

        try{
            DynamicObject[] eleBills;
            // When records are passed in, only those are handled; when the array is empty, the
            // candidates are found by the query below instead.
            if (dynamicObjects.length > 0) {
                eleBills = dynamicObjects;
                logger.info("待签收票据通知认领数据更新操作结果数量(dynamicObjects)=" + eleBills.length);
            } else {
                // 票据通知非空、电票状态为处理中、数据来源为银行
                QFilter qFilter = new QFilter("signnoticebill", "is not null", null);
                qFilter.and(new QFilter("ebstatus", "in", new String[]{ "BANK_PROCESSING", "EB_PROCESSING" }));
                qFilter.and(new QFilter("datasource", "=", "bank"));
                // 待签收票据通知
                DynamicObjectCollection eleBillColl = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{ qFilter });
                // Only the ids are queried, and the full records are then loaded, because company,
                // sourceid and signnoticebill are read from them later.
                Object[] ids = eleBillColl.stream().map(o -> o.getLong("id")).toArray();
                DynamicObjectType eleBillType = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
                eleBills = TmcDataServiceHelper.load(ids, eleBillType);

                logger.info("待签收票据通知认领数据更新操作结果数量=" +  eleBills.length);
            }

            if (eleBills.length > 0) {
                OperateOption operateOption = OperateOption.create();
                // 标记已有权限
                operateOption.setVariableValue("ishasright", "true");

                DynamicObjectType receivableBillType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
                EntityMetadataCache.getDataEntityType("cas_recbill");

                for (DynamicObject eleBill : eleBills) {
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The parameter is looked up for the company of each record, so records of
                    // companies with the parameter off are skipped without any log entry.
                    boolean autoClaimNoticeSign = (boolean) TmcParameterHelper.getAppParameter(appId, eleBill.getDynamicObject("company").getLong("id"), "autoclaimnoticesign");
                    if (autoClaimNoticeSign) {
                        // 更新新建认领单
                        OperationResult ret;
                        // The operation runs in its own new transaction, which is scoped to this
                        // try-with-resources block.
                        try (TXHandle txHandle = TX.requiresNew()) {
                            ret = TmcOperateServiceHelper.execOperate("querynotereceivable", "cdm_electronic_sign_deal", new DynamicObject[]{eleBill}, operateOption);
                        }
                        if (ret.isSuccess()) {
                            long sourceId = eleBill.getLong("sourceid");
                            // 来源应收票据
                            DynamicObject[] receivableBill = TmcDataServiceHelper.load(new Object[]{sourceId}, receivableBillType);
                            String signNoticeBillNo = eleBill.getString("signnoticebill");
                            // 认领公告
                            DynamicObject[] claimAnnounce = TmcDataServiceHelper.load("cas_claimannounce", "id", new QFilter[]{ new QFilter("billno", "=", signNoticeBillNo) });
                            // When no announcement matches the notice bill number, id 0 is used,
                            // so the receipt lookup then searches for a sourcebillid of 0.
                            long claimAnnounceId = claimAnnounce.length == 0 ? 0 : claimAnnounce[0].getLong("id");
                            DynamicObject[] recBill = TmcDataServiceHelper.load("cas_recbill", "id", new QFilter[]{ new QFilter("sourcebillid", "=", claimAnnounceId) });
                            // The relation is saved only when both the receivable bill and the
                            // receipt exist; if either is missing, nothing is saved and nothing is
                            // logged.
                            if (receivableBill.length > 0 && recBill.length > 0) {
                                // 通知认领单已经建立
                                TmcBotpHelper.saveRelation(receivableBill[0], recBill[0]);
                            }

                        } else {
                            logger.error("待签收票据通知认领数据更新操作结果失败，错误信息=" + ret.getAllErrorInfo());
                        }
                    }
                }

            }

            logger.info("待签收票据通知认领数据更新操作结果结束");

        } catch (Exception e){
            // Any exception, even one raised for a single record, ends the loop for all remaining
            // records; its message is placed into the localized text of the rethrown
            // KDBizException.
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("待签收票据通知认领数据更新操作结果调度任务异常%s", "EleDraftBillClaimNoticeTask_0", "tmc-cdm-business", new Object[0]), e.getMessage()));
        }
    }
}
