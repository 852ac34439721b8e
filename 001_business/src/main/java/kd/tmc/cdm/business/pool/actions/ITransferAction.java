/*
 * Defines the contract for one transfer step: validate first, then execute, with messages read
 * back through getErrMsgList.
 */
package kd.tmc.cdm.business.pool.actions;

import java.util.List;

/**
 * 调度动作：调度状态机中一个状态要执行的业务操作
 */
public interface ITransferAction {

    /**
     * 执行前校验，不通过返回false并收集提示信息
     */
    boolean validate();

    /**
     * 执行业务操作并回写明细分录的操作状态，失败返回false并收集提示信息
     */
    boolean execute();

    List<String> getErrMsgList();
}
