// Stand-in for the platform's kd.bos.algo.datatype.LongType: the type of a DataSet column holding Long values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    public LongType() {
        super("Long", Long.class);
    }
}
