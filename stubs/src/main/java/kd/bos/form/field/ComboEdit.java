// Stand-in for the platform's kd.bos.form.field.ComboEdit: a drop-down field whose items the code may set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The field's property, with the drop-down items its metadata declares (KIND.ID.combo.KEY=VALUE:NAME,...). */
    public kd.bos.entity.property.ComboProp getProperty() {
        List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) getView();
            for (String item : kd.bos.host.Meta.list(view.getKind() + "." + view.getId() + ".combo." + getKey())) {
                int colon = item.indexOf(':');
                String value = colon < 0 ? item : item.substring(0, colon).trim();
                String name = colon < 0 ? item : item.substring(colon + 1).trim();
                items.add(new kd.bos.entity.ValueMapItem(null, value, new kd.bos.dataentity.entity.LocaleString(name)));
            }
        }
        return new kd.bos.entity.property.ComboProp(getKey(), items);
    }
}
