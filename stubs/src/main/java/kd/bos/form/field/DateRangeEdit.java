// Stand-in for the platform's kd.bos.form.field.DateRangeEdit: a date range (start and end date fields) editor.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
