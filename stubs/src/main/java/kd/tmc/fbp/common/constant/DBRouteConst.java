// Replacement for the treasury base library's kd.tmc.fbp.common.constant.DBRouteConst: the treasury's database route.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
}
