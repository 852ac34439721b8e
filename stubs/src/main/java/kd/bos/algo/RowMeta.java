// Stand-in for the platform's kd.bos.algo.RowMeta: the columns of a DataSet; names are found ignoring case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    Field field(int index) {
        return fields[index];
    }

    /** The column's index, or -1. */
    int indexOf(String name) {
        String key = name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(key)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    int index(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field '" + name.trim() + "' in " + this);
        }
        return i;
    }

    @Override
    public String toString() {
        return Arrays.toString(getFieldNames());
    }
}
