// Replacement for the treasury base library's kd.tmc.fbp.common.param.ParamMap: named values a dialog hands back
// to the form that opened it.
package kd.tmc.fbp.common.param;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** Sets a value and hands back the map itself, so values are set one after another. */
    @Override
    public ParamMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
