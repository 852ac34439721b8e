// Stand-in for the platform's kd.bos.filter.CommonFilterColumn: a filter panel column with drop-down items and
// default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<Object> defaultValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    private FilterContext context;

    /** The filter panel the column is on (its values as they are now). */
    public FilterContext getContext() {
        return context;
    }

    public void setContext(FilterContext context) {
        this.context = context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    /** The default value shown first in the drop-down. */
    public void setDefValue(String value) {
        setDefaultValue(value);
    }
}
