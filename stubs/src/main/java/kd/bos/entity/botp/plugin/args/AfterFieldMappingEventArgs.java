// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs: the event after the
// rule's field mapping filled the target bills. The target set holds them (each with its source rows under
// "ConvertSource" and its group key under "SourceRowsGroupKey"); the field properties read a source row.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The source fields the conversion read, by their key ("id", "billno", "entrys.id", ...). */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
