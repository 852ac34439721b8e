// Stand-in for the platform's kd.bos.db.SqlParameter: a value bound to a statement's ? in order.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    /** name and dbType (a java.sql.Types constant) are not needed: parameters bind by position. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
