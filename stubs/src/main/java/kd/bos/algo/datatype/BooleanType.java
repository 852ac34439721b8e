// Stand-in for the platform's kd.bos.algo.datatype.BooleanType: the type of a DataSet column holding Boolean values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean", Boolean.class);
    }
}
