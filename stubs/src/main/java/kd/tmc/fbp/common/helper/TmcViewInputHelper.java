// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcViewInputHelper: marks fields of a
// form as must-input or not.
package kd.tmc.fbp.common.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public final class TmcViewInputHelper {
    private TmcViewInputHelper() {
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            Control control = view.getControl(field);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }
}
