// Stand-in for the platform's kd.bos.entity.ValueMapItem: an item of a drop-down field's metadata, its value and
// name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    @Override
    public String toString() {
        return value + ":" + name;
    }
}
