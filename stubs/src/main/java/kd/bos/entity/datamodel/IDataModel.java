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

    // Entries (a form's model, kd.bos.host.FormModel; another model refuses them). A field of an entry set or read
    // without a row index is the one of the entry's current row.

    default Object getValue(String name, int rowIndex) {
        throw new UnsupportedOperationException("getValue of a row on " + getClass().getSimpleName());
    }

    default void setValue(String name, Object value, int rowIndex) {
        throw new UnsupportedOperationException("setValue of a row on " + getClass().getSimpleName());
    }

    default kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey) {
        throw new UnsupportedOperationException("getEntryEntity on " + getClass().getSimpleName());
    }

    default DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException("getEntryRowEntity on " + getClass().getSimpleName());
    }

    default int getEntryRowCount(String entryKey) {
        throw new UnsupportedOperationException("getEntryRowCount on " + getClass().getSimpleName());
    }

    /** The row the user is on in the entry (-1 when it has none). */
    default int getEntryCurrentRowIndex(String entryKey) {
        throw new UnsupportedOperationException("getEntryCurrentRowIndex on " + getClass().getSimpleName());
    }

    default void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException("setEntryCurrentRowIndex on " + getClass().getSimpleName());
    }

    /** Adds a row at the end of the entry (afterAddRow on the plug-ins); its index. */
    default int createNewEntryRow(String entryKey) {
        throw new UnsupportedOperationException("createNewEntryRow on " + getClass().getSimpleName());
    }

    /** Deletes a row of the entry (afterDeleteRow on the plug-ins). */
    default void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    default void deleteEntryRows(String entryKey, int[] rowIndexes) {
        throw new UnsupportedOperationException("deleteEntryRows on " + getClass().getSimpleName());
    }

    /** Sets a field's value as the value the form starts with: the plug-ins are not told (propertyChanged). */
    default void initValue(String name, Object value) {
        throw new UnsupportedOperationException("initValue on " + getClass().getSimpleName());
    }

    /** Deletes all the rows of the entry, without telling the plug-ins. */
    default void deleteEntryData(String entryKey) {
        throw new UnsupportedOperationException("deleteEntryData on " + getClass().getSimpleName());
    }

    /** Removes the entry rows that hold no data (the empty rows a new bill starts with). */
    default void forceClearNoDataRow() {
        throw new UnsupportedOperationException("forceClearNoDataRow on " + getClass().getSimpleName());
    }

    /** A variable the model was created with (null when none). */
    default Object getContextVariable(String name) {
        return null;
    }

    /** Refreshes the model's caches: the models here keep none. */
    default void updateCache() {
    }

    /** From here to endInit values are set without telling the plug-ins (a model that cannot refuses). */
    default void beginInit() {
        throw new UnsupportedOperationException("beginInit on " + getClass().getSimpleName());
    }

    default void endInit() {
        throw new UnsupportedOperationException("endInit on " + getClass().getSimpleName());
    }

    /** Marks the data as changed or not (a model that does not keep the mark refuses). */
    default void setDataChanged(boolean changed) {
        throw new UnsupportedOperationException("setDataChanged on " + getClass().getSimpleName());
    }
}
