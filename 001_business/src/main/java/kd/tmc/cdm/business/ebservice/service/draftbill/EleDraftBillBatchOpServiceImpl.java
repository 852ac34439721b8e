/*
 * Runs one batch of electronic draft bills through the bank service flow for a single operation
 * code and keeps one result per bill. The constructor seeds those results. beforeRequest stamps
 * and saves batch and detail serial numbers, and getRequestBuilder sends the bills with the
 * operation code. On a response, handleResultBody matches each bill to its detail, marks it
 * waiting for sync and successful, and updates the linked receivable bills. rollback and
 * handleEBException instead mark every result with a failure code and the given message.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class EleDraftBillBatchOpServiceImpl implements IEBService<List<NoteResult>> {


    private static final Log logger = LogFactory.getLog(EleDraftBillBatchOpServiceImpl.class);

    private final List<DynamicObject> bills;
    private final String op;
    /**
     * Holds one entry per bill in bill order, each keyed by bill id; it is returned as-is by
     * getEBResult.
     */
    private final List<NoteResult> result;

    public EleDraftBillBatchOpServiceImpl(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
        this.result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }

    @Override
    public boolean validate() {
        // Only the first bill's company is checked, so the batch must be non-empty and is treated
        // as belonging to that one company.
        return EleBillCommonHelper.isCorrectTimeToEB(result, bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {

        // One serial is generated per call and shared by every re-stamped bill, so it serves as
        // the batch number.
        String serialNumber = BeServiceHelper.generateSerialNumber();

        for (DynamicObject bill : bills) {
            // 记录前一次交易的交易类型，交易流水号
            bill.set("prebatchseqid", bill.getString("batchseqid"));
            // These copies must happen before the overwrite below, or the previous values are
            // lost.
            bill.set("pretradetype", bill.getString("tradetype"));

            // 重新生成交易流水号、交易批次号
            if (StringUtils.isEmpty(bill.getString("batchseqid")) || StringUtils.isNotEmpty(op.replace("_", ""))) {
                // A new serial is set when the bill has no batch number or op keeps any character
                // once underscores are removed; for op "_" the result is "", so only bills lacking
                // a batch number are re-stamped.
                bill.set("batchseqid", serialNumber);
                // The primary key becomes the detail sequence id, which handleResultBody uses to
                // match response details back to bills.
                bill.set("detailseqid", bill.getPkValue());
            }
            bill.set("tradetypetime", new Date());
        }

        // The new transaction commits the stamped values independently of any surrounding
        // transaction.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Every bill in the batch gets the same rollback status and message.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info(" resultBody:" + resultBody);

        // 解析JSON
        DraftBillOpResponseBody draftBillOpResponseBody  = JSON.parseObject(resultBody, DraftBillOpResponseBody.class);
        List<DraftRecBillNoteDetail> detailList = draftBillOpResponseBody.getDetails();
        // If two details share a sequence id, the first one is kept.
        Map<String, DraftRecBillNoteDetail> DraftRecBillNoteDetailMap  = detailList
                    .stream()
                    .collect(Collectors.toMap(DraftRecBillNoteDetail::getDetailSeqID, Function.identity(), (k1, k2)->k1));
        // Lets each bill find its own result by id in constant time.
        Map<Long, NoteResult> noteResultMap = result.stream()
                .collect(Collectors.toMap(NoteResult::getBillId, Function.identity(), (k1, k2)->k1));

        for (DynamicObject bill : bills) {
            // A bill whose detailseqid has no matching detail gets a null opInfo passed to the
            // updater.
            DraftRecBillNoteDetail opInfo = DraftRecBillNoteDetailMap.get(bill.getString("detailseqid"));
            EleDraftBillUpdater.getInstance().operateUpdate(bill, opInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.WAIT_SYNC.getValue());
            // The stored trade type is op with underscores removed, e.g. "a_b" becomes "ab".
            bill.set("tradetype", op.replace("_", ""));
            logger.info("EleDraftBillOpServiceImpl handleResultBody save success tradetype = {},ebstatus = {}", bill.get("tradetype"), bill.get("ebstatus"));
            // A result is marked successful even when no detail matched the bill.
            noteResultMap.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.SUCCESS);
        }

        // Linked receivable bills are found through each bill's sourceid.
        List<Long> recBillIds = bills.stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        if (recBills.length > 0) {
            for (DynamicObject recBill : recBills) {
                recBill.set("tradetype", op.replace("_", ""));
                recBill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
            }
        }
        // Draft bills and receivable bills are saved together in one new transaction, so they
        // commit as a unit.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(recBills);
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new EleDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op,bills));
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
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/notePayable";
    }

    public Long getBankCateId() {
        // The bank category comes from the first bill's applicant account text only.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
