// Stand-in for the platform's kd.bos.form.MessageBoxResult: the button a confirm dialog was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    OK,
    Cancel
}
