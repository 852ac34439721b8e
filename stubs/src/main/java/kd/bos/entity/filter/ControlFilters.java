// Stand-in for the platform's kd.bos.entity.filter.ControlFilters: the values of a list's filter panel, by the
// field they filter (a base data column X.name or X.number filters X.id).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ControlFilter(values));
    }

    /** The values chosen for the field (an empty list when none). */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public Map<String, ControlFilter> getControlFiltersMap() {
        return filters;
    }
}
