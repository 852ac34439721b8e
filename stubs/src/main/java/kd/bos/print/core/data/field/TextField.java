// Stand-in for the platform's kd.bos.print.core.data.field.TextField: a text value of a printed row.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
