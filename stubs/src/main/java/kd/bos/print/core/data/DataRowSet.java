// Stand-in for the platform's kd.bos.print.core.data.DataRowSet: one printed row, its fields by name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String name, Field field) {
        fields.put(name, field);
    }

    public Map<String, Field> fields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
