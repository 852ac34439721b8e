// Stand-in for the platform's kd.bos.form.ConfirmTypes: the kind of a confirm dialog.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
