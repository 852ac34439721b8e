/*
 * Synchronizes a batch of electronic payable draft bills with the bank-enterprise link and records
 * an outcome for each bill. The constructor creates one NoteResult per bill. Validation, rollback,
 * exception handling and response handling all change those same result objects, and getEBResult
 * returns them. The request, bank log and data source are built from the whole bill list, but the
 * company check and bank category use only the first bill. For each response detail, the code
 * finds the bill by id and writes the detail's data onto it; only when the response batch id
 * matches the bill's is the bill marked synced, saved and sent to storage.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.ElePayDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncResponseBody;

public class ElePayDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {
    private final static Log logger = LogFactory.getLog(ElePayDraftBillBatchSyncServiceImpl.class);
    /**
     * The caller's list is kept as passed in; request building, logging and response matching all
     * read it.
     */
    private final List<DynamicObject> bills;
    /**
     * Holds one entry per bill, in bill order, each with billId set. Response handling finds
     * entries by comparing the detail sequence id with billId as a string.
     */
    private final List<NoteResult> result;

    public ElePayDraftBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
        // 初始化结果
        result = new ArrayList<>(bills.size());
        // An empty bill list gives empty results, but validate and getBankCateId read the first
        // bill, so they need at least one.
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }

    /**
     * The time-window check is made with the first bill's company and stands for the whole batch.
     */
    @Override
    public boolean validate() {
        // 是否在银企联允许范围
        return EleBillCommonHelper.isCorrectTimeToEB(result, bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {
        // do nothing

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Every result gets ROLLBACK and the same message; bills and their stored opstatus are not
        // touched here, unlike in handleEBException.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // 异常了标记为失败，需要人工干预
        for (NoteResult noteResult : result) {
            // Every result is marked ERROR, whatever the bill.
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }

        // 修改本地单据操作状态为同步失败
        for (DynamicObject bill : bills) {
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_FAIL.getValue());
        }
        // All bills are saved in one call with SYNC_FAIL, so the failure shows on the stored
        // bills.
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    @Override
    public void handleResultBody(String resultBody) {
        DraftPayBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftPayBillSyncResponseBody.class);
        List<DraftPayBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // Saves inside the loop run in a new transaction, separate from any transaction of the
        // caller.
        try (TXHandle tx = TX.requiresNew()) {
            for (DraftPayBillSyncDetail syncInfo : detailList) {

                DynamicObject bill = getUpdateBill(syncInfo);

                // 报文与单据不匹配
                if (bill == null) {
                    // A detail that matches neither a batch bill nor a stored bill is skipped, and
                    // its result stays as it was.
                    continue;
                }
                // 将同步报文信息更新到单据上
                EleDraftPayBillUpdater.getInstance().syncUpdate(bill, syncInfo);
                // 判断单据批次号与返回报文批次号是否一致，一致才更新单据操作状态
                String batchSeqId = bill.getString("batchseqid");
                String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
                // Example: the bill has batch id B1 and the response has B2. The bill's result
                // still becomes SUCCESS, but opstatus is left unchanged and this branch calls
                // neither save nor storage.
                if (!batchSeqId.equals(resBatchSeqId)) {
                    logger.info("ElePayDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {},draftBillSyncResponseBody batchSeqId = {}", batchSeqId, resBatchSeqId);
                    for (NoteResult noteResult : result) {
                        // The string match means detail id "1001" finds the result with billId
                        // 1001L. A bill loaded from the database whose id is not in the batch
                        // matches no result.
                        if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                            noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                        }
                    }
                    continue;
                }

                // 修改本地单据操作状态为同步成功
                bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());

                // 修改数据包状态
                for (NoteResult noteResult : result) {
                    if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                        noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                    }
                }

                // Only this bill is saved, now carrying the synced data and SYNC_SUCCESS.
                TmcDataServiceHelper.save(new DynamicObject[]{bill});

                //同步成功直接调用入库
                logger.info(String.format("调用开票登记入库接口，%s", JSON.toJSONString(Collections.singletonList(bill.getPkValue()))));
                try {
                    // Storage receives the bill's primary key as a Long, or 0 when it has none. On
                    // an exception, the matching result turns from SUCCESS to ERROR with a
                    // localized message. The saved SYNC_SUCCESS status stays, and the loop goes on
                    // to the next detail.
                    PayEleBillStorageService.storage(Collections.singletonList(bill.getPkValue() == null ? 0L : Long.parseLong(bill.getPkValue().toString())));
                } catch (Exception e) {
                    logger.error(String.format("调用开票登记入库异常，%s", bill.getLong("id")));
                    for (NoteResult noteResult : result) {
                        if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                            noteResult.setBillId(bill.getLong("id"));
                            noteResult.setStatusCode(EBResultStatusCode.ERROR);
                            noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0",
                                    "tmc-cdm-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }


    /**
     * Looks first among the batch bills by id string, keeping the first when ids repeat. If not
     * found, it loads that id from cdm_electronic_pay_deal, and it returns null when neither
     * lookup finds a bill.
     */
    private DynamicObject getUpdateBill(DraftPayBillSyncDetail syncInfo) {
        // 先按单据id在当前批次中匹配，匹配不到再从库中加载
        Map<String, DynamicObject> billMap = bills.stream().collect(Collectors.toMap(o -> o.getString("id"), Function.identity(), (k1, k2) -> k1));
        DynamicObject bill = null;
        if (billMap.get(syncInfo.getDetailSeqID()) == null) {
            DynamicObject[] updateBillDb = TmcDataServiceHelper.load(new Object[]{syncInfo.getDetailSeqID()},
                    EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
            if (updateBillDb.length > 0) {
                bill = updateBillDb[0];
            }
            if (bill == null) {
                return null;
            }
        } else {
            bill = billMap.get(syncInfo.getDetailSeqID());
        }
        return bill;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The data source receives the entire bill list, so one request carries the whole batch.
        return new ElePayDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        // Returns the live list, so its content reflects whichever handler last changed it.
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNotePayable";
    }

    public Long getBankCateId() {
        // The bank category comes from the first bill's applicant account text.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
