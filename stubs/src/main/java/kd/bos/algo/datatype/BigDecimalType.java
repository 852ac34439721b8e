// Stand-in for the platform's kd.bos.algo.datatype.BigDecimalType: the type of a DataSet column holding java.math.BigDecimal values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal", java.math.BigDecimal.class);
    }
}
