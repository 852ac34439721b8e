// Stand-in for the platform's kd.bos.algo.datatype.TimestampType: the type of a DataSet column holding java.util.Date values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    public TimestampType() {
        super("Timestamp", java.util.Date.class);
    }
}
