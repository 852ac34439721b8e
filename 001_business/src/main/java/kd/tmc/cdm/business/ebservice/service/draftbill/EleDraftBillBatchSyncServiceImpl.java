/*
 * Syncs a batch of electronic draft bills with the bank-enterprise interface and writes each
 * returned detail back onto the matching bill record. The constructor indexes the bills by id and
 * by billno plus detailseqid, and creates one NoteResult per bill id. handleResultBody parses the
 * response and matches each detail to a bill. It then updates and saves the bill, sets its
 * querydrafttype and runs receivable storage. On a successful sign-in, dealSameBillNo also moves
 * other same-number sign-deal and pay-deal records to their signed state. rollback and
 * handleEBException stamp every result, and getEBResult hands back a copy of the result values.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements IEBService, with results typed as a list of NoteResult, one entry per bill plus one
 * per unmatched returned detail.
 */
public class EleDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchSyncServiceImpl.class);

    private final List<DynamicObject> bills;
    /**
     * Results keyed by bill id. handleResultBody may add entries keyed by a returned detailSeqID
     * that matched no bill.
     */
    private final Map<Long, NoteResult> result;
    /**
     * Bills keyed by their id string, which is compared directly against a returned detailSeqID.
     * On duplicate ids the first bill is kept.
     */
    private final Map<String, DynamicObject> billMap;
    /**
     * Bills keyed by billno + "_" + detailseqid; billno "B1" with detailseqid "9" gives "B1_9". On
     * duplicate keys the first bill is kept.
     */
    private final Map<String, DynamicObject> billNoMap;

    public EleDraftBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
        this.result = new HashMap<>(bills.size());
        this.billMap = bills.stream().collect(Collectors.toMap(o -> o.getString("id"), Function.identity(), (k1, k2) -> k1));
        this.billNoMap = bills.stream().collect(Collectors.toMap(o -> o.getString("billno") + "_" + o.getString("detailseqid"), Function.identity(), (k1, k2) -> k1));
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            // Each bill starts with a NoteResult that has only its id set here; the status code is
            // set later by a handler.
            this.result.put(bill.getLong("id"), noteResult);
        }
    }

    @Override
    public boolean validate() {
        // Reads the company from the first bill only, so the list must be non-empty and the whole
        // batch is checked against that one company.
        return EleBillCommonHelper.isCorrectTimeToEB(new ArrayList<>(result.values()), bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Every result gets ROLLBACK and the same message; the exception argument is not used.
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Every result gets ERROR and the same message; resultBody and the exception are not used.
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do");
        //处理请求结果，返回需要更新的数据
        DraftBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<DraftBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // Each detailSeqID is parsed as a long record id. A non-numeric value throws and stops
        // handling of the whole response.
        Object[] elePkValues = detailList.stream().map(o -> Long.parseLong(o.getDetailSeqID())).toArray();
        // Loads cdm_electronic_rec_deal records by those ids, so a detail whose id is not in this
        // batch can still be matched to a stored record.
        DynamicObject[] updateBillDb = TmcDataServiceHelper.load(elePkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
        Map<String, DynamicObject> updateBillDbMap = Arrays.stream(updateBillDb).collect(Collectors.toMap(o -> o.getString("id"), Function.identity(), (k1, k2) -> k1));
        for (DraftBillSyncDetail syncInfo : detailList) {
            DynamicObject bill = getUpdateBill(syncInfo, updateBillDbMap);

            // An unmatched detail produces a new ERROR result keyed by its detailSeqID, and
            // processing moves on to the next detail.
            if (bill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(syncInfo.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据", "EleDraftBillQueryServiceImpl_1", "tmc-cdm-business"));
                result.put(Long.parseLong(syncInfo.getDetailSeqID()), noteResult);
                continue;
            }
            String batchSeqId = bill.getString("batchseqid");
            String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
            // This can be null when the bill was matched through the loaded records or the billno
            // key rather than a batch id, so every use below checks for null.
            NoteResult noteResult = result.get(Long.parseLong(syncInfo.getDetailSeqID()));
            // A response from a different batch leaves the bill untouched but still reports
            // SUCCESS for it.
            if (!batchSeqId.equals(resBatchSeqId)) {
                logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {},draftBillSyncResponseBody batchSeqId = {}",
                        batchSeqId, resBatchSeqId);
                if (noteResult != null) {
                    noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                }
                continue;
            }
            // A bill already at BANK_SUCCESS is skipped, so repeated responses do not store it
            // again. Its result is left unchanged.
            if (EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                //已处理过同步结果，不再重入库
                continue;
            }
            // 电票同步更新
            DynamicObject company = bill.getDynamicObject("company");
            EleDraftBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
            if (noteResult != null) {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }
            // Runs on the in-memory bill right after the sync update, so it sees the new tradetype
            // and ebstatus before this bill itself is saved.
            dealSameBillNo(bill);

            String ebStatus = bill.getString("ebstatus");
            String tradeType = bill.getString("tradetype");
            String noteStatus = bill.getString("notestatus");
            String cirStatus = bill.getString("cirstatus");
            String ticketStatus = bill.getString("ticketstatus");
            // The && pairs bind first, so querydrafttype is cleared when either (CS03 and TF0304)
            // holds or the ticket is PLEDGESIGNED. A successful sign-in in any other state becomes
            // HOLD.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
                if (StringUtils.equals(noteStatus, EleDraftNoteStatusEnum.CS03.getValue()) && StringUtils.equals(cirStatus, EleDraftCirStatusEnum.TF0304.getValue()) ||
                        StringUtils.equals(ticketStatus, EleDraftBillStatusEnum.PLEDGESIGNED.getValue())) {
                    bill.set("querydrafttype", "");
                } else {
                    bill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
            } else if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }
            String operationCode = bill.getString("operationcode");
            // Operation codes "02", "20" and "21" override whatever the branches above chose and
            // set ACCEPTNOTE.
            if ("02".equals(operationCode) || "20".equals(operationCode) || "21".equals(operationCode)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.ACCEPTNOTE.getValue());
            }
            // The save comes before the reject/cancel check, so rejected or cancelled bills still
            // keep their synced fields even though they skip storage.
            TmcDataServiceHelper.save(new DynamicObject[]{bill});
            //收票操作反写应收票据
            if (ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                logger.info("拒收/撤销操作的电票不入库应收票据,noteNo = {},oldnoteStatus = {},newnoteStatus = {},cirstatus = {},tradeType = {}",
                        bill.getString("billno"), bill.getString("ticketstatus"), bill.getString("notestatus"), bill.getString("cirstatus"), bill.getString("tradetype"));
                continue;
            }
            // Storage runs with transactions not supported, outside any surrounding transaction. A
            // failure marks the result ERROR, marks the handle for rollback and rethrows. The
            // remaining details are then not processed, but results already set remain.
            try (TXHandle handle = TX.notSupported()) {
                try {
                    logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {}", bill.getPkValue());
                    RecEleBillStorageService.storage(Collections.singletonList(bill.getLong("id")), company);
                } catch (Exception e) {
                    if (noteResult != null) {
                        noteResult.setBillId(bill.getLong("id"));
                        noteResult.setStatusCode(EBResultStatusCode.ERROR);
                        noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0", "tmc-cdm-business"));
                    }
                    logger.error("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {},error {}", bill.getPkValue(), e);
                    // 如果入库处理失败,事务标记为回滚
                    handle.markRollback();
                    throw new RuntimeException(e);
                }
            }
        }
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody done");
    }

    /**
     * Lookup order is batch bill by id, then the record loaded by detailSeqID, then the batch bill
     * keyed by billno and detailSeqID. It returns null when all three miss.
     */
    private DynamicObject getUpdateBill(DraftBillSyncDetail syncInfo, Map<String, DynamicObject> updateBillDbMap) {
        if (billMap.get(syncInfo.getDetailSeqID()) == null) {
            //按id未找到时，先取按detailSeqID从库中加载的数据，再按billno和detailseqid拼接匹配
            if (updateBillDbMap.get(syncInfo.getDetailSeqID()) != null) {
                return updateBillDbMap.get(syncInfo.getDetailSeqID());
            }
            if (billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID()) != null) {
                return billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID());
            }
            return null;
        }
        return billMap.get(syncInfo.getDetailSeqID());
    }


    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request is built from the same bills held by this service.
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(this.bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The bank log entry is generated from the whole batch of bills.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        // Returns a new list each call. Entries follow HashMap order, not the order of the input
        // bills.
        return new ArrayList<>(this.result.values());
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteReceivable";
    }

    public Long getBankCateId() {
        // Derives the bank category from the first bill's applicantacctext, so the list must be
        // non-empty.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }

    /**
     * Acts only when the bill is a sign-in with ebstatus BANK_SUCCESS. It then updates other
     * records with the same billno: endorsement sign-deal records and one pay-deal record.
     */
    private void dealSameBillNo(DynamicObject electBill) {
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"), tradeType, ebStatus);
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            // Selects other sign-deal records with the same billno whose company name equals the
            // previous holder name or whose conectno equals the holder account. They must also be
            // HOLD endorsements of receive type, with ebstatus not yet BANK_SUCCESS or BANK_FAIL.
            QFilter eleRecQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            eleRecQFilter.and("billno", "=", electBill.getString("billno"));
            // 签收人=前持票人
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")).or(new QFilter("conectno", "=", electBill.getString("holderaccno"))));
            eleRecQFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
            eleRecQFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            // With grdbag set, matches are CS03 notes in TF0301 or TF0302; otherwise they must
            // have ticketstatus RECITE.
            if (electBill.getBoolean("grdbag")) {
                eleRecQFilter.and(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue()));
                eleRecQFilter.and(new QFilter("cirstatus", "in", new String[]{EleDraftCirStatusEnum.TF0301.getValue(), EleDraftCirStatusEnum.TF0302.getValue()}));
            } else {
                eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()));
            }
            eleRecQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            eleRecQFilter.and(new QFilter("ebstatus", "not in", new String[]{EbStatus.BANK_SUCCESS.getName(), EbStatus.BANK_FAIL.getName()}));
            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
            if (electRecBills.size() > 0) {
                Object[] existEleRecIds = electRecBills.stream().map(o -> o.getLong("id")).toArray();
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecIds));
                // The query only returns ids, so the full records are loaded before being changed.
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(existEleRecIds, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                if (existElectRecBills.length == 0) {
                    return;
                }
                for (DynamicObject existElectBill : existElectRecBills) {
                    //同票号的背书待签收记录更新为已签收状态并入库
                    long existEleRecId = existElectBill.getLong("id");
                    if (existElectBill.getBoolean("grdbag")) {
                        // Compares only the part of subrange before the first "-". For "1-100"
                        // against "1-50" both starts are "1", so the record matches and takes
                        // "1-50" as its new subrange.
                        String billSubRangeStart = existElectBill.getString("subrange").substring(0, existElectBill.getString("subrange").indexOf("-"));
                        String recSubRangeStart = electBill.getString("subrange").substring(0, electBill.getString("subrange").indexOf("-"));
                        if (!billSubRangeStart.equals(recSubRangeStart)) {
                            // 子票区间起点不一致则跳过
                            continue;
                        }
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                        existElectBill.set("subrange", electBill.getString("subrange"));
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    // Copies the signed bill's ebstatus, which is BANK_SUCCESS on this path.
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                    // Splits the record via EleDraftHelper before it is saved and stored.
                    EleDraftHelper.splitBill(existElectBill);
                    SaveServiceHelper.save(new DynamicObject[]{existElectBill});
                    //收到电票后根据电票信息更新应收票据
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));
                    // Each record is stored on its own, but always with the company of the first
                    // loaded record rather than the record's own company.
                    List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectRecBills[0].getDynamicObject("company"));
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));
                }
            }
            // Looks for the payer side: pay-type records with the same billno whose company name
            // equals the previous holder name.
            QFilter elePayQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            // With grdbag set, the pay record must be CS02 in TF0302; otherwise ticketstatus must
            // be INVOICE.
            if (electBill.getBoolean("grdbag")) {
                elePayQFilter.and(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS02.getValue()));
                elePayQFilter.and(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0302.getValue()));
            } else {
                elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()));
            }
            elePayQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            // Acts only on exactly one match; zero or several matches leave pay records untouched.
            if (electPayBills.size() == 1) {
                // 反写对应应付票据
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if (existElectPayBills.length == 0) {
                    return;
                }
                // The pay record moves to CS03/TF0301 when grdbag is set, otherwise to
                // INVOICESIGNED, and takes the signed bill's ebstatus.
                for (DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                // Saved before PayEleBillStorageService is called for the same id.
                SaveServiceHelper.save(existElectPayBills);
                //根据电票信息更新应付票据
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s", existElectPayId));
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId));
                // Logs only the first storage result, or an empty string when none is returned.
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));
            }
        }
    }
}
