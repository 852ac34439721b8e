/*
 * Declares one sync step that takes a bank account record and reports its outcome as an RpcResult.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.RpcResult;

/**
 * @title: IEleTicDirConSetSync
 */
public interface IEleTicDirConSetSync {

	RpcResult eleTicDirConSetSync(DynamicObject bankAccount);

}
