// Stand-in for the platform's kd.bos.report.ReportShowParameter: the report form to show.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
