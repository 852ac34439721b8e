// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcParameterHelper: an application's
// parameter for an organization, read through the platform's parameter service.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {

    /** The parameter's value (a Boolean for a check box), null when it is not declared. */
    public static Object getAppParameter(String appId, Long orgId, String name) {
        return SystemParamServiceHelper.getAppParameter(appId, "08", orgId, name);
    }
}
