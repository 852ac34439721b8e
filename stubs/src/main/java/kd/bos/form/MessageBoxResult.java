// Stand-in for the platform's kd.bos.form.MessageBoxResult: the button a confirm dialog was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6),
    No(7),
    OK(1),
    Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** The button's number, as the platform keeps it (Yes is 6). */
    public int getValue() {
        return value;
    }
}
