// Stand-in for the platform's kd.bos.form.ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal,
    NonModal,
    InContainer
}
