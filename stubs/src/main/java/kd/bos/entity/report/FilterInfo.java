// Stand-in for the platform's kd.bos.entity.report.FilterInfo: a report query's filter values (one item per
// filter field) and its common filters (QFilters by name).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new LinkedHashMap<>();

    /** Sets the item's value (adds the item when the filter has none of that name). */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(Map<String, QFilter> commFilter) {
        this.commFilter = commFilter == null ? new LinkedHashMap<>() : commFilter;
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
