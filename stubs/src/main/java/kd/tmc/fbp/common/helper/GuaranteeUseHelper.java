// Replacement for the treasury base library's kd.tmc.fbp.common.helper.GuaranteeUseHelper and the guarantee
// product behind it, on the store. A business bill reserves or gives back part of a guarantee contract
// (gm_guaranteecontract: number, amount, usedamt) through guarantee use records (gm_guaranteeuse:
// bizbillid / bizbilltype = the business bill, guaranteecontract, amount, status). The bill's form writes
// them as "preoccupy" or "prerelease"; when the bill is saved or submitted they are confirmed here.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GuaranteeUseHelper {
    private static final String USE = "gm_guaranteeuse";
    private static final String CONTRACT = "gm_guaranteecontract";

    /**
     * Confirms the bills' pending guarantee uses: a pre-occupation becomes an occupation and adds its amount
     * to the contract's used amount, a pre-release becomes a release and gives its amount back.
     */
    public static void confirmGuaranteeUse(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject[] uses = BusinessDataServiceHelper.load(USE, "id", new QFilter[]{
                new QFilter("bizbillid", "=", bill.getPkValue()), new QFilter("bizbilltype", "=", bill.getDataEntityType().getName()),
                new QFilter("status", "in", new String[]{"preoccupy", "prerelease"})});
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject use : uses) {
                boolean occupy = "preoccupy".equals(use.getString("status"));
                DynamicObject contract = use.getDynamicObject("guaranteecontract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), CONTRACT);
                }
                if (contract != null) {
                    BigDecimal amount = use.getBigDecimal("amount");
                    BigDecimal used = contract.getBigDecimal("usedamt");
                    contract.set("usedamt", occupy ? used.add(amount) : used.subtract(amount).max(BigDecimal.ZERO));
                    SaveServiceHelper.save(new DynamicObject[]{contract});
                }
                use.set("status", occupy ? "occupy" : "release");
                changed.add(use);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
