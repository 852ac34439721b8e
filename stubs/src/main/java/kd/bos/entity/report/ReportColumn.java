// Stand-in for the platform's kd.bos.entity.report.ReportColumn: a report list column showing one field.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String caption) {
        setFieldKey(fieldKey);
        setCaption(new LocaleString(caption));
    }

    @Override
    public String toString() {
        return getFieldKey() + (isHide() ? " (hidden)" : "");
    }
}
