// Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: what a report query is run with (the
// filter and the custom parameters of the report form, e.g. formid and appid).
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> params) {
        customParam.clear();
        if (params != null) {
            customParam.putAll(params);
        }
    }
}
