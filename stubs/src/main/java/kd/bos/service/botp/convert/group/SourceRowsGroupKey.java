// Stand-in for the platform's kd.bos.service.botp.convert.group.SourceRowsGroupKey: the values of the
// grouping fields that put source rows into one target bill (a rule grouped by an entry: the row's id).
package kd.bos.service.botp.convert.group;

import java.util.Arrays;

public class SourceRowsGroupKey {
    private final Object[] fldValues;

    public SourceRowsGroupKey(Object[] fldValues) {
        this.fldValues = fldValues;
    }

    public Object[] getFldValues() {
        return fldValues;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceRowsGroupKey && Arrays.equals(fldValues, ((SourceRowsGroupKey) o).fldValues);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fldValues);
    }

    @Override
    public String toString() {
        return Arrays.toString(fldValues);
    }
}
