/*
 * Keeps draft bill records (cdm_draftbillf7) and their occupancy logs (cdm_draftbill_log) in step
 * while business documents lock, finish, cancel, delete, complete or restore their use of a
 * draft's amount. Each public lock or update entry point first takes a mutex on every draft id
 * through MutexServiceHelper and gives it back in a finally block. Amounts then change through
 * conditional SQL whose WHERE clause repeats the values just read, so a concurrent change makes
 * the update hit no row. Amount updates and log writes for one DraftLockInfo share a transaction.
 * The other static helpers turn trade, allocation and pool documents into DraftLockInfo batches
 * and query payment and receipt references.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateSubInfo;
import kd.tmc.cdm.business.lock.IDraftLockService;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class LockDraftHelper {

	private static Log logger = LogFactory.getLog(LockDraftHelper.class);
	/**
	 * Moves the first two parameters, the same delta, from availableamount into lockedamount. The
	 * WHERE clause takes the fid and then the available and locked values the caller read earlier,
	 * so the row changes only if nobody touched it since; otherwise DB.update returns 0. A
	 * negative delta moves value back to available, which updateDraftBillAmount relies on when a
	 * deal amount shrinks. The favailableamount >= 0 test applies to the row before the update.
	 */
	private static final String SQL_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount + ? , favailableamount = favailableamount - ? where fid = ? and favailableamount >= 0 and favailableamount = ? and flockedamount = ?";
	/**
	 * Used when a business document finishes. The parameters subtract from locked, add to
	 * available, add to used and subtract from amount, then set the sub-bill range, quantity and
	 * start flag. The row must match the fid and the usedamount and amount read before, and its
	 * old amount must be non-negative. updateFinishDraftBill passes zero for any of the four
	 * deltas that a case leaves alone.
	 */
	private static final String SQL_FINISH_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? , favailableamount = favailableamount + ? , fusedamount = fusedamount + ? , famount = famount - ? , fsubbillrange = ? , fsubbillquantity = ? , fsubbillstartflag = ? where fid = ? and fusedamount = ? and famount >= 0 and famount = ?";
	/**
	 * Mirror of the finish statement, used for cancellation. It adds to locked, subtracts from
	 * available and used, adds back to amount and rewrites the range fields. The guard compares
	 * usedamount and amount with the values read earlier and requires the old usedamount to be
	 * non-negative.
	 */
	private static final String SQL_CANCEL_UPDATE_AMOUNT = "update t_cdm_draftbill set  flockedamount = flockedamount + ? , favailableamount = favailableamount - ? , fusedamount = fusedamount - ? , famount = famount + ? , fsubbillrange = ? , fsubbillquantity = ? , fsubbillstartflag = ? where fid = ? and fusedamount = ? and fusedamount >= 0 and famount = ?";
	/**
	 * Releases a lock by subtracting the delta from lockedamount and returning it to
	 * availableamount. Parameter order is delta, delta, fid, expected locked, expected available.
	 * That puts the two guard values in the opposite order to SQL_UPDATE_AMOUNT, so callers must
	 * not swap them.
	 */
	private static final String SQL_DELETE_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? , favailableamount = favailableamount + ? where fid = ? and flockedamount >= 0 and flockedamount = ? and favailableamount = ?";

	/**
	 * Trade types whose finish keeps the draft's amount, used amount and sub-bill range unchanged
	 * and only hands the deal amount from locked back to available. isWholeBillTrade repeats the
	 * same four values in a local list.
	 */
	private static final List<String> specialTradeType = Arrays.asList(new String[] { DraftTradeTypeEnum.REFUND.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.RETRIEVE.getValue() });
	// 需要拆票的业务类型,质押、背书、贴现、拆票申请。
	private static final List<String> splitTradeType = Arrays.asList(new String[] { DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.BILLSPLIT.getValue() });
	/**
	 * Trade types that may not transfer part of a draft. checkDealAmount rejects them when the
	 * draft already has a locked amount and used plus deal amount differs from the original
	 * sub-bill amount.
	 */
	private static final List<String> noSupportPartTransferTradeType = Arrays.asList(new String[] { DraftTradeTypeEnum.TRUSTEESHIP.getValue(), DraftTradeTypeEnum.RETRIEVE.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue() });
	/**
	 * Operate type values matched by the switch in updateBills. A value outside these six falls to
	 * the default branch, and the fresh, unfilled LockResult is returned.
	 */
	private static final String FINISH = "finish";
	private static final String CANCEL = "cancel";
	private static final String DELETE = "delete";
	private static final String COMPLETE = "complete";
	private static final String CANCELCOMPLETE = "cancelcomplete";
	private static final String ROLLBACKDELETE = "rollbackdelete";

	/**
	 * 
	 * @param draftLockInfos 要锁定或释放的票据信息
	 */
	public static void releaseOrLockDrafts(List<DraftLockInfo> draftLockInfos) {
		// The whole request is logged, serialized with fastjson, before any work, so the input is
		// traceable even when the mutex step below throws.
		logger.info("releaseOrLockDrafts is start" + JSON.toJSONString(draftLockInfos));
		List<Long> lockDraftIds = new ArrayList<>(10);
		List<Long> releaseDraftIds = new ArrayList<>(10);

		Map<Long,DraftLockInfo> lockInfoMap = new HashMap<>(16);
		Map<Long,DraftLockInfo> releaseInfoMap = new HashMap<>(16);
		IDraftLockService service = DraftLockServiceFactory.getService();
		// Each DraftLockInfo may supply both lock ids and release ids. The two id lists are kept
		// apart so the lock call below runs only when there is something to lock.
		for (DraftLockInfo draftLockInfo : draftLockInfos) {
			List<Long> lockBillIdList = draftLockInfo.getLockBillIdList();
			if (!CollectionUtils.isEmpty(lockBillIdList)) {
				lockDraftIds.addAll(lockBillIdList);
				lockBillIdList.stream().forEach(v-> {
					DraftLockInfo info = lockInfoMap.put(v,draftLockInfo);
				});
			}
			List<Long> releaseBillIdList = draftLockInfo.getReleaseBillIdList();
			if (!CollectionUtils.isEmpty(releaseBillIdList)) {
				releaseDraftIds.addAll(releaseBillIdList);
				releaseBillIdList.stream().forEach(v->{
					DraftLockInfo info = releaseInfoMap.put(v,draftLockInfo);
				});
			}
		}

		logger.info("releaseOrLockDrafts lockDraftIds size is:" + lockDraftIds.size() + ",releaseDraftIds size is:" + releaseDraftIds.size());

		// Lock and release ids are merged so that one batch mutex request covers every draft
		// touched. A draft that is both locked and released appears twice.
		List<Long> sumDraftIds = new ArrayList<>(10);
		sumDraftIds.addAll(lockDraftIds);
		sumDraftIds.addAll(releaseDraftIds);
		if (!CollectionUtils.isEmpty(sumDraftIds)) {

			List<String> idList = sumDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
			// batchRequest returns one Boolean per id under the cdm_draftbillf7 entity and this
			// operation key. A single FALSE means another operation holds that draft, and the call
			// fails before any lock is applied. The finally block hands back the full id list in
			// every case.
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
			try {
				if (request.containsValue(Boolean.FALSE)) {
					throw new KDBizException(ResManager.loadKDString("票据已被其他操作锁定","releaseOrLockDrafts_0",
							"tmc-cdm-business",new Object[0]));
				}
				if (EmptyUtil.isNoEmpty(lockDraftIds)) {
					// The lock service receives the whole draftLockInfos list, not only the
					// entries that carried lock ids, together with the true flag.
					service.lock(draftLockInfos,true);
				}
				if(EmptyUtil.isNoEmpty(releaseDraftIds)) {
				}
			} finally {
				MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
			}
		}
	}

	/**
	 * 新票据推后处理,强制改锁定信息。
	 * @param draftLockInfos 要改的锁定关系
	 */
	public static void changeLockInfo(List<DraftLockInfo> draftLockInfos) {
		// Moves ownership of each draft from the info's source bill to its target bill. This
		// happens only for drafts the source bill already holds or that nobody holds; any other
		// draft makes the whole call fail without saving.
		logger.info("changeLockInfo is start" + JSON.toJSONString(draftLockInfos));
		List<Long> draftIds = new ArrayList<>(10);
		// Lock ids are collected from every info. An empty total is rejected with an exception
		// before any mutex is taken.
		draftLockInfos.stream().forEach(p-> draftIds.addAll(p.getLockBillIdList()));
		if (CollectionUtils.isEmpty(draftIds)) {
			throw new KDBizException(ResManager.loadKDString("没有需要锁定的票据", "LockDraftHelper_0", "tmc-cdm-business", new Object[0]));
		}
		List<String> idList = draftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
		Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "cdm_draftbillf7", "changeLockInfo");
		try {
			if (request.containsValue(Boolean.FALSE)) {
				throw new KDBizException(ResManager.loadKDString("票据已被其他操作锁定","releaseOrLockDrafts_0",
						"tmc-cdm-business",new Object[0]));
			}
			// Drafts are loaded only after the mutex is granted, so the lock fields read below
			// show their state at that moment.
			DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
			Map<Long, DynamicObject> draftMap = Stream.of(drafts).collect(Collectors.toMap(p -> p.getLong("id"), o -> o));
			List<DynamicObject> failOpDrafts = new ArrayList<>(10);
			for (DraftLockInfo draftLockInfo : draftLockInfos) {
				List<Long> lockBillIdList = draftLockInfo.getLockBillIdList();

				for (Long lockBillId : lockBillIdList) {
					DynamicObject draft = draftMap.get(lockBillId);
					String sourceBillType = draft.getString("locksourcebilltype");
					long sourceBillId = draft.getLong("locksourcebillid");
					boolean isLock = draft.getBoolean("isendorsepay");
					// A draft counts as held by this info when both its locksourcebilltype and
					// locksourcebillid match the info's source. It counts as free when
					// isendorsepay is false and both lock fields are empty. Example: with source
					// type X and id 5 on the info, a draft locked by X/5 passes and one locked by
					// X/6 is collected as a failure.
					boolean isLockByCurrObj = sourceBillType.equals(draftLockInfo.getSourceBillType()) && sourceBillId == draftLockInfo.getSourceBillId();
					boolean isNotLock  = !isLock && EmptyUtil.isEmpty(sourceBillId) && EmptyUtil.isEmpty(sourceBillType);
					logger.info("isLockByCurrObj :" + isLockByCurrObj + ",isNotLock:" + isNotLock);
					// Reassignment sets isendorsepay and points the lock fields at the target
					// bill, in memory only. Nothing is written until every draft has passed.
					if (isLockByCurrObj || isNotLock) {
						draft.set("isendorsepay","1");
						draft.set("locksourcebilltype",draftLockInfo.getTargetBillType());
						draft.set("locksourcebillid",draftLockInfo.getTargetBillId());
					} else {
						logger.info(String.format("获取锁定票据失败信息,HEAD_LOCKSOURCEBILLTYPE:%s", draft.getString("locksourcebilltype")));
						failOpDrafts.add(draft);
					}

				}
			}
			logger.info("changeLockInfo is start");
			// One failed draft aborts the whole batch with a message that names who holds each
			// draft, so no draft from this call is saved. Otherwise all loaded drafts are saved in
			// one call.
			if (!CollectionUtils.isEmpty(failOpDrafts)) {
				throw new KDBizException(getErrorMsg(failOpDrafts));
			} else {
				logger.info("changeLockInfo is end");
				SaveServiceHelper.save(drafts);
			}

		} finally {
			MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "changeLockInfo");
		}
	}


	/**
	 * Runs lockBills for each info separately, each with its own mutex and transaction. In
	 * non-strict mode a failing info is skipped and leaves no result at all. In strict mode the
	 * first failure is rethrown and the results gathered so far are not returned.
	 */
	public static List<LockResult> lockBills(List<DraftLockInfo> draftAmountLockInfos, boolean strictMode) {
		logger.info("lockBills is start,"+ JSON.toJSONString(draftAmountLockInfos));
		List<LockResult> lockResults = new ArrayList<>(10);

		for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {

			try {
				LockResult lockResult = lockBills(draftAmountLockNewInfo, strictMode);
				lockResults.add(lockResult);
			} catch (Exception ex) {
				if (strictMode) {
					logger.error("lockBills is error,strictMode is true,"+ ex.getMessage());
					throw ex;
				}
			}
		}
		logger.info("lockBills is end,lockResults,"+ JSON.toJSONString(lockResults));
		return lockResults;
	}

	/**
	 * Locks one info's drafts under the lockBills mutex key. If any draft's mutex is refused, the
	 * granted ones are released at once and a failure result carrying the source bill id is
	 * returned. An info with no sub-infos returns an empty LockResult without touching the
	 * database.
	 */
	public static LockResult lockBills(DraftLockInfo draftAmountLockNewInfo,boolean strictMode) {
		LockResult lockResult = new LockResult();
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
		logger.info("lockBills lockDraftIds size is:" + lockDraftIds.size());
		if (!CollectionUtils.isEmpty(lockDraftIds)) {

			List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "cdm_draftbillf7", "lockBills");
			try {
				// A partial grant is undone straight away. The finally block below still runs its
				// release over the full list when this return executes.
				if (request.containsValue(Boolean.FALSE)) {
					List<String> lockSuccessIdList = getLockSuccessBillId(request);
					MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "lockBills");
					lockResult = getFailResult(draftAmountLockNewInfo);
					return lockResult;
				}
				// Drafts are loaded only after every mutex is held, and duplicate ids collapse to
				// the first loaded object. The map is shared by all later steps, which read and
				// update its in-memory amounts.
				DynamicObject[] drafts = TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
				HashMap<Long, DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
				// false selects lock mode: a failed amount check, or a conditional SQL update that
				// hits no row, throws instead of only logging.
				lockResult = lockBills(draftBillMap, draftAmountLockNewInfo,false);


			} finally {
				MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "lockBills");
			}
		}
		logger.info("lockBills is end," + JSON.toJSONString(lockResult));
		return lockResult;
	}

	/**
	 * Picks the ids whose mutex was granted, so a partial grant can be undone without touching
	 * drafts that someone else holds.
	 */
	private static List<String> getLockSuccessBillId(Map<String, Boolean> request) {
		List<String> lockSuccessIdList = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry : request.entrySet()) {
			if (entry.getValue().booleanValue()) {
				lockSuccessIdList.add(entry.getKey());
			}
		}
		return lockSuccessIdList;
	}

	/**
	 * Builds a failure result with the info's source bill id and an empty draft-to-log map. When
	 * that id is set, checkHasFail can report the failure.
	 */
	private static LockResult getFailResult(DraftLockInfo draftAmountLockNewInfo) {
		LockResult failLockResult = new LockResult();
		failLockResult.setSourceBillId(draftAmountLockNewInfo.getSourceBillId());
		failLockResult.setSuccess(false);
		failLockResult.setBillIdLogIdMap(new HashMap<>());
		return failLockResult;
	}

	/**
	 * Order matters. checkBillLogIds may first replace the info's source bill id, type and bill
	 * number with those on an existing log, so the later log queries match. checkDealAmount then
	 * validates amounts before the transaction opens, and in update mode it may clear reGenerate
	 * flags. Amounts, logs and regenerated logs are then written in one transaction, and the
	 * result returned is the one from saveDraftBillLog.
	 */
	public static LockResult lockBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
		LockResult lockResult = new LockResult();
		checkBillLogIds(draftAmountLockNewInfo);
		checkDealAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
		// Any exception marks the transaction for rollback before it is rethrown, so the amount
		// updates and log saves for this info are undone together. try-with-resources closes the
		// handle on every path.
		try (TXHandle tx = TX.required()) {
			try {
				updateDraftBillAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
				lockResult = saveDraftBillLog(draftBillMap, draftAmountLockNewInfo);
				reGenerateLog(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
			} catch (Exception e) {
				tx.markRollback();
				logger.error("lockBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
				throw e;
			}
		}

		return lockResult;
	}

	/**
	 * For sub-infos flagged reGenerate only, locks their deal amount again and writes a new log
	 * linked to the old one.
	 */
	private static LockResult reGenerateLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,
			boolean isFromUpdateFlag) {
		LockResult  lockResult = new LockResult();
		reUpdateDraftBillAmount(draftBillMap, draftAmountLockNewInfo,isFromUpdateFlag);
		lockResult = reSaveDraftBillLog(draftBillMap, draftAmountLockNewInfo);
		return lockResult;
	}

	/**
	 * Locks the deal amount once more for each reGenerate sub-info, on top of what
	 * updateDraftBillAmount just did for the same draft. It reads the in-memory amounts that the
	 * earlier step refreshed after its own successful update, so the optimistic guard matches the
	 * row as it now stands. Example: locked 100 and available 400 with deal 50 become 150 and 350,
	 * both in the row and in memory. A miss is only logged in update mode and throws in lock mode.
	 */
	private static void reUpdateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
			if (isReGenerate) {
				Long billId = draftAmountLockSubInfo.getBillId();
				BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
				DynamicObject draftBill = draftBillMap.get(billId);
				BigDecimal lockedAmountDB = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
				BigDecimal availableAmountDB = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
				BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
				BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);

				int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount, billId, availableAmountDB, lockedAmountDB });
				if (result > 0) {
					draftBill.set("lockedamount", updateLockedAmount);
					draftBill.set("availableamount", udpateAvailableAmount);
				} else {
					if (isFromUpdateFlag) {
						logger.error("isFromUpdateFlag is true,reUpdateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
					} else {
						logger.error("isFromUpdateFlag is false,reUpdateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
						throw new KDBizException(
								String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
										draftBill.getString("draftbillno")));
					}
				}
			}
		}

	}

	/**
	 * Creates a fresh log for each reGenerate sub-info, records the old log id on it and marks it
	 * FAIL. When the old log still exists, its split flag and split sub-bill id move to the new
	 * log. The old log is then reset to unsplit and PROCESS status and pointed at the new log
	 * through newchildlogid. New logs are saved before old ones are updated, and the result maps
	 * each draft to its new log id.
	 */
	private static LockResult reSaveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> saveDraftBillLogList = new ArrayList<>(10);
		List<DynamicObject> updateOldDraftBillLogList = new ArrayList<>(10);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
			if (isReGenerate) {
				Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
				Long billId = draftAmountLockSubInfo.getBillId();
				DynamicObject draftBill = draftBillMap.get(billId);
				DynamicObject saveDraftBillLog = generateDraftBillLog(draftBill, draftAmountLockSubInfo, draftAmountLockNewInfo);
				saveDraftBillLog.set("oldlogid", oldBillLogId);
				saveDraftBillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
				// exists is checked before loadSingle, so an old log that is no longer there
				// yields a new log with no split data copied over.
				boolean isExists =TmcDataServiceHelper.exists(oldBillLogId, "cdm_draftbill_log");
				if (isExists) {
					DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
					if (EmptyUtil.isNoEmpty(oldDraftBillLog)) {
						saveDraftBillLog.set("issplit", oldDraftBillLog.getBoolean("issplit"));
						saveDraftBillLog.set("splitedsubbillid", oldDraftBillLog.getString("splitedsubbillid"));
						oldDraftBillLog.set("splitedsubbillid", "0");
						oldDraftBillLog.set("issplit", false);
						oldDraftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
						oldDraftBillLog.set("newchildlogid", saveDraftBillLog.getLong("id"));
						updateOldDraftBillLogList.add(oldDraftBillLog);
					}
				}
				
				saveDraftBillLogList.add(saveDraftBillLog);
				getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
			}
		}

		if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
			TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[0]));
		}
		if (!EmptyUtil.isEmpty(updateOldDraftBillLogList)) {
			SaveServiceHelper.update(updateOldDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}

	/**
	 * Checks each sub-info against the draft's in-memory amounts with three tests: deal above
	 * available, original sub-bill amount not equal to locked plus available, and locked below
	 * used. In lock mode any failing test throws. In update mode a failing reGenerate sub-info is
	 * turned into a plain one and its old log is unlinked, while other sub-infos are not rejected
	 * by these three tests.
	 */
	private static void checkDealAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
		logger.info("checkDealAmount start,isFromUpdateFlag:" + isFromUpdateFlag);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			Long billId = draftAmountLockSubInfo.getBillId();
			Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
			String billTrade = draftAmountLockSubInfo.getBillTrade();

			BigDecimal originalSubbillAmount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
			BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
			BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
			BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
			boolean dealAmountFlag = dealAmount.compareTo(availableAmount) > 0;
			boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
			boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;

			// 转让金额超过可用金额时，按已有日志的交易金额加可用金额重新校验
			if (dealAmountFlag && !isReGenerate) {
				logger.info("dealAmountFlag:" + dealAmountFlag + ",isReGenerate:" + isReGenerate);
				// The first non-deleted log of this source bill and draft stands in for the amount
				// this bill already holds. Example: available 200, new deal 500, logged deal 300
				// and logged available 200 give 500 > 500, which is false, so raising the deal to
				// 500 passes.
				QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
				qFilter.and("draftid", "=", billId);
				qFilter.and("deleteflag", "=", '0');
				DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,availableamount", qFilter.toArray());
				if (!EmptyUtil.isEmpty(draftBillLogs)) {
					BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
					BigDecimal availableAmountDB = draftBillLogs[0].getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("availableamount");
					dealAmountFlag = dealAmount.compareTo(dealAmountDB.add(availableAmountDB)) > 0;
				}
			}
			// 更新流程中需重新生成日志但校验不通过时，不再重新生成，并清除原日志的新子日志id
			if (isFromUpdateFlag && isReGenerate && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)) {
				// Clearing the flag changes the sub-info that later steps read, so
				// reUpdateDraftBillAmount and reSaveDraftBillLog skip it.
				draftAmountLockSubInfo.setReGenerate(false);
				clearOldLogNewChildLogid(draftAmountLockSubInfo);
				logger.info("isFromUpdateFlag、isReGenerate is true,dealAmountFlag:" + dealAmountFlag + ",originalSubbillAmountFlag:"
						+ originalSubbillAmountFlag + ",lockedAmountFlag:" + lockedAmountFlag + ",draftbillno:" + draftBill.getString("draftbillno"));
			} else if (!isFromUpdateFlag && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)) {
				logger.error("dealAmountFlag:" + dealAmountFlag + ",originalSubbillAmountFlag:" + originalSubbillAmountFlag + ",lockedAmountFlag:"
						+ lockedAmountFlag + ",draftbillno:" + draftBill.getString("draftbillno"));
				logger.error("lockedAmount:" + lockedAmount + ",usedAmount:" + usedAmount + ",dealAmount:" + dealAmount + ",originalSubbillAmount:" + originalSubbillAmount);
				throw new KDBizException(String.format(ResManager.loadKDString("票据【%1$s】转让金额必须小于等于可用金额", "LockDraftHelper_5", "tmc-cdm-business", new Object[0]),
						draftBill.getString("draftbillno")));
			}
			boolean isLockAmountNotZero = false;
			boolean isNotEqualFlag = false;
			// Applies only to trade types that forbid partial transfer. It fails when the draft
			// already has a locked amount and used plus deal differs from the original sub-bill
			// amount. Example: original 1000, locked 200, used 0 and deal 500 fail because 500 is
			// not 1000; with locked 0 any deal passes this test.
			if (noSupportPartTransferTradeType.contains(billTrade)) {
				isLockAmountNotZero = lockedAmount.compareTo(BigDecimal.ZERO) != 0;
				isNotEqualFlag = originalSubbillAmount.compareTo(usedAmount.add(dealAmount)) != 0;
			}
			if (isLockAmountNotZero && isNotEqualFlag) {
				logger.error("billTrade:" + billTrade + ",不支持部分转让的业务类型，锁定金额必须为0，或转让金额=原始子票据金额-已用金额" + ",draftbillno:" + draftBill.getString("draftbillno"));
				logger.error("lockedAmount:" + lockedAmount + ",usedAmount:" + usedAmount + ",dealAmount:" + dealAmount + ",originalSubbillAmount:" + originalSubbillAmount);
				throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】不支持部分转让，请确保票据全部金额转让。", "LockDraftHelper_8", "tmc-cdm-business", new Object[0]),
						DraftTradeTypeEnum.getName(billTrade)));
			}
		}
		logger.info("checkDealAmount end");
	}

	/**
	 * Unlinks an old log from a regenerated child by setting newchildlogid to 0; empty or
	 * non-positive ids are skipped. The update is saved at once, and when called from lockBills
	 * this runs before that method opens its transaction.
	 */
	private static void clearOldLogNewChildLogid(DraftAmountLockSubInfo draftAmountLockSubInfo) {
		Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
		if (EmptyUtil.isNoEmpty(oldBillLogId) &&  oldBillLogId > 0 ) {
			DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
			if (EmptyUtil.isNoEmpty(oldDraftBillLog)) {
				oldDraftBillLog.set("newchildlogid", 0L);
				SaveServiceHelper.update(oldDraftBillLog);
			}
		}
	}

	/**
	 * Uses the positive log ids on the sub-infos to load their non-deleted logs. Each matching
	 * log's source bill id, source type and business bill number are copied onto the info. When
	 * logs of several source bills match, the last one matched in the set's iteration order wins.
	 * With no usable log id the info is left as it was.
	 */
	private static void checkBillLogIds(DraftLockInfo draftAmountLockNewInfo) {
		DynamicObject[] draftBillLogs = null;

		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Set<Long> billLogIdSet = lockSubInfoList.stream().filter(e -> !EmptyUtil.isEmpty(e.getBillLogId()) && e.getBillLogId() > 0)
				.map(o -> o.getBillLogId()).collect(Collectors.toSet());
		if (!EmptyUtil.isEmpty(billLogIdSet)) {
			QFilter qFilter = new QFilter("id", "in", billLogIdSet);
			qFilter.and("deleteflag", "=", '0');
			draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,sourcebilltype,bizbillno,sourcebillid", qFilter.toArray());
		}

		if (!EmptyUtil.isEmpty(draftBillLogs)) {
			for (Long billLogId : billLogIdSet) {
				// The array is copied to a list on every outer pass, and the inner loop stops at
				// the first log with the same id.
				List<DynamicObject> draftBillLogList = Arrays.stream(draftBillLogs).collect(Collectors.toList());
				for (DynamicObject draftBillLog : draftBillLogList) {
					if (draftBillLog.getLong("id") == billLogId.longValue()) {
						draftAmountLockNewInfo.setSourceBillId(draftBillLog.getLong("sourcebillid"));
						draftAmountLockNewInfo.setSourceBillType(draftBillLog.getString("sourcebilltype"));
						draftAmountLockNewInfo.setBizBillNo(draftBillLog.getString("bizbillno"));
						break;
					}
				}
			}
		}

	}

	/**
	 * Locks amounts per sub-info, depending on whether a non-deleted log already exists for this
	 * source bill and draft. Without a log the full deal amount moves from available to locked.
	 * With one, only the change against the logged deal moves: log 300 and new deal 500 lock 200
	 * more, so locked 300 and available 700 become 500 and 500. A new deal of 200 gives -100 and
	 * hands 100 back, and an equal deal changes nothing.
	 */
	private static void updateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo,boolean isFromUpdateFlag) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal lockedAmountDB = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
			BigDecimal availableAmountDB = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
			QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
			qFilter.and("draftid", "=", billId);
			qFilter.and("deleteflag", "=", '0');
			DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount", qFilter.toArray());
			if (EmptyUtil.isEmpty(draftBillLogs)) {
				BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
				BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);
				int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount, billId, availableAmountDB, lockedAmountDB });
				// The in-memory draft is refreshed only after a successful update, because
				// saveDraftBillLog and generateDraftBillLog copy these values into the log
				// snapshot.
				if (result > 0) {
					draftBill.set("lockedamount", updateLockedAmount);
					draftBill.set("availableamount", udpateAvailableAmount);
				} else {
					if (isFromUpdateFlag) {
						logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
					} else {
						logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
						throw new KDBizException(
								String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
										draftBill.getString("draftbillno")));
					}
				}
			} else {
				BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
				boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
				if (isChangedFlag) {
					BigDecimal diffDealAmount = dealAmount.subtract(dealAmountDB);
					BigDecimal updateDiffLockedAmount = lockedAmountDB.add(diffDealAmount);
					BigDecimal udpateDiffAvailableAmount = availableAmountDB.subtract(diffDealAmount);
					int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT,
							new Object[] { diffDealAmount, diffDealAmount, billId, availableAmountDB, lockedAmountDB });
					if (result > 0) {
						draftBill.set("lockedamount", updateDiffLockedAmount);
						draftBill.set("availableamount", udpateDiffAvailableAmount);
					} else {
						if (isFromUpdateFlag) {
							logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
						} else {
							logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:" + billId + ",diffDealAmount:" + diffDealAmount);
							throw new KDBizException(String.format(
									ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
									draftBill.getString("draftbillno")));
						}
					}
				}
			}
		}
	}

	/**
	 * Writes or refreshes the log for each sub-info. With no existing log, a new log is built, its
	 * id recorded and 0 put in the diff map. When the deal amount changed, the existing log takes
	 * the draft's updated locked and available amounts and the new deal, and the diff map keeps
	 * the previously logged deal. An unchanged deal only records the existing log id; new logs are
	 * saved first, then changed ones are updated.
	 */
	private static LockResult saveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> saveDraftBillLogList = new ArrayList<>(10);
		List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
			qFilter.and("draftid", "=", billId);
			qFilter.and("deleteflag", "=", '0');
			DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,", qFilter.toArray());
			if (EmptyUtil.isEmpty(draftBillLogs)) {
				DynamicObject saveDraftBillLog = generateDraftBillLog(draftBill, draftAmountLockSubInfo, draftAmountLockNewInfo);
				saveDraftBillLogList.add(saveDraftBillLog);
				getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
				lockResult.getBillIdDiffAmountMap().put(billId, BigDecimal.ZERO);
			} else {
				BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal("dealamount");
				boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
				if (isChangedFlag) {
					draftBillLogs[0].set("lockedamount", draftBill.getBigDecimal("lockedamount"));
					draftBillLogs[0].set("availableamount", draftBill.getBigDecimal("availableamount"));
					draftBillLogs[0].set("dealamount", draftAmountLockSubInfo.getDealAmount());
					updateDraftBillLogList.add(draftBillLogs[0]);
					lockResult.getBillIdDiffAmountMap().put(billId, dealAmountDB);
				}
				getSuccessResult(lockResult, sourceBillId, billId, draftBillLogs[0].getLong("id"));
			}

		}
		if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
			TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[0]));
		}
		if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
			SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}

	/**
	 * The first call sets up the result with the source bill id, success true and a new map. Later
	 * calls see a positive source id already on the result and only add draft-to-log pairs. If the
	 * source id passed in is empty or not positive, every call starts a new map, so only the last
	 * pair remains.
	 */
	private static void getSuccessResult(LockResult lockResult, Long sourceBillId, Long billId, Long logId) {
		Long existSourceBillId = lockResult.getSourceBillId();
		if (EmptyUtil.isNoEmpty(existSourceBillId) && existSourceBillId > 0) {
			Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
			billIdLogIdMap.put(billId, logId);
		} else {
			lockResult.setSourceBillId(sourceBillId);
			lockResult.setSuccess(true);
			Map<Long, Long> billIdLogIdMap = new HashMap<>();
			billIdLogIdMap.put(billId, logId);
			lockResult.setBillIdLogIdMap(billIdLogIdMap);
		}
	}

	/**
	 * Builds a log with a freshly generated id but does not save it. Its amount fields are a
	 * snapshot of the draft in memory, which callers have already updated with the new lock. The
	 * deal amount and business type come from the sub-info, and a new log starts in PROCESS
	 * status, SAVE bill status and not deleted.
	 */
	private static DynamicObject generateDraftBillLog(DynamicObject draftBill, DraftAmountLockSubInfo draftAmountLockSubInfo,
			DraftLockInfo draftAmountLockNewInfo) {

		MainEntityType draftBillLogType = EntityMetadataCache.getDataEntityType("cdm_draftbill_log");
		long pkId = DB.genLongId(draftBillLogType.getAlias());
		DynamicObject draftBillLog = new DynamicObject(draftBillLogType, pkId);
		draftBillLog.set("sourcebilltype", draftAmountLockNewInfo.getSourceBillType());
		draftBillLog.set("bizbillno", draftAmountLockNewInfo.getBizBillNo());

		draftBillLog.set("org", draftBill.getDynamicObject("company").getLong("id"));
		draftBillLog.set("draftbillnumber", draftBill.getString("billno"));
		draftBillLog.set("draftbillno", draftBill.getString("draftbillno"));
		draftBillLog.set("billidentitycode", draftBill.getString("billidentitycode"));
		draftBillLog.set("originalsubbillrang", draftBill.getString("originalsubbillrang"));
		draftBillLog.set("originalsubbillamount", draftBill.getBigDecimal("originalsubbillamount"));
		draftBillLog.set("subbillrange", draftBill.getString("subbillrange"));
		draftBillLog.set("amount", draftBill.getBigDecimal("amount"));
		draftBillLog.set("lockedamount", draftBill.getBigDecimal("lockedamount"));
		draftBillLog.set("availableamount", draftBill.getBigDecimal("availableamount"));
		draftBillLog.set("usedamount", draftBill.getBigDecimal("usedamount"));
		draftBillLog.set("dealamount", draftAmountLockSubInfo.getDealAmount());
		draftBillLog.set("currency", draftBill.getDynamicObject("currency"));
		draftBillLog.set("biztype", draftAmountLockSubInfo.getBillTrade());
		draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
		draftBillLog.set("deleteflag", false);
		draftBillLog.set("sourcebillid", draftAmountLockNewInfo.getSourceBillId());
		draftBillLog.set("draftid", draftBill.getLong("id"));
		draftBillLog.set("rptype", draftBill.getString("rptype"));
		draftBillLog.set("billstatus", BillStatusEnum.SAVE.getValue());

		return draftBillLog;
	}

	/**
	 * Batches the same way as the list form of lockBills. Each info is handled on its own:
	 * non-strict mode drops failing infos from the result, and strict mode rethrows the first
	 * failure.
	 */
	public static List<LockResult> updateBills(List<DraftLockInfo> draftAmountLockInfos, boolean strictMode) {
		logger.info("updateBills is start,"+ JSON.toJSONString(draftAmountLockInfos));
		List<LockResult> lockResults = new ArrayList<>(10);

		for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {

			try {
				LockResult lockResult = updateBills(draftAmountLockNewInfo, strictMode);
				lockResults.add(lockResult);
			} catch (Exception ex) {
				if (strictMode) {
					logger.error("updateBills is error,strictMode is true,"+ ex.getMessage());
					throw ex;
				}
			}
		}
		logger.info("updateBills is end,lockResults,"+ JSON.toJSONString(lockResults));
		return lockResults;
	}

	/**
	 * Applies a finished, cancelled, deleted, completed, un-completed or restored state to one
	 * info's drafts under the updateBills mutex key. A refused mutex returns a failure result
	 * after the granted mutexes are released. Otherwise checkAmount validates the drafts first,
	 * and the operate type picks a handler that runs in its own transaction.
	 */
	public static LockResult updateBills(DraftLockInfo draftAmountLockNewInfo, boolean strictMode) {
		LockResult lockResult = new LockResult();
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
		logger.info("updateBills lockDraftIds size is:" + lockDraftIds.size());
		if (!CollectionUtils.isEmpty(lockDraftIds)) {

			List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "cdm_draftbillf7", "updateBills");
			try {
				if (request.containsValue(Boolean.FALSE)) {
					List<String> lockSuccessIdList = getLockSuccessBillId(request);
					MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "updateBills");
					lockResult = getFailResult(draftAmountLockNewInfo);
					return lockResult;
				}
				DynamicObject[] drafts = TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
				HashMap<Long, DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
				checkAmount(draftBillMap, draftAmountLockNewInfo);
				String operateType = draftAmountLockNewInfo.getOperateType();
				logger.info("operateType == "+ operateType);
				// A switch on a null String throws NullPointerException, so the info must carry an
				// operate type.
				switch (operateType) {
				case FINISH:
					lockResult = handleFinishBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				case CANCEL:
					lockResult = handleCancelBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				case DELETE:
					lockResult = handleDeleteBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				case COMPLETE:
					lockResult = handleCompleteBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				case CANCELCOMPLETE:
					lockResult = handleCancelCompleteBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				case ROLLBACKDELETE:
					lockResult = handleRollBackDeleteBizBills(draftBillMap, draftAmountLockNewInfo);
					break;
				default:

					break;
				}

			} finally {
				MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "updateBills");
			}
		}
		logger.info("updateBills is end," + JSON.toJSONString(lockResult));
		return lockResult;
	}

	/**
	 * Requires each draft's original sub-bill amount to equal locked plus available, and locked
	 * not to be below used. Example: original 1000, locked 300, available 700 and used 200 pass;
	 * available 600 fails. A failing reGenerate sub-info is only logged, and any other throws.
	 */
	private static void checkAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			Long billId = draftAmountLockSubInfo.getBillId();
			boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
			DynamicObject draftBill = draftBillMap.get(billId);

			BigDecimal originalSubbillAmount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");
			BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
			BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
			BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");
			boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
			boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;
			if (isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)) {
				// 重新生成日志时只记录错误，不抛错
				logger.error("isReGenerate is true,originalSubbillAmountFlag:" + originalSubbillAmountFlag + ",lockedAmountFlag:" + lockedAmountFlag + ",draftbillno:"
						+ draftBill.getString("draftbillno"));
			} else if (!isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)) {
				logger.error("originalSubbillAmountFlag:" + originalSubbillAmountFlag + ",lockedAmountFlag:" + lockedAmountFlag + ",draftbillno:"
						+ draftBill.getString("draftbillno"));
				throw new KDBizException(String.format(
						ResManager.loadKDString("票据【%1$s】必须同时满足:原始子票包金额==锁定金额+可用金额、锁定金额>=使用金额", "LockDraftHelper_6", "tmc-cdm-business", new Object[0]),
						draftBill.getString("draftbillno")));
			}

		}

	}

	/**
	 * Finishes the deal in three steps: draft amounts and sub-bill range, then the logs, then
	 * relocking of reGenerate sub-infos. All three run in one transaction, so a failure in any
	 * step rolls back all of them. Closing by hand with addSuppressed follows the same pattern as
	 * try-with-resources, and the result returned comes from isReGenerate.
	 */
	private static LockResult handleFinishBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;

		try {
			try {
				updateFinishDraftBill(draftBillMap, draftAmountLockNewInfo);
			updateFinishDraftBillLog(draftBillMap, draftAmountLockNewInfo);
			return isReGenerate(draftBillMap, draftAmountLockNewInfo);
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleFinishBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}


	/**
	 * Keeps only reGenerate sub-infos and relocks them through lockBills in update mode. It
	 * removes the other drafts from the caller's map, which stays changed afterwards. It also
	 * swaps the info's sub-info list for the filtered one and restores the full list in finally,
	 * even if lockBills throws. When nothing needs regenerating, the result lists every draft with
	 * its existing log id.
	 */
	private static LockResult isReGenerate(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		List<Long> allDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
		List<Long> reGenerateDraftIds = lockSubInfoList.stream().filter(v -> v.isReGenerate()).map(item -> item.getBillId()).collect(Collectors.toList());
		allDraftIds.removeAll(reGenerateDraftIds);
		for (Long noReGeneratedraft : allDraftIds) {
			draftBillMap.remove(noReGeneratedraft);
		}
		if (!EmptyUtil.isEmpty(reGenerateDraftIds)) {
			logger.info("isReGenerate lockBills is start"+ JSON.toJSONString(draftAmountLockNewInfo));
			draftAmountLockNewInfo.setLockSubInfoList(lockSubInfoList.stream().filter(v -> v.isReGenerate()).collect(Collectors.toList()));
			try {
				lockResult = lockBills(draftBillMap, draftAmountLockNewInfo,true);
			} finally {
				draftAmountLockNewInfo.setLockSubInfoList(lockSubInfoList);
			}
			logger.info("isReGenerate lockBills is end"+ JSON.toJSONString(lockResult));
		} else {
			Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
			for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
				getSuccessResult(lockResult, sourceBillId, draftAmountLockSubInfo.getBillId(), draftAmountLockSubInfo.getBillLogId());
			}
		}
		return lockResult;
	}

	/**
	 * Moves the deal amount from the draft into used and cuts the remaining sub-bill range. For a
	 * partial deal, used rises by the deal, amount falls by it, locked and available stay the
	 * same, and the range start moves forward by deal×100. Example: range 1-100000 with deal
	 * 300.00 gives 30001-100000, start flag 30001 and quantity 70000, and amount 1000 becomes 700.
	 * Special trade types, or a deal equal to the amount, keep range, quantity, start flag, amount
	 * and used, and only return the deal from locked to available.
	 */
	private static void updateFinishDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {

		String billTrade = draftAmountLockNewInfo.getBillTrade();
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();

			BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("usedamount");
			BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("amount");
			String originalSubBillRange = (draftBill.getString("subbillrange") == null ? ""
					: draftBill.getString("subbillrange"));
			BigDecimal updateLockedAmount = usedAmount.add(dealAmount);
			BigDecimal updateAmount = amount.subtract(dealAmount);
			BigDecimal newDealAmount = dealAmount;
			// 原始票据剩余子票区间
			String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, dealAmount);
			long subBillQuantity = 0;
			long subBillStartFlag = 0;
			// An empty computed range leaves start flag and quantity at 0, and the SQL below
			// writes those zeros with the empty range.
			if (EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-")) {
				String[] ranges = updateOriginalSubBillRange.split("-");
				subBillStartFlag = Long.parseLong(ranges[0]);
				subBillQuantity = calculateSubBillQuantity(updateOriginalSubBillRange);
			}
			BigDecimal udpateLockedAmount = BigDecimal.ZERO;
			BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
			BigDecimal udpateUsedAmount = dealAmount;

			if (specialTradeType.contains(billTrade)) {
				long newQuantity = draftBill.getLong("subbillquantity");
				long newStartflag = draftBill.getLong("subbillstartflag");
				updateOriginalSubBillRange = originalSubBillRange;
				subBillStartFlag = newStartflag;
				subBillQuantity = newQuantity;
				udpateLockedAmount = dealAmount;
				udpateAvailableAmount = dealAmount;
				udpateUsedAmount = BigDecimal.ZERO;
				newDealAmount = BigDecimal.ZERO;
			}

			// A deal that covers the whole remaining amount is handled like the special trade
			// types, even when its trade type is not in that list.
			if (amount.compareTo(dealAmount) == 0) {
				long newQuantity = draftBill.getLong("subbillquantity");
				long newStartflag = draftBill.getLong("subbillstartflag");
				updateOriginalSubBillRange = originalSubBillRange;
				subBillStartFlag = newStartflag;
				subBillQuantity = newQuantity;
				newDealAmount = BigDecimal.ZERO;
				udpateLockedAmount = dealAmount;
				udpateAvailableAmount = dealAmount;
				udpateUsedAmount = BigDecimal.ZERO;
			}

			// Parameter order follows SQL_FINISH_UPDATE_AMOUNT: the four deltas, the range fields,
			// then the fid with the used amount and amount read above as the guard.
			int result = DB.update(DBRouteConst.TMC, SQL_FINISH_UPDATE_AMOUNT, new Object[] { udpateLockedAmount, udpateAvailableAmount, udpateUsedAmount, newDealAmount,
					updateOriginalSubBillRange, subBillQuantity, subBillStartFlag, billId, usedAmount, amount });
			// Only the used amount is refreshed in memory; locked, available and amount keep their
			// read values, and updateFinishDraftBillLog reads them next. A missed update is
			// tolerated for reGenerate sub-infos and throws for all others.
			if (result > 0) {
				draftBill.set("usedamount", usedAmount.add(udpateUsedAmount));
			} else {
				if (isReGenerate) {
					logger.error("isReGenerate is true,updateFinishDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
				} else {
					logger.error("isReGenerate is false,updateFinishDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
					throw new KDBizException(
							String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
									draftBill.getString("draftbillno")));
				}
			}

		}

	}

	/**
	 * Moves the start of a start-end range by amount×100 and keeps the end. Example: 1-100000 with
	 * 300.00 gives 30001-100000, and 30001-100000 with -300.00 gives 1-100000. The result is cut
	 * to a long, and an empty range or one without a dash yields an empty string.
	 */
	private static String calculateOriginalSubBillRange(String originalSubBillRange, BigDecimal updateUsedAmount) {
		String range = "";
		if (EmptyUtil.isNoEmpty(originalSubBillRange) && originalSubBillRange.contains("-")) {
			String[] ranges = originalSubBillRange.split("-");
			// 开始范围 + 本次交易金额*100
			long startRange = updateUsedAmount.multiply(new BigDecimal("100")).add(BigDecimal.valueOf(Long.parseLong(ranges[0]))).longValue();
			range = startRange + "-" + ranges[1];
		}
		return range;
	}

	/**
	 * Counts the units in an inclusive start-end range: 30001-100000 gives 70000. Empty or
	 * dashless input gives 0.
	 */
	private static long calculateSubBillQuantity(String updateSubbillRange) {
		long subbillRange = 0;
		if (EmptyUtil.isNoEmpty(updateSubbillRange) && updateSubbillRange.contains("-")) {
			String[] ranges = updateSubbillRange.split("-");
			long subBillEndFlag = Long.parseLong(ranges[1]);
			long subBillStartFlag = Long.parseLong(ranges[0]);
			subbillRange = subBillEndFlag - subBillStartFlag + 1;
		}
		return subbillRange;
	}

	/**
	 * Marks each sub-info's log SUCCESS and rewrites its amount snapshot from the in-memory draft.
	 * There, used already includes the deal, while locked and available are the values read before
	 * the SQL ran. For special trade types or a whole-amount deal, locked minus deal and available
	 * plus deal are written, which matches the row after its update. A log that cannot be loaded
	 * is skipped but still reported as success.
	 */
	private static LockResult updateFinishDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
		String billTrade = draftAmountLockNewInfo.getBillTrade();
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			Long billLogId = draftAmountLockSubInfo.getBillLogId();
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();

			BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("usedamount");
			BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("amount");
			BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("availableamount");
			BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
					: draftBill.getBigDecimal("lockedamount");

			DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
			if (EmptyUtil.isNoEmpty(draftBillLog)) {
				BigDecimal updateLockedAmount = lockedAmount;
				BigDecimal updateAvailableAmount = availableAmount;
				BigDecimal updateUsedAmount = usedAmount;
				if (specialTradeType.contains(billTrade)) {
					updateLockedAmount = lockedAmount.subtract(dealAmount);
					updateAvailableAmount = availableAmount.add(dealAmount);
				}

				if (amount.compareTo(dealAmount) == 0) {
					updateLockedAmount = lockedAmount.subtract(dealAmount);
					updateAvailableAmount = availableAmount.add(dealAmount);
					updateUsedAmount = usedAmount;
				}	
				draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
				draftBillLog.set("lockedamount", updateLockedAmount);
				draftBillLog.set("availableamount", updateAvailableAmount);
				draftBillLog.set("usedamount", updateUsedAmount);
				updateDraftBillLogList.add(draftBillLog);
			}
			getSuccessResult(lockResult, sourceBillId, billId, billLogId);
		}
		if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
			SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}

	/**
	 * Reverses a finished deal: draft amounts and range first, then the logs, in one transaction;
	 * the result comes from the log step.
	 */
	private static LockResult handleCancelBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;
		try {
			try {
				updateCancelDraftBill(draftBillMap, draftAmountLockNewInfo);
				return updateCancelDraftBillLog(draftBillMap, draftAmountLockNewInfo); 
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleCancelBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}

	/**
	 * Puts the deal amount back onto the draft. In the partial case used falls by the deal, amount
	 * rises by it, locked and available stay, and the range start moves back by deal×100;
	 * 30001-100000 with 300 becomes 1-100000, quantity 100000. In the whole-bill case decided by
	 * isWholeBillTrade, range, quantity, start flag, used and amount stay, and the deal moves from
	 * available back to locked. Any missed update throws.
	 */
	private static void updateCancelDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
			BigDecimal originalsubbillamount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("originalsubbillamount");// 不变
			BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
			String originalSubBillRange = (draftBill.getString("subbillrange") == null ? "" : draftBill.getString("subbillrange"));// 不变
						
			BigDecimal updateUsedAmount = BigDecimal.ZERO.subtract(dealAmount);
			BigDecimal updateAmount = amount.add(dealAmount);
			BigDecimal newDealAmount = dealAmount;
			String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
			long subBillQuantity = 0;
			long subBillStartFlag = 0;
			String draftBillStatusStr = draftBill.getString("draftbillstatus");
			String billTrade = draftAmountLockNewInfo.getBillTrade();

			if (EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-") && !isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade)) {

				String[] ranges = updateOriginalSubBillRange.split("-");
				subBillStartFlag = Long.parseLong(ranges[0]);
				subBillQuantity = calculateSubBillQuantity(updateOriginalSubBillRange);
			}
			
					
			BigDecimal udpateLockedAmount = BigDecimal.ZERO;
			BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
			BigDecimal udpateUsedAmount = dealAmount;

			if (isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade)) {
				long newQuantity = draftBill.getLong("subbillquantity");
				long newStartflag = draftBill.getLong("subbillstartflag");
				updateOriginalSubBillRange = originalSubBillRange;
				subBillStartFlag = newStartflag;
				subBillQuantity = newQuantity;
				newDealAmount = BigDecimal.ZERO;
				udpateLockedAmount = dealAmount;
				udpateAvailableAmount = dealAmount;
				udpateUsedAmount = BigDecimal.ZERO;
			}

			// The guard values are the used amount and amount read from the in-memory draft, so an
			// earlier change to either makes the update miss.
			int result = DB.update(DBRouteConst.TMC, SQL_CANCEL_UPDATE_AMOUNT, new Object[] { udpateLockedAmount, udpateAvailableAmount, udpateUsedAmount, newDealAmount,
					updateOriginalSubBillRange,  subBillQuantity , subBillStartFlag, 
					billId, usedAmount,  amount });
			if (result <= 0) {
					logger.info("updateCancelDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
					
					throw new KDBizException(String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
							draftBill.getString("draftbillno")));
				
			}

		}

	}
	
	/**
	 * A deal counts as whole-bill when it equals the draft's amount and the draft status is not
	 * registered. A registered draft qualifies only for the four special trade types. Example:
	 * amount 500, deal 500, status registered and a non-special trade type give false, so the
	 * cancel is handled as partial.
	 */
	private static boolean isWholeBillTrade(BigDecimal amount, BigDecimal dealAmount, String draftBillStatusStr,
			String billTrade) {
		List<String> specialTradeType = Arrays.asList(new String[] { DraftTradeTypeEnum.REFUND.getValue(), 
				DraftTradeTypeEnum.RLSPLEDGE.getValue(), 
				DraftTradeTypeEnum.PAYINTEREST.getValue(), 
				DraftTradeTypeEnum.RETRIEVE.getValue() });
		return amount.compareTo(dealAmount) == 0 && (!"registered".equals(draftBillStatusStr) 
				|| "registered".equals(draftBillStatusStr) && specialTradeType.contains(billTrade));
	}

	/**
	 * Returns each log to PROCESS and unsplit, and rewrites its snapshot from the in-memory draft,
	 * which updateCancelDraftBill left at its read values. The range is rebuilt from
	 * originalsubbillrang shifted by used minus deal: original 1-100000, used 500 and deal 300
	 * give 20001-100000. Whole-bill: the range resets to the original, used becomes 0, locked
	 * rises by the deal, available becomes 0 and amount is unchanged. In the partial case amount
	 * rises by the deal; logs that cannot be loaded are skipped but reported.
	 */
	private static LockResult updateCancelDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			DynamicObject draftBill = draftBillMap.get(billId);
			BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();

			DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
			if (EmptyUtil.isNoEmpty(draftBillLog)) {

				BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
				BigDecimal originalsubbillamount = draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO
						: draftBill.getBigDecimal("originalsubbillamount");
				BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("amount");
				String originalSubBillRange = (draftBill.getString("originalsubbillrang") == null ? "" : draftBill.getString("originalsubbillrang"));// 不变
				BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");// 不变
				BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("availableamount");// 不变

				BigDecimal updateUsedAmount = usedAmount.subtract(dealAmount);
				BigDecimal newDealAmount = dealAmount;
				String updateSubbillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
				String draftBillStatusStr = draftBill.getString("draftbillstatus");
				BigDecimal updateLockedAmount = lockedAmount;
				BigDecimal updateAvailableAmount = availableAmount;
				String billTrade = draftAmountLockNewInfo.getBillTrade();

				if (isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade)) {
					updateSubbillRange = originalSubBillRange;
					newDealAmount = BigDecimal.ZERO;
					updateUsedAmount = BigDecimal.ZERO;
					updateLockedAmount = lockedAmount.add(dealAmount);
					updateAvailableAmount = BigDecimal.ZERO;

				}

				BigDecimal updateAmount = amount.add(newDealAmount);
				draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
				draftBillLog.set("issplit", false);
				draftBillLog.set("splitedsubbillid",0L);
				draftBillLog.set("usedamount", updateUsedAmount);
				draftBillLog.set("amount", updateAmount);
				draftBillLog.set("lockedamount", updateLockedAmount);
				draftBillLog.set("availableamount", updateAvailableAmount);
				draftBillLog.set("subbillrange", updateSubbillRange);

				updateDraftBillLogList.add(draftBillLog);
			}
			getSuccessResult(lockResult, sourceBillId, billId, billLogId);
		}
		if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
			SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}
	
	/**
	 * Releases the drafts held by a deleted business document and soft-deletes their logs, in one
	 * transaction.
	 */
	private static LockResult handleDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;
		try {
			try {
				updateDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
				return updateDeleteDraftBillLog(draftAmountLockNewInfo);
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleDeleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}
	
	/**
	 * Completes the deal held in each log by releasing its locked amount and marking the log
	 * SUCCESS, in one transaction.
	 */
	private static LockResult handleCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;
		try {
			try {
				updateCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
				return updateCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleCompleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}
	
	/**
	 * Undoes a completion by locking the deal amount again and setting the logs back to PROCESS,
	 * in one transaction.
	 */
	private static LockResult handleCancelCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;
		try {
			try {		
			updateCancelCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
			return updateCancelCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleCancelCompleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}
	
	/**
	 * Restores the holdings of a deleted document by relocking the deal amounts and undeleting the
	 * logs, in one transaction.
	 */
	private static LockResult handleRollBackDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		TXHandle tx = TX.required();
		Throwable e = null;
		try {
			try {
				updateRollBackDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
				return updateRollBackDeleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
			} catch (Exception e1) {
				tx.markRollback();
				logger.error("handleRollBackDeleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
				throw e1;
			}
		} catch (Throwable e1) {
			e=e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}
	}
	

	/**
	 * Releases each sub-info's deal amount from locked back to available, but only when a
	 * non-deleted log exists for this source bill and draft. Since the delete step then flags that
	 * log, a second delete finds nothing to release. Example: locked 500, available 500 and deal
	 * 200 become 300 and 700. Sub-infos with an empty draft id, or an info with no source id, are
	 * skipped; a missed update throws.
	 */
	private static void updateDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			
			Long billId = draftAmountLockSubInfo.getBillId();
			
			if(EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)) {
				// 只处理存在未删除占用日志的票据
				QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
				qFilter.and("draftid", "=", billId);
				qFilter.and("deleteflag", "=", '0');
				DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
				if(!EmptyUtil.isEmpty(draftBillLogs)) {
					DynamicObject draftBill = draftBillMap.get(billId);
					BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
					BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
							: draftBill.getBigDecimal("availableamount");
					BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
							: draftBill.getBigDecimal("lockedamount");
					
					BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
					BigDecimal updateLockedamount = lockedAmount.subtract(dealAmount);
					
					int result = DB.update(DBRouteConst.TMC, SQL_DELETE_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount,
							billId, lockedAmount, availableAmount });
					if (result <= 0) {
		
						logger.info("updateDeleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
						
						throw new KDBizException(String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
								draftBill.getString("draftbillno")));
					}
				}
			}
			
		}	
	}
	
	/**
	 * Soft-deletes the log named by each sub-info's billLogId, provided a non-deleted log exists
	 * for the same source bill and draft. The query is repeated here because updateDeleteDraftBill
	 * passes nothing on. Only such sub-infos appear in the result.
	 */
	private static LockResult updateDeleteDraftBillLog(DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			
			Long billId = draftAmountLockSubInfo.getBillId();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();

			if(EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)) {
				// 只处理存在未删除占用日志的票据
				QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
				qFilter.and("draftid", "=", billId);
				qFilter.and("deleteflag", "=", '0');
				DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
				if(!EmptyUtil.isEmpty(draftBillLogs)) {
					DynamicObject draftBillLog = TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");
					if (EmptyUtil.isNoEmpty(draftBillLog)) {
						draftBillLog.set("deleteflag", true);
						updateDraftBillLogList.add(draftBillLog);
					}
					getSuccessResult(lockResult, sourceBillId, billId, billLogId);
				}
			}	
		}
		if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
			SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}
	
	/**
	 * Loads the sub-infos' non-deleted logs by id and releases the deal amount of each draft whose
	 * log is not yet SUCCESS, so completing twice does not release twice. An empty lookup ends the
	 * method with no change, and a missed update throws.
	 */
	private static void updateCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
		// A sub-info whose log is deleted or cannot be found is simply absent from the map below
		// and is skipped.
		QFilter qFilter = new QFilter("id", "in", billLogIds);
		qFilter.and("deleteflag", "=", '0');
		DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus", qFilter.toArray());
		Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));;
		if(EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
			return;
		}
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
			Long billId = draftAmountLockSubInfo.getBillId();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();
			DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
			if(!EmptyUtil.isEmpty(draftBillLog) && !StringUtils.equals(draftBillLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {
				DynamicObject draftBill = draftBillMap.get(billId);
				BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
				BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("availableamount");
				BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("lockedamount");
								
				BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
				BigDecimal updateLockedamount = lockedAmount.subtract(dealAmount);
								
				// Completion uses the same release statement as deletion; the SUCCESS filter above
				// is what sets it apart.
				int result = DB.update(DBRouteConst.TMC, SQL_DELETE_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount,
						billId, lockedAmount, availableAmount });
				if (result <= 0) {
					logger.info("updateCompleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);		
					throw new KDBizException(String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", 
							           "tmc-cdm-business", new Object[0]),draftBill.getString("draftbillno")));
				}
			}	
		}
	}
	
	/**
	 * Marks each matched log that is not yet SUCCESS as SUCCESS, with locked minus deal and
	 * available plus deal taken from the in-memory draft. Since updateCompleteDraftBill does not
	 * refresh memory, these equal the row values after its release. Example: locked 300, available
	 * 700 and deal 300 give 0 and 1000. Once any log matches, every sub-info is reported in the
	 * result.
	 */
	private static LockResult updateCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
            DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount", qFilter.toArray());
        Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));;
        if(EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return lockResult;
        }
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if(!EmptyUtil.isEmpty(draftBillLog) && !StringUtils.equals(draftBillLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {

            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
                                    : draftBill.getBigDecimal("availableamount");
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
                                    : draftBill.getBigDecimal("lockedamount");
                            
            BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
            BigDecimal updateLockedamount = lockedAmount.subtract(dealAmount);

            draftBillLog.set("lockedamount", updateLockedamount);
            draftBillLog.set("availableamount", updateAvailableAmount);
            draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
            updateDraftBillLogList.add(draftBillLog);
            }
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if(!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }
	
	
	/**
	 * Relocks the deal amount for each sub-info whose log is non-deleted, whatever its status.
	 * Example: locked 0, available 1000 and deal 300 become 300 and 700.
	 */
	private static void updateCancelCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
		QFilter qFilter = new QFilter("id", "in", billLogIds);
		qFilter.and("deleteflag", "=", '0');
		DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
		Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));;
		if(EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
			return;
		}
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();
			
			DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
			
			if(!EmptyUtil.isEmpty(draftBillLog)) {
				DynamicObject draftBill = draftBillMap.get(billId);
				BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
				BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("availableamount");
				BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("lockedamount");
								
				BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
				BigDecimal updateLockedamount = lockedAmount.add(dealAmount);
				
				// Uses the lock statement, so the row must still show the available and locked
				// amounts read when the drafts were loaded.
				int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount,
						billId, availableAmount, lockedAmount });
				if (result <= 0) {
					logger.info(
							"updateCancelCompleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
					
					throw new KDBizException(String.format(ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
							draftBill.getString("draftbillno")));
				}
			}	
		}	
	}
	
	/**
	 * Moves each matched log back to PROCESS, with locked plus deal and available minus deal
	 * computed from the in-memory draft. The preceding relock left that draft unchanged, so these
	 * values match the row after the relock.
	 */
	private static LockResult updateCancelCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
            DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount", qFilter.toArray());
        Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        if(EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return lockResult;
        }
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {

            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
                                    : draftBill.getBigDecimal("availableamount");
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
                                    : draftBill.getBigDecimal("lockedamount");
                            
            BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
            BigDecimal updateLockedamount = lockedAmount.add(dealAmount);

            draftBillLog.set("lockedamount", updateLockedamount);
            draftBillLog.set("availableamount", updateAvailableAmount);
            draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
            updateDraftBillLogList.add(draftBillLog);
            }
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if(!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
        }
        return lockResult;
    }
	
	
	/**
	 * Looks only for deleted logs (deleteflag '1') of this source bill on the given drafts. It
	 * relocks the deal amount of each sub-info whose billLogId is among them. When none are found
	 * nothing changes; a missed update throws.
	 */
	private static void updateRollBackDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
			DraftLockInfo draftAmountLockNewInfo) {
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
		List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());		
		QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
		qFilter.and("draftid", "in", billIds);
		qFilter.and("deleteflag", "=", '1');
		DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
		Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));;
		if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
			return;
		}
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();

			DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);

			if (!EmptyUtil.isEmpty(draftBillLog)) {
				DynamicObject draftBill = draftBillMap.get(billId);
				BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
				BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("availableamount");
				BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("lockedamount");
								
				BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
				BigDecimal updateLockedamount = lockedAmount.add(dealAmount);
				
				int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT, new Object[] { dealAmount, dealAmount,
						billId, availableAmount, lockedAmount });
				if (result <= 0) {
					
						logger.info("updateRollBackDeleteDraftBill update sql fail,billId:" + billId + ",dealAmount:"
							+ dealAmount);

					throw new KDBizException(String.format(
							ResManager.loadKDString("票据【%1$s】更新相关金额不成功，可能被其他操作先占用，请重试", "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
							draftBill.getString("draftbillno")));
				}
			}
		}
	}

	/**
	 * Undeletes each matched log, returns it to PROCESS and rewrites locked plus deal and
	 * available minus deal from the in-memory draft, which the relock left at its read values.
	 */
	private static LockResult updateRollBackDeleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap, 
			DraftLockInfo draftAmountLockNewInfo) {
		LockResult lockResult = new LockResult();
		List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
		List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		List<Long> billLogIds = lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
		List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());		
		QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
		qFilter.and("draftid", "in", billIds);
		qFilter.and("deleteflag", "=", '1');
		DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount,deleteflag", qFilter.toArray());
		Map<Long, DynamicObject> draftBillLogsMap =	Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));;
		if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
			return lockResult;
		}
		for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {

			Long billId = draftAmountLockSubInfo.getBillId();
			Long billLogId = draftAmountLockSubInfo.getBillLogId();
			DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
			if (EmptyUtil.isNoEmpty(draftBillLog)) {
				DynamicObject draftBill = draftBillMap.get(billId);
				BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
				BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("availableamount");
				BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO
										: draftBill.getBigDecimal("lockedamount");
								
				BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
				BigDecimal updateLockedamount = lockedAmount.add(dealAmount);
				draftBillLog.set("lockedamount", updateLockedamount);
				draftBillLog.set("availableamount", updateAvailableAmount);
				draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
				draftBillLog.set("deleteflag", false);
				updateDraftBillLogList.add(draftBillLog);	
			}
			getSuccessResult(lockResult, sourceBillId, billId, billLogId);
		}
		if(!EmptyUtil.isEmpty(updateDraftBillLogList)) {
			SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[0]));
		}
		return lockResult;
	}

	/**
	 * Builds the message for changeLockInfo failures. Failed drafts are grouped by
	 * locksourcebilltype, and for each non-empty type the holding bills are loaded by id and
	 * cached under the key type plus id. A failed draft whose holder is found is reported with
	 * that holder's bill number. One whose holder is not found, including any with an empty type,
	 * is reported as held by a deleted bill, and a prompt to choose drafts again follows whenever
	 * text exists.
	 */
	private static String getErrorMsg(List<DynamicObject> failOpDrafts) {
		logger.info(String.format("获取锁定票据失败信息,failOpDrafts-size:%s",failOpDrafts.size()));
		StringBuilder errorMsg = new StringBuilder();
		Map<String, List<DynamicObject>> draftMap = failOpDrafts.stream().collect(Collectors.groupingBy(o -> o.getString("locksourcebilltype")));
		logger.info(String.format("获取锁定票据失败信息,draftMap-size:%s", draftMap.size()));
		Map<String, DynamicObject> lockBillMap = new HashMap<>(16);
		for (Map.Entry<String, List<DynamicObject>> entrySet : draftMap.entrySet()) {
			String key = entrySet.getKey();
			List<DynamicObject> value = entrySet.getValue();
			logger.info(String.format("获取锁定票据失败信息,draftMap-key:%s,value:%s", key, value.size()));
			// Blank holder ids are dropped before Long.valueOf, so parsing never sees them.
			List<Long> ids = value.stream().map(o -> o.getString("locksourcebillid"))
					.filter(EmptyUtil::isNoEmpty)
					.map(Long::valueOf)
					.collect(Collectors.toList());
			logger.info(String.format("获取锁定票据失败信息,ids:%s", JSON.toJSONString(ids)));
			if(EmptyUtil.isNoEmpty(key)) {
				DynamicObject[] lockBills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(key));
				DynamicObject[] e = BusinessDataServiceHelper.load(key, "id", new QFilter[]{
						new QFilter("id", "in", ids)
				});
				Stream.of(lockBills).forEach(temp-> {
					DynamicObject object = lockBillMap.put(key + temp.getString("id"), temp);
				});

			}
			for (DynamicObject failOpDraft : failOpDrafts) {
				String lockSourceBillType = failOpDraft.getString("locksourcebilltype");
				String lockSourceBillId = failOpDraft.getString("locksourcebillid");
				DynamicObject lockBill = lockBillMap.get(lockSourceBillType+lockSourceBillId);
				if(null == lockBill) {
					errorMsg.append(String.format(
							ResManager.loadKDString("票据【%1$s】已被占用,被占用单据已被删除。", "LockDraftHelper_3",
									"tmc-cdm-business", new Object[0]),
							failOpDraft.getString("draftbillno")));
				} else {
					errorMsg.append(String.format(
							ResManager.loadKDString("票据【%1$s】被【%2$s】占用。", "LockDraftHelper_1",
									"tmc-cdm-business", new Object[0]),
						failOpDraft.getString("draftbillno"), lockBill.getString("billno")));
				}
			}
			if(errorMsg.length() > 0){
				errorMsg.append( ResManager.loadKDString("请重新选择票据进行提交", "LockDraftHelper_2",
						"tmc-cdm-business", new Object[0]));
			}
		}

		logger.info(String.format("获取锁定票据失败信息,msg:%s", errorMsg));
		return errorMsg.toString();
	}

	/**
	 * 票据是否被已付款的付款单引用
	 */
	public static Boolean draftIsQuoteCas(final Long draftId) {
		// Matches payment bills whose draftbill multi-select contains this id and whose status is
		// PAYED; any hit returns true.
		final QFilter filter = new QFilter("draftbill.fbasedataid", "in", draftId);
		final QFilter filter1 = new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue());
		DynamicObject[] objs = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{filter, filter1});
		if (EmptyUtil.isNoEmpty(objs)&&objs.length > 0){
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 票据是否被收款单引用
	 */
	public static Boolean draftIsQuoteRec(final Long draftId) {
		// Unlike the payment check, this matches receipts in any status other than PAYED.
		final QFilter filter = new QFilter("draftbill.fbasedataid.id", "=", draftId);
		filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
		return TmcDataServiceHelper.exists("cas_recbill",new QFilter[]{filter});
	}
	/**
	 * 票据是否被收款单引用,查询出被引用的票据id
	 */
	public static Set<Long> draftIsQuoteRecs(final Set<Long> draftIds) {
		// Uses the same filter as draftIsQuoteRec over a set of ids. Draft ids are read from the
		// draftbill collection of each receipt returned, and the set is empty when no receipt
		// matches.
		final QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftIds);
		filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
		DynamicObject[] payBills = TmcDataServiceHelper.load("cas_recbill", "draftbill.fbasedataid.id", new QFilter[]{filter});
		Set<Long> exsitPaySet = new HashSet<>(8) ;
		if (EmptyUtil.isNoEmpty(payBills)) {
			for (DynamicObject payBill : payBills) {
				DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
				for (DynamicObject draftbill : draftbills) {
					exsitPaySet.add(draftbill.getLong("fbasedataid.id"));
				}
			}
		}
		return exsitPaySet;
	}

	/**
	 * Drafts whose source is cas are reported as not referenced without a query; all others go to
	 * draftIsQuoteCas.
	 */
	public static Boolean draftDtIsQuoteCas(final DynamicObject draft) {
		final Long draftId = draft.getLong("id");
		final String source = draft.getString("source");
		if ("cas".equals(source)) {
			return false;
		}
		return draftIsQuoteCas(draftId);
	}

	/**
	 * Takes the same shortcut for cas-sourced drafts, then runs the receipt check.
	 */
	public static Boolean draftDtIsQuoteRec(final DynamicObject draft) {
		final Long draftId = draft.getLong("id");
		final String source = draft.getString("source");
		if ("cas".equals(source)) {
			return false;
		}
		return draftIsQuoteRec(draftId);
	}

	/**
	 * Returns a draft's log id from the first successful result whose source bill id equals
	 * bizBillId. The search stops at that result even if the draft is not in its map, and then
	 * null is returned. With no such result the answer is also null.
	 */
	public static Long findBillLogIdFromResult(List<LockResult> lockResults, Long draftBillId, Long bizBillId) {
		Long billLogId = null;
		for (LockResult lockResult : lockResults) {
			boolean isSuccess = lockResult.isSuccess();
			if (isSuccess && lockResult.getSourceBillId() == bizBillId.longValue()) {
				Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
				billLogId = billIdLogIdMap.get(draftBillId);
				return billLogId;
			}

		}
		return billLogId;
	}

	/**
	 * Maps a business document type to the field names of its entry collection, its draft
	 * reference and its log id. The pledge apply, discount apply and trade documents use entrys,
	 * draftbill and billlogid; the allocation and pool documents use entryentity, e_draftbill and
	 * draftbilllogid. Any other type gives an empty map.
	 */
	public static Map<String, String> getParamType(String dataTypeStr) {
		Map<String, String> billParamMap = new HashMap<>();
		switch (dataTypeStr) {
		case "cdm_pledge_apply":
		case "cdm_discount_apply":
		case "cdm_drafttradebill":
			billParamMap.put("entry", "entrys");
			billParamMap.put("draftbill", "draftbill");
			billParamMap.put("billlog", "billlogid");
			break;
		case "cdm_draftallocation":
		case "cdm_billpoolbiz":
			billParamMap.put("entry", "entryentity");
			billParamMap.put("draftbill", "e_draftbill");
			billParamMap.put("billlog", "draftbilllogid");
			break;
		default:
			break;
		}
		return billParamMap;
	}

	/**
	 * Relocks drafts whose logs failed after a split. Logs referenced by the entries that are in
	 * fail status with issplit set mark their drafts for regeneration. Only those drafts get
	 * sub-infos, carrying the entry amount, old log id, the document's trade type and the
	 * reGenerate flag, so a failing status or isrepaygen alone produces nothing. The info then
	 * goes through strict lockBills, which throws on the first failure.
	 */
	public static void reCallAddLog(DynamicObject data) {
		String draftBillTranstatus = data.getString("draftbilltranstatus");
		Boolean isRepayGen = data.getBoolean("isrepaygen");
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
		Set<Long> billLogIdSet = entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());
		DynamicObject[] billLogIdArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,issplit,draftid", 
				new QFilter[] { new QFilter("id", "in", billLogIdSet),new QFilter("bizstatus", "=", "fail"),new QFilter("issplit", "=", "1") });
		Set<Long> needRegenBIllLogBillSet = new HashSet<>();
		if (EmptyUtil.isNoEmpty(billLogIdArr)) {
			Set<Long> draftidSet = Arrays.stream(billLogIdArr).map(e -> e.getLong("draftid")).collect(Collectors.toSet());
			needRegenBIllLogBillSet.addAll(draftidSet);
		}	
		if ("failing".equals(draftBillTranstatus) || isRepayGen || EmptyUtil.isNoEmpty(needRegenBIllLogBillSet)) {
			String tradeType = data.getString("tradetype");
			List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
			draftLockInfo.setBizBillNo(data.getString("billno"));
			draftLockInfo.setSourceBillId(data.getLong("id"));
			List<DraftAmountLockSubInfo> draftAmountLockInfolist = new ArrayList<>(8);
			for (DynamicObject entry : entrys) {
				long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
				if (needRegenBIllLogBillSet.contains(draftBillId)) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillId(draftBillId);
					BigDecimal dealAmount = entry.getBigDecimal("billamt");
					draftAmountLockInfo.setDealAmount(dealAmount);
					long billLogId = entry.getLong("billlogid");
					draftAmountLockInfo.setBillLogId(billLogId);
					draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
					draftAmountLockInfo.setBillTrade(tradeType);
					draftAmountLockInfo.setReGenerate(true);
					draftAmountLockInfolist.add(draftAmountLockInfo);
				}
			}
			if (EmptyUtil.isNoEmpty(draftAmountLockInfolist)) {
				draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfolist);
				saveDraftAmountLockInfos.add(draftLockInfo);
				logger.info("PledgeApplySaveService lockBillsByLog is start," + JSON.toJSONString(saveDraftAmountLockInfos));
				lockBills(saveDraftAmountLockInfos, true);
				logger.info("PledgeApplySaveService lockBillsByLog is end,");
			}
		}
	}
	
	/**
	 * 存在占用失败的结果时抛错
	 * @param lockResultList
	 */
	public static void checkHasFail(List<LockResult> lockResultList) {
		// Results without a source bill id are ignored; any result with one and success false
		// raises a single exception. getFailResult copies the info's source id, so a refused mutex
		// is caught here whenever that id is set.
		if (EmptyUtil.isNoEmpty(lockResultList)) {
			List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(failLockResultList)) {
				throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "LockDraftHelper_9", "tmc-cdm-business", new Object[0]));
			}
		}
	}


	/**
	 *分配单的锁定与释放信息。
	 *锁定：当前分录的全部票据。
	 *释放：数据库中已有、当前分录中没有的票据。
	 */
	public static List<DraftLockInfo> getAllocateLockAndReleaseInfo(DynamicObject[] dataEntities) {
		// dataEntities must hold at least one document, and all must share the first one's type.
		// The stored copies of the same ids are loaded to find drafts removed since the last save.
		// Example: stored entries for drafts A and B, current entries B and C: B and C get lock
		// sub-infos with their e_subbillamt, and A gets a DELETE sub-info with its stored amount.
		// Missing log ids become 0, missing amounts become zero, and every document yields an
		// info, even an empty one.
		List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
		DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
		String sourceBillTypeStr = dynamicObjectType.getName();
		// Documents not yet saved have no stored copy, so they produce lock sub-infos only.
		Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
		Map<Long , DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);//保存id和DynamicObject的关系
		if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
			tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		}
		for (DynamicObject data : dataEntities) {
			//1.全部数据锁定
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			String bizType = data.getString("biztype");// 单据类型
			long tradeBillId = data.getLong("id");
			String billNoStr = data.getString("billno");
			draftLockInfo.setBillTrade(bizType);
			draftLockInfo.setSourceBillId(tradeBillId);
			draftLockInfo.setSourceBillType(sourceBillTypeStr);
			draftLockInfo.setBizBillNo(billNoStr);
			// 交易信息体票据id，实际分配的金额、票据日志id
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity"); // 原分录
			// Duplicate draft entries keep the first amount and log id in the maps, yet the list
			// keeps both, so a duplicate yields two identical sub-infos.
			List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
			// 票id 和金额的关系map
			HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(
					Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
			// 票id 和占用日志id 的map
			HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors
					.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
			List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
			for (Long lockDraftId : lockDraftIds) {
				DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
				draftAmountLockSubInfo.setBillId(lockDraftId);
				Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
				draftAmountLockSubInfo.setBillLogId(billLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountLockSubInfo.setDealAmount(dealAmount);
				draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
				draftAmountLockSubInfo.setBillTrade(bizType);
				lockSubInfoList.add(draftAmountLockSubInfo);
			}

			draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
			//2.更新数据对比数据差异
			DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);//通过交易单id获取对应存入数据库的数据
			if (EmptyUtil.isNoEmpty(tradeBillDB)) {
				DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity"); // 原分录
				List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
				// 票id 和金额的关系map
				HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(
						Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
				// 票id 和占用日志id 的map
				HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors
						.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
				//历史有新没有的数据，释放

				List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
				for (Long lockDraftIdDB : lockDraftIdsDB) {
					if (!lockDraftIds.contains(lockDraftIdDB)) {
						DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
						draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
						Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0 : draftIdLogIdMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setBillLogId(draftLogId);
						BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setDealAmount(dealAmount);
						draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
						draftAmountreleaseSubInfo.setBillTrade(bizType);
						releaseSubInfoList.add(draftAmountreleaseSubInfo);
					}
				}
				draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
			}
			lockAndReleaseInfoList.add(draftLockInfo);
		}
		return lockAndReleaseInfoList;
	}



	/**
	 *池子业务的锁定与释放信息。
	 *锁定：当前分录的票据，自动分配时跳过已在分配单分录中的票据。
	 *释放：数据库中已有、当前分录中没有的票据。
	 */
	public static List<DraftLockInfo> getPoolLockAndReleaseInfo(DynamicObject[] dataEntities, boolean autoAllocation, Map<Long, DynamicObject> draftIdAndEntryMap) {
		// Works like getAllocateLockAndReleaseInfo but uses e_billamt as the amount. It maps
		// businesstype join to intopool and anything else to outpool. With autoAllocation set,
		// drafts found in draftIdAndEntryMap get no lock sub-info, and because they still count as
		// current entries they are not released either. Documents that end with no sub-info are
		// left out.
		List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
		DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
		String sourceBillTypeStr = dynamicObjectType.getName();
		Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
		Map<Long , DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);//保存id和DynamicObject的关系
		if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
			tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		}
		for (DynamicObject data : dataEntities) {
			//1.全部数据锁定
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = data.getLong("id");
			String billNoStr = data.getString("billno");
			String bussinessType = data.getString("businesstype");
			if ("join".equals(bussinessType)) {
				bussinessType = "intopool";
			} else {
				bussinessType = "outpool";
			}
			draftLockInfo.setBillTrade(bussinessType);
			draftLockInfo.setSourceBillId(tradeBillId);
			draftLockInfo.setSourceBillType(sourceBillTypeStr);
			draftLockInfo.setBizBillNo(billNoStr);
			// 交易信息体票据id，实际分配的金额、票据日志id
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity"); // 原分录
			List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
			// 票id 和金额的关系map
			HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(
					Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
			// 票id 和占用日志id 的map
			HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
			List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
			for (Long lockDraftId : lockDraftIds) {
				//自动分配参数勾选的情况
				if (autoAllocation) {
					DynamicObject allocBillEntry = draftIdAndEntryMap.get(lockDraftId);
					if (EmptyUtil.isNoEmpty(allocBillEntry)) {
						continue;
					}
				}
				DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
				draftAmountLockSubInfo.setBillId(lockDraftId);
				Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
				draftAmountLockSubInfo.setBillLogId(billLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountLockSubInfo.setDealAmount(dealAmount);
				draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
				draftAmountLockSubInfo.setBillTrade(bussinessType);
				lockSubInfoList.add(draftAmountLockSubInfo);
			}
			if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
				draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
			}
			//2.更新数据对比数据差异
			DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);//通过交易单id获取对应存入数据库的数据
			if (EmptyUtil.isNoEmpty(tradeBillDB)) {
				DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity"); // 原分录
				List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
				// 票id 和金额的关系map
				HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(
						Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
				// 票id 和占用日志id 的map
				HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
				//历史有新没有的数据，释放
				List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
				for (Long lockDraftIdDB : lockDraftIdsDB) {
					if (!lockDraftIds.contains(lockDraftIdDB)) {
						DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
						draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
						Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0 : draftIdLogIdMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setBillLogId(draftLogId);
						BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setDealAmount(dealAmount);
						draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
						draftAmountreleaseSubInfo.setBillTrade(bussinessType);
						releaseSubInfoList.add(draftAmountreleaseSubInfo);
					}
				}
				if (EmptyUtil.isNoEmpty(releaseSubInfoList)) {
					draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
				}
			}
			//锁定或释放信息不为空才返回
			if (EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
				lockAndReleaseInfoList.add(draftLockInfo);
			}
		}
		return lockAndReleaseInfoList;
	}



	/**
	 * Copies a trade document into a DraftOperateInfo with one sub-info per entry. An entry needs
	 * splitting only when its own isneedsplit is set and the trade type is in splitTradeType. The
	 * entry's transtatus and the draft's draftbilltranstatus are kept as separate fields. With
	 * isRepayOrReJect, entries whose transtatus is not success are left out.
	 */
	public static DraftOperateInfo fillOperateInfo(boolean formEleUpdate, DynamicObject data, long draftBillIdFromEle, boolean isRepayOrReJect) {
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
		DraftOperateInfo draftOperateInfo = new DraftOperateInfo();
		draftOperateInfo.setDraftBillIdFromEle(draftBillIdFromEle);
		draftOperateInfo.setTradeBillId(data.getLong("id"));
		draftOperateInfo.setFormEleUpdate(formEleUpdate);
		draftOperateInfo.setNumber(data.getString("billno"));
		draftOperateInfo.setDyTypename(data.getDynamicObjectType().getName());
		String tradeType = data.getString("tradetype");
		draftOperateInfo.setTradetype( tradeType);
		boolean isSpliType = splitTradeType.contains(tradeType);
		draftOperateInfo.setIsequalsplit(data.getBoolean("isequalsplit"));
		draftOperateInfo.setRejectRefundGen(data.getBoolean("isrejectrefundgen"));
		List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>(8);
		for (DynamicObject entry : entrys) {
			DraftOperateSubInfo draftOperateSubInfo = new DraftOperateSubInfo();
			DynamicObject draft = entry.getDynamicObject("draftbill");
			long billLog = entry.getLong("billlogid");
			boolean isEntrySplit  = entry.getBoolean("isneedsplit");
			boolean isNeedSplit = isEntrySplit && isSpliType;
			BigDecimal billAmount = entry.getBigDecimal("billamt");
			String transtatus = entry.getString("transtatus");
			String transStatus = draft.getString("draftbilltranstatus");
			long sourcebillid = draft.getLong("sourcebillid");
			long subbillendflag = draft.getLong("subbillendflag");
			draftOperateSubInfo.setBillamt(billAmount);
			draftOperateSubInfo.setDraftbillId(draft.getLong("id"));
			draftOperateSubInfo.setDraftbilltranstatus(transStatus);
			draftOperateSubInfo.setTranstatus(transtatus);
			draftOperateSubInfo.setBilllog(billLog);
			draftOperateSubInfo.setIsneedsplit(isNeedSplit);
			draftOperateSubInfo.setSourcebillid(sourcebillid);
			draftOperateSubInfo.setSubbillendflag(subbillendflag);
			//退票或驳回时，只处理交易成功的分录
			if (isRepayOrReJect) {
				if (StringUtils.equals(transtatus, "success")) {//该条交易成功，需生成新日志。
					draftOperateSubInfoList.add(draftOperateSubInfo);
				}
			} else {
				draftOperateSubInfoList.add(draftOperateSubInfo);
			}
		}
		draftOperateInfo.setDraftOperateSubInfoList(draftOperateSubInfoList);
		return draftOperateInfo;
	}

	/**
	 * Keeps the documents whose source is hand, receiablebill, payablebill or cas and drops the
	 * rest.
	 */
	public static List<DynamicObject> getNotChangeTradeBills(DynamicObject[] dataEntities) {
		Set<String> notChangeSet = new HashSet<>(3);
		notChangeSet.add("hand");
		notChangeSet.add("receiablebill");
		notChangeSet.add("payablebill");
		notChangeSet.add("cas");
		List<DynamicObject> notChangeTradeBillS = Arrays.stream(dataEntities).filter(e -> notChangeSet.contains(e.getString("source"))).collect(Collectors.toList());
		return notChangeTradeBillS;

	}

	/**
	 * Builds lock-transfer infos in which the current trade document is the target and the
	 * document it came from is the source. The source type follows the source field: the CAS
	 * source gives cas_paybill and limits drafts to those on that payment bill, and bizapply gives
	 * the discount or pledge apply by trade type. The CDM_DRAFTTRADEBILL source or repay gives
	 * cdm_drafttradebill, and cdm-draftallocate gives cdm_draftallocation. Any other source, or a
	 * missing source id, skips the document.
	 */
	public static List<DraftLockInfo> getChangeLockInfo(DynamicObject[] dataEntities) {
		List<DraftLockInfo> changeInfoList = new ArrayList<>(8);
		DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
		String sourceBillTypeStr = dynamicObjectType.getName();
		Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
		Map<Long , DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);//保存id和DynamicObject的关系
		if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
			tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		}
		for (DynamicObject data : dataEntities) {
			//1.全部数据锁定
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = data.getLong("id");
			String tradeType = data.getString("tradetype");
			String billNoStr = data.getString("billno");
			draftLockInfo.setBillTrade(tradeType);
			draftLockInfo.setTargetBillId(tradeBillId);
			draftLockInfo.setTargetBillType(sourceBillTypeStr);
			draftLockInfo.setBizBillNo(billNoStr);
			Long sourcebillId = data.getLong("sourcebillid");
			String source = data.getString("source");
			List<Long> draftIdList = new ArrayList<>(8);
			boolean isFromCas = false;
			//处理单据来源-收付 | 业务申请
			if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				draftLockInfo.setSourceBillId(sourcebillId);
				draftLockInfo.setSourceBillType("cas_paybill");
				isFromCas = true;
				DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{new QFilter("id", "=", sourcebillId)});
				if (EmptyUtil.isNoEmpty(paybills)) {
					// Only payment-bill lines that carry a draft reference add an id.
					draftIdList = paybills[0].getDynamicObjectCollection("draftbill").stream().filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null).map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				}
			} else if ("bizapply".equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
					draftLockInfo.setSourceBillId(sourcebillId);
					draftLockInfo.setSourceBillType("cdm_discount_apply");
				} else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
					draftLockInfo.setSourceBillId(sourcebillId);
					draftLockInfo.setSourceBillType("cdm_pledge_apply");
				} else {
					// bizapply documents with a trade type other than discount or pledge are
					// skipped entirely.
					continue;
				}
			//处理单据来源-还款,票据交易
			} else if ((SourceEnum.CDM_DRAFTTRADEBILL.getValue().equals(source) || "repay".equals(source)) && EmptyUtil.isNoEmpty(sourcebillId)) {
				draftLockInfo.setSourceBillId(sourcebillId);
				draftLockInfo.setSourceBillType("cdm_drafttradebill");
			// 处理单据来源-票据分配
			} else if ("cdm-draftallocate".equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				draftLockInfo.setSourceBillId(sourcebillId);
				draftLockInfo.setSourceBillType("cdm_draftallocation");
			}else {
				continue;
			}

			// 交易信息体票据id，实际分配的金额、票据日志id
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys"); // 原分录
			List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
			// 票id 和金额的关系map
			HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(
					Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
			// 票id 和占用日志id 的map
			HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors
					.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
			HashMap<Long, BigDecimal> draftIdDealAmountMapDB =  new HashMap<>(8);
			HashMap<Long, Long> draftIdLogIdMapDB =  new HashMap<>(8);
			//2.更新数据对比数据差异
			DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);//通过交易单id获取对应存入数据库的数据
			if (EmptyUtil.isNoEmpty(tradeBillDB)) {
				DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys"); // 原分录
				// 票id 和金额的关系map
				draftIdDealAmountMapDB = entrysDB.stream().collect(
						Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
				// 票id 和占用日志id 的map
				draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
			}

			List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);//只存入新增的加锁关系

			for (Long lockDraftId : lockDraftIds) {
				//排除无关票据
				if (isFromCas) {
					if (!draftIdList.contains(lockDraftId)) {
						continue;
					}
				}
				DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
				draftAmountLockSubInfo.setBillId(lockDraftId);
				Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
				draftAmountLockSubInfo.setBillLogId(billLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountLockSubInfo.setDealAmount(dealAmount);
				//金额一样、日志id也一样，说明这个单子已经生成过了，占用过了。金额或日志没值的要重新覆盖生成
				BigDecimal transAmountDb =  draftIdDealAmountMapDB.get(lockDraftId);
				boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
				Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
				boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
				if (isTransAmountEquals && hasBillLogId) {
					continue;
				}
				draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
				draftAmountLockSubInfo.setBillTrade(tradeType);
				lockSubInfoList.add(draftAmountLockSubInfo);
			}
			draftLockInfo.setLockSubInfoList(lockSubInfoList);
			//锁定信息不为空才返回
			if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
				changeInfoList.add(draftLockInfo);
			}
		}
		return changeInfoList;
	}

	/**
	 * Builds DELETE release infos in which each trade document is itself the source, with one
	 * sub-info per entry carrying its billamt and billlogid. For a CAS-sourced document, drafts
	 * still on the originating payment bill are skipped and stay held. Documents with nothing to
	 * release are left out. The list must not be empty, since its first element gives the type.
	 */
	public static List<DraftLockInfo> getReleaseInfo(List<DynamicObject> dataEntities) {
		String tradeBillType = dataEntities.get(0).getDataEntityType().getName();
		List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
		for (DynamicObject tradebill : dataEntities) {
			Long sourcebillId = tradebill.getLong("sourcebillid");
			String source = tradebill.getString("source");
			List<Long> draftIdList = new ArrayList<>(8);
			boolean isFromCas = false;
			// The payment bill is loaded only for CAS-sourced documents with a source id;
			// otherwise draftIdList stays empty and every entry is released.
			if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
				isFromCas = true;
				DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{new QFilter("id", "=", sourcebillId)});
				if (EmptyUtil.isNoEmpty(paybills)) {
					draftIdList = paybills[0].getDynamicObjectCollection("draftbill").stream().filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null).map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				}
			}
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = tradebill.getLong("id");
			String billno = tradebill.getString("billno");
			String tradeType = tradebill.getString("tradetype");
			draftLockInfo.setBillTrade(tradeType);
			draftLockInfo.setSourceBillType(tradeBillType);
			draftLockInfo.setSourceBillId(tradeBillId);
			draftLockInfo.setBizBillNo(billno);
			draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
			DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys"); // 原分录
			List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
			// 票id 和金额的关系map
			HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(
					Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
			// 票id 和占用日志id 的map
			HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(
					Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
			List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
			for (Long lockDraftId : lockDraftIds) {
				//如果是收付来源的单子，则需要判断票据是否在该收付中，部分票据占用，部分未占用的情况
				if (isFromCas) {
					if (draftIdList.contains(lockDraftId)) {
						continue;
					}
				}
				DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
				draftAmountreleaseSubInfo.setBillId(lockDraftId);
				Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setBillLogId(draftLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setDealAmount(dealAmount);
				draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
				draftAmountreleaseSubInfo.setBillTrade(tradeType);
				releaseSubInfoList.add(draftAmountreleaseSubInfo);
			}
			if (EmptyUtil.isNoEmpty(releaseSubInfoList)) {
				draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
				releaseInfoList.add(draftLockInfo);
			}
		}
		return releaseInfoList;
	}
}
