/*
 * Removes every cdm_electicdirconset record whose company and defaultaccount match the given bank
 * account. Success or failure is reported in an RpcResult, and exceptions are logged instead of
 * thrown.
 */
package kd.tmc.cdm.business.service.eleticdirconset.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cdm.business.service.eleticdirconset.IEleTicDirConSetSync;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

/**
 * @title: EleTicDirConSetSyncDeleteImpl
 */
public class EleTicDirConSetSyncDeleteImpl implements IEleTicDirConSetSync {

	private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncDeleteImpl.class);


	@Override
	public RpcResult eleTicDirConSetSync(DynamicObject bankAccount) {

		RpcResult rpcResult = new RpcResult();
		try {
			QFilter[] eleDirConSetFilter = getEleDirConSet(bankAccount);
			// Errors here, or a missing company while building the filter, land in the catch and
			// come back as ERROR.
			DeleteServiceHelper.delete("cdm_electicdirconset", eleDirConSetFilter);
			rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
			rpcResult.setMessage("success");
		} catch (Exception e) {
			logger.error("EleTicDirConSetSyncDeleteImpl.eleTicDirConSetSync execute error:", e);
			rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
			rpcResult.setMessage(e.getMessage());
		}
		return rpcResult;
	}

	/**
	 * Uses the same company-and-account match as the add path's existence check, so both rows that
	 * path creates are deleted together.
	 */
	private QFilter[] getEleDirConSet(DynamicObject bankAccount) {
		QFilter isExistFilter = new QFilter("company.id", "=", bankAccount.getDynamicObject("company").getLong("id"));
		isExistFilter.and(new QFilter("defaultaccount.id","=",bankAccount.getLong("id")));
		return new QFilter[]{isExistFilter};

	}
}
