/*
 * Returns a new lock service on every call: the proxy, the direct implementation, or the
 * compatibility service.
 */
package kd.tmc.cdm.business.lock;

public class DraftLockServiceFactory {

    public static IDraftLockService getService() {
        return new DraftLockServiceProxy();
    }

    public static IDraftLockService getServiceImpl() {
        return new DraftLockServiceImpl();
    }

    public static IDraftLockService getCompatService() {
        return new DraftLockCompatService();
    }


}
