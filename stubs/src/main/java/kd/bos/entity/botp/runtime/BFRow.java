// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRow: a linked bill found through the BOTP links
// (its own row id, and the row id of the bill it was found from).
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    @Override
    public String toString() {
        return sId + "->" + id;
    }
}
