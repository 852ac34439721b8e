// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters.
// A value set here (per organization, or for all with org 0) wins; otherwise the default declared in the
// metadata as param.NAME. Texts true/false are read as booleans.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Meta;

public class SystemParamServiceHelper {
    private static final Map<String, Object> VALUES = new HashMap<>();

    /** Sets a parameter for an organization (0: for all organizations). */
    public static synchronized void setAppParameter(long orgId, String name, Object value) {
        VALUES.put(orgId + "|" + name, value);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }

    public static synchronized Object getAppParameter(String appId, String viewType, Long orgId, String name) {
        String org = (orgId == null ? 0L : orgId) + "|" + name;
        if (VALUES.containsKey(org)) {
            return VALUES.get(org);
        }
        if (VALUES.containsKey("0|" + name)) {
            return VALUES.get("0|" + name);
        }
        String text = Meta.get("param." + name);
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
