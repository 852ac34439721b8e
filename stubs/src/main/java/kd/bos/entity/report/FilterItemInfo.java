// Stand-in for the platform's kd.bos.entity.report.FilterItemInfo: one filter field of a report query and its value.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.host.Values;

public class FilterItemInfo {
    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : Values.text(value);
    }

    public Date getDate() {
        return value == null ? null : Values.date(value);
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
