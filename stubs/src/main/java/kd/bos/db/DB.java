// Stand-in for the platform's kd.bos.db.DB: raw SQL run on the in-memory store, and new ids.
package kd.bos.db;

import kd.bos.host.RawSql;
import kd.bos.host.Store;

public class DB {

    /** Runs an UPDATE or DELETE; the count is the number of rows it wrote or removed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        // The route is ignored here; the platform runs it on the route's database.
        return RawSql.run(sql, values(params));
    }

    /** Runs an UPDATE or DELETE; params are values or SqlParameters. True when rows were written or removed. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return RawSql.run(sql, values(params)) > 0;
    }

    public static long genLongId(String tableOrEntity) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    private static Object[] values(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }
}
