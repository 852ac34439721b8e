/*
 * Maps an operation type to a sync implementation: "add" gives the creating one, "delete" gives
 * the removing one, each built new per call.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import kd.tmc.cdm.business.service.eleticdirconset.impl.EleTicDirConSetSyncAddImpl;
import kd.tmc.cdm.business.service.eleticdirconset.impl.EleTicDirConSetSyncDeleteImpl;

/**
 * @title: EleTicDirConSetSyncFactory
 */
public class EleTicDirConSetSyncFactory {
	
	public static IEleTicDirConSetSync getEleTicDirConSetSync(String operationType){
		
		IEleTicDirConSetSync iEleTicDirConSetSync=null;
		if ("add".equals(operationType)){
			iEleTicDirConSetSync= new EleTicDirConSetSyncAddImpl();
		}else if ("delete".equals(operationType)){
			
			iEleTicDirConSetSync= new EleTicDirConSetSyncDeleteImpl();
		}
		// Any other value, null included, leaves the variable null, so callers must check before
		// use.
		return iEleTicDirConSetSync;
	}
}
