// Stand-in for the platform's kd.bos.algo.DataSetBuilder: collects rows under a RowMeta, each value converted
// to its column's type, and builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = meta.field(i).getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
