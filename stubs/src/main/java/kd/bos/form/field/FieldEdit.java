// Stand-in for the platform's kd.bos.form.field.FieldEdit: the editor of a field; keeps its must-input flag.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private kd.bos.entity.Tips tips;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** A hint shown beside the field. */
    public void addTips(kd.bos.entity.Tips tips) {
        this.tips = tips;
    }

    public kd.bos.entity.Tips getTips() {
        return tips;
    }
}
