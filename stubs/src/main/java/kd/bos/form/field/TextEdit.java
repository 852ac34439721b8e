// Stand-in for the platform's kd.bos.form.field.TextEdit: a text field's editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    /** Hears the clicks of the field's button (the user's click on the field: FormView.clickControl). */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
