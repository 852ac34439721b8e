// Stand-in for the platform's kd.bos.entity.AppMetadataCache: an application is known by its number, which
// also serves as its id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
