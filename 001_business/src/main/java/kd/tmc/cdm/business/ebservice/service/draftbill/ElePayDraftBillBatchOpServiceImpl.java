/*
 * Submits one batch of drawer-side draft operations to the bank and records the bank's acceptance
 * for each bill. beforeRequest gives the whole batch a new batch sequence number, keeps the
 * previous one and the previous trade type, and saves the bills. handleResultBody matches each
 * response detail to its bill by detail sequence id, updates the bill and saves again. The result
 * list holds one NoteResult per bill, and the failure callbacks overwrite it for the whole batch.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.ElePayDraftBillOpRequestBuilder;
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
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 出票方电票操作（出票登记、提示承兑、提示收票、撤回、撤票）：重新生成交易批次号后提交银行，按银行受理结果更新电票，
 * 电票待同步操作结果；银行拒绝受理的电票返回失败及银行的原因
 */
public class ElePayDraftBillBatchOpServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(ElePayDraftBillBatchOpServiceImpl.class);

    private final List<DynamicObject> bills;
    private final String op;
    /**
     * The constructor fills this list with one entry per bill, in bill order and carrying the bill
     * id; later steps change only status and message.
     */
    private final List<NoteResult> result;

    public ElePayDraftBillBatchOpServiceImpl(String op, List<DynamicObject> bills) {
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
        // The first bill's company stands for the whole batch; if that bill has no company, this
        // line throws.
        return EleBillCommonHelper.isCorrectTimeToEB(result, bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {
        // All bills share one serial number, so the whole list goes to the bank as one batch.
        String serialNumber = kd.tmc.fbp.service.ebservice.utils.BeServiceHelper.generateSerialNumber();
        for (DynamicObject bill : bills) {
            // 记录前一次交易的交易类型和批次号，重新生成交易批次号和明细流水号
            bill.set("prebatchseqid", bill.getString("batchseqid"));
            // The previous batch id and trade type are copied before being overwritten, so the
            // prior trade stays recorded on the bill.
            bill.set("pretradetype", bill.getString("tradetype"));
            bill.set("batchseqid", serialNumber);
            // The detail sequence id is the bill's primary key; handleResultBody uses it to find
            // each bill's detail in the bank response.
            bill.set("detailseqid", bill.getPkValue());
            bill.set("tradetypetime", new Date());
        }
        // The bills are saved in a separate new transaction, so the new ids are committed
        // independently of the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            // A rollback marks every bill in the batch with the same message.
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            // Any bank error marks the whole batch as failed with one message.
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("ElePayDraftBillBatchOpServiceImpl resultBody:" + resultBody);
        JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
        // A missing details array gives an empty list, so every bill is marked as not answered by
        // the bank.
        List<DraftPayBillNoteDetail> detailList = details == null ? new ArrayList<>() : details.toJavaList(DraftPayBillNoteDetail.class);
        Map<String, DraftPayBillNoteDetail> detailMap = detailList.stream()
                .collect(Collectors.toMap(DraftPayBillNoteDetail::getDetailSeqID, Function.identity(), (k1, k2) -> k1));
        Map<Long, NoteResult> noteResultMap = result.stream()
                .collect(Collectors.toMap(NoteResult::getBillId, Function.identity(), (k1, k2) -> k1));
        for (DynamicObject bill : bills) {
            DraftPayBillNoteDetail opInfo = detailMap.get(bill.getString("detailseqid"));
            NoteResult noteResult = noteResultMap.get(bill.getLong("id"));
            // A bill without a matching detail is marked as an error and not updated, but it is
            // still saved below with its new batch ids.
            if (opInfo == null) {
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg("银行未返回电票" + bill.getString("detailseqid") + "的受理结果");
                continue;
            }
            EleDraftPayBillUpdater.getInstance().operateUpdate(bill, opInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.WAIT_SYNC.getValue());
            // The stored trade type is the operation code with its underscores removed; for
            // example, "a_b" becomes "ab".
            bill.set("tradetype", op.replace("_", ""));
            // A bank rejection still goes through the update and is set to wait for sync; only the
            // returned status differs, and it carries the bank's message.
            if (EbStatus.BANK_FAIL.getName().equals(opInfo.getEbStatus())) {
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(opInfo.getBankMsg());
            } else {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }
        }
        // All bills are saved in one new transaction, whether or not they matched a detail.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new ElePayDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op, bills));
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
        return "/kapi/app/note/notePayableOperate";
    }

    /**
     * The bank category is looked up from the first bill's direct-connect account.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
