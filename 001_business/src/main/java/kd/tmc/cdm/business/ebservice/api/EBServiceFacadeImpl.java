/*
 * Runs electronic draft bill work through bank services: syncing receivable and payable bills,
 * bill operations, per-account bill queries, discount calculation and draft allocation for a
 * payment bill. Most public methods follow one path. They lock each id and turn every refused id
 * into an ERROR NoteResult that carries the bill or account number. They then load the locked
 * records, group them, and pass each group to a service from EBServiceFactory, which a fresh
 * executor runs. Results from all groups follow the lock errors, and the finally block releases
 * only the locks that call obtained.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.business.service.allocation.EBDraftAllocarionService;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * All fields are static constants, so instances hold no state; what calls share is the mutex
 * locks, keyed by entity name and one of the operation constants below.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade{

	/**
	 * Mutex operation key for draft bill locks taken while allocating a payment bill; the release
	 * must use the same key.
	 */
	private static final String OP_DODRAFTALLOCATIONSERVICE = "doDraftAllocationService";

	/**
	 * Mutex operation key for every electronic bill lock; sync, bill operations and queries by id
	 * all use it, so a bill locked by one of these calls is refused by the others until released.
	 */
	private static final String ELE_DRAFT_BILL_OP_SYNC = "eleDraftBillOpSync";

	/**
	 * Mutex operation key for the bank account locks taken in queryDraftBill.
	 */
	private static final String QUERY_ELE_DRAFT_BILL = "queryEleDraftBill";

	private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * 电票数据同步
     */
    @Override
    public List<NoteResult> draftBillSync(List<Long> draftIdList) {
        // Lock errors are added to this list first, so refused ids appear before any service
        // results.
        List<NoteResult> resultList = new ArrayList<>();
        // 加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            // When no bill could be locked the list holds only lock errors; the finally block
            // still runs and releases an empty list.
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            // Each group holds bills sharing batch sequence, applicant account, trade type and
            // draft type, and each group becomes one service call, so the number of calls equals
            // the number of distinct key combinations, not of bills.
            Map<Object, List<DynamicObject>> objMap = syncGroupingByFields(lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftBillSync objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
            	IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                IEBService<List<NoteResult>> service = EBServiceFactory.getQueryEleService(groupDynamicObject.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
            logger.info("EBServiceFacadeImpl.draftBillSync executor.execute done");
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillSync exception：", ex);
            // The exception is logged and rethrown unchanged; results from earlier groups are not
            // returned, but the finally block still releases the locks.
            throw ex;
        } finally {
            // 批量释放
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }

    /**
     * 付款电票数据同步
     */
    @Override
    public List<NoteResult> draftPayBillSync(List<Long> draftIdList) {
        logger.info("draftPayBillSync ====  startTime : {}", System.currentTimeMillis());
        List<NoteResult> resultList = new ArrayList<>();
        // 加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            Map<Object, List<DynamicObject>> objMap = syncGroupingByFields(lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftPayBillSync objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                // Locking and grouping match draftBillSync; only the service differs, built for
                // payable bills.
                IEBService<List<NoteResult>> service = EBServiceFactory.getPayQueryEleService(groupDynamicObject.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", ex);
            throw ex;
        } finally {
            // 批量释放
            batchReleaseRequest(lockSuccessIds);
        }
        logger.info("draftPayBillSync ====  endTime : {}", System.currentTimeMillis());
        return resultList;
    }

    /**
     * 查询电票
     */
    @Override
    public List<NoteResult> queryDraftBill(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList, Date startDate, Date endDate, String querySignal) {
        // Builds the log text by calling toString on draftTypeList, interfaceTypeMap and
        // accountIdList, so all three must be non-null.
        logger.info("EBServiceFacadeImpl.queryDraftBill param = {}", draftTypeList.toString() + "_" + interfaceTypeMap.toString() + "_" + accountIdList.toString());
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // 加锁
        Map<String, Boolean> request = batchBankAccountLock(accountIdList);
        // Locks here are per bank account, not per bill; locked keys stay as strings for the
        // release in finally, while refused keys are parsed back to Long for the lookup below.
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            logger.info("EBServiceFacadeImpl.queryDraftBill batchBankAccountLock requestIds size = {}", requestIds.size());
            if (!requestFailIds.isEmpty()) {
                QFilter failIdQF = new QFilter("id", "in", requestFailIds);
                // Only id and number are read for refused accounts, which is enough to build the
                // mutex error message with the account number.
                DynamicObjectCollection failDatas = QueryServiceHelper.query("bd_accountbanks", "id, number", failIdQF.toArray());
                NoteResult result ;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDatas) {
                    result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                    result.setBillId(data.getLong("id"));
                    resultList.add(result);
                }
            }

            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }

            // The loops below run one paged query per combination of interface type key, status,
            // account, currency and draft type; for example one key with two statuses, one account
            // with two currencies and two draft types gives 2×2×2 = 8 queries.
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
                String isNewECDS = interfaceType.getKey();
                List<String> statusList = interfaceType.getValue();
                for (String status : statusList) {
                    for (DynamicObject accountBank : objs) {
                        // Currency numbers go into a set, so a currency listed twice on an account
                        // gives one query, entries without base data are skipped, and an account
                        // with no currencies gives no query at all.
                        Set<String> currencies = new HashSet<>(2);
                        for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                            DynamicObject curr = currency.getDynamicObject("fbasedataid");
                            if(curr != null){
                                currencies.add(curr.getString("number"));
                            }
                        }
                        logger.info("EBServiceFacadeImpl.queryDraftBill currencies{}", currencies.toString());
                        for (String currencyNumber : currencies) {
                            for (String draftType : draftTypeList) {
                                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                                eleDraftBillQueryInfo.setObj(accountBank);
                                eleDraftBillQueryInfo.setStatus(status);
                                eleDraftBillQueryInfo.setCurrencyNumber(currencyNumber);
                                eleDraftBillQueryInfo.setDraftType(draftType);
                                eleDraftBillQueryInfo.setStartDate(startDate);
                                eleDraftBillQueryInfo.setEndDate(endDate);
                                eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                                eleDraftBillQueryInfo.setBizSubType(querySignal);
                                // Only HOLD queries get a batch sequence, built as the account id,
                                // an underscore and the current milliseconds.
                                if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
                                    eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + System.currentTimeMillis());
                                }
                                eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);
                                // The page limit is read again for each query object, from the
                                // cached config row.
                                int pageSize = getConfigPageSize();
                                // Repeats while getKeepFlag() returns "0" and getPageNum() is at
                                // most the page limit; this method changes neither value, so
                                // progress rests on what the service call built from
                                // eleDraftBillQueryInfo does to them. Each page's results are
                                // appended.
                                while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                    IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                    List<NoteResult> res = executor.execute(service);
                                    resultList.addAll(res);
                                }
                                logger.info("EBServiceFacadeImpl.queryDraftBill loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}", eleDraftBillQueryInfo.getKeepFlag(), eleDraftBillQueryInfo.getAcct());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBill exception：", ex);
            throw ex;
        } finally {
            // 批量释放
            batchBankAccountRelease(requestIds);
        }
        return resultList;
    }

    /**
     * 票据业务操作
     */
    @Override
    public List<NoteResult> draftBillOp(String op,  List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        // 加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            // Bills are grouped by applicant account and draft type, plus transaction type for
            // sign-in and sign-in reject, and each group becomes one operation request.
            Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op, lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                // The sub business type is looked up from op for every group; draftPayBillOp looks
                // it up once before grouping.
                IEBService<List<NoteResult>> service = EBServiceFactory.getNoteReceOpServie(ElcDraftBillOpEnum.getByValue(op).getSubBizType(), groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillOp exception：", ex);
            throw ex;
        } finally {
            // 批量释放
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }

    /**
     * 查询电子票据list
    */
    @Override
    public List<NoteResult> queryDraftBillByIds(List<Long> ids) {
        List<NoteResult> resultList = new ArrayList<>();
        // 加锁
        List<Long> lockSuccessIds = batchLockRequest(ids, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            // There is no grouping here: each loaded bill gets its own executor and one query by
            // note number, with the bill's conectno value as account and "info" as sub type.
            DynamicObject[] electDraftBills = BusinessDataServiceHelper.load(lockSuccessIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            IEBServiceExecutor executor;
            for (DynamicObject electDraftBill : electDraftBills) {
                executor = EBServiceExecutorFactory.getEBServiceExecutor();
                String accountBank = electDraftBill.getString("conectno");
                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                eleDraftBillQueryInfo.setObj(electDraftBill);
                eleDraftBillQueryInfo.setAcct(accountBank);
                eleDraftBillQueryInfo.setBizSubType("info");
                IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoByNoteNo(eleDraftBillQueryInfo);
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", ex);
            throw ex;
        } finally {
            // 批量释放
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }
    
    /**
    * 应付票据业务操作
    */
    @Override
    public List<NoteResult> draftPayBillOp(String op, List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        // 加锁
        List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
        try {
            if (EmptyUtil.isEmpty(lockSuccessIds)) {
                return resultList;
            }
            String subBizType = ElcDraftBillOpEnum.getByValue(op).getSubBizType();
            Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op,lockSuccessIds);
            logger.info("EBServiceFacadeImpl.draftPayBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                // Grouping matches draftBillOp; only the service differs, built for payable bill
                // operations.
                IEBService<List<NoteResult>> service = EBServiceFactory.getPayNoteRecOpService(subBizType,groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillOp exception：", ex);
            throw ex;
        } finally {
            // 批量释放
            batchReleaseRequest(lockSuccessIds);
        }
        return resultList;
    }

	@Override
	public List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
		try {
			// Takes no locks and makes one service call with all given bills; any exception is
			// logged and rethrown.
			IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
            IEBService<List<EleBillDiscountCalDetail>> service = EBServiceFactory.getDraftBillDiscountCalResult(eleBills);
            List<EleBillDiscountCalDetail> res = executor.execute(service);
            return res;
		}catch(Exception ex) {
			logger.error("EBServiceFacadeImpl.getDraftBillDiscountCalResult exception：", ex);
			throw ex;
		}
	}

	@Override
	public Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject paybill) {
		// The default result is FALSE with this list, returned when no draft bill could be locked,
		// so the caller still sees the lock errors.
		List<NoteResult> resultList = new ArrayList<>(0);
		Pair<Boolean, List<NoteResult>> result = Pair.of(Boolean.FALSE, resultList);
		List<String> requestIds = new ArrayList<>();
		List<String> requestFailIds = new ArrayList<>();
		// Only entries with base data whose rptype equals the receivable value are locked and
		// allocated; the ids are the base data id strings.
		List<String> draftIdList = paybill.getDynamicObjectCollection("draftbill").stream()
				.filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
				.filter(draft -> StringUtils.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue(), draft.getDynamicObject("fbasedataid").getString("rptype")))
				.map(draftbill -> draftbill.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
		// Locks go on cdm_draftbillf7 with the allocation key, apart from the electronic bill
		// locks, so they do not block or get blocked by the sync and operation methods.
		Map<String, Boolean> request = MutexServiceHelper.batchRequest(draftIdList, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
		// No catch here: exceptions propagate after finally releases the acquired ids.
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				if (entry.getValue()) {
					requestIds.add(entry.getKey());
				} else {
					requestFailIds.add(entry.getKey());
				}
			}
			if (requestFailIds.size() > 0) {
				DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
				NoteResult ebResult = null;
				TmcErrorCode tmcErrorCode = new TmcErrorCode();
				for (DynamicObject data : failDataArr) {
					ebResult = new NoteResult();
					ebResult.setStatusCode(EBResultStatusCode.ERROR);
					// Draft bills use billno in the message, where the bank account path uses
					// number.
					ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
					ebResult.setBillId(data.getLong("id"));
					resultList.add(ebResult);
				}
			}

			List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
			if (EmptyUtil.isEmpty(requestDatas)) {
				return result;
			}
			Pair<Boolean, List<NoteResult>> serviceResult = EBDraftAllocarionService.getInstance().autoService(paybill, requestDatas);
			// Lock errors are appended after the allocation results, so in this method they come
			// last, unlike the other public methods.
			serviceResult.getRight().addAll(resultList);
			result = serviceResult;
		} finally {
			// 批量释放
			MutexServiceHelper.batchRelease(requestIds, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
		}
		return result;
	}

    /**
     * 分批加锁
     */
    private List<Long> batchLockRequest(List<Long> draftIdList, List<NoteResult> resultList) {

        // Locks each id on cdm_electronicbill, adds an ERROR result to the caller's resultList for
        // each refused id, and returns the locked ids. Example: ids [5, 7, 9] with 7 held by
        // another request adds one error for 7 and returns [5, 9].
        List<Long> requestFailIds = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        // 加锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue()) {
                requestIds.add(key);
            } else {
                requestFailIds.add(Long.valueOf(key));
            }
        }
        if (requestFailIds.size() > 0) {
            // Refused bills are loaded only to read billno and id for the error result.
            DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            NoteResult result = null;
            NoteResult ebResult;
            TmcErrorCode tmcErrorCode = new TmcErrorCode();
            for (DynamicObject data : failDataArr) {
                ebResult = new NoteResult();
                ebResult.setStatusCode(EBResultStatusCode.ERROR);
                ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                result = ebResult;
                result.setBillId(data.getLong("id"));
                resultList.add(result);
            }
        }
        // Filters the caller's list instead of returning the lock keys, so the order and Long type
        // are kept and a duplicate id appears as often as in the input when it was locked.
        return draftIdList.stream().filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
    }

    /**
     * 批量释放
     */
    private void batchReleaseRequest(List<Long> requestIds) {
        // Keys are turned back into strings with String.valueOf as in batchLockRequest; entity and
        // operation key must match the request for the release to apply.
        List<String> idLists = requestIds.stream().map(String::valueOf).collect(Collectors.toList());
        // 批量释放
        MutexServiceHelper.batchRelease(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
    }

    /**
     * 批量 银行账户加锁
     */
    private Map<String, Boolean> batchBankAccountLock(List<Long> draftIdList) {
        // Returns the raw lock map; queryDraftBill splits it into locked and refused ids itself.
        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        //银行账户加锁
        return MutexServiceHelper.batchRequest(idLists, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }

    /**
     * 批量 银行账户释放
     */
    private void batchBankAccountRelease(List<String> requestIds) {
        // 批量释放
        MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }


    /**
     * 按签收业务区分
     */
    private Map<Object, List<DynamicObject>> opGroupingByFields(String op, List<Long> requestDatas){
        // For sign-in, bills with applicant account A, draft type T and transaction types X and Y
        // form groups A_T_X and A_T_Y; for other ops they form one group A_T. A null field becomes
        // "null" in the key through string concatenation.
        DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        Map<Object, List<DynamicObject>> map;
        if(ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op)){
            map = Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext") + "_" + o.getString("drafttype") + "_" + o.getString("trantype")));
        } else {
            map = Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext") + "_" + o.getString("drafttype")));
        }
        return map;
    }

    /**
     * 按业务需求进行Java分组
     */
    private Map<Object, List<DynamicObject>> syncGroupingByFields(List<Long> requestDatas){
        DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        // Bills that differ only in batch sequence still fall into separate groups and so into
        // separate service calls.
        return Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("batchseqid")
                        + "_" + o.getString("applicantacctext")
                        + "_" + o.getString("tradetype")
                        + "_" + o.getString("drafttype")));
    }

    /**
     * 获取循环查询配置的页码
     */
    private int getConfigPageSize() {
        // Reads the enabled config row numbered tmc.cdm.elecbill.pagesize; a missing row or empty
        // value gives 200, and a non-numeric value makes parseInt throw NumberFormatException.
        // queryDraftBill uses the result as the highest page number to fetch.
        QFilter payWriteNumber = new QFilter("number", "=", "tmc.cdm.elecbill.pagesize");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{payWriteNumber, enable});
        if (conFig != null && ! "".equals(conFig.getString("configvalue"))) {
            return Integer.parseInt(conFig.getString("configvalue"));
        }
        return 200;
    }
}
