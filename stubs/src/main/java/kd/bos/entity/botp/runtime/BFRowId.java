// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowId: one side of a BOTP link, the bill's main
// table (its table id, see ConvertMetaServiceHelper.loadTableDefine) and the bill id.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public String toString() {
        return mainTableId + ":" + billId;
    }
}
