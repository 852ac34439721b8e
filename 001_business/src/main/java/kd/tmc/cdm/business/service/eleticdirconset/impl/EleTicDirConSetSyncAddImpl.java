/*
 * Creates cdm_electicdirconset records for a bank account when none exist yet for its company and
 * account id. It saves two records in one new transaction: one with isnewgenerbill true and a copy
 * with a fresh id and isnewgenerbill false. Both take the account's company, finorgtype, bank
 * category id and account id. If a match already exists, nothing is written and "exist" is
 * reported. Any failure rolls the transaction back and returns ERROR with the exception message.
 */
package kd.tmc.cdm.business.service.eleticdirconset.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.eleticdirconset.IEleTicDirConSetSync;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

/**
 * @title: EleTicDirConSetSyncAddImpl
 */
public class EleTicDirConSetSyncAddImpl implements IEleTicDirConSetSync {

	private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncAddImpl.class);

	@Override
	public RpcResult eleTicDirConSetSync(DynamicObject bankAccount) {

		MainEntityType recBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electicdirconset");
		RpcResult rpcResult = new RpcResult();
		// A new transaction lets the two saves below commit or roll back as a pair.
		try ( TXHandle tx = TX.requiresNew()){
			try {
				// If a match exists, SUCCESS with "exist" is returned, so repeat calls for the
				// same account add no rows.
				if (!this.isExist(bankAccount)) {
					long pkId = DB.genLongId(recBillEntityType.getAlias());
					DynamicObject eleDirConSet = new DynamicObject(recBillEntityType, pkId);
					eleDirConSet.set("company", bankAccount.getDynamicObject("company"));
					eleDirConSet.set("finorgtype",bankAccount.getString("finorgtype"));
					// A missing bank or bank_cate throws here; the catch below turns that into an
					// ERROR result.
					eleDirConSet.set("directconnchannel",bankAccount.getDynamicObject("bank").getDynamicObject("bank_cate").getLong("id"));
					eleDirConSet.set("defaultaccount",bankAccount.getLong("id"));
					eleDirConSet.set("isnewgenerbill", Boolean.TRUE);
					eleDirConSet.set("status", "C");
					SaveServiceHelper.save(new DynamicObject[]{eleDirConSet});

					long pkIdNew = DB.genLongId(recBillEntityType.getAlias());
					// The copy keeps every field of the first record. Replacing its id makes the
					// second save insert a separate row instead of overwriting the first.
					DynamicObject eleDirConSetNew = (DynamicObject) OrmUtils.clone(eleDirConSet, eleDirConSet.getDataEntityType(), true, true);
					eleDirConSetNew.set("id", pkIdNew);
					eleDirConSetNew.set("isnewgenerbill", Boolean.FALSE);
					SaveServiceHelper.save(new DynamicObject[]{eleDirConSetNew});

					rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
					rpcResult.setMessage("success");
					return rpcResult;
				}
				rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
				rpcResult.setMessage("exist");
				return rpcResult;
			} catch (Exception e) {
				logger.error("EleTicDirConSetSyncAddImpl.eleTicDirConSetSync execute error:", e);
				// Marking rollback discards the first record if the second save fails, so a failed
				// call leaves neither row.
				tx.markRollback();
				rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
				rpcResult.setMessage(e.getMessage());
				return rpcResult;
			}
		}

	}
	/**
	 * True when any record matches both the account's company id and its own id as defaultaccount.
	 */
	private boolean isExist(DynamicObject bankAccount) {

		QFilter isExistFilter = new QFilter("company.id", "=", bankAccount.getDynamicObject("company").getLong("id"));
		isExistFilter.and(new QFilter("defaultaccount.id","=",bankAccount.getLong("id")));
		return QueryServiceHelper.exists("cdm_electicdirconset", new QFilter[]{isExistFilter});

	}
}
