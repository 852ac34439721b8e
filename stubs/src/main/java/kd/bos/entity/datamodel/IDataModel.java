// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: a form's data (one DynamicObject) that its
// plug-ins read and set; setting a value fires propertyChanged on the plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    /** Marks the data as changed or not (a model that does not keep the mark refuses). */
    default void setDataChanged(boolean changed) {
        throw new UnsupportedOperationException("setDataChanged on " + getClass().getSimpleName());
    }
}
