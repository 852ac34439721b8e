// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters,
// the values declared in the metadata as param.NAME (texts true/false are read as booleans), unless a value is
// set for the organization, or else for no organization.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class SystemParamServiceHelper {

    /** The parameter of the application and organization the AppParam names. */
    public static Object getAppParameter(kd.bos.entity.param.AppParam param, String name) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), name);
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String name) {
        String text = Meta.get("param." + name);
        // A value set for the organization (scenario data: bos_appparameter bills with name, org, value) comes first,
        // then one set with no organization.
        String general = null;
        for (DynamicObject set : Store.all("bos_appparameter")) {
            if (!name.equals(set.getString("name"))) {
                continue;
            }
            if (set.getDynamicObject("org") == null) {
                general = set.getString("value");
            } else if (set.getDynamicObject("org").getLong("id") == (orgId == null ? 0L : orgId)) {
                return value(set.getString("value"));
            }
        }
        return value(general != null ? general : text);
    }

    private static Object value(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
