package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * 票据业务用到的其他应用的数据库路由
 */
public class DBRouteConst {
    /** 出纳（cas）的数据库路由 */
    public static final DBRoute cas = DBRoute.of("cas");
}
