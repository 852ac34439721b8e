/*
 * Lists the dispatch states in the order the state machine walks them. Each constant carries the
 * bill type and step written to a detail entry, whether it ends the flow, and an optional factory
 * for its action. TransferStateMachine collects the constants that have an action, in declaration
 * order, as the steps to run. getByStep maps the step stored on an entry back to a constant, and
 * createAction builds a fresh action with the context already set.
 */
package kd.tmc.cdm.business.pool.state;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.actions.impl.AbstractTransferAction;
import kd.tmc.cdm.business.pool.actions.impl.PoolOutAction;

/**
 * 票据调度明细的调度状态：待调度 -> 出池 -> 调度完成。
 * 出池动作在票据池业务处理单（cdm_billpoolbiz）上完成，全部明细调度完成后由调度单发起背书。
 */
public enum TransferStateEnums {
    /**
     * An entry with no recorded step is treated as INIT; the state machine checks for this before
     * it calls getByStep. INIT has no action, so createAction throws for it.
     */
    INIT("", "", false, null),
    /**
     * The only constant with an action, so it is the only step TransferStateMachine runs.
     */
    POOL_OUT("cdm_billpoolbiz", "poolout", false, PoolOutAction::new),
    /**
     * Marked final, so TransferStateMachine.nextOf returns null from here.
     */
    FINISH("", "finish", true, null);

    /** 操作的单据 */
    private final String billType;
    /** 操作步骤 */
    private final String opVal;
    private final boolean finalState;
    /**
     * When this is null, hasAction is false and createAction throws.
     */
    private final Supplier<AbstractTransferAction> actionCreator;

    TransferStateEnums(String billType, String opVal, boolean finalState, Supplier<AbstractTransferAction> actionCreator) {
        this.billType = billType;
        this.opVal = opVal;
        this.finalState = finalState;
        this.actionCreator = actionCreator;
    }

    public String getBillType() {
        return billType;
    }

    public String getOpVal() {
        return opVal;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public boolean hasAction() {
        return actionCreator != null;
    }

    /**
     * The default branch covers FINISH. These names appear in the failure messages built by
     * AbstractTransferAction.fail.
     */
    public String getName() {
        switch (this) {
            case INIT:
                return ResManager.loadKDString("待调度", "TransferStateEnums_0", "tmc-cdm-business");
            case POOL_OUT:
                return ResManager.loadKDString("出池", "TransferStateEnums_1", "tmc-cdm-business");
            default:
                return ResManager.loadKDString("调度完成", "TransferStateEnums_2", "tmc-cdm-business");
        }
    }

    /**
     * 本状态要执行的调度动作
     */
    public ITransferAction createAction(TransferActionContext context) {
        if (actionCreator == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("调度状态[%s]没有可执行的动作", "TransferStateEnums_3", "tmc-cdm-business"), getName()));
        }
        // Every call gets a new action instance, so its error list starts empty.
        AbstractTransferAction action = actionCreator.get();
        action.setContext(context);
        return action;
    }

    /**
     * 按明细分录记录的操作单据和操作步骤找状态，找不到返回null
     */
    public static TransferStateEnums getByStep(String billType, String opVal) {
        for (TransferStateEnums state : values()) {
            // The step must match exactly. The bill type is ignored when either side is null or
            // empty. For example, ("cdm_billpoolbiz", "poolout") gives POOL_OUT and ("", "finish")
            // gives FINISH. ("other", "poolout") gives null, because POOL_OUT's bill type is set
            // and differs. A null step matches no constant, because equals(null) is false.
            if (state.opVal.equals(opVal) && (billType == null || billType.isEmpty() || state.billType.isEmpty() || state.billType.equals(billType))) {
                return state;
            }
        }
        return null;
    }
}
