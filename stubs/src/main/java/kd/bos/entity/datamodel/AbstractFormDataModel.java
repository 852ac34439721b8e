// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: the base of a form's data model
// (kd.bos.host.FormModel is the one the forms use), with the entry operations a plug-in reaches by a cast.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Creates one entry row per row of the setter, its fields set (no propertyChanged); their indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    /** Removes the entry rows that hold no data (the empty rows a new bill starts with). */
    public abstract void forceClearNoDataRow();

    /** From here to endInit values are set without telling the plug-ins. */
    public abstract void beginInit();

    public abstract void endInit();

    /** Sets a field's value between beginInit and endInit: the plug-ins are not told. */
    @Override
    public void initValue(String name, Object value) {
        beginInit();
        try {
            setValue(name, value);
        } finally {
            endInit();
        }
    }
}
