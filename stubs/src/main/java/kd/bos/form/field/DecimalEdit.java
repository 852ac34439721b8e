// Stand-in for the platform's kd.bos.form.field.DecimalEdit: a number field's editor.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
