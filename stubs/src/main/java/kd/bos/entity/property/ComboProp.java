// Stand-in for the platform's kd.bos.entity.property.ComboProp: a drop-down field's property, with the items its
// metadata declares (KIND.ID.combo.FIELD, see kd.bos.host.Forms).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class, null);
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
