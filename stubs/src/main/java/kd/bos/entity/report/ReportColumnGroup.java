// Stand-in for the platform's kd.bos.entity.report.ReportColumnGroup: a group of report list columns under one
// key (e.g. the amounts at the start of a period).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup() {
    }

    public ReportColumnGroup(String fieldKey, String caption) {
        setFieldKey(fieldKey);
        setCaption(new LocaleString(caption));
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return getFieldKey() + children;
    }
}
