/*
 * Runs a sync for a batch of bank accounts: it resolves each account's operation type, lets the
 * handler from EleTicDirConSetSyncFactory process the account, and folds the per-account
 * RpcResults into one JSON string.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

/**
 * @title: EleTicDirConSetSyncService
 */
public class EleTicDirConSetSyncService {
	
	private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncService.class);

	public String eleTicDirConSetSync(DynamicObject[] bankAccounts, String operationType) {
		// Logs the batch as its comma-joined account numbers.
		logger.info("EleTicDirConSetSyncService eleTicDirConSetSync bankAccounts : {}," +
						"operationType ：{}",Arrays.stream
				(bankAccounts).map((bankAccount)-> bankAccount.getString("bankaccountnumber")).collect(Collectors.joining(",")),operationType);
		// With an empty array the loop is skipped and this fresh RpcResult is serialized as it is.
		RpcResult rpcResult = new RpcResult();
		try {
			for (DynamicObject bankAccount : bankAccounts) {
				String beBankFunc = bankAccount.getString("bebankfunc");
				String accountOperationType = operationType;
				//save 时按账户是否开通 ecd 功能决定新增或删除
				if ("save".equals(operationType)&&beBankFunc.contains("ecd")){
					accountOperationType="add";
				}else if ("save".equals(operationType)&&!beBankFunc.contains("ecd")){
					accountOperationType="delete";
				}
				IEleTicDirConSetSync iEleTicDirConSetSync = EleTicDirConSetSyncFactory.getEleTicDirConSetSync(accountOperationType);
				RpcResult accountResult = iEleTicDirConSetSync.eleTicDirConSetSync(bankAccount);
				// Each account's result replaces the previous one, so the last account's result
				// wins unless an earlier result had ERROR status, which then sticks.
				if (!Objects.equals(RpcResultStatusCode.ERROR, rpcResult.getStatusCode())) {
					rpcResult = accountResult;
				}
			}
			logger.info("EleTicDirConSetSyncService eleTicDirConSetSync done.");
		}catch (Exception e){
			logger.error("EleTicDirConSetSyncService eleTicDirConSetSync error:{}",e.getMessage());
			rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
			rpcResult.setMessage(e.getMessage());
			return JSON.toJSONString(rpcResult);
		}
		return JSON.toJSONString(rpcResult);
	}
}
