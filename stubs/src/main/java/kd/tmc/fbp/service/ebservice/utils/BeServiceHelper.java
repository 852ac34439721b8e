// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.utils.BeServiceHelper: serial numbers of
// bank requests (batch numbers), unique in the run.
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.db.DB;

public class BeServiceHelper {

    public static String generateSerialNumber() {
        return "EB" + DB.genGlobalLongId();
    }
}
