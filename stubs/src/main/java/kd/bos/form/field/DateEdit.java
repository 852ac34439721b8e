// Stand-in for the platform's kd.bos.form.field.DateEdit: a date field's editor.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
