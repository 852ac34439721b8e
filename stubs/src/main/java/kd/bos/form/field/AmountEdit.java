// Stand-in for the platform's kd.bos.form.field.AmountEdit: an amount field's editor.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
