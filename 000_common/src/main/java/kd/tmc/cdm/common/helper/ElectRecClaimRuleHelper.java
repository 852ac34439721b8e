/*
 * Links electronic drafts awaiting signing to receipt claim rules. One method finds the rule for
 * the draft's company and matches a rule row on the previous holder's name and the face amount,
 * using RecClaimRuleHelper. The other clears the claim notice reference on drafts when a notice is
 * cancelled; RecClaimBillHelper calls it during its own cancel.
 */
package kd.tmc.cdm.common.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 待签收电票（cdm_electronic_sign_deal）的收款认领方案
 */
public class ElectRecClaimRuleHelper {

    /**
     * 待签收电票匹配到的认领方案行：对方户名取前手名称（preholdername），金额取票面金额
     *
     * @param eleBillId 待签收电票id
     * @param bizType   方案业务类型（electicket）
     * @param claimType 认领类型（claim：收款认领）
     * @return 匹配上的方案行，没有方案或未匹配时为null
     */
    public static DynamicObject getClaimInfoByRecPayRule(Long eleBillId, String bizType, String claimType) {
        // Loads only the fields that the match below needs.
        DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(eleBillId, "cdm_electronic_sign_deal", "id,company,preholdername,amount");
        // Without a draft or a company there is no org to pick a rule from, so there is no match.
        if (eleBill == null || eleBill.getDynamicObject("company") == null) {
            return null;
        }
        Long orgId = eleBill.getDynamicObject("company").getLong("id");
        // onlyEnabled is true here, so a disabled rule never matches.
        Map<Long, DynamicObject> rules = RecClaimRuleHelper.getMatchingRuleBatch(Collections.singleton(orgId), bizType, true);
        return RecClaimRuleHelper.matchRow(rules.get(orgId), eleBill.getString("preholdername"), eleBill.getBigDecimal("amount"));
    }

    /**
     * 取消通知认领后清除待签收电票上的认领通知单号（signnoticebill）
     *
     * @param eleBillIds 待签收电票id
     */
    public static void cancelWriteClaimNo(Object[] eleBillIds) {
        if (eleBillIds == null || eleBillIds.length == 0) {
            return;
        }
        // All drafts are loaded and saved in one batch; ids that match no record are simply
        // skipped.
        DynamicObject[] eleBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,signnoticebill",
                new QFilter[]{new QFilter("id", "in", eleBillIds)});
        for (DynamicObject eleBill : eleBills) {
            eleBill.set("signnoticebill", null);
        }
        SaveServiceHelper.save(eleBills);
    }
}
