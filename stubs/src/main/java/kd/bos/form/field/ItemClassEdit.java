// Stand-in for the platform's kd.bos.form.field.ItemClassEdit: a field whose base data entity is chosen by
// another field (e.g. customer, supplier or organization).
package kd.bos.form.field;

public class ItemClassEdit extends FieldEdit {
}
