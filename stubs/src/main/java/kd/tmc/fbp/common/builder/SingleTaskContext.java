// Replacement for the treasury base library's kd.tmc.fbp.common.builder.SingleTaskContext.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
