package kd.tmc.cdm.business.pool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据调度执行器：对调度单的明细分录逐条执行调度
 */
public interface ITransferExecutor {

    /**
     * 执行调度单中指定分录的调度，全部成功返回true
     *
     * @param transferBill 调度单
     * @param entryIdList  要执行的明细分录id
     */
    boolean execute(DynamicObject transferBill, List<Long> entryIdList);

    /**
     * 执行中收集的失败信息
     */
    List<String> getErrMsgList();
}
