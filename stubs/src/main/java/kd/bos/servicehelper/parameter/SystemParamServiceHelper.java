// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters,
// the values declared in the metadata as param.NAME (texts true/false are read as booleans).
package kd.bos.servicehelper.parameter;

import kd.bos.host.Meta;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, String name) {
        String text = Meta.get("param." + name);
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
