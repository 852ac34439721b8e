// Replacement for the treasury base library's kd.tmc.fbp.common.enums.MultiLangEnumBridge: an enum item's
// name in the code's own language, with its resource key.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
