// Stand-in for the platform's kd.bos.algo.datatype.IntegerType: the type of a DataSet column holding Integer values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    public IntegerType() {
        super("Integer", Integer.class);
    }
}
