// Replacement for the treasury base library's kd.tmc.fbp.common.builder.FormulaGetHandle: evaluates a
// formula (a SQL-like condition or arithmetic: and/or/not, && ||, = == != <> > >= < <=, in, like, is null,
// between, + - * /, 'text', numbers, true/false) on one row through kd.bos.host.RowExpressions. Names (dotted
// paths allowed) are the given variables, else fields of the row, through the given field properties.
package kd.tmc.fbp.common.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.host.Paths;
import kd.bos.host.RowExpressions;
import kd.bos.host.Values;

public class FormulaGetHandle<T> {
    private final ISingleTaskContext context;
    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /** The formula's value on the row; the default when it comes to nothing. */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> variables) {
        Object value;
        try {
            value = RowExpressions.eval(RowExpressions.parse(formula.replace("==", "=").replace("&&", " AND ").replace("||", " OR ")),
                    name -> field(name, fldProperties, row, variables));
        } catch (IllegalArgumentException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            String reason = cause.getMessage() == null ? cause.toString() : cause.getMessage().trim().split("\\R")[0];
            throw new KDBizException(String.format(cause == e ? "公式[%s]无法计算：%s" : "公式[%s]无法解析：%s", formula, reason));
        }
        if (value == null) {
            return defaultValue;
        }
        return defaultValue instanceof Boolean ? (T) Boolean.valueOf(Values.bool(value)) : (T) value;
    }

    public ISingleTaskContext getContext() {
        return context;
    }

    /** A variable, else a field of the row by its name (or the name of its field property). */
    private static Object field(String name, Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> variables) {
        if (variables != null && variables.containsKey(name)) {
            return variables.get(name);
        }
        DynamicProperty property = fldProperties == null ? null : fldProperties.get(name);
        String key = property == null ? name : property.getName();
        if (row.containsProperty(key)) {
            return row.get(key);
        }
        if (row.containsProperty(key.replace('.', '_'))) {
            return row.get(key.replace('.', '_'));
        }
        return Paths.first(row, key, null);
    }
}
