// Stand-in for the platform's filter panel context of a common filter column: the panel's values as they are now.
package kd.bos.filter;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final Supplier<ControlFilters> filters;

    public FilterContext(Supplier<ControlFilters> filters) {
        this.filters = filters;
    }

    public Map<String, ControlFilter> getControlFiltersMap() {
        return filters.get().getControlFiltersMap();
    }
}
