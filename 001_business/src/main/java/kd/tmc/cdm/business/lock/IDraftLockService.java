/*
 * Contract for locking a batch of draft lock entries, with an optional check, and for transferring
 * them, returning a list of results.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;

/**
 * 新旧锁兼容服务：锁定服务
 */
public interface IDraftLockService {

    List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean isNeedCheck);

    List<LockResult> transfer(List<DraftLockInfo> lockInfoList, boolean isLock);

}
