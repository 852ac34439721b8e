/*
 * Serves as a plain mutable holder passed to transfer actions; it does no checks, and every field
 * stays null until it is set.
 */
package kd.tmc.cdm.business.pool.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;

/**
 * 调度动作的上下文：调度单、当前明细分录及其当前状态
 */
public class TransferActionContext {

    private DynamicObject transferBill;

    private DynamicObject transferEntry;

    /**
     * The state is stored as given; nothing here ties it to the entry's own data.
     */
    private TransferStateEnums currState;

    public DynamicObject getTransferBill() {
        return transferBill;
    }

    public void setTransferBill(DynamicObject transferBill) {
        this.transferBill = transferBill;
    }

    public DynamicObject getTransferEntry() {
        return transferEntry;
    }

    public void setTransferEntry(DynamicObject transferEntry) {
        this.transferEntry = transferEntry;
    }

    public TransferStateEnums getCurrState() {
        return currState;
    }

    public void setCurrState(TransferStateEnums currState) {
        this.currState = currState;
    }
}
