/*
 * Contract for confirming, cancelling or splitting a draft operation; getInstance builds a new
 * DraftOperateServiceProxy on every call instead of sharing one instance.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

/**
 * 票据事务处理service
 */
public interface IDraftOperateService {

    List<DraftOperateResultInfo> confirm(DraftOperateInfo draftOperateInfo);

    List<DraftOperateResultInfo> cancel(DraftOperateInfo draftOperateInfo);

    List<DraftOperateResultInfo> split(DraftOperateInfo draftOperateInfo);

    static IDraftOperateService getInstance() {
        return new DraftOperateServiceProxy();
    }
}
