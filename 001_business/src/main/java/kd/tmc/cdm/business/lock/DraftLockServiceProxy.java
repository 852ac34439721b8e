/*
 * Splits draft lock, release and transfer requests between an older compatible lock service and a
 * newer one, using the set of drafts reported as on-way business. lock and transfer first gather
 * every draft id a request mentions (getNoBillLogDraftData). They then query the on-way records
 * for those ids and call getOnwayAndNewData. That method gives each request a copy holding only
 * its on-way ids or rows, which goes to the old service, and a copy holding the rest, which goes
 * to the new service. New-service results are collected first. In lock, old-service results for an
 * already present source bill id are merged into that result rather than appended.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.business.service.ResultInfoOfQueryOnway;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据锁定区分历史与新待处理功能代理类
 * 方法行为同老服务接口
 */
public class DraftLockServiceProxy implements IDraftLockService {
    private static Log logger = LogFactory.getLog(DraftLockServiceProxy.class);
    /** 老锁定服务实现 */
    private IDraftLockService oldService = DraftLockServiceFactory.getCompatService();
    /** 新锁定服务实现 */
    private IDraftLockService newService = DraftLockServiceFactory.getServiceImpl();
    /**
     * Returns an empty list for a null or empty request list before any query runs. Otherwise each
     * request may be sent to one service, to both, or, when none of its ids or rows qualify, to
     * neither.
     */
    @Override
    public List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean stickMode) {
        logger.info("lock is start");
        List<LockResult> resultList = new ArrayList<>(10);

        //判断是否有在途业务
        List<DraftLockInfo> historyList = new ArrayList<>(10);
        List<DraftLockInfo> newList = new ArrayList<>(10);

        // 没有值直接返回
        if (EmptyUtil.isEmpty(lockInfoList) || lockInfoList.size() == 0) {
            return resultList;
        }
        // 取出未锁定和未处理成日志的提票id
        Set<Long> noBillLogDraftIdSet = getNoBillLogDraftData(lockInfoList);
        // 查询在途的业务
        Set<OnWayDraftInfo> lockAndHasLogIdDraftSet = DraftLockCompatQuery.queryOnWayDraftIdSet(noBillLogDraftIdSet);
        // 加载
        getOnwayAndNewData(lockInfoList, historyList, newList, lockAndHasLogIdDraftSet, false);
        // 开始调用
        if (EmptyUtil.isNoEmpty(newList)) {
            // The new service runs first, so its results form the base list that old-service
            // results are merged into below.
            List<LockResult> lockResultList = newService.lock(newList, stickMode);
            resultList.addAll(lockResultList);
        }
        // 开始调用
        if (EmptyUtil.isNoEmpty(historyList)) {
            List<LockResult> oldLockResultList = oldService.lock(historyList, stickMode);
            // Merging is only needed when the new service produced results; otherwise the branch
            // at the else simply appends.
            if (EmptyUtil.isNoEmpty(resultList)) {
                // Collectors.toMap needs unique source bill ids among the new-service results, and
                // a duplicate key raises IllegalStateException. Values are the same LockResult
                // objects held in resultList, so changes made through the map show up in the
                // returned list.
                Map<Long, LockResult> sourceIdAndDyMap = resultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId,e -> e));
                for (LockResult result : oldLockResultList) {
                    long sourceBillId = result.getSourceBillId();
                    LockResult preLockResult = sourceIdAndDyMap.get(sourceBillId);
                    if (EmptyUtil.isNoEmpty(preLockResult)) {
                        // 如果结果集里面有当前sourceBillId，则将之前的和现在的票据与日志关系合并
                        Map<Long, Long> preBillIdLogIdMap = preLockResult.getBillIdLogIdMap();
                        Map<Long, Long> billIdLogIdMap = result.getBillIdLogIdMap();
                        // Mutates the earlier result's map in place, and an old-service entry for
                        // the same draft id replaces the new-service one. Example: new {101→5}
                        // plus old {102→7, 101→9} gives {101→9, 102→7}.
                        preBillIdLogIdMap.putAll(billIdLogIdMap);
                    } else {
                        // 如果结果集中没有对应，则添加到结果集中
                        resultList.add(result);
                    }
                }
            } else {
                // With no new-service results, the old-service results are taken unchanged and no
                // merge by source bill id happens.
                resultList.addAll(oldLockResultList);
            }
        }
        return resultList;
    }

    /**
     * 获取在途业务和新业务的数据
     * @param lockInfoList 锁定请求数据
     * @param historyList 在途的业务
     * @param newList 新的进入到待处理的业务
     * @param lockedDraftSet 锁定的在途业务票据id和业务id
     * @param istransfer 是否转移
     */
    private void getOnwayAndNewData(List<DraftLockInfo> lockInfoList, List<DraftLockInfo> historyList, List<DraftLockInfo> newList, Set<OnWayDraftInfo> lockedDraftSet, boolean istransfer) {
        // 转换为 Map 结构，键为 draftId，值为 OnWayDraftInfo 列表
        Map<Long, List<OnWayDraftInfo>> draftIdAndOnWayInfoMap = lockedDraftSet.stream().collect(Collectors.groupingBy(OnWayDraftInfo::getDraftId));

        // 结果信息集合
        ResultInfoOfQueryOnway lockOfQueryOnway = new ResultInfoOfQueryOnway();
        // Lock parts and release parts are gathered in separate holders so that, at the end, each
        // output list holds all lock entries before all release entries.
        ResultInfoOfQueryOnway releaseOfQueryOnway = new ResultInfoOfQueryOnway();

        // 遍历锁定信息列表
        for (DraftLockInfo lockInfo : lockInfoList) {
            // 构建当前锁定信息中的子信息映射表
            Map<Long, DraftAmountLockSubInfo> draftIdAndSubDyMap = lockInfo.getLockSubInfoList().stream().collect(Collectors.toMap(DraftAmountLockSubInfo::getBillId,e -> e));

            // 获取来源单据id
            Long sourceBillId = lockInfo.getSourceBillId();
            // The request's mode is chosen here. A non-empty lockBillIdList is split by id;
            // otherwise the sub-info rows decide what to lock.
            List<Long> lockBillIdList = lockInfo.getLockBillIdList();
            // 没有锁定票据id时，按子信息中处理中的行锁定
            if (EmptyUtil.isEmpty(lockBillIdList)) {
                // In row mode only rows whose billTradeStatus equals the PROCESS value are locked.
                // A request with no such rows adds nothing to either lock output.
                List<Long> lockBillIdListNew = lockInfo.getLockSubInfoList().stream().filter(e -> LogBizStatusEnum.PROCESS.getValue().equals(e.getBillTradeStatus())).map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(lockBillIdListNew)) {
                    // Two header-only copies are made, and each is added to an output only if it
                    // receives at least one row.
                    DraftLockInfo lockInfoNew = new DraftLockInfo();
                    setDraftLockInfo(lockInfo, lockInfoNew);
                    DraftLockInfo lockInOnway =  new DraftLockInfo();
                    setDraftLockInfo(lockInfo, lockInOnway);
                    // 处理需要锁定的票据
                        
                    // 存放当前批次在途的行
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoOnwayList = new ArrayList<>(8);
                    // 存放当前批次新的行
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoNewList = new ArrayList<>(8);
                    for (Long lockBillId : lockBillIdListNew) {
                        // The row comes from the map built over the same sub-info list, so every
                        // id found here has a row. Duplicate bill ids in that list would already
                        // have made toMap throw.
                        DraftAmountLockSubInfo draftAmountLockSubInfo = draftIdAndSubDyMap.get(lockBillId);
                        List<OnWayDraftInfo> onWayDraftInfos = draftIdAndOnWayInfoMap.get(lockBillId);
                        // 如果在在途的map中获取到了，则为在途业务
                        if (EmptyUtil.isNoEmpty(onWayDraftInfos)) {
                            // 处理金额为空或为零时，取在途记录的金额
                            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                            // compareTo ignores scale, so 0 and 0.00 both count as zero. Example:
                            // dealAmount 0.00 and first on-way amount 300 give the row a
                            // dealAmount of 300. The caller's row object is changed, since the
                            // same object goes into the copy.
                            if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0) {
                                // When a draft has several on-way records, only the first entry of
                                // its grouped list supplies the amount.
                                BigDecimal amount = onWayDraftInfos.get(0).getAmount();
                                if (EmptyUtil.isNoEmpty(amount)) {
                                    draftAmountLockSubInfo.setDealAmount(amount);
                                }
                            }

                            // Rows of drafts with on-way records go to the old-service copy; all
                            // other rows go to the new-service copy.
                            draftAmountLockSubInfoOnwayList.add(draftAmountLockSubInfo);
                        } else {
                            draftAmountLockSubInfoNewList.add(draftAmountLockSubInfo);
                        }
                    }
                    // 如果有在途的行，按在途的处理
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoOnwayList)) {
                        // The history copy carries only sub-info rows; its lock and release id
                        // lists are left unset.
                        lockInOnway.setLockSubInfoList(draftAmountLockSubInfoOnwayList);
                        lockOfQueryOnway.getHistoryList().add(lockInOnway);
                    }
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoNewList)) {
                        lockInfoNew.setLockSubInfoList(draftAmountLockSubInfoNewList);
                        lockOfQueryOnway.getNewList().add(lockInfoNew);
                    }
                }
            } else {
                // Id mode example: lockBillIdList [1,2,3] with on-way records only for 2 gives a
                // history copy with [2] and a new copy with [1,3]. Sub-info rows are not copied in
                // this mode.
                DraftLockInfo lockInfoNew = new DraftLockInfo();
                setDraftLockInfo(lockInfo, lockInfoNew);
                DraftLockInfo lockInOnway =  new DraftLockInfo();
                setDraftLockInfo(lockInfo, lockInOnway);
                // 处理需要锁定的票据
                // 存放当前批次在途的id
                List<Long> draftIdOnwayList = new ArrayList<>(8);
                // 存放当前批次新的id
                List<Long> draftIdNewList = new ArrayList<>(8);
                // An id is on-way only if the grouped map holds a non-empty list for it. Ids the
                // query did not return all go to the new list.
                for (Long lockBillId : lockBillIdList) {
                    List<OnWayDraftInfo> onWayDraftInfos = draftIdAndOnWayInfoMap.get(lockBillId);
                    // 存放到不同的锁定集合中
                    if (EmptyUtil.isNoEmpty(onWayDraftInfos)) {
                        draftIdOnwayList.add(lockBillId);
                    } else {
                        draftIdNewList.add(lockBillId);
                    }
                }
                // 如果有在途，在在途队列添加数据
                if (EmptyUtil.isNoEmpty(draftIdOnwayList)) {
                    lockInOnway.setLockBillIdList(draftIdOnwayList);
                    lockOfQueryOnway.getHistoryList().add(lockInOnway);
                }
                if (EmptyUtil.isNoEmpty(draftIdNewList)) {
                    lockInfoNew.setLockBillIdList(draftIdNewList);
                    lockOfQueryOnway.getNewList().add(lockInfoNew);
                }
            }
            // transfer passes true, so only lock rows or ids are split and release data is ignored
            // there. lock passes false and also splits the release side.
            if (!istransfer) {
                List<Long> releaseBillIdList = lockInfo.getReleaseBillIdList();
                if (EmptyUtil.isEmpty(releaseBillIdList)) {
                    // Release row mode selects rows with any non-empty operateType, whatever their
                    // status. A PROCESS row that also has an operateType therefore appears in both
                    // the lock output and the release output.
                    List<Long> releaseBillIdListNew = lockInfo.getLockSubInfoList().stream().filter(e -> EmptyUtil.isNoEmpty(e.getOperateType())).map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(releaseBillIdListNew)) {
                        DraftLockInfo lockInfoNew = new DraftLockInfo();
                        setDraftLockInfo(lockInfo, lockInfoNew);
                        DraftLockInfo lockInOnway =  new DraftLockInfo();
                        setDraftLockInfo(lockInfo, lockInOnway);
                        // 处理需要解锁的票据
                        // 存放当前批次在途的行
                        List<DraftAmountLockSubInfo> draftAmountLockSubInfoOnwayList = new ArrayList<>(8);
                        // 存放当前批次新的行
                        List<DraftAmountLockSubInfo> draftAmountLockSubInfoNewList = new ArrayList<>(8);
                        for (Long lockBillId : releaseBillIdListNew) {
                            DraftAmountLockSubInfo draftAmountLockSubInfo = draftIdAndSubDyMap.get(lockBillId);
                            List<OnWayDraftInfo> onWayDraftInfos = draftIdAndOnWayInfoMap.get(lockBillId);
                            // 如果在在途的map中获取到了，则为在途业务
                            if (EmptyUtil.isNoEmpty(onWayDraftInfos)) {
                                // 处理金额为空或为零时，取在途记录的金额
                                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                                // Same amount fill-in as on the lock side: a null or zero
                                // dealAmount takes the first on-way record's amount when that
                                // amount is present.
                                if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0) {
                                    BigDecimal amount = onWayDraftInfos.get(0).getAmount();
                                    if (EmptyUtil.isNoEmpty(amount)) {
                                        draftAmountLockSubInfo.setDealAmount(amount);
                                    }
                                }

                                draftAmountLockSubInfoOnwayList.add(draftAmountLockSubInfo);
                            } else {
                                draftAmountLockSubInfoNewList.add(draftAmountLockSubInfo);
                            }
                        }
                        // 如果有在途的行，按在途的处理
                        if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoOnwayList)) {
                            // Release copies built from rows carry only sub-info rows, so the
                            // target service sees a request without id lists.
                            lockInOnway.setLockSubInfoList(draftAmountLockSubInfoOnwayList);
                            releaseOfQueryOnway.getHistoryList().add(lockInOnway);
                        }
                        if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoNewList)) {
                            lockInfoNew.setLockSubInfoList(draftAmountLockSubInfoNewList);
                            releaseOfQueryOnway.getNewList().add(lockInfoNew);
                        }
                    }
                } else {
                    // Release id mode sets only releaseBillIdList on the copies. The lock side has
                    // already emitted its own separate copies for the same request.
                    DraftLockInfo lockInfoNew = new DraftLockInfo();
                    setDraftLockInfo(lockInfo, lockInfoNew);
                    DraftLockInfo lockInOnway =  new DraftLockInfo();
                    setDraftLockInfo(lockInfo, lockInOnway);
                    // 存放当前批次在途的id
                    List<Long> draftIdOnwayList = new ArrayList<>(8);
                    // 存放当前批次新的id
                    List<Long> draftIdNewList = new ArrayList<>(8);
                    for (Long lockBillId : releaseBillIdList) {
                        List<OnWayDraftInfo> onWayDraftInfos = draftIdAndOnWayInfoMap.get(lockBillId);
                        // 存放到不同的集合中
                        if (EmptyUtil.isNoEmpty(onWayDraftInfos)) {
                            draftIdOnwayList.add(lockBillId);
                        } else {
                            // 存放当前批次新的id
                            draftIdNewList.add(lockBillId);
                        }
                    }
                    // 如果有在途，在在途队列添加数据
                    if (EmptyUtil.isNoEmpty(draftIdOnwayList)) {
                        lockInOnway.setReleaseBillIdList(draftIdOnwayList);
                        releaseOfQueryOnway.getHistoryList().add(lockInOnway);
                    }
                    if (EmptyUtil.isNoEmpty(draftIdNewList)) {
                        lockInfoNew.setReleaseBillIdList(draftIdNewList);
                        releaseOfQueryOnway.getNewList().add(lockInfoNew);
                    }
                }
            }
        }

        // New-service entries are added as all lock parts first, then all release parts. The
        // caller's lists are appended to, not cleared.
        List<DraftLockInfo> lockNewList = lockOfQueryOnway.getNewList();
        List<DraftLockInfo> releaseNewList = releaseOfQueryOnway.getNewList();

        if (EmptyUtil.isNoEmpty(lockNewList)) {
            newList.addAll(lockNewList);
        }
        if (EmptyUtil.isNoEmpty(releaseNewList)) {
            newList.addAll(releaseNewList);
        }

        List<DraftLockInfo> lockHistoryList = lockOfQueryOnway.getHistoryList();
        List<DraftLockInfo> releaseHistoryList = releaseOfQueryOnway.getHistoryList();
        if (EmptyUtil.isNoEmpty(lockHistoryList)) {
            historyList.addAll(lockHistoryList);
        }
        if (EmptyUtil.isNoEmpty(releaseHistoryList)) {
            historyList.addAll(releaseHistoryList);
        }
    }

    /**
     * 复制锁定信息的公共字段
     *
     */
    private void setDraftLockInfo(DraftLockInfo lockInfo, DraftLockInfo lockInfoNew) {
        // Only header fields are copied. Id lists and sub-info rows are left out so each copy
        // carries just the subset assigned to it afterwards.
        lockInfoNew.setBillTradeStatus(lockInfo.getBillTradeStatus());
        lockInfoNew.setBizBillNo(lockInfo.getBizBillNo());
        lockInfoNew.setSourceBillId(lockInfo.getSourceBillId());
        lockInfoNew.setSourceBillType(lockInfo.getSourceBillType());
        lockInfoNew.setOperateType(lockInfo.getOperateType());
        lockInfoNew.setTargetBillType(lockInfo.getTargetBillType());
        lockInfoNew.setTargetBillId(lockInfo.getTargetBillId());
    }

    /**
     * 获取未有本地日志的提票的id
     * @param lockInfoList 提票锁定数据
     * @return set值
     */
    private Set<Long> getNoBillLogDraftData(List<DraftLockInfo> lockInfoList) {
        // A request with sub-info rows contributes only those rows' bill ids, and its lock and
        // release id lists are skipped. A request without rows contributes the union of both id
        // lists. The HashSet drops repeated ids across requests; a null bill id from a row is kept
        // as an element.
        Set<Long> noBillLogDraftIdSet = new HashSet<>(8);
        for (DraftLockInfo lockInfo : lockInfoList) {
            List<DraftAmountLockSubInfo> lockSubInfoDataList = lockInfo.getLockSubInfoList();
            if (EmptyUtil.isEmpty(lockSubInfoDataList)){
                List<Long> lockBillIdList = lockInfo.getLockBillIdList();
                List<Long> releaseBillIdList = lockInfo.getReleaseBillIdList();
                // 取锁定的票据
                if (EmptyUtil.isNoEmpty(lockBillIdList)) {
                    noBillLogDraftIdSet.addAll(lockBillIdList);
                }
                // 取解锁的票据
                if (EmptyUtil.isNoEmpty(releaseBillIdList)) {
                    noBillLogDraftIdSet.addAll(releaseBillIdList);
                }
            } else {
                for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoDataList) {
                    Long billId = draftAmountLockSubInfo.getBillId();
                    noBillLogDraftIdSet.add(billId);
                }
            }
        }
        return noBillLogDraftIdSet;
    }

    /**
     * Unlike lock, there is no empty-input check: an empty list flows through as an empty query
     * and returns an empty result, and a null list throws NullPointerException in
     * getNoBillLogDraftData.
     */
    @Override
    public List<LockResult> transfer(List<DraftLockInfo> transferInfo, boolean stickMode) {
        List<LockResult> resultList = new ArrayList<>(8);

        //判断是否有在途业务
        List<DraftLockInfo> historyList = new ArrayList<>(10);
        List<DraftLockInfo> newList = new ArrayList<>(10);
        // 取出未锁定和未处理成日志的提票id
        Set<Long> noBillLogDraftIdSet = getNoBillLogDraftData(transferInfo);
        // 去查询在途和在待处理的业务
        Set<OnWayDraftInfo> lockAndHasLogIdDraftSet = DraftLockCompatQuery.queryOnWayDraftIdSet(noBillLogDraftIdSet);
        // 加载保存数据
        getOnwayAndNewData(transferInfo, historyList, newList, lockAndHasLogIdDraftSet, true);

        // 开始调用
        if (EmptyUtil.isNoEmpty(newList)) {
            // Transfer calls the same services in the same order as lock (new first, then old),
            // but without the release split.
            List<LockResult> lockResultList = newService.transfer(newList, stickMode);
            resultList.addAll(lockResultList);
        }
        // 开始调用
        if (EmptyUtil.isNoEmpty(historyList)) {
            List<LockResult> oldLockResultList = oldService.transfer(historyList, stickMode);
            // Old-service transfer results are appended as-is. Unlike lock, entries sharing a
            // source bill id are not merged, so one source bill may yield two results.
            resultList.addAll(oldLockResultList);
        }
        return resultList;
    }
}
