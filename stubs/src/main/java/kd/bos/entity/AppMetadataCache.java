// Stand-in for the platform's kd.bos.entity.AppMetadataCache: an application is known by its number, which
// also serves as its id (app.NUMBER.id in the metadata gives another id).
package kd.bos.entity;

import kd.bos.host.Meta;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        String id = Meta.get("app." + appNumber + ".id");
        return new AppInfo(appNumber, id == null ? appNumber : id);
    }
}
