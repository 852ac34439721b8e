// Stand-in for the platform's kd.bos.form.control.Label: a text shown on a form; what a plug-in sets is written
// to the form log.
package kd.bos.form.control;

import kd.bos.host.Forms;
import kd.bos.mvc.form.FormView;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        if (getView() instanceof FormView) {
            Forms.log((FormView) getView(), "label " + getKey() + ": " + text);
        }
    }
}
