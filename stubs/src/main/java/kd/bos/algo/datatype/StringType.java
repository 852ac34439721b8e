// Stand-in for the platform's kd.bos.algo.datatype.StringType: the type of a DataSet column holding String values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String", String.class);
    }
}
