// Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: there is no licence server
// here, so every module asked about is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** modules: the application's licence modules, e.g. "0=GV6L3QZ3D+"; always refused. */
    public static LicenseCheckResult checkLicenseModules(String modules) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
