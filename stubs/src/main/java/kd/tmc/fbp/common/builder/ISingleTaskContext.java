// Replacement for the treasury base library's kd.tmc.fbp.common.builder.ISingleTaskContext: what a formula
// is evaluated against (the source entity).
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
