// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper: new ids from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
