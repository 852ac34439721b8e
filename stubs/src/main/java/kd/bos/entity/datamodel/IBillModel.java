// Stand-in for the platform's kd.bos.entity.datamodel.IBillModel: the data model of a bill form (what a bill
// form plug-in's getModel is); its members are those of IDataModel.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
