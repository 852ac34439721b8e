/*
 * Queries the bank interface for electronic draft bills page by page and reconciles each returned
 * bill with local records. getRequestBuilder builds the request from the shared
 * EleDraftBillQueryInfo and advances its page number. handleResultBody parses the JSON reply and
 * keys every returned bill the same way getLocalDraftBillMap keys stored bills, then splits them
 * into bills to create and bills to update. Pre-register queries go through the pay-bill creator
 * and updater and are saved directly; other queries are saved through the save operation on
 * cdm_electronic_sign_deal. When keepFlag ends as "1", hold queries then reassign the hold marker
 * to the current batch and may copy the batch into receiving storage, while resultList collects
 * the NoteResult entries returned by getEBResult.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * description:承兑查询服务
 */
public class EleDraftBillQueryServiceImpl implements IEBService<List<NoteResult>> {

    private static Log logger = LogFactory.getLog(EleDraftBillQueryServiceImpl.class);

    /**
     * Results handed back by getEBResult; each created or updated bill adds one SUCCESS entry,
     * while rollback, handleEBException and failed saves clear it and add a single ROLLBACK or
     * ERROR entry.
     */
    private List<NoteResult> resultList;

    /**
     * The creator and updater below are used for every query sub type except pre-register; the
     * pay-bill pair that follows is used only by saveOrUpdatePreRegisterResultBody.
     */
    private EleDraftBillCreator billCreator = EleDraftBillCreator.getInstance();

    private EleDraftBillUpdater billUpdater = EleDraftBillUpdater.getInstance();

    private EleDraftPayBillCreator payBillCreator = EleDraftPayBillCreator.getInstance();

    private EleDraftPayBillUpdater payBillUpdater = EleDraftPayBillUpdater.getInstance();

    /**
     * Query parameters and also mutable call state: getRequestBuilder advances its page number,
     * and the handlers write its keepFlag, which handleResultBody reads to decide whether to run
     * the hold-marker reset and storage step.
     */
    private EleDraftBillQueryInfo eleDraftBillQueryInfo;

    /**
     * Note statuses that handleResultBody drops when the query sub type is HOLD, so bills in these
     * states are neither created nor updated by a hold query.
     */
    private static final List<String> ELECT_PAYBILL_NOT_IN = Arrays.asList(EleDraftBillStatusEnum.REGISTED.getEbValueState(),
            EleDraftBillStatusEnum.ACCEPTANCE.getEbValueState(),EleDraftBillStatusEnum.ACCEPTANCESIGNED.getEbValueState());

    /**
     * The query info is kept by reference, so the page number and keepFlag changes made by this
     * class are visible to whoever supplied the object.
     */
    public EleDraftBillQueryServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        resultList = new ArrayList<>(10);
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Builds the query body from the query info; when both start and end dates are present the
        // date window is derived from them, otherwise the current date is used for both.
        DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
        body.setIsNewECDS(eleDraftBillQueryInfo.getIsNewECDS());
        body.setTranType(eleDraftBillQueryInfo.getStatus());
        // 票据类型(1.电票;)
        body.setDraftType(eleDraftBillQueryInfo.getDraftType());

        // The issue window ends on the start date and the due window begins on the end date; the
        // outer issue bound is the start date moved by getNextDay and then getLastYear, and the
        // outer due bound is the end date moved by getLastDay and then getNextYear.
        if (eleDraftBillQueryInfo.getStartDate() != null && eleDraftBillQueryInfo.getEndDate() != null){
            //本次交易日起始-1年
            String startIssueDate = DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(eleDraftBillQueryInfo.getStartDate(), 1), 1),"yyyyMMdd");
            body.setStartIssueDate(startIssueDate);
            //查询起始时间
            body.setEndIssueDate(DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(),"yyyyMMdd"));
            //查询结束时间
            body.setStartDueDate(DateUtils.formatString(eleDraftBillQueryInfo.getEndDate(),"yyyyMMdd"));
            //查询结束时间
            String endDueDate = DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(eleDraftBillQueryInfo.getEndDate(), 1), 1), "yyyyMMdd");
            body.setEndDueDate(endDueDate);
        }else {
            //本次交易日起始-1年
            String startIssueDate = DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(new Date(), 1), 1),"yyyyMMdd");
            body.setStartIssueDate(startIssueDate);
            //查询起始时间
            body.setEndIssueDate(DateUtils.formatString(new Date(),"yyyyMMdd"));
            //查询结束时间
            body.setStartDueDate(DateUtils.formatString(new Date(),"yyyyMMdd"));
            //查询结束时间
            String endDueDate = DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(new Date(), 1), 1), "yyyyMMdd");
            body.setEndDueDate(endDueDate);
        }
        // The page number just requested is sent and the stored one is then incremented, so the
        // next call to this method asks for the following page; building a request twice without
        // sending it skips a page.
        body.setPageNum(String.valueOf(eleDraftBillQueryInfo.getPageNum()));
        eleDraftBillQueryInfo.setPageNum(eleDraftBillQueryInfo.getPageNum() + 1);
        // The builder receives the same info object, so it sees the incremented page number rather
        // than the one placed in the body.
        return new EleDraftBillQueryRequestBuilder(body, eleDraftBillQueryInfo);
    }

    /**
     * Entity under which local draft bills are loaded and updated throughout this class.
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Finds the bank account whose number equals the query account and uses the company of the
        // first row; index 0 is read without a check, so at least one matching account has to
        // exist.
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("number", "=", eleDraftBillQueryInfo.getAcct())});
        return BankLogInfoElcFactory.generateBankLogInfo("", accountBank[0].getDynamicObject("company").getLong("id"), null);
    }

    /**
     * Returns the live list rather than a copy, so later handler calls change what a caller
     * already holds.
     */
    @Override
    public List<NoteResult> getEBResult() {
        return resultList;
    }

    @Override
    public boolean validate() {
        // A placeholder result is added because isCorrectTimeToEB receives the list; when the time
        // is allowed the list is emptied again so only later outcomes remain.
        NoteResult result = new NoteResult();
        resultList.add(result);
        boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(resultList,
                eleDraftBillQueryInfo.getObj().getDynamicObject("company").getLong("id"));
        // Outside the allowed time the placeholder stays as the returned result and keepFlag is
        // set to "1", the same value the rollback and error handlers set.
        if (isCorrectTime) {
            resultList.clear();
            return Boolean.TRUE;
        } else {
            // 非电票的服务时间，不执行
            eleDraftBillQueryInfo.setKeepFlag("1");
            return Boolean.FALSE;
        }
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Discards any results gathered so far and leaves one ROLLBACK entry with errMsg; the
        // exception argument is not recorded.
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Mirrors rollback with an ERROR status; resultBody and the exception are not used, only
        // errMsg is kept.
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Parsing, matching and both saves happen inside one new transaction, so a failed save can
        // mark the whole batch for rollback.
        logger.info("EleDraftBillQueryServiceImpl handleResultBody resultBody.length is :" + resultBody.length());
        try (TXHandle tx = TX.requiresNew()) {
            DraftBillQueryResponseBody draftBillQueryResponseBody = JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
						// HOLD and PREREGISTER queries take keepFlag from the bank reply and any
						// other sub type forces "1"; the final block of this method runs only for
						// "1", though pre-register replies return before reaching it.
						if (EleDraftExistCatEnum.HOLD.getValue()
								.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
							eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
						} else if (EleDraftExistCatEnum.PREREGISTER.getValue()
								.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
							eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
						} else {
                      eleDraftBillQueryInfo.setKeepFlag("1");
                            }
            List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();
            // Note numbers from the reply, with duplicates collapsed, select all candidate local
            // bills in a single query.
            Set<String> draftBillNoSet = draftInfoList.stream()
                    .map(DraftBillInfo::getNoteNo)
                    .collect(Collectors.toSet());
            Map<String, DynamicObject> localDraftBillMap = getLocalDraftBillMap(draftBillNoSet);
            // Replies with no local match, and replies whose match is rejected below, are created;
            // the rest are updated by local id.
            List<DraftBillInfo> addNewInfoList = new ArrayList<>(10);
            List<Tuple<DraftBillInfo, Object>> updateInfoList = new ArrayList<>(10);
            for (DraftBillInfo draftBillInfo : draftInfoList) {
                // 当返回报文为付款人承兑汇票且为在手票据查询，则过滤
								if (ELECT_PAYBILL_NOT_IN.contains(draftBillInfo.getNoteStatus())
										&& EleDraftExistCatEnum.HOLD.getValue()
												.equals(eleDraftBillQueryInfo.getBizSubType())) {
									logger.info("EleDraftBillQueryServiceImpl handleResultBody is paybill and noteNo {},noteStatus {}",
											draftBillInfo.getNoteNo(), draftBillInfo.getNoteStatus());
									continue;
								}
                // The key mirrors the billno_conectno_rptype_subrange key of getLocalDraftBillMap,
                // so a hit means the same note, account, side and sub range.
                String key = getUniqueKey(draftBillInfo);
                DynamicObject localBill = localDraftBillMap.get(key);
								logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},noteStatus {},key {},localBill is {}",
										draftBillInfo.getNoteNo(), draftBillInfo.getNoteStatus(), key,
										localBill == null ? "null" : "not null");
								// Outside pre-register queries an existing match is checked
								// against endorsement data; a reply flagged Y for note sides error
								// is skipped entirely, neither created nor updated.
								if (localBill != null && !EleDraftExistCatEnum.PREREGISTER.getValue()
										.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    //单据中明细比对是否一致
										if ("Y".equals(draftBillInfo.getIsNoteSidesError())) {
											logger.info("EleDraftBillQueryServiceImpl handleResultBody draftBillInfo isNoteSidesError is Y noteNo {}",
													draftBillInfo.getNoteNo());
											continue;
                    } else if (!localBill.getBoolean("isnotesideserror")) {
                        int localSize = localBill.getDynamicObjectCollection("entryentity").size();
                        // A reply without an endorsement list counts as zero rows.
                        int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
												if (remoteSize == localSize + 1) {
													// Sides are ordered by resv1 read as an integer,
													// with empty treated as 0, so index 0 holds the
													// lowest sequence; the list has at least one element
													// here because remoteSize equals localSize + 1.
													List<ReciteInfo> sideInfos = draftBillInfo.getNoteSidesInfo()
															.stream().sorted(Comparator.comparing(o -> Integer
																	.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1())))
															.collect(Collectors.toList());
                            String acctName = localBill.getDynamicObject("draftaccount").getString("acctname");
                            String opponentName = sideInfos.get(0).getOpponentName();
                            //如果是因为没有背书人公司而添加的空行，不需要与申请人进行比较
                            if(!acctName.equals(opponentName)){
                                localBill = null;
                            }
                        }
                        else if (localSize != remoteSize) {
                            localBill = null;
                        }
												logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is not Y noteNo {},compare noteSidesInfo localSize {},remoteSize {}",
														draftBillInfo.getNoteNo(), localSize, remoteSize);
                    } else {
												// A locally flagged bill keeps its match and is
												// updated without comparing endorsements.
												logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is Y noteNo {}",
														draftBillInfo.getNoteNo());
                    }
                }
                //如果是查询收票并且tradeType == '票据签收'，不将签收成功的数据写入查询结构，使签收状态能正确改变
								if (localBill != null
										&& ElcDraftBillOpEnum.NOTESIGNIN.getValue()
												.equals(localBill.getString("tradetype"))
										&& EbStatus.BANK_SUCCESS.getName()
												.equals(localBill.getString("ebstatus"))
										&& EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(
												eleDraftBillQueryInfo.getBizSubType())) {
                    // Clearing the match sends the reply into addNewInfoList, so the bill whose
                    // sign-in already succeeded at the bank is left unchanged.
                    localBill = null;
									logger.info(
											"EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS",
											draftBillInfo.getNoteNo());
								}
								logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},compared noteSidesInfo localBill is {}",
										draftBillInfo.getNoteNo(), localBill == null ? "null" : "not null");
                // Only the local id is carried forward; the bill is reloaded later under the
                // matching deal entity type before it is updated.
                if (localBill == null) {
                    addNewInfoList.add(draftBillInfo);
                } else {
                    updateInfoList.add(Tuple.create(draftBillInfo, localBill.get("id")));
                }
            }
            // Pre-register replies are stored by the pay-bill path and the method returns here, so
            // neither the saves below nor the keepFlag step run for them; an exception marks this
            // transaction for rollback and is logged, not rethrown.
            if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                try {
                    saveOrUpdatePreRegisterResultBody(addNewInfoList, updateInfoList);
                    return;
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody has Exception:", e);
                    return;
                }
            }
            logger.info("EleDraftBillQueryServiceImpl handleResultBody bizSubType:" + eleDraftBillQueryInfo.getBizSubType());
            // 存在接收dto中tranType未被赋值的情况，若定时任务不执行，则不入新增库
            if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
                // With a null status nothing is created even if the reply had unmatched notes; ids
                // are read from the created objects before they are saved.
                List<DynamicObject> addNewDraftBillList = billCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(),
                            eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
								logger.info("start to add data");
								for (DynamicObject draftBill : addNewDraftBillList) {
                    long billId = draftBill.getLong("id");
                    //承兑查询：保留标记字段也需要保存
                    draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
										// For reply queries the query status is written into both
										// the operation code and the transaction type of each new
										// bill.
										if (EleDraftExistCatEnum.REPLY.getValue()
												.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                            draftBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                            draftBill.set("trantype", eleDraftBillQueryInfo.getStatus());
                        }
                        // Success entries are added before the save runs; if the save throws they
                        // are cleared and replaced by one error entry.
                        NoteResult result = new NoteResult();
                        result.setBillId(billId);
                        result.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(result);
                }
                try {
										// All new bills are saved in one call to the save
										// operation on cdm_electronic_sign_deal, with ishasright
										// passed as true.
										OperateOption option = OperateOption.create();
										option.setVariableValue("ishasright", "true");
										TmcOperateServiceHelper.execOperate("save",
												"cdm_electronic_sign_deal",
												addNewDraftBillList.toArray(new DynamicObject[0]), option);
								} catch (Exception e) {
										// Marking the transaction for rollback does not stop the
										// method: the update branch below still runs and appends
										// its own results after the error entry.
										tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody save has Exception:", e);
                    NoteResult result = new NoteResult();
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
										result.setErrMsg(ResManager
												.loadKDString("待签收票据或在手票据更新入库失败。",
														"EleDraftBillQueryServiceImpl_2", "tmc-cdm-business",
														new Object[0]));
                    resultList.clear();
                    resultList.add(result);
                }
            }
            if (updateInfoList.size() > 0) {
                // The error entry is created up front and is only filled in and used if the save
                // throws.
                NoteResult result = new NoteResult();
								List<DynamicObject> updateList = new ArrayList<>(10);
								// Matched ids are de-duplicated and reloaded as full
								// cdm_electronic_sign_deal objects; if a primary key appears
								// twice, the first loaded object is kept.
								DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(
										updateInfoList.stream().map(o -> o.item2).distinct().toArray(),
										EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
								logger.info("start to update data");
								for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                    DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
										// queryUpdate copies the reply into the loaded bill, and
										// the result id is read from that same bill afterwards.
										billUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1,
												eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                    long billId = needUpdateBill.getLong("id");
                    //承兑查询：保留标记字段也需要更新
                    needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
										if (EleDraftExistCatEnum.REPLY.getValue()
												.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                            needUpdateBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                            needUpdateBill.set("trantype", eleDraftBillQueryInfo.getStatus());
                        }
                        updateList.add(needUpdateBill);
                    NoteResult updateResult = new NoteResult();
                    updateResult.setBillId(billId);
                    updateResult.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(updateResult);
                }
                try {
										OperateOption option = OperateOption.create();
										option.setVariableValue("ishasright", "true");
										TmcOperateServiceHelper.execOperate("save",
												"cdm_electronic_sign_deal", updateList.toArray(new DynamicObject[0]),
												option);
								} catch (Exception e) {
										tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody update has Exception:", e);
                    resultList.clear();
                    resultList.add(result);
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
										result.setErrMsg(ResManager
												.loadKDString("待签收票据或在手票据更新入库失败。",
														"EleDraftBillQueryServiceImpl_2", "tmc-cdm-business",
														new Object[0]));
                }
            }
        }
			// Runs after the first transaction has closed, in a second new transaction, so
			// hold-marker changes are handled apart from the bill saves; a failure there is logged
			// and rolled back without touching resultList.
			if ("1".equals(eleDraftBillQueryInfo.getKeepFlag())) {
				try (TXHandle tx = TX.requiresNew()) {
					try {
						// 将批号 keepFlag 标识重置
						updateRemainDataWhenQueryHold(eleDraftBillQueryInfo.getQueryBatchSeq(),
								eleDraftBillQueryInfo.getDraftType(), eleDraftBillQueryInfo.getIsNewECDS());
                    // Storage runs only after the marker reset succeeds, because an exception from
                    // the reset skips straight to the catch.
                    storageQueryHoldBill(eleDraftBillQueryInfo.getQueryBatchSeq());
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody keepFlag = 1 update or storage Exception:", e);
                }
            }
        }
    }

    /**
     * 处理预出票表单数据
     *
     * @param addNewInfoList  新增数据
     * @param updateInfoList 修改数据
     */
    private void saveOrUpdatePreRegisterResultBody(List<DraftBillInfo> addNewInfoList, List<Tuple<DraftBillInfo, Object>> updateInfoList) {
        // Pre-register counterpart of the main save path: it uses the pay-bill creator and updater
        // and a direct TmcDataServiceHelper.save instead of the save operation, and it writes no
        // operation code or transaction type.
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody start.");
        // 存在接收dto中tranType未被赋值的情况，若定时任务不执行，则不入新增库
        if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
                    //paybill
									List<DynamicObject> addNewDraftBillList = payBillCreator.createDraftBill(
											addNewInfoList, eleDraftBillQueryInfo.getAcct(),
											eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
                            logger.info("start to add data");
                for (DynamicObject draftBill : addNewDraftBillList) {
                    long billId = draftBill.getLong("id");
                    //承兑查询：保留标记字段也需要保存
                    draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                    NoteResult result = new NoteResult();
                    result.setBillId(billId);
                    result.setStatusCode(EBResultStatusCode.SUCCESS);
                    resultList.add(result);
                }
                try {
                    TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[0]));
								} catch (Exception e) {
                    // An insert failure records one error entry and rethrows, so the caller marks
                    // the transaction for rollback and the update block below is not reached.
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody save has Exception:", e);
                    NoteResult result = new NoteResult();
                    resultList.clear();
                    resultList.add(result);
                    result.setBillId(0L);
										result.setStatusCode(EBResultStatusCode.ERROR);
										result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。",
												"EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                    throw e;
                }
            }
            // Unlike an insert failure, an update save failure only records the error entry and is
            // not rethrown, so the caller does not mark the transaction for rollback.
            if(updateInfoList.size() > 0){
                NoteResult result = new NoteResult();
								List<DynamicObject> updateList = new ArrayList<>(10);
								// Matched ids are reloaded under cdm_electronic_pay_deal, and
								// duplicate primary keys keep the first loaded object.
								DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(
										updateInfoList.stream().map(o -> o.item2).distinct().toArray(),
										EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
                logger.info("start to update data");
                for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                    DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
										payBillUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1,
                                    eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                    long billId = needUpdateBill.getLong("id");
										// 承兑查询：保留标记字段也需要更新
                    needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                    updateList.add(needUpdateBill);
                    NoteResult updateResult = new NoteResult();
                    updateResult.setBillId(billId);
                    updateResult.setStatusCode(EBResultStatusCode.SUCCESS);
                    resultList.add(updateResult);
                }
                try {
                    TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[0]));
								} catch (Exception e) {
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody update has Exception:", e);
                    resultList.clear();
                    resultList.add(result);
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
										result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。",
												"EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                }
            }
            logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody end.");
    }

    /**
     * 承兑查询保留标记逻辑修改, 保持同一时间，仅一张保留标记为是的单据，全量修改为否
     *
     * @param queryBatchSeq 查询批次流水号
     * @param draftType  票据类型
     */
    private void updateRemainDataWhenQueryHold(String queryBatchSeq, String draftType, String isNewECDS) {
				// Only HOLD queries are handled; in its own new transaction it makes the current
				// batch the only set of bills carrying the HOLD marker, finding batch bills by
				// querybatchseq and interface type.
				if (EleDraftExistCatEnum.HOLD.getValue()
						.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try (TXHandle tx = TX.requiresNew()) {
                    //将当前批次所有数据(保留标记已重置)修改为否，（调接口后返回报文）
                    QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                    // 查询类型（1.电票）
										queryBatchSeqFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                    DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                            "id,conectno,ticketstatus,querydrafttype,modifytime,modifier",
                            new QFilter[]{queryBatchSeqFilter});
                    // With no bill stamped with this batch sequence, every HOLD bill of this
                    // account, draft type and interface type is demoted to HISTORYHOLD.
                    if (EmptyUtil.isEmpty(batchHoldDraftBills)) {
                        //重置保留标记逻辑修改，当有一批数据查询结果时，所有数据都必须修改，以附合保留标记的唯一性
                        QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
                        //承兑查询
                        noHoldBillFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                        // 票据类型(1.电票;2.纸票)
                        noHoldBillFilter.and(new QFilter("drafttype", "=", draftType));
                        // 查询类型（1.电票）
                        noHoldBillFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                        // 将当前历史标记为'保留'的数据状态修改为否，以满足保留标记的唯一性
                        DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                        "id,conectno,ticketstatus,querydrafttype,modifytime,modifier",
                                new QFilter[]{noHoldBillFilter});
                        if (noHoldBills.length > 0) {
                            for (DynamicObject noHoldBill : noHoldBills) {
                                // Each demoted bill is stamped with the current time and the
                                // current user as modifier.
                                noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                noHoldBill.set("modifytime", new Date());
                                noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
                            }
                            TmcDataServiceHelper.save(noHoldBills);
														logger.info(
																"updateRemainDataWhenQueryHold update hold bill to historyhold bill");
												} else {
													logger.info("updateRemainDataWhenQueryHold has not hold bill");
                        }
                    } else {
                        // Otherwise the batch bills are marked HOLD and saved first, and then
                        // grouped by conectno.
                        for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                            batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                            batchHoldDraftBill.set("modifytime", new Date());
                            batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        try {
                            TmcDataServiceHelper.save(batchHoldDraftBills);
														} catch (Exception e) {
                                logger.error("update batchHoldDraftBill data has Exception:", e);
                                // A save failure marks this inner transaction for rollback and
                                // rethrows, which makes the caller skip storageQueryHoldBill.
                                tx.markRollback();
                                throw e;
                            }

                        //更新同连号下的其他数据数据
                        logger.info("is start to update remain data");
												// 关联号，id
                        Map<String, Set<Long>> mapOfData = new HashMap<>();
                        for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                            String connectNo = batchHoldDraftBill.getString("conectno");
                            long billId = batchHoldDraftBill.getLong("id");
														if (mapOfData.containsKey(connectNo)) {
															mapOfData.get(connectNo).add(billId);
														} else {
															Set<Long> idSet = new HashSet<>();
                                idSet.add(billId);
                                mapOfData.put(connectNo, idSet);
                            }
                        }
                        for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
                            String connectNo = entry.getKey();
                            Set<Long> idSet = entry.getValue();
                            //更新同一关联号的数据
                            QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=", connectNo);
                            //票据类型
                            holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=", draftType));
                            holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                            // Other HOLD bills with the same conectno, draft type and interface
                            // type are demoted, but this batch's own ids are excluded. Example:
                            // bills 1 and 2 are HOLD under conectno A and the batch holds bill 3
                            // under A, so bill 3 stays HOLD and bills 1 and 2 become HISTORYHOLD.
                            holdDraftBillUpdateFilter.and(new QFilter("id", "not in", idSet));
                            // 查询类型（1.电票）
                            holdDraftBillUpdateFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                            DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill",
                                    "id,conectno,ticketstatus,querydrafttype,modifytime,modifier",
                                    new QFilter[]{holdDraftBillUpdateFilter});
                            if (EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)) {
                                for (DynamicObject dynamicObject : holdDraftBillUpdateBills) {
                                    dynamicObject.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                    dynamicObject.set("modifytime", new Date());
                                    dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                                }
                                try {
                                    TmcDataServiceHelper.save(holdDraftBillUpdateBills);
                                } catch (Exception e) {
                                    logger.error("update remain data has Exception:", e);
                                    tx.markRollback();
                                    throw e;
                                }
                            }
                        }
                        logger.info("update remain end");
                    }
            }
        }
    }

    /**
     *  将保留的票据数据放入收票信息库
     *
     * @param queryBatchSeq 查询批次流水号
     */
    private void storageQueryHoldBill(String queryBatchSeq) {
				// Only HOLD queries are handled; it loads every bill of this batch, groups the
				// bills by company, and passes each company's bill ids to
				// RecEleBillStorageService.storage when that company's cdm parameter
				// storagerecbill is true.
				if (EleDraftExistCatEnum.HOLD.getValue()
						.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                    "id,company",
                    new QFilter[]{queryBatchSeqFilter});
                Map<DynamicObject, List<DynamicObject>> companyGroupMap = Arrays.stream(batchHoldDraftBills)
                    .collect(Collectors.groupingBy(o -> o.getDynamicObject("company")));
                for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
                    List<Long> electBillIds = dynamicObjectListEntry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    // 按组织的应用参数决定是否放入收票信息库
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The parameter is read per company id, so companies within one batch can be
                    // treated differently.
                    boolean isStorageRecBill = (Boolean) TmcParameterHelper.getAppParameter(appId, dynamicObjectListEntry.getKey().getLong("id"), "storagerecbill");
										if (isStorageRecBill) {
											RecEleBillStorageService.storage(electBillIds, dynamicObjectListEntry.getKey());
										}
								}
						} catch (Exception e) {
							// Failures are logged and rethrown, so the caller's catch marks its
							// transaction for rollback.
							logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:", e);
							throw e;
						}
        }
    }
    /**
     * @param draftBillNoSet 查询结果中的所有票据号
     * @return 本地表单key:票据号+"_"+连接号+"_"+收付票类型+"_"+子区间
     */
		private Map<String, DynamicObject> getLocalDraftBillMap(Set<String> draftBillNoSet) {
        // Loads candidate local bills for the reply's note numbers, limited to the query account
        // and to the side and query category that fit the sub type.
        QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
        QFilter rpTypeFilter;
        QFilter queryDraftTypeFilter;
        // Pre-register looks at pay bills of its own category, reply looks at receive bills of
        // REPLY, and any other sub type looks at receive bills of REPLY or HOLD, so a hold query
        // can match a bill first stored by a reply query.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
                queryDraftTypeFilter = new QFilter("querydrafttype", "=", eleDraftBillQueryInfo.getBizSubType());
						} else if (EleDraftExistCatEnum.REPLY.getValue()
								.equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
						queryDraftTypeFilter = new QFilter("querydrafttype", "=",
								EleDraftExistCatEnum.REPLY.getValue());
        } else {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
						queryDraftTypeFilter = new QFilter("querydrafttype", "in", new String[] {
								EleDraftExistCatEnum.REPLY.getValue(), EleDraftExistCatEnum.HOLD.getValue() });
				}
        //关联号只查询当前探戈账号下的单据（关联号在一关联号下不唯一）
        QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
        DynamicObject[] draftBillList = BusinessDataServiceHelper.load("cdm_electronicbill",
            "id,rptype,billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno," +
                "createtime,entryentity,subrange,isnotesideserror,tradetype,ebstatus," +
                "preholdername,company,entryentity,draftaccount,isautosignin",
						new QFilter[] { numberFilter, rpTypeFilter, connectNoFilter, queryDraftTypeFilter });
				// Sorting by createtime ascending and keeping the second value on a key clash
				// leaves the newest bill for each key. Example: two bills sharing a key, one
				// created earlier and one later, map to the later one.
				return Arrays.stream(draftBillList)
						.sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createtime")))
						.collect(Collectors.toMap(o -> o.getString("billno")
								+ "_" + o.getString("conectno") + "_" + o.getString("rptype") + "_" + o.getString("subrange")
								, o -> o, (a, b) -> b));
			}

    /**
     * Builds the key compared against getLocalDraftBillMap; the literal paybill and receivebill
     * segments must equal the rptype values stored on local bills for any match to be found.
     */
    private String getUniqueKey(DraftBillInfo draftBillInfo) {
        if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType()))
        {
            String prefixPayBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_paybill_";
            // True when the reply has no sub range but carries both a start number and an end
            // number.
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            //如果不是新版接口，且以金额＋1为子区间值
										if (StringUtils.isEmpty(draftBillInfo.getSubRange())
												&& StringUtils.isEmpty(draftBillInfo.getStartNo())
												&& StringUtils.isEmpty(draftBillInfo.getEndNo())
												&& StringUtils.isNotEmpty(draftBillInfo.getAmount())
												&& !"0".equals(draftBillInfo.getGrdBag())
												&& "0".equals(draftBillInfo.getIsNewECDS())) {
                // Old-interface replies with no range fields but an amount and a grdBag other than
                // "0" use "1-" plus the amount times 100 without trailing zeros. Example: amount
                // 1500.00 gives 150000.00, which is stripped and printed as 150000, so the suffix
                // is 1-150000.
                return prefixPayBillKey + String.join("-", "1", String.valueOf(new BigDecimal(draftBillInfo.getAmount()).multiply(
                    new BigDecimal("100")).stripTrailingZeros().toPlainString()));
						} else if (isSubRangeEmpty) {
                //如果是新版接口，快录中 子区间号的值是通过 “,”拼接前后区间号
                return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(String.join(",",draftBillInfo.getStartNo(),draftBillInfo.getEndNo()));
            }
            // Otherwise the reply's own sub range is normalized by tranSubRangeStyle; unlike
            // receive keys, an empty normalized value is used as it is.
            return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
        }
        // Receive keys follow the same range rules without the amount case, and an empty
        // normalized range becomes "0".
        String prefixRecBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_receivebill_";
        boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
								if (isSubRangeEmpty) {
            String subRange = EleDraftHelper.tranSubRangeStyle(String.join(",",draftBillInfo.getStartNo(),draftBillInfo.getEndNo()));
            return prefixRecBillKey + (StringUtils.isEmpty(subRange) ? "0" : subRange);
        } else {
            String subRange = EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
            return prefixRecBillKey + (StringUtils.isEmpty(subRange) ? "0" : subRange);
        }
    }

    @Override
    public String getServiceUrl() {
        // Relative path of the bank endpoint that this query service calls.
        return "/kapi/app/note/queryNoteDetail";
    }

    /**
     * Bank category id derived from the object held by the query info.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
    }
}
