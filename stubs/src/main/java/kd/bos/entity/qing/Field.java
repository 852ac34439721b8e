// Stand-in for the platform's kd.bos.entity.qing.Field: a column of a Qing data provider.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    private String entity;
    private String key;
    private LocaleString name;
    private int fieldType;
    private boolean hide;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        return key + ":" + QingFieldType.of(fieldType) + (name == null ? "" : "(" + name.getLocaleValue() + ")") + (hide ? " hidden" : "");
    }
}
