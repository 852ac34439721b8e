// Stand-in for the platform's kd.bos.license.api.LicenseCheckResult: the licence server's answer for the
// modules asked about.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final Boolean hasLicense;

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
