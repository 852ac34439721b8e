/*
 * Locks and releases drafts by delegation. DraftLockCompatQuery splits the input into lock and
 * release requests. LockDraftHelper.lockBills handles the lock requests and updateBills the
 * release requests, both with the strict-mode flag. Lock results are collected first. A release
 * result whose source bill already has a lock result has its bill-to-log id map merged into that
 * entry; any other release result is appended. transfer does nothing and returns an empty list.
 */
package kd.tmc.cdm.business.lock;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftLockServiceImpl implements IDraftLockService {

    private static Log logger = LogFactory.getLog(DraftLockServiceImpl.class);

    /**
     * 电票锁定与释放
     *
     * @param draftLockInfos 电票锁定入参
     * @param strickMode     是否严格模式
     * @return 锁定结果
     */
    @Override
    public List<LockResult> lock(List<DraftLockInfo> draftLockInfos, boolean strickMode) {
        logger.info("DraftLockServiceImpl is start" + JSON.toJSONString(draftLockInfos));
        List<LockResult> lockResults = new ArrayList<>(10);
        // 需要锁定的票据
        List<DraftLockInfo> lockDraftInfoList = new ArrayList<>(8);
        // 需要释放的票据
        List<DraftLockInfo> releaseDraftInfoList = new ArrayList<>(8);

        // Fills the two local lists; the input requests themselves are not modified.
        DraftLockCompatQuery.getLockAndReleaseList(draftLockInfos, lockDraftInfoList, releaseDraftInfoList);
        List<LockResult> resultList;

        // 需要锁定的 包含子母票
        if (EmptyUtil.isNoEmpty(lockDraftInfoList)) {
            // Locking runs before releasing, so the merge below uses the lock results as its base.
            resultList = LockDraftHelper.lockBills(lockDraftInfoList, strickMode);
            lockResults.addAll(resultList);
        }

        // 需要释放的 包含子母票
        if (EmptyUtil.isNoEmpty(releaseDraftInfoList)) {
            resultList = LockDraftHelper.updateBills(releaseDraftInfoList, strickMode);
            if (EmptyUtil.isNoEmpty(lockResults)) {
                // 同一来源单据的释放结果合并到锁定结果中
                Map<Long, LockResult> sourceIdAndDyMap = lockResults.stream().collect(Collectors.toMap(LockResult::getSourceBillId, e -> e));
                for (LockResult result : resultList) {
                    // Null release results are skipped.
                    if (EmptyUtil.isNoEmpty(result)) {
                        long sourceBillId = result.getSourceBillId();
                        LockResult preLockResult = sourceIdAndDyMap.get(sourceBillId);
                        if (EmptyUtil.isNoEmpty(preLockResult)) {
                            Map<Long, Long> preBillIdLogIdMap = preLockResult.getBillIdLogIdMap();
                            Map<Long, Long> billIdLogIdMap = result.getBillIdLogIdMap();
                            // Example: a lock result for source 7 holds {101→1} and a release
                            // result for source 7 holds {102→2}. One result then holds {101→1,
                            // 102→2}; if the same bill id appears in both, the release log id
                            // replaces the lock one.
                            preBillIdLogIdMap.putAll(billIdLogIdMap);
                        } else {
                            lockResults.add(result);
                        }
                    }
                }
            } else {
                // With no lock results, release results are returned as they come.
                lockResults.addAll(resultList);
            }

        }
        logger.info("lockBills is end,lockResults," + JSON.toJSONString(lockResults));
        return lockResults;
    }

    /**
     * 转让，返回空结果
     */
    @Override
    public List<LockResult> transfer(List<DraftLockInfo> lockInfoList, boolean stickMode) {
        return new ArrayList<>();
    }


}
