// Replacement for the credit finance product's (cfm) guaranteeService, called through
// DispatchServiceHelper.invokeBizService("tmc", "cfm", "guaranteeService", ...). It works on the same guarantee
// use records as the GuaranteeUseHelper replacement (gm_guaranteeuse of gm_guaranteecontract).
package kd.tmc.cfm.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;

public class GuaranteeService {

    /**
     * Confirms the pending guarantee uses (pre-occupations, pre-releases) of the given debt bills, whose
     * issuance is confirmed: the contracts' used amounts change as GuaranteeUseHelper.confirmGuaranteeUse does.
     */
    public void confirm(Object... debtBills) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object o : debtBills) {
            if (o instanceof DynamicObject) {
                bills.add((DynamicObject) o);
            }
        }
        GuaranteeUseHelper.confirmGuaranteeUse(bills.toArray(new DynamicObject[0]));
    }
}
