// Replacement for the treasury base library's kd.tmc.fbp.common.helper.DynamicObjectCompareHelper: a bill
// (or entry row) as a map of its property values, a reference by its id.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCompareHelper {

    public static Map<String, Object> dynamicObj2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                continue;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
