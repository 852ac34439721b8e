// Stand-in for the platform's kd.bos.entity.filter.ControlFilter: the values chosen in one filter panel column.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<Object> getValue() {
        return value;
    }
}
