// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DataEntityBase.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
