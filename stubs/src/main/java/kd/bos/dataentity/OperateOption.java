// Stand-in for the platform's kd.bos.dataentity.OperateOption: the variables an operation is run with.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        Map<String, String> variables = new HashMap<>();
        forEach((k, v) -> variables.put(k, v == null ? null : v.toString()));
        return variables;
    }

    public String getVariableValue(String name) {
        Object v = get(name);
        if (v == null) {
            throw new IllegalArgumentException("operation variable not set: " + name);
        }
        return v.toString();
    }

    public String getVariableValue(String name, String defaultValue) {
        Object v = get(name);
        return v == null ? defaultValue : v.toString();
    }

    public void setVariableValue(String name, String value) {
        put(name, value);
    }
}
