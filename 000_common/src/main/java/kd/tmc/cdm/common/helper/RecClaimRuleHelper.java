/*
 * Matches receivable drafts against receipt claim rules. getMatchingRuleBatch loads the rules for
 * a set of orgs and one business type, keeping one rule per org. isMatchRuleBatch loads the drafts
 * and pairs each one with its company's rule. matchRow runs the row test that
 * ElectRecClaimRuleHelper also uses. Results are maps keyed by org id or draft id, and drafts with
 * no match are left out.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款认领方案（cas_recpayrule）：按组织和业务类型（biztype：recticket 应收票据，electicket 待签收电票）设置，
 * 方案行（entryentity）依次匹配：e_oppunit 对方户名（空则不限）、e_minamount 起始金额（零则不限）；
 * 匹配上的行给出处理方式 e_handlescheme（ticket：按方案通知认领）、参与认领人 e_savenotifi_TAG（json）和规则名 e_rulesname
 */
public class RecClaimRuleHelper {

    /**
     * 各组织的认领方案
     *
     * @param orgIds      组织
     * @param bizType     业务类型
     * @param onlyEnabled 只取启用的方案
     */
    public static Map<Long, DynamicObject> getMatchingRuleBatch(Set<Long> orgIds, String bizType, boolean onlyEnabled) {
        Map<Long, DynamicObject> rules = new HashMap<>();
        DynamicObject[] loaded = BusinessDataServiceHelper.load("cas_recpayrule", "id,org,biztype,enable,entryentity",
                new QFilter[]{new QFilter("org.id", "in", orgIds), new QFilter("biztype", "=", bizType)});
        for (DynamicObject rule : loaded) {
            // Disabled rules are skipped only when onlyEnabled is set.
            if (onlyEnabled && !rule.getBoolean("enable")) {
                continue;
            }
            // putIfAbsent keeps the first loaded rule for each org, so if an org has several rules
            // for the type, the later ones are ignored.
            rules.putIfAbsent(rule.getDynamicObject("org").getLong("id"), rule);
        }
        return rules;
    }

    /**
     * 应收票据匹配到的方案行：对方户名取付款人名称（delivername），金额取票面金额
     *
     * @param orgRules   各组织的认领方案
     * @param recBillIds 应收票据id
     * @return 应收票据id与匹配上的方案行，未匹配的不在其中
     */
    public static Map<Long, DynamicObject> isMatchRuleBatch(Map<Long, DynamicObject> orgRules, Set<Long> recBillIds) {
        Map<Long, DynamicObject> matched = new HashMap<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,company,delivername,amount",
                new QFilter[]{new QFilter("id", "in", recBillIds)});
        for (DynamicObject bill : bills) {
            DynamicObject company = bill.getDynamicObject("company");
            // A draft without a company gets no rule and therefore no match.
            DynamicObject rule = company == null ? null : orgRules.get(company.getLong("id"));
            DynamicObject row = matchRow(rule, bill.getString("delivername"), bill.getBigDecimal("amount"));
            if (row != null) {
                matched.put(bill.getLong("id"), row);
            }
        }
        return matched;
    }

    /** 方案中第一条匹配对方户名和金额的方案行，没有时为null */
    static DynamicObject matchRow(DynamicObject rule, String oppUnit, BigDecimal amount) {
        if (rule == null) {
            return null;
        }
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String ruleOppUnit = row.getString("e_oppunit");
            // An empty e_oppunit matches any name. Otherwise the name must be exactly equal, case
            // included, so "ABC" does not match "abc".
            if (!ruleOppUnit.isEmpty() && !ruleOppUnit.equals(oppUnit)) {
                continue;
            }
            BigDecimal min = row.getBigDecimal("e_minamount");
            // Example: e_minamount 10000 accepts 10000 and 12000 but rejects 9999.99. A null
            // amount fails whenever a minimum is set.
            if (min.signum() > 0 && (amount == null || amount.compareTo(min) < 0)) {
                continue;
            }
            // The first matching row wins, so row order sets priority.
            return row;
        }
        return null;
    }
}
