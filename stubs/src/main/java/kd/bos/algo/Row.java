// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.index(name)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : Values.text(v);
    }

    public String getString(String name) {
        return getString(meta.index(name));
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Values.decimal(v).longValue();
    }

    public Long getLong(String name) {
        return getLong(meta.index(name));
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : Values.decimal(v).intValue();
    }

    public Integer getInteger(String name) {
        return getInteger(meta.index(name));
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? null : Values.decimal(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(meta.index(name));
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : Values.bool(v);
    }

    public Boolean getBoolean(String name) {
        return getBoolean(meta.index(name));
    }

    public Date getDate(int index) {
        return Values.date(get(index));
    }

    public Date getDate(String name) {
        return getDate(meta.index(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
