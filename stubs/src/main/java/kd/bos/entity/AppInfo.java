// Stand-in for the platform's kd.bos.entity.AppInfo: an application's number and id.
package kd.bos.entity;

public class AppInfo {
    private final String number;
    private final String id;

    public AppInfo(String number, String id) {
        this.number = number;
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }
}
