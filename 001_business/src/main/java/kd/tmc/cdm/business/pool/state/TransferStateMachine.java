/*
 * Works out a detail entry's dispatch state from the step, bill type and status fields that
 * AbstractTransferAction writes, then moves forward through the states that have actions.
 * ACTION_STATES holds those states in enum declaration order; with the shown constants that is
 * POOL_OUT alone. A failed or unfinished step keeps its state, so it can be tried again. A
 * successful last step is read back as FINISH. next replaces the held state and returns null once
 * no action is left.
 */
package kd.tmc.cdm.business.pool.state;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;

/**
 * 调度明细分录的状态机：当前状态由分录记录的操作单据（e_opbilltype）、操作步骤（e_opbilltsteps）和操作状态
 * （e_transoptionstatus）得出；未执行过的分录为待调度，最后一个动作成功的分录为调度完成。
 */
public class TransferStateMachine {

    /** 依次执行动作的状态 */
    private static final List<TransferStateEnums> ACTION_STATES = new ArrayList<>();

    static {
        // Runs once when the class loads. An action state's position in this list sets the order
        // in which the states run.
        for (TransferStateEnums state : TransferStateEnums.values()) {
            if (state.hasAction()) {
                ACTION_STATES.add(state);
            }
        }
    }

    private TransferStateEnums state;

    public TransferStateMachine(DynamicObject transferBill, DynamicObject transferEntry) {
        String opVal = transferEntry.getString("e_opbilltsteps");
        // An entry that has never run a step starts at INIT.
        if (opVal.isEmpty()) {
            state = TransferStateEnums.INIT;
            return;
        }
        state = TransferStateEnums.getByStep(transferEntry.getString("e_opbilltype"), opVal);
        boolean success = TransBillOpStatusEnum.SUCCESS.getValue().equals(transferEntry.getString("e_transoptionstatus"));
        // A succeeded step with no action after it is reported as FINISH. For example, POOL_OUT
        // with status SUCCESS becomes FINISH, while POOL_OUT with status FAIL stays POOL_OUT. A
        // step that getByStep cannot match leaves the state null, and next then returns null.
        if (state != null && state.hasAction() && success && nextOf(state) == null) {
            state = TransferStateEnums.FINISH;
        }
    }

    public TransferStateEnums getState() {
        return state;
    }

    /**
     * 进入下一个状态；最后一个动作之后返回null，表示该分录已完成全部调度
     */
    public TransferStateEnums next() {
        // Overwrites the held state. After null is returned, later calls keep returning null.
        state = nextOf(state);
        return state;
    }

    private static TransferStateEnums nextOf(TransferStateEnums current) {
        if (current == null || current.isFinalState()) {
            return null;
        }
        if (current == TransferStateEnums.INIT) {
            // INIT leads to the first action state.
            return ACTION_STATES.isEmpty() ? null : ACTION_STATES.get(0);
        }
        int index = ACTION_STATES.indexOf(current);
        // A state with no action other than INIT has index -1 and gets null. The last action state
        // also gets null. With only POOL_OUT in the list, POOL_OUT is at index 0, and 0 + 1 is not
        // less than 1, so it gets null.
        return index < 0 || index + 1 >= ACTION_STATES.size() ? null : ACTION_STATES.get(index + 1);
    }
}
