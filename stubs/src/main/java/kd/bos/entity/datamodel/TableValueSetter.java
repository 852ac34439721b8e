// Stand-in for the platform's kd.bos.entity.datamodel.TableValueSetter: the values of entry rows to create in one
// go (AbstractFormDataModel.batchCreateNewEntryRow): named fields, then rows of values in the fields' order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** A field, with the values of the first rows already known. */
    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(new ArrayList<>(Arrays.asList(values)));
    }

    /** A row: one value per field, in the fields' order. */
    public void addRow(Object... values) {
        int rows = getCount();
        for (int i = 0; i < columns.size(); i++) {
            List<Object> column = columns.get(i);
            while (column.size() < rows) {
                column.add(null);
            }
            column.add(i < values.length ? values[i] : null);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    /** The number of rows. */
    public int getCount() {
        int rows = 0;
        for (List<Object> column : columns) {
            rows = Math.max(rows, column.size());
        }
        return rows;
    }

    /** The value of a field in a row (null when the row has none). */
    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        return i < 0 || row >= columns.get(i).size() ? null : columns.get(i).get(row);
    }
}
