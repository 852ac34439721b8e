/*
 * Locks, releases and transfers draft amounts for requests whose drafts may have no matching draft
 * log row. getNoBillLogDraftData first builds a map of draft id to source bill id to log, and
 * every public path uses it to split drafts into those with a log and those without. Drafts
 * without a log get their amounts reset on cdm_draftbillf7 through updateAmountAndOldLock. The
 * requests are then completed by fillLockInfo and passed to LockDraftHelper. Drafts with a log are
 * released or rewritten through that log. The DraftLockInfo and sub-info objects passed in are
 * changed in place.
 */
package kd.tmc.cdm.business.lock;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 兼容处理：当电票没有记录分录关联的日志时启用此逻辑。
 */
public class DraftLockCompatService implements IDraftLockService {
	private static Log logger = LogFactory.getLog(DraftLockCompatService.class);

	/**
	 * The log map is built once from the full request list before the split, so both the lock and
	 * release steps see logs for every draft. Locks run before releases, and release results are
	 * merged into the same list.
	 */
	@Override
	public List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean strickMode) {
		logger.info("DraftLockCompatService lock is start");
		Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap = getNoBillLogDraftData(lockInfoList);
		List<LockResult> lockResults = new ArrayList<>(8);
		List<DraftLockInfo> lockDraftInfoList = new ArrayList<>(8);
		List<DraftLockInfo> releaseDraftInfoList = new ArrayList<>(8);
		// DraftLockCompatQuery does the split and fills the two output lists in place.
		DraftLockCompatQuery.getLockAndReleaseList(lockInfoList, lockDraftInfoList, releaseDraftInfoList);
		lock(billAndSourceAndDyMap, lockResults, lockDraftInfoList, strickMode);
		release(billAndSourceAndDyMap, lockResults, releaseDraftInfoList, strickMode);
		logger.info("lockBills is end,lockResults," + JSON.toJSONString(lockResults));
		return lockResults;
	}

	/**
	 * 释放冻结
	 * @param billAndSourceAndDyMap
	 * @param lockResults
	 * @param releaseDraftInfoList
	 * @param strickMode
	 */
	private void release(Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap,
						 List<LockResult> lockResults, List<DraftLockInfo> releaseDraftInfoList,
						 boolean strickMode) {
		// Drafts with a log under the request's own source bill id are released through that log.
		// The rest only get their amounts reset and their lock fields cleared (isLock false).
		logger.info("release releaseDraftInfoList:" + JSON.toJSONString(releaseDraftInfoList));
		if (EmptyUtil.isNoEmpty(releaseDraftInfoList)) {
			List<DraftLockInfo> hasLogIdDraftLockList = new ArrayList<>(8);
			// hasLogIdDraftLockList gets one trimmed copy per release request, even when none of
			// its drafts has a log. The loop below and updateBills therefore also see requests
			// whose draft lists are empty.
			Set<Long> noLogDraftIdSet = getHasLogAndNoLogDraftIdSet(releaseDraftInfoList, hasLogIdDraftLockList, billAndSourceAndDyMap);
			//更新金额和旧单据锁
			if (EmptyUtil.isNoEmpty(noLogDraftIdSet)) {
				updateAmountAndOldLock(noLogDraftIdSet, false);
			}
			//判断是否有必要释放冻结
			if (EmptyUtil.isNoEmpty(hasLogIdDraftLockList)) {
				for (DraftLockInfo releaseDraftInfo : hasLogIdDraftLockList) {
					// With DELETE, fillLockInfo takes each draft's deal amount and log id from the
					// map, and only for copies that have no sub infos. Every id left in a copy's
					// release list was checked to have a log for this source bill, so the lookup
					// there finds one.
					fillLockInfo(releaseDraftInfo, new HashMap<>(), OperateTypeEnum.DELETE.getValue(), billAndSourceAndDyMap);
					String operateType = releaseDraftInfo.getOperateType();
					// setLockInfo copies the caller's operate type onto each copy; only a blank
					// one defaults to DELETE.
					if (EmptyUtil.isEmpty(operateType)) {
						releaseDraftInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
					}
				}
				if (EmptyUtil.isNoEmpty(hasLogIdDraftLockList)) {
					List<LockResult> resultList = LockDraftHelper.updateBills(hasLogIdDraftLockList, strickMode);
					if (EmptyUtil.isNoEmpty(lockResults)) {
						// Indexes the results from the lock step by source bill id.
						// Collectors.toMap throws IllegalStateException if two of them share a
						// source bill id. When a source was both locked and released, its release
						// entries for bill id to log id are merged into the earlier result,
						// overwriting equal draft ids, so the caller gets one result per source.
						// Other release results are appended.
						Map<Long, LockResult> sourceIdAndDyMap = lockResults.stream().collect(Collectors.toMap(LockResult::getSourceBillId, e -> e));
						for (LockResult result : resultList) {
							long sourceBillId = result.getSourceBillId();
							LockResult preLockResult = sourceIdAndDyMap.get(sourceBillId);
							if (EmptyUtil.isNoEmpty(preLockResult)) {
								Map<Long, Long> preBillIdLogIdMap = preLockResult.getBillIdLogIdMap();
								Map<Long, Long> billIdLogIdMap = result.getBillIdLogIdMap();
								preBillIdLogIdMap.putAll(billIdLogIdMap);
							} else {
								lockResults.add(result);
							}
						}
					} else {
						lockResults.addAll(resultList);
					}
				}
			}
		}
	}
	/**
	 * 加款或者生效传进来的数据
	 * @param billAndSourceAndDyMap
	 * @param lockResults
	 * @param lockDraftInfoList
	 * @param strickMode
	 */
	private void lock(Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap,
					  List<LockResult> lockResults, List<DraftLockInfo> lockDraftInfoList,
					  boolean strickMode) {
		// Drafts with no log for the request's source bill are first reset to full availability.
		// The returned map of id to amount then supplies the deal amount for requests that arrive
		// with only draft ids.
		logger.info("lock lockDraftInfoList:" + JSON.toJSONString(lockDraftInfoList));
		if (EmptyUtil.isNoEmpty(lockDraftInfoList)) {
			Set<Long> noLogDraftIdSet = getLockNoBillLogIdSet(billAndSourceAndDyMap, lockDraftInfoList);
			Map<Long, BigDecimal> draftIdAndAmountMap = new HashMap<>(8);
			if (EmptyUtil.isNoEmpty(noLogDraftIdSet)) {
				//更新金额和旧单据锁
				draftIdAndAmountMap = updateAmountAndOldLock(noLogDraftIdSet, true);
			}
			//赋值金额
			for (DraftLockInfo lockDraftInfo : lockDraftInfoList) {
				// PROCESS makes fillLockInfo read getLockBillIdList and use face amounts. Example:
				// lock ids [101, 102], where 101 has no log and amount 500 and 102 has a log, give
				// sub infos 101→500 and 102→0, because 102 is absent from the amount map. Requests
				// that already carry sub infos keep them unchanged.
				fillLockInfo(lockDraftInfo, draftIdAndAmountMap, LogBizStatusEnum.PROCESS.getValue(), new HashMap<>());
				lockDraftInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
			}
			if (EmptyUtil.isNoEmpty(lockDraftInfoList)) {
				List<LockResult> resultList = LockDraftHelper.lockBills(lockDraftInfoList, strickMode);
				lockResults.addAll(resultList);
			}
		}
	}

	/**
	 * 加款过滤出没有分录关联的电票
	 * @param billAndSourceAndDyMap
	 * @param lockDraftInfoList
	 * @return
	 */
	private Set<Long> getLockNoBillLogIdSet(Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap, List<DraftLockInfo> lockDraftInfoList) {
		// A draft counts as having no log when the map has no entry for it, or has entries only
		// under other source bill ids. Requests with sub infos are checked per sub info. The
		// others use getLockBillIdList, which must then be non-null because it is iterated
		// directly.
		Set<Long> noLogDraftIdSet = new HashSet<>(8);
		for (DraftLockInfo transfer : lockDraftInfoList) {
			Long sourceBillId = transfer.getSourceBillId();
			List<DraftAmountLockSubInfo> lockSubInfoList = transfer.getLockSubInfoList();
			if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
				for (DraftAmountLockSubInfo lockSubInfo : lockSubInfoList) {
					Long billId = lockSubInfo.getBillId();
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(billId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if (EmptyUtil.isEmpty(draftLogInfo)) {
							noLogDraftIdSet.add(billId);
						}
					} else {
						noLogDraftIdSet.add(billId);
					}
				}
			} else {
				List<Long> lockBillIdList = transfer.getLockBillIdList();
				for (Long lockBillId : lockBillIdList) {
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(lockBillId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if (EmptyUtil.isEmpty(draftLogInfo)) {
							noLogDraftIdSet.add(lockBillId);
						}
					} else {
						noLogDraftIdSet.add(lockBillId);
					}
				}
			}
		}
		return noLogDraftIdSet;
	}

	/**
	 * 更新电票的金额和旧的锁定信息
	 * @param draftBillIdSet
	 * @param isLock true加锁,false解锁
	 * @return
	 */
	private Map<Long, BigDecimal> updateAmountAndOldLock(Set<Long> draftBillIdSet, boolean isLock) {
		logger.info("updateAmountAndOldLock isLock:" + isLock);
		Map<Long, BigDecimal> draftIdAndAmountMap = new HashMap<>(8);
		if (EmptyUtil.isEmpty(draftBillIdSet)) {
			return draftIdAndAmountMap;
		}
		// Only drafts found in cdm_draftbillf7 appear in the returned map, so ids with no row are
		// absent from it. The map is built before the loop, so it holds face amounts.
		DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount,isendorsepay,locksourcebillid,locksourcebilltype,availableamount,lockedamount,usedamount", new QFilter[]{new QFilter("id", "in", draftBillIdSet)});
		draftIdAndAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("amount")));
		for (DynamicObject draft : draftArr) {
			BigDecimal amount = draft.getBigDecimal("amount");
			// Unlocking also clears the endorse-pay flag and the lock source bill reference;
			// locking keeps them.
			if (!isLock) {
				draft.set("isendorsepay", 0);
				draft.set("locksourcebillid", 0);
				draft.set("locksourcebilltype", null);
			}
			// Example: a draft with amount 1000, locked 300 and used 200 ends with available 1000,
			// locked 0 and used 0, whatever isLock is.
			draft.set("availableamount", amount);
			draft.set("lockedamount", BigDecimal.ZERO);
			draft.set("usedamount", BigDecimal.ZERO);
		}
		// All loaded drafts are written in one batch update.
		SaveServiceHelper.update(draftArr);
		return draftIdAndAmountMap;
	}

	/**
	 * Moves drafts from a source bill to a target bill. Each draft's log is looked up under the
	 * source bill id and, failing that, under the target bill id, so a log already moved to the
	 * target is still found. A found log is rewritten to point at the target bill. Drafts with no
	 * log at all are collected for the lock step below.
	 */
	@Override
	public List<LockResult> transfer(List<DraftLockInfo> transferList, boolean strickMode) {
		List<LockResult> lockResults = new ArrayList<>(8);
		Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap = getNoBillLogDraftData(transferList);
		Map<Long, BigDecimal> draftIdAndAmountMap = new HashMap<>(8);

		Set<Long> noLogDraftIdSet = new HashSet<>(8);
		List<DynamicObject> needUpdateBillLogDyList = new ArrayList<>(8);
		for (DraftLockInfo transfer : transferList) {
			Long sourceBillId = transfer.getSourceBillId();
			String targetBillType = transfer.getTargetBillType();
			Long targetBillId = transfer.getTargetBillId();
			List<DraftAmountLockSubInfo> lockSubInfoList = transfer.getLockSubInfoList();
			if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
				for (DraftAmountLockSubInfo lockSubInfo : lockSubInfoList) {
					Long billId = lockSubInfo.getBillId();
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(billId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if(EmptyUtil.isEmpty(draftLogInfo)){
							draftLogInfo = longDraftLogInfoMap.get(targetBillId);
						}
						if (EmptyUtil.isNoEmpty(draftLogInfo)) {
							DynamicObject billLogDy = draftLogInfo.getBillLogDy();
							if (EmptyUtil.isNoEmpty(billLogDy)) {
								billLogDy.set("sourcebilltype", targetBillType);
								billLogDy.set("sourcebillid", targetBillId);
								// Only the sub-info path writes the log id back onto the request.
								// Requests that carry only draft ids get none, and their id list
								// must be non-null because it is iterated directly.
								Long billLogId = lockSubInfo.getBillLogId();
								if (EmptyUtil.isEmpty(billLogId)) {
									long logIdDb = billLogDy.getLong("id");
									lockSubInfo.setBillLogId(logIdDb);
								}
								needUpdateBillLogDyList.add(billLogDy);
							} else {
								noLogDraftIdSet.add(billId);
							}
						} else {
							noLogDraftIdSet.add(billId);
						}
					} else {
						noLogDraftIdSet.add(billId);
					}
				}
			} else {
				List<Long> lockBillIdList = transfer.getLockBillIdList();
				for (Long lockBillId : lockBillIdList) {
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(lockBillId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if(EmptyUtil.isEmpty(draftLogInfo)){
							draftLogInfo = longDraftLogInfoMap.get(targetBillId);
						}
						if (EmptyUtil.isNoEmpty(draftLogInfo)) {
							DynamicObject billLogDy = draftLogInfo.getBillLogDy();
							if (EmptyUtil.isNoEmpty(billLogDy)) {
								billLogDy.set("sourcebilltype", targetBillType);
								billLogDy.set("sourcebillid", targetBillId);
								needUpdateBillLogDyList.add(billLogDy);
							} else {
								noLogDraftIdSet.add(lockBillId);
							}
						} else {
							noLogDraftIdSet.add(lockBillId);
						}
					} else {
						noLogDraftIdSet.add(lockBillId);
					}
				}
			}
		}

		// Rewritten logs are saved in one batch before any amount reset.
		if (EmptyUtil.isNoEmpty(needUpdateBillLogDyList)) {
			SaveServiceHelper.update(needUpdateBillLogDyList.toArray(new DynamicObject[0]));
		}
		// If at least one draft lacked a log, every transfer request is completed and sent to
		// lockBills, not only the ones with missing logs. If all drafts had logs, no lock call is
		// made and the result list stays empty.
		if (EmptyUtil.isNoEmpty(noLogDraftIdSet)) {
			draftIdAndAmountMap = updateAmountAndOldLock(noLogDraftIdSet, true);
			for (DraftLockInfo transferInfo : transferList) {
				// Inside the same id list, drafts that are not in the amount map because they had
				// a log get a zero deal amount.
				fillLockInfo(transferInfo, draftIdAndAmountMap, LogBizStatusEnum.PROCESS.getValue(), new HashMap<>());
				transferInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
			}
			if (EmptyUtil.isNoEmpty(transferList)) {
				List<LockResult> resultList = LockDraftHelper.lockBills(transferList, strickMode);
				lockResults.addAll(resultList);
			}
		}
		return lockResults;
	}

	/**
	 *
	 * @param draftAmountLockNewInfo 组装好传入的数据
	 * @param draftIdAndAmountMap 电票ID和金额的Map
	 * @param opStr 操作标识
	 * @param billAndSourceAndDyMap
	 */
	private void fillLockInfo(DraftLockInfo draftAmountLockNewInfo,
							  Map<Long, BigDecimal> draftIdAndAmountMap,
							  String opStr,
							  Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap) {
		// Fills only requests whose sub-info list is empty and never touches an existing list.
		// With PROCESS, ids come from the lock list and amounts from draftIdAndAmountMap. With any
		// other opStr, ids come from the release list, and the deal amount and log id come from
		// the draft's log for this source bill.
		Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
		List<DraftAmountLockSubInfo> lockSubInfos = draftAmountLockNewInfo.getLockSubInfoList();
		if (EmptyUtil.isEmpty(lockSubInfos)) {
			List<Long> lockBillIdList = new ArrayList<>(8);
			//加款，获取锁定电票ID,生效
			if (opStr.equals(LogBizStatusEnum.PROCESS.getValue())) {
				lockBillIdList = draftAmountLockNewInfo.getLockBillIdList();
			} else {
				lockBillIdList = draftAmountLockNewInfo.getReleaseBillIdList();
			}
			if (EmptyUtil.isNoEmpty(lockBillIdList)) {
				//赋值金额
				List<DraftAmountLockSubInfo> draftAmountLockSubList = new ArrayList<>(8);
				for (Long lockBillId : lockBillIdList) {
					DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
					draftAmountLockSubInfo.setBillId(lockBillId);
					if (opStr.equals(LogBizStatusEnum.PROCESS.getValue())) {
						draftAmountLockSubInfo.setBillTradeStatus(opStr);
						BigDecimal amount = draftIdAndAmountMap.get(lockBillId);
						// A draft missing from the amount map gets a zero deal amount instead of
						// null.
						if (null == amount) {
							draftAmountLockSubInfo.setDealAmount(BigDecimal.ZERO);
						} else {
							draftAmountLockSubInfo.setDealAmount(amount);
						}
					} else {
						//撤销或者修改
						draftAmountLockSubInfo.setOperateType(opStr);
						Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(lockBillId);
						if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
							// The log is looked up by source bill id only, never by target. A
							// draft with no map entry at all gets a sub info with the operate type
							// but no amount or log id.
							DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
							BigDecimal dealAmount = draftLogInfo.getDealAmount();
							Long billLog = draftLogInfo.getBillLog();
							draftAmountLockSubInfo.setDealAmount(dealAmount);
							draftAmountLockSubInfo.setBillLogId(billLog);
						}
					}
					draftAmountLockSubList.add(draftAmountLockSubInfo);
				}
				draftAmountLockNewInfo.setLockSubInfoList(draftAmountLockSubList);
			}
		}
	}

	/**
	 * 获取没有分录信息的电票id和对应的日志
	 * @param lockInfoList
	 * @return
	 */
	private Map<Long, Map<Long, DraftLogInfo>> getNoBillLogDraftData(List<DraftLockInfo> lockInfoList) {
		//日志数据集合
		Set<DraftLogInfo> draftLogInfoSet = new HashSet<>(8);
		// Collects filter values for the log query from both the source and target sides, so logs
		// that an earlier transfer moved to the target are found too.
		Set<String> sourceTypeSet = new HashSet<>(8);
		Set<Long> sourceIdSet = new HashSet<>(8);
		Set<Long> billLogSet = new HashSet<>(8);
		//参数没有传入分录信息的电票
		Set<Long> noLogBillId = new HashSet<>(8);
		for (DraftLockInfo lockInfo : lockInfoList) {

			Long sourceBillId = lockInfo.getSourceBillId();
			String sourceBillType = lockInfo.getSourceBillType();
			String targetBillType = lockInfo.getTargetBillType();
			Long targetBillId = lockInfo.getTargetBillId();

			List<DraftAmountLockSubInfo> lockSubInfoDataList = lockInfo.getLockSubInfoList();

			if (EmptyUtil.isEmpty(lockSubInfoDataList)) {
				List<Long> lockBillIdList = lockInfo.getLockBillIdList();
				List<Long> releaseBillIdList = lockInfo.getReleaseBillIdList();
				if (EmptyUtil.isNoEmpty(lockBillIdList)) {
					sourceTypeSet.add(sourceBillType);
					sourceIdSet.add(sourceBillId);

					sourceTypeSet.add(targetBillType);
					sourceIdSet.add(targetBillId);

					noLogBillId.addAll(lockBillIdList);
				}
				if (EmptyUtil.isNoEmpty(releaseBillIdList)) {
					sourceTypeSet.add(sourceBillType);
					sourceIdSet.add(sourceBillId);

					sourceTypeSet.add(targetBillType);
					sourceIdSet.add(targetBillId);

					noLogBillId.addAll(releaseBillIdList);
				}
			} else {
				for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoDataList) {
					Long billLogId = draftAmountLockSubInfo.getBillLogId();
					Long billId = draftAmountLockSubInfo.getBillId();
					// A sub info that already carries a log id is fetched directly by that id.
					// Only sub infos without one go through the draft and bill filters.
					boolean emptyBillLog = EmptyUtil.isEmpty(billLogId);
					if (emptyBillLog) {

						sourceTypeSet.add(sourceBillType);
						sourceTypeSet.add(targetBillType);

						sourceIdSet.add(targetBillId);
						sourceIdSet.add(sourceBillId);

						noLogBillId.add(billId);
					} else {
						//有分录IDbillLogId
						billLogSet.add(billLogId);
					}
				}
			}
		}
		if (EmptyUtil.isNoEmpty(noLogBillId)) {
			// The four filters are combined with AND. Types and ids are separate IN sets pooled
			// across all requests, so a log can match a type from one request and an id from
			// another. The later lookups by source id narrow this down. Only rows with deleteflag
			// 0 are read.
			QFilter draftidQf = new QFilter("draftid", "in", noLogBillId);
			QFilter typeQf = new QFilter("sourcebilltype", "in", sourceTypeSet);
			QFilter sourceIdQf = new QFilter("sourcebillid", "in", sourceIdSet);
			QFilter deleteflagQf = new QFilter("deleteflag", "=", "0");
			DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
					"id,sourcebillid,sourcebilltype,draftid,dealamount"
					, new QFilter[]{typeQf, draftidQf, sourceIdQf, deleteflagQf});
			addLogInfo(draftLogInfoSet, draftLogArr);
		}
		// Logs fetched by id are not filtered on deleteflag.
		if (EmptyUtil.isNoEmpty(billLogSet)) {
			QFilter idQf = new QFilter("id", "in", billLogSet);
			//根据ID再次查询分录信息
			DynamicObject[] paramHasDraftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
					"id,sourcebillid,sourcebilltype,draftid,dealamount"
					, new QFilter[]{idQf});
			addLogInfo(draftLogInfoSet, paramHasDraftLogArr);
		}
		//电票ID和其对应的日志
		Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap = new HashMap<>(8);
		// Groups logs by draft id, then by source bill id; the bill type is not part of the key.
		// When two logs share both ids, only one is kept, and which one depends on the HashSet
		// iteration order.
		for (DraftLogInfo draftLogInfo : draftLogInfoSet) {
			Long draftId = draftLogInfo.getDraftId();
			Long sourceId = draftLogInfo.getSourceId();
			Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(draftId);
			if(EmptyUtil.isEmpty(longDraftLogInfoMap)){
				Map<Long,DraftLogInfo> map = new HashMap<>();
				map.put(sourceId,draftLogInfo);
				billAndSourceAndDyMap.put(draftId,map);
			}else{
				DraftLogInfo logInfoDy = longDraftLogInfoMap.get(sourceId);
				if(EmptyUtil.isEmpty(logInfoDy)){
					longDraftLogInfoMap.put(sourceId,draftLogInfo);
				}
			}
		}
		return billAndSourceAndDyMap;
	}

	/**
	 * Wraps each log row with its id, draft, source and deal amount. It keeps the loaded
	 * DynamicObject itself, so transfer can edit and save that same row.
	 */
	private void addLogInfo(Set<DraftLogInfo> draftLogInfoSet, DynamicObject[] draftLogArr) {
		for (DynamicObject draftLog : draftLogArr) {
			long id = draftLog.getLong("id");
			String sourcebilltype = draftLog.getString("sourcebilltype");
			long sourcebillid = draftLog.getLong("sourcebillid");
			long draftid = draftLog.getLong("draftid");
			BigDecimal dealamount = draftLog.getBigDecimal("dealamount");
			DraftLogInfo draftBillLogProp = new DraftLogInfo();
			draftBillLogProp.setBillLog(id);
			draftBillLogProp.setBillLogDy(draftLog);
			draftBillLogProp.setDraftId(draftid);
			draftBillLogProp.setSourceId(sourcebillid);
			draftBillLogProp.setSourceType(sourcebilltype);
			draftBillLogProp.setDealAmount(dealamount);
			draftLogInfoSet.add(draftBillLogProp);
		}
	}

	/**
	 * Splits release requests by whether each draft has a log under the request's own source bill
	 * id; the target id is not tried here. Returns the ids without a log. Through
	 * hasLogIdDraftLockList it also yields one copy per request that holds only the drafts with a
	 * log, reusing the same sub-info objects. A request without sub infos must have a non-null
	 * release id list.
	 */
	private Set<Long> getHasLogAndNoLogDraftIdSet(List<DraftLockInfo> lockInfoList,
												  List<DraftLockInfo> hasLogIdDraftLockList, Map<Long, Map<Long, DraftLogInfo>> billAndSourceAndDyMap) {
		// 是否存在某一个没有关联分录信息电票金额的情况，存在直接释放
		Set<Long> noLogIdBillIdSet = new HashSet<>(8);
		for (DraftLockInfo lockInfo : lockInfoList) {
			DraftLockInfo hasBillLogDraftLockInfo = new DraftLockInfo();
			Long sourceBillId = lockInfo.getSourceBillId();
			setLockInfo(hasBillLogDraftLockInfo, lockInfo);
			List<DraftAmountLockSubInfo> lockSubInfoDataList = lockInfo.getLockSubInfoList();
			if (EmptyUtil.isEmpty(lockSubInfoDataList)) {
				List<Long> releaseBillIdList = lockInfo.getReleaseBillIdList();
				List<Long> newHasLogLockBillIdSet = new ArrayList<>(8);
				for (Long lockBillId : releaseBillIdList) {
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(lockBillId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if (EmptyUtil.isNoEmpty(draftLogInfo)) {
							newHasLogLockBillIdSet.add(lockBillId);
						} else {
							noLogIdBillIdSet.add(lockBillId);
						}
					} else {
						noLogIdBillIdSet.add(lockBillId);
					}
				}
				hasBillLogDraftLockInfo.setReleaseBillIdList(newHasLogLockBillIdSet);
			} else {
				List<DraftAmountLockSubInfo> hasLogSubInfoList = new ArrayList<>(8);
				for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoDataList) {
					Long billId = draftAmountLockSubInfo.getBillId();
					Map<Long, DraftLogInfo> longDraftLogInfoMap = billAndSourceAndDyMap.get(billId);
					if (EmptyUtil.isNoEmpty(longDraftLogInfoMap)) {
						DraftLogInfo draftLogInfo = longDraftLogInfoMap.get(sourceBillId);
						if (EmptyUtil.isNoEmpty(draftLogInfo)) {
							hasLogSubInfoList.add(draftAmountLockSubInfo);
						} else {
							noLogIdBillIdSet.add(billId);
						}
					} else {
						noLogIdBillIdSet.add(billId);
					}
				}
				hasBillLogDraftLockInfo.setLockSubInfoList(hasLogSubInfoList);
			}
			hasLogIdDraftLockList.add(hasBillLogDraftLockInfo);
		}
		return noLogIdBillIdSet;
	}

	/**
	 * Copies only the header: source and target bill id and type, and the operate type. The caller
	 * sets the id lists and sub infos.
	 */
	private void setLockInfo(DraftLockInfo billLogDraftLockInfo,
							 DraftLockInfo lockInfo) {
		Long sourceBillId = lockInfo.getSourceBillId();
		String sourceBillType = lockInfo.getSourceBillType();
		Long targetBillId = lockInfo.getTargetBillId();
		String targetBillType = lockInfo.getTargetBillType();
		billLogDraftLockInfo.setSourceBillId(sourceBillId);
		billLogDraftLockInfo.setSourceBillType(sourceBillType);
		billLogDraftLockInfo.setTargetBillId(targetBillId);
		billLogDraftLockInfo.setTargetBillType(targetBillType);
		billLogDraftLockInfo.setOperateType(lockInfo.getOperateType());
	}
}
