// Stand-in for the platform's kd.bos.print.core.data.field.Field: a value of a printed row.
package kd.bos.print.core.data.field;

public abstract class Field {
    private final Object value;

    protected Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
