/*
 * Splits incoming draft lock requests into lock work and release work, and loads the lock state of
 * given drafts. getLockAndReleaseList handles each DraftLockInfo that has sub-bill entries this
 * way: in-process entries become one lock request, and entries with an operate type become one
 * release request. Without sub entries, its lock id list and its release id list each become a
 * separate request. Every new request is a fresh copy of the header fields made by fillLockInfo,
 * and results are appended to the caller's output lists. queryOnWayDraftIdSet separately loads
 * drafts flagged as endorse-pay and wraps each one's lock source and amount.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电票锁定查询
 */
public class DraftLockCompatQuery {
    private static final String LOCK = "lock";
    private static final String RELEASE = "release";

    /**
     * 根据电票id集合查询在途锁定的电票信息
     *
     * @param noBillLogDraftIdSet 电票id集合
     * @return 在途电票信息集合
     */
    public static Set<OnWayDraftInfo> queryOnWayDraftIdSet(Set<Long> noBillLogDraftIdSet) {
        // 获取锁定电票集合  电票id,和 电票对应在途来源单据
        DynamicObject[] lockedDraftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,isendorsepay,locksourcebilltype,locksourcebillid,amount", new QFilter[]{new QFilter("id", "in", noBillLogDraftIdSet), new QFilter("isendorsepay", "=", "1")});
        // Only drafts whose id is in the given set and whose isendorsepay is "1" are loaded; ids
        // that are not found or not flagged are absent from the result.
        Set<OnWayDraftInfo> onWayDraftInfoList = new HashSet<>(8);
        for (DynamicObject lockedDraft : lockedDraftArr) {
            long draftId = lockedDraft.getLong("id");
            long locksourcebillid = lockedDraft.getLong("locksourcebillid");
            String locksourcebilltype = lockedDraft.getString("locksourcebilltype");
            BigDecimal amount = lockedDraft.getBigDecimal("amount");
            // 单个对象包含 电票id,和 电票对应在途来源单据
            OnWayDraftInfo onWayDraftInfo = new OnWayDraftInfo(draftId, locksourcebilltype, locksourcebillid);
            // The amount is set separately because the constructor takes only the draft id and the
            // lock source type and id.
            onWayDraftInfo.setAmount(amount);
            onWayDraftInfoList.add(onWayDraftInfo);
        }
        return onWayDraftInfoList;
    }


    /**
     * 获取需要锁定集合 和需要释放集合
     *
     * @param draftLockInfos      电票锁定入参
     * @param lockDraftInfoList   需要锁定集合
     * @param releaseDraftInfoList 需要取消锁定集合
     */
    public static void getLockAndReleaseList(List<DraftLockInfo> draftLockInfos, List<DraftLockInfo> lockDraftInfoList, List<DraftLockInfo> releaseDraftInfoList) {

        // Each input yields at most one lock request and one release request; an input with
        // neither kind of data adds nothing.
        for (DraftLockInfo draftAmountLockNewInfo : draftLockInfos) {
            List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();

            if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
                // 过滤 在途状态的子票据
                List<DraftAmountLockSubInfo> lockSubInfos = lockSubInfoList.stream()
                        .filter(e -> (LogBizStatusEnum.PROCESS.getValue().equals(e.getBillTradeStatus()))).collect(Collectors.toList());

                // 过滤 有操作类型的子票据，即需要释放的子票据
                List<DraftAmountLockSubInfo> releaseSubInfos = lockSubInfoList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getOperateType())).collect(Collectors.toList());

                if (EmptyUtil.isNoEmpty(lockSubInfos)) {
                    DraftLockInfo lockInfo = fillLockInfo(draftAmountLockNewInfo, lockSubInfos);
                    // 状态置为在途
                    lockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    lockDraftInfoList.add(lockInfo);
                }

                if (EmptyUtil.isNoEmpty(releaseSubInfos)) {
                    // 获取操作类型
                    String operateType = releaseSubInfos.get(0).getOperateType();
                    DraftLockInfo releaseInfo = fillLockInfo(draftAmountLockNewInfo, releaseSubInfos);
                    releaseInfo.setOperateType(operateType);
                    releaseDraftInfoList.add(releaseInfo);
                }
            } else {
                // 无子票据时获取需要锁定的票据id和需要取消锁定票据id
                List<Long> lockBillIdList = draftAmountLockNewInfo.getLockBillIdList();
                List<Long> releaseBillIdList = draftAmountLockNewInfo.getReleaseBillIdList();
                if (EmptyUtil.isNoEmpty(lockBillIdList)) {
                    // Passing null leaves the sub list unset on the copy.
                    DraftLockInfo lockInfo = fillLockInfo(draftAmountLockNewInfo, null);
                    lockInfo.setLockBillIdList(lockBillIdList);
                    lockDraftInfoList.add(lockInfo);
                }
                if (EmptyUtil.isNoEmpty(releaseBillIdList)) {
                    DraftLockInfo releaseInfo = fillLockInfo(draftAmountLockNewInfo, null);
                    releaseInfo.setReleaseBillIdList(releaseBillIdList);
                    releaseDraftInfoList.add(releaseInfo);
                }
            }

        }

    }

    // 填充电票锁定入参信息
    private static DraftLockInfo fillLockInfo(DraftLockInfo draftAmountLockNewInfo, List<DraftAmountLockSubInfo> lockSubInfos) {
        // Copies header fields into a new object. The operate type copied here is overwritten for
        // release requests built from sub entries.
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setBillTrade(draftAmountLockNewInfo.getBillTrade());
        lockInfo.setBillTradeStatus(draftAmountLockNewInfo.getBillTradeStatus());
        lockInfo.setBizBillNo(draftAmountLockNewInfo.getBizBillNo());
        lockInfo.setSourceBillType(draftAmountLockNewInfo.getSourceBillType());
        lockInfo.setSourceBillId(draftAmountLockNewInfo.getSourceBillId());
        lockInfo.setOnwayData(draftAmountLockNewInfo.getOnwayData());
        lockInfo.setTargetBillId(draftAmountLockNewInfo.getTargetBillId());
        lockInfo.setTargetBillType(draftAmountLockNewInfo.getTargetBillType());
        lockInfo.setOperateType(draftAmountLockNewInfo.getOperateType());
        // With a null or empty sub list the copy keeps its default sub list.
        if (EmptyUtil.isNoEmpty(lockSubInfos)) {
            lockInfo.setLockSubInfoList(lockSubInfos);
        }
        return lockInfo;
    }

}
