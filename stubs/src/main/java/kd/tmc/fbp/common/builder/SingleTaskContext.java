// Replacement for the treasury base library's kd.tmc.fbp.common.builder.SingleTaskContext.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    /** The formula reads the row's own properties; the source entity type is not needed for that. */
    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
    }
}
