/*
 * Wraps a DraftOperateService so that confirm and cancel first make sure each draft entry has a
 * bill log, running a log-creating lock when entries still lack one, and then delegate to the
 * wrapped service inside one required transaction. getNoBillLogDraftData fills in log ids already
 * stored for the trade bill and decides whether locking is needed. getLockInfos builds a single
 * lock request from the operate info, and fillTradeBillBillLog copies the resulting log ids and
 * deal amounts back onto the entries. Confirm also resets the old lock markers on the draft
 * records before delegating, and any exception marks the transaction for rollback and is rethrown.
 */
package kd.tmc.cdm.business.lock;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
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
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftOperateServiceProxy implements IDraftOperateService {

    /**
     * Delegate that performs the real confirm and cancel once this proxy has prepared the entries.
     */
    private IDraftOperateService service = new DraftOperateService();
    /**
     * Used only by confirm; cancel locks through LockDraftHelper instead.
     */
    private IDraftLockService oldLockService = DraftLockServiceFactory.getCompatService();
    private static Log LOGGER = LogFactory.getLog(DraftOperateServiceProxy.class);

    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo draftOperateInfo) {

        List<DraftOperateResultInfo> resultInfoList = null;
        // Joins or opens a transaction, so the lock, the draft update and the delegate call commit
        // or roll back together.
        try (TXHandle tx = TX.required()) {
            try {

                DraftLockInfo draftLockInfo = new DraftLockInfo();

                // 1、检查在途票据及其票据日志
                boolean isOnway = getNoBillLogDraftData(draftOperateInfo, false);
                LOGGER.info("confirm isOnway is:" + isOnway);
                // True means at least one entry still has no bill log after backfilling, so a lock
                // that creates logs is required first.
                if (isOnway) {
                    // 2、锁定票据日志
                    List<DraftLockInfo> draftLockInfosList = getLockInfos(draftOperateInfo, draftLockInfo);
                    List<LockResult> resultList = oldLockService.lock(draftLockInfosList, false);
                    // Only the first result is read because getLockInfos always returns a
                    // one-element list.
                    LockResult lockResult = resultList.get(0);
                    boolean success = lockResult.isSuccess();
                    if (!success) {
                        throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
                    }
                    // 填充入库金额、票据日志id
                    fillTradeBillBillLog(draftOperateInfo, lockResult);
                }

                // 3、清除票据旧锁信息
                List<DraftOperateSubInfo> draftOperateSubInfoList = draftOperateInfo.getDraftOperateSubInfoList();
                if (EmptyUtil.isNoEmpty(draftOperateSubInfoList)) {
                    // Distinct draft ids; the same draft on several entries is reset only once.
                    Set<Long> longSet = draftOperateSubInfoList.stream().map(subInfo -> subInfo.getDraftbillId()).collect(Collectors.toSet());
                    updateAmountAndOldLock(longSet);
                }

                // 4、调用原校验是否可以操作
                resultInfoList = service.confirm(draftOperateInfo);
            } catch (Exception ex) {
                // Marking rollback before rethrowing makes closing the handle undo partial lock
                // and log writes instead of committing them.
                tx.markRollback();
                throw ex;
            }
        }
        return resultInfoList;
    }

    /**
     * For each entry whose draft id appears in the lock result, sets billlog only when it is empty
     * and billamt only when it is null or zero. For example, an entry for draft 100 with billamt
     * 0, map {100→7} and log 7 with dealamount 5000 ends with billlog 7 and billamt 5000. Entries
     * not in the map are untouched.
     */
    private void fillTradeBillBillLog(DraftOperateInfo draftOperateInfo, LockResult lockResult) {
        List<DraftOperateSubInfo> entrys = draftOperateInfo.getDraftOperateSubInfoList();
        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
        Set<Long> billlogIdSet = new HashSet<>(billIdLogIdMap.values());
        DynamicObject[] draftLogIdArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,draftid", new QFilter[]{new QFilter("id", "in", billlogIdSet)});
        // Keyed by log id so each entry's deal amount is a direct lookup through its mapped log
        // id.
        Map<Long, BigDecimal> draftLogIdAndDyMap = Arrays.stream(draftLogIdArr).collect(Collectors.toMap(draftLog -> draftLog.getLong("id"), draftLog -> draftLog.getBigDecimal("dealamount")));

        for (DraftOperateSubInfo entry : entrys) {
            Long draftId = entry.getDraftbillId();
            Long billLogId = billIdLogIdMap.get(draftId);

            // 在途数据不填充票据日志
            if (EmptyUtil.isNoEmpty(billLogId)) {
                // 填充票据日志id
                long billlog = entry.getBilllog();
                if (EmptyUtil.isEmpty(billlog)) {
                    entry.setBilllog(billLogId);
                }
                // 填充入库金额
                BigDecimal billAmount = entry.getBillamt();
                // compareTo is used so that a zero of any scale, such as 0.00, also counts as
                // unfilled.
                if (EmptyUtil.isEmpty(billAmount) || BigDecimal.ZERO.compareTo(billAmount) == 0) {
                    BigDecimal transAmount = draftLogIdAndDyMap.get(billLogId);
                    entry.setBillamt(transAmount);
                }
            }
        }
    }

    /**
     * 清除票据主表的背书支付标志和旧锁来源信息
     */
    private void updateAmountAndOldLock(Set<Long> draftBillIdSet) {
        LOGGER.info("updateAmountAndOldLock when confrm");

        String selectProperties = "id,amount,isendorsepay,locksourcebillid,locksourcebilltype,availableamount,lockedamount,usedamount";

        // Only the three lock-marker fields are changed below; the other loaded fields are saved
        // back as read.
        DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", selectProperties, new QFilter[]{new QFilter("id", "in", draftBillIdSet)});
        // Nothing is saved when no draft record matches.
        if (EmptyUtil.isNoEmpty(draftArr)) {
            // 清除老的票据占用锁数据
            for (DynamicObject draft : draftArr) {
                draft.set("isendorsepay", 0);
                draft.set("locksourcebillid", 0);
                draft.set("locksourcebilltype", null);
            }
            // 保存更新后数据
            SaveServiceHelper.update(draftArr);
        }
    }

    /**
     * 封装票据锁定信息
     */
    private List<DraftLockInfo> getLockInfos(DraftOperateInfo draftOperateInfo, DraftLockInfo draftLockInfo) {
        // Fills the caller's header with the trade bill id, type name, number, trade type and
        // PROCESS status. It then adds one sub-info per entry carrying the draft id and the
        // entry's current billamt, and returns the header as the only list element.
        String sourceName = draftOperateInfo.getDyTypename();
        long sourceId = draftOperateInfo.getTradeBillId();
        List<DraftOperateSubInfo> entrys = draftOperateInfo.getDraftOperateSubInfoList();
        draftLockInfo.setSourceBillId(sourceId);
        draftLockInfo.setSourceBillType(sourceName);
        draftLockInfo.setBizBillNo(draftOperateInfo.getNumber());
        draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
        draftLockInfo.setBillTrade(draftOperateInfo.getTradetype());

        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        for (DraftOperateSubInfo entry : entrys) {
            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
            // 金额
            BigDecimal bigDecimal = entry.getBillamt();
            // 票据单据头id
            long entryDraftBillId = entry.getDraftbillId();
            draftAmountLockSubInfo.setBillId(entryDraftBillId);
            draftAmountLockSubInfo.setDealAmount(bigDecimal);
            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
            draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
        }
        // Appends to the header's existing list, so each caller passes a fresh DraftLockInfo to
        // avoid duplicated sub-infos.
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        List<DraftLockInfo> draftLockInfosList = new ArrayList<>();
        draftLockInfosList.add(draftLockInfo);
        return draftLockInfosList;
    }

    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo draftOperateInfo) {

        List<DraftOperateResultInfo> cancelResultMap = new ArrayList<>(8);
        try (TXHandle tx = TX.required()) {
            try {

                DraftLockInfo draftLockInfo = new DraftLockInfo();

                // 1、检查在途票据及其票据日志
                boolean isOnway = getNoBillLogDraftData(draftOperateInfo, true);
                LOGGER.info("cancel isOnway:" + isOnway);
                if (isOnway) {
                    // 2、锁定票据日志
                    List<DraftLockInfo> draftLockInfosList = getLockInfos(draftOperateInfo, draftLockInfo);
                    List<LockResult> resultList = LockDraftHelper.lockBills(draftLockInfosList, false);
                    // A null or empty result list counts as a failure here, before get(0) is
                    // called.
                    if (!EmptyUtil.isNoEmpty(resultList)) {
                        throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
                    }
                    LockResult lockResult = resultList.get(0);
                    boolean success = lockResult.isSuccess();
                    if (!success) {
                        throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
                    }
                    // 填充入库金额、票据日志id
                    fillTradeBillBillLog(draftOperateInfo, lockResult);

                    // 3、调用原校验是否可以操作
                    service.confirm(draftOperateInfo);
                }
                // 4、调用原取消操作
                cancelResultMap = service.cancel(draftOperateInfo);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        return cancelResultMap;
    }

    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo infoList) {
        return null;
    }

    /**
     * 为未填充票据日志id的分录回填已有日志id，返回是否需要重新锁定
     */
    private boolean getNoBillLogDraftData(DraftOperateInfo draftOperateInfo, boolean isCancel) {
        Set<Long> noBillLogDraftIdSet = new HashSet<>(8);
        Set<OnWayDraftInfo> lockAndHasLogIdDraftSet = new HashSet<>(8);
        List<DraftOperateSubInfo> entrys = draftOperateInfo.getDraftOperateSubInfoList();
        // 检查出分录中没有填充票据日志id数据
        for (DraftOperateSubInfo entry : entrys) {
            long billLog = entry.getBilllog();
            if (EmptyUtil.isEmpty(billLog)) {
                long draftbillId = entry.getDraftbillId();
                noBillLogDraftIdSet.add(draftbillId);
            }
        }
        // No entry lacks a log, so there is nothing to lock.
        if (!EmptyUtil.isNoEmpty(noBillLogDraftIdSet)) return false;

        // On confirm, locking is needed only when some of the drafts without a log are on the way;
        // if the query finds none, return false.
        if (!isCancel) {
            lockAndHasLogIdDraftSet = DraftLockCompatQuery.queryOnWayDraftIdSet(noBillLogDraftIdSet);
            if (!EmptyUtil.isNoEmpty(lockAndHasLogIdDraftSet)) return false;
        }
        // 查询已存在的票据日志并回填日志id
        QFilter draftidQf = new QFilter("draftid", "in", noBillLogDraftIdSet);
        QFilter typeQf = new QFilter("sourcebilltype", "=", draftOperateInfo.getDyTypename());
        QFilter sourceIdQf = new QFilter("sourcebillid", "=", draftOperateInfo.getTradeBillId());
        QFilter deleteflagQf = new QFilter("deleteflag", "=", "0");
        DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,sourcebillid,sourcebilltype,draftid,dealamount", new QFilter[]{typeQf, draftidQf, sourceIdQf, deleteflagQf});
        if (EmptyUtil.isNoEmpty(draftLogArr)) {
            Map<Long, Long> dratBillIdAndLogIdMap = new HashMap<>(8);
            for (DynamicObject draftLog : draftLogArr) {
                long draftid = draftLog.getLong("draftid");
                long logId = draftLog.getLong("id");
                // If several logs exist for one draft, the last one loaded wins.
                dratBillIdAndLogIdMap.put(draftid, logId);
            }
            for (DraftOperateSubInfo entry : entrys) {
                long billLog = entry.getBilllog();
                if (EmptyUtil.isEmpty(billLog)) {
                    long draftbillId = entry.getDraftbillId();
                    Long logId = dratBillIdAndLogIdMap.get(draftbillId);
                    if (EmptyUtil.isNoEmpty(logId)) {
                        entry.setBilllog(logId);
                    }
                }
            }
            // Example: entries A (no log) and B (log 9); if a log for A is found, A is filled and
            // the result is false, otherwise true.
            return entrys.stream().anyMatch(entry -> EmptyUtil.isEmpty(entry.getBilllog()));
        }
        // No existing log was found, so every entry without a log still needs the lock.
        return true;
    }
}
