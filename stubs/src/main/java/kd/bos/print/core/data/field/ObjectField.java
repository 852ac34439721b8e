// Stand-in for the platform's kd.bos.print.core.data.field.ObjectField: any value of a printed row.
package kd.bos.print.core.data.field;

public class ObjectField extends Field {
    public ObjectField(Object value) {
        super(value);
    }
}
