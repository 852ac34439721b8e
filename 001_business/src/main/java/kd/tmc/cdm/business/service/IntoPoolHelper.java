/*
 * Routes receivable notes (cdm_receivablebill) into bill pools by pool-entry rules. autoIntoPool
 * loads the notes, keeps those whose note type has the bank or business settlement category, and
 * loads enabled INNER and BANK rules once for the whole batch. For each note it takes the first
 * inner rule whose pool's organizations include the note's company. If every rule item matches,
 * the note is pushed into that rule's pool; otherwise it falls back to forced entry or to
 * bank-pool rules. Rule items are JSON CRCondition filters, evaluated as formulas against a fresh
 * query of only the fields they mention. The static propSet, built at class load, supplies the
 * field paths that are searched for in free-text expressions.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 入池帮助类
 */
public class IntoPoolHelper {

    /**
     * Flattened field paths of cdm_receivablebill, such as "company.name", filled once by the
     * static block and afterwards only read by getFiledFromExpression.
     */
    private static final Set<String> propSet = new HashSet<>(16);
    private static final Log logger;
    static {
        // Walks the entity metadata once at class load so every expression check reuses the same
        // set; the empty prefix keeps top-level names free of a leading dot.
        MainEntityType mainEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        seekProperties(propSet, "", properties);
        logger = LogFactory.getLog(IntoPoolHelper.class);
    }

    /**
     * 将应收票据按照入池规则自动入池
     *
     * @param: [receivableBillIds]
     * @return: void
     */
    public static void autoIntoPool(List<Long> receivableBillIds) {
        // With isMustInto false, a note whose inner rule fails or is absent goes on to the
        // bank-pool rules instead of being forced into a pool.
        autoIntoPool(receivableBillIds, false);
    }

    /**
     * 自动入池
     *
     * @param: [receivableBillIds, isMustInto]  isMustInto 是否必须入池
     * @return: void
     */
    public static void autoIntoPool(List<Long> receivableBillIds, Boolean isMustInto) {
        // A null or empty id list only logs and returns, with no exception.
        if (receivableBillIds == null || receivableBillIds.size() < 1) {
            logger.info("将应收票据根据入池规则自动入池入参不合法，停止执行");
            return;
        }
        DynamicObject[] receivableBills = BusinessDataServiceHelper.load(receivableBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        if (receivableBills == null || receivableBills.length < 1) {
            logger.info("将应收票据根据入池规则自动入池查询数据为空，停止执行");
            return;
        }
        // 只处理票据类型类别为银行或商业的票据
        receivableBills = Arrays.stream(receivableBills).filter(receivableBill1 -> {
            // Only notes whose note type is in the bank or business category pass; the others are
            // logged with their bill number and dropped without an error.
            String settlementType = receivableBill1.getDynamicObject("draftbilltype").getString("settlementtype");
            if (
                    Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
                    || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
            ) {
                return true;
            } else {
                logger.info(String.format("单据编号【%s】中票据类型的类别为【%s】不支持自动入池", receivableBill1.getString("billno"), SettleMentTypeEnum.getName(settlementType)));
                return false;
            }
        }).toArray(DynamicObject[]::new);
        // If the filter leaves nothing, no rules are queried.
        if (receivableBills.length < 1) {
            return;
        }
        logger.info("IntoPoolHelper autoIntoPool loadIntoPoolRulesByPoolType start");
        // Both rule sets are loaded once and shared by every note, so per-note work is in-memory
        // filtering plus one field query per rule evaluation.
        DynamicObject[] innerIntoPoolRules = loadIntoPoolRulesByPoolType(BillPoolTypeEnum.INNER);
        DynamicObject[] bankIntoPoolRules = loadIntoPoolRulesByPoolType(BillPoolTypeEnum.BANK);
        // Collects "billno:exception" entries so that one failing note does not stop the rest of
        // the batch.
        List<String> errMsg = new ArrayList<>(0);
        logger.info("IntoPoolHelper autoIntoPool loadIntoPoolRulesByPoolType end");
        for (DynamicObject receivableBill : receivableBills) {
            try {
                logger.info("IntoPoolHelper autoIntoPool filterInnerRules start,billNo = {}", receivableBill.getString("draftbillno"));
                // The company id is the key for pool membership in both the inner and the bank
                // rule filters.
                Object companyPkValue = receivableBill.getDynamicObject("company").getPkValue();
                List<DynamicObject> innerBillPoolIntoPoolRules = filterInnerRules(innerIntoPoolRules, companyPkValue);
                logger.info("IntoPoolHelper autoIntoPool filterInnerRules end,billNo = {}", receivableBill.getString("draftbillno"));
                if (!CollectionUtils.isEmpty(innerBillPoolIntoPoolRules)) {
                    // Only the first applicable inner rule is tried; if its items fail, later
                    // inner rules are never consulted and control goes to forced entry or bank
                    // rules.
                    DynamicObject innerBillPoolIntoPoolRule = innerBillPoolIntoPoolRules.get(0);
                    logger.info("IntoPoolHelper autoIntoPool filterInnerRules innerBillPoolIntoPoolRule = {}", innerBillPoolIntoPoolRule.getLong("id"));
                    DynamicObjectCollection rules = innerBillPoolIntoPoolRule.getDynamicObjectCollection("entryentity_ruleitem");
                    // Example: the inner rule does not match and isMustInto is true, so the note
                    // goes to any enabled pool of its company; with isMustInto false, the bank
                    // rules are tried.
                    if (isAllMatch(rules, receivableBill)) {
                        intoBillPool(innerBillPoolIntoPoolRule, receivableBill);
                    } else if (isMustInto) {
                        //强制入池
                        intoBillPool(receivableBill);
                    } else {
                        bankBillPoolIntoBillPool(bankIntoPoolRules, receivableBill, companyPkValue);
                    }
                } else if (isMustInto) {
                    logger.info("IntoPoolHelper autoIntoPool filterInnerRules innerBillPoolIntoPoolRules");
                    //强制入池
                    intoBillPool(receivableBill);
                } else {
                    bankBillPoolIntoBillPool(bankIntoPoolRules, receivableBill, companyPkValue);
                }
            } catch (Exception e) {
                // The error is recorded rather than rethrown, and pushes already done for earlier
                // notes are not undone by this method.
                logger.error("in pool has exception:", e);
                errMsg.add(String.join(":", receivableBill.getString("billno"), e.toString()));
            }
        }
        if (errMsg.size() > 0) {
            // The message is the list's toString, e.g. "[B001:java.lang.RuntimeException: ...]",
            // raised only after every note has been tried.
            throw new KDBizException(errMsg.toString());
        }
    }

    /**
     * 按银行票据池的入池规则入池
     *
     * @param: [bankIntoPoolRules, receivableBill, companyPkValue]
     * @return: void
     */
    private static void bankBillPoolIntoBillPool(DynamicObject[] bankIntoPoolRules, DynamicObject receivableBill, Object companyPkValue) {
        logger.info("IntoPoolHelper autoIntoPool filterInnerRules bankBillPoolIntoBillPool is start");
        // With no bank rules loaded, the note simply stays out of any pool.
        if (bankIntoPoolRules.length > 0) {
            DynamicObject bankAccount = receivableBill.getDynamicObject("bankaccount");
            // The bank is reached through the note's account and its opening bank; a missing
            // account or opening bank gives null, and the bank path is skipped.
            DynamicObject beBank = getBeBank(bankAccount);
            if (Objects.nonNull(beBank)) {
                List<DynamicObject> bankBillPoolIntoPoolRules = filterBankRules(bankIntoPoolRules, companyPkValue, beBank);
                if (!bankBillPoolIntoPoolRules.isEmpty()) {
                    // As on the inner path, only the first applicable bank rule is evaluated; if
                    // it does not match, nothing happens and no error is raised.
                    DynamicObject bankBillPoolIntoPoolRule = bankBillPoolIntoPoolRules.get(0);
                    logger.info("IntoPoolHelper autoIntoPool filterInnerRules bankBillPoolIntoPoolRules id = {}", bankBillPoolIntoPoolRule.getLong("id"));
                    DynamicObjectCollection rules = bankBillPoolIntoPoolRule.getDynamicObjectCollection("entryentity_ruleitem");
                    if (isAllMatch(rules,receivableBill)) {
                        intoBillPool(bankBillPoolIntoPoolRule, receivableBill);
                    }
                }
            }
        }
    }

    /**
     * 过滤入池范围
     *
     * @param: [bankIntoPoolRules, companyPkValue, beBank]
     * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> filterBankRules(DynamicObject[] bankIntoPoolRules, Object companyPkValue, DynamicObject beBank) {
        // Keeps a rule only when its pool is a BANK pool, the pool's bank is the note's bank, and
        // the note's company is the pool creator or one of its member organizations.
        List<DynamicObject> bankPoolRules = new ArrayList<>(8);
        for (DynamicObject bankIntoPoolRule : bankIntoPoolRules) {
            DynamicObject pool =bankIntoPoolRule.getDynamicObject("pool");
            Set<Object> poolOrgIdSet = new HashSet<>(8);
            // The pool type is checked again here in memory, on top of the type filter in the rule
            // query.
            boolean isSameType = Objects.equals(pool.get("type"), BillPoolTypeEnum.BANK.getValue());
            DynamicObject poolBankDy = pool.getDynamicObject("bank");
            boolean isSameBank = Objects.equals(poolBankDy.getPkValue(), beBank.getPkValue());
            if (isSameType && isSameBank) {
                // The creating company and the member companies from the pool's entry rows
                // together form the set the company must belong to.
                Object createPoolId = pool.getDynamicObject("company").getPkValue();
                poolOrgIdSet.add(createPoolId);
                Set<Object> memberOrgIdSet = pool.getDynamicObjectCollection("entryentity").stream()
                        .map(company -> company.getDynamicObject("e_company").getPkValue())
                        .collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(memberOrgIdSet)) {
                    poolOrgIdSet.addAll(memberOrgIdSet);
                }
                if (poolOrgIdSet.contains(companyPkValue)) {
                    bankPoolRules.add(bankIntoPoolRule);
                }
            }
        }
        return bankPoolRules;
    }

    /**
     * 获取开户行对应的银行
     *
     * @param: [bankAccount]
     * @return: kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject getBeBank(DynamicObject bankAccount) {
        // Loads only the "bebank" field of the opening bank from bd_finorginfo, because the loaded
        // account's bank object may not carry it.
        if (Objects.nonNull(bankAccount)) {
            DynamicObject openBank = bankAccount.getDynamicObject("bank");
            if (Objects.nonNull(openBank)) {
                DynamicObject openBankFromDB = BusinessDataServiceHelper.loadSingle(openBank.getPkValue(), "bd_finorginfo", "bebank");
                return openBankFromDB.getDynamicObject("bebank");
            }
        }
        return null;
    }

    /**
     * 将票据强制入池
     *
     * @param: [receivableBill]
     * @return: void
     */
    private static void intoBillPool(DynamicObject receivableBill) {
        // Forced entry ignores the rules: filter is enable = "1" AND (company = note company OR
        // member e_company = note company), with no restriction on pool type.
        DynamicObject pool = BusinessDataServiceHelper.loadSingle("cdm_billpool",
                "id,name,number",
                new QFilter[]{new QFilter("enable", "=", "1")
                        .and(new QFilter("company", "=", receivableBill.getDynamicObject("company")
                                .getPkValue())
                                .or(new QFilter("entryentity.e_company", "=", receivableBill.getDynamicObject("company")
                                        .getPkValue())))
                });
        // When no pool is found, or the id is 0, the method returns silently and the note is not
        // pushed.
        if (pool != null && pool.getLong("id") != 0) {
            OperateOption operateOption = OperateOption.create();
            // The chosen pool id travels to the "pushjoin" operation as the "billpool" option
            // variable; the rule-based overload uses the same call.
            operateOption.setVariableValue("billpool", pool.getString("id"));
            TmcOperateServiceHelper.execOperate("pushjoin", "cdm_receivablebill", new Object[]{receivableBill.getPkValue()}, operateOption);
        }
    }

    /**
     * 入池
     *
     * @param: [innerBillPoolIntoPoolRule, receivableBill]
     * @return: void
     */
    private static void intoBillPool(DynamicObject innerBillPoolIntoPoolRule, DynamicObject receivableBill) {
        logger.info("IntoPoolHelper autoIntoPool intoBillPool start,billNo = {}", receivableBill.getString("draftbillno"));
        DynamicObject pool = innerBillPoolIntoPoolRule.getDynamicObject("pool");
        // A rule with no pool, or pool id 0, is only logged, so the note stays unpooled without an
        // error.
        if (pool != null && pool.getLong("id") != 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("billpool", pool.getString("id"));
            TmcOperateServiceHelper.execOperate("pushjoin", "cdm_receivablebill", new Object[]{receivableBill.getPkValue()}, operateOption);
            logger.info("IntoPoolHelper autoIntoPool intoBillPool end,billNo = {}", receivableBill.getString("draftbillno"));
        } else {
            logger.info("IntoPoolHelper autoIntoPool pool is null");
        }
    }

    /**
     * 过滤内部票据池入池规则
     *
     * @param: [innerIntoPoolRules, companyPkValue]
     * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> filterInnerRules(DynamicObject[] innerIntoPoolRules, Object companyPkValue) {
        // Same creator-or-member membership test as filterBankRules, but with no pool-type or bank
        // check, because the caller passes only INNER rules.
        List<DynamicObject> innerRules = new ArrayList<>(8);
        for (DynamicObject innerIntoPoolRule : innerIntoPoolRules) {
            DynamicObject pool = innerIntoPoolRule.getDynamicObject("pool");
            Set<Object> poolOrgIdSet = new HashSet<>(8);
            Object createPoolId = pool.getDynamicObject("company").getPkValue();
            poolOrgIdSet.add(createPoolId);
            Set<Object> memberOrgIdSet = pool.getDynamicObjectCollection("entryentity").stream()
                    .map(company -> company.getDynamicObject("e_company").getPkValue())
                    .collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(memberOrgIdSet)) {
                poolOrgIdSet.addAll(memberOrgIdSet);
            }
            if (poolOrgIdSet.contains(companyPkValue)) {
                innerRules.add(innerIntoPoolRule);
            }
        }
        return innerRules;
    }

    /**
     * 查询入池规则
     *
     * @param: [billPoolTypeEnum]
     * @return: kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] loadIntoPoolRulesByPoolType(BillPoolTypeEnum billPoolTypeEnum) {
        // Loads the rule items' names, conditions and filter JSON, plus the pool reference used
        // for the membership tests and the push.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_intopoolrule",
                String.join(",",
                        "e_ruleitemname",
                        "e_applicablecondition",
                        "pool",
                        "e_datafilter_tag",
                        "u_companyid"),
                getQFilters(billPoolTypeEnum));
        return rules;
    }

    /**
     * 启用且票据池类型匹配的过滤条件
     *
     * @param billPoolTypeEnum
     * @return QFilter[]
     */
    private static QFilter[] getQFilters(BillPoolTypeEnum billPoolTypeEnum) {
        // Rules are selected only when enabled and when their pool's type equals the requested
        // pool type.
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        QFilter typeFilter = new QFilter("pool.type", "=", billPoolTypeEnum.getValue());
        return enableFilter.and(typeFilter).toArray();
    }


    /**
     * 根据筛选条件过滤是否满足条件
     *
     * @param rules
     * @param receivableBill
     * @return boolean
     */
    private static boolean isAllMatch(DynamicObjectCollection rules, DynamicObject receivableBill) {
        // Every rule item must match (logical AND); a rule with no items, or a note the query
        // cannot find, yields an empty result and therefore false.
        logger.info("IntoPoolHelper autoIntoPool isAllMatch start,billNo = {}", receivableBill.getString("draftbillno"));
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
        QFilter[] qFilters = new QFilter[1];
        // The field query is restricted to this note's id, so the first returned row is the note
        // itself.
        qFilters[0] = new QFilter("id", "=", receivableBill.getPkValue());
        DynamicObjectCollection fieldByRules = getFieldByRules(rules, fldProperties, qFilters);
        logger.info("IntoPoolHelper autoIntoPool isAllMatch getFieldByRules,billNo = {}", receivableBill.getString("draftbillno"));
        if (CollectionUtils.isEmpty(fieldByRules)) {
            return false;
        }
        // Stops at the first item whose condition is false.
        for (DynamicObject intoPoolRule : rules) {
            String filterStr = intoPoolRule.getString("e_datafilter_tag");
            if (!isMatch(filterStr, fldProperties, fieldByRules.get(0))) {
                return false;
            }
        }
        logger.info("IntoPoolHelper autoIntoPool isAllMatch end,billNo = {}", receivableBill.getString("draftbillno"));
        return true;
    }

    /**
     * Rebuilds the full formula from the CRCondition JSON against cdm_receivablebill metadata,
     * then evaluates it on the queried row with FALSE as default; an empty formula counts as no
     * match. Evaluation errors are logged and rethrown, ending up in autoIntoPool's per-note error
     * list.
     */
    private static boolean isMatch(String filterStr, Map<String, DynamicProperty> fldProperties, DynamicObject receivableBill) {
        CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        MainEntityType mainEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
        String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
        if (EmptyUtil.isNotEmpty(baseFilterStr)) {
            try {
                ISingleTaskContext taskContext = new SingleTaskContext();
                taskContext.setSrcEntityType(mainEntityType);
                FormulaGetHandle<Boolean> baseBillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                return baseBillFilterHandle.GetVchFldValue(fldProperties, receivableBill, null);
            } catch (Exception e) {
                logger.error(e);
                throw e;
            }
        }
        return false;
    }


    /**
     * 获取字段通过规则
     *
     * @param rules
     * @param fldProperties
     * @param qFilters
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    private static DynamicObjectCollection getFieldByRules(
            DynamicObjectCollection rules,
            Map<String, DynamicProperty> fldProperties,
            QFilter[] qFilters
    ) {
        // Gathers the union of field names from every item's simple filter rows and from its free
        // expression, then queries just those fields; as a side effect it fills fldProperties,
        // which isMatch needs to read the row.
        Set<String> fieldByRules = new HashSet<>();
        for (DynamicObject rule : rules) {
            String dataFilter = rule.getString("e_datafilter_tag");
            CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(dataFilter, CRCondition.class);
            FilterCondition filterCondition = crCondition.getFilterCondition();
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            if (EmptyUtil.isNoEmpty(filterRowList)) {
                Set<String> fields = filterRowList.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
                logger.info("--- fields from simpleFilterRow:", fields.toArray());
                fieldByRules.addAll(fields);
            }
            String expression = crCondition.getExpression();
            if (EmptyUtil.isNotEmpty(expression)) {
                Set<String> fields = getFiledFromExpression(expression);
                logger.info("--- fields from expression:", fields.toArray());
                fieldByRules.addAll(fields);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (EmptyUtil.isNoEmpty(fieldByRules)) {
            logger.info("--- fieldByRules=", fieldByRules.toArray());
            // "feedetail" is left out of the selected columns, matching its exclusion in
            // seekProperties.
            String selectProps = fieldByRules.parallelStream().filter(s -> !"feedetail".equals(s)).collect(Collectors.joining(","));
            logger.info("--- intopool query,selectProps=", selectProps);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(IntoPoolHelper.class.getName(),
                    "cdm_receivablebill",
                    selectProps, qFilters, null)) {
                // The DataSet is closed by try-with-resources once converted to plain dynamic
                // objects.
                rows = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }
        }
        // Only for a non-empty result: each collected field name is mapped to the query row type's
        // property of that name, and each row's type is renamed to cdm_receivablebill, the entity
        // name isMatch builds formulas against.
        Optional.ofNullable(rows).filter(o -> !o.isEmpty()).ifPresent((doc) -> {
            DynamicObjectType dType = doc.getDynamicObjectType();
            fieldByRules.forEach(elem -> {
                DynamicProperty property = fldProperties.put(elem, dType.getProperty(elem));
            });
            doc.forEach(o -> o.getDynamicObjectType().setName("cdm_receivablebill"));
        });
        return rows;
    }

    /**
     * cdm_receivablebill表达式中的字段
     *
     * @param: [expression]
     * @return: java.util.Set<java.lang.String>
     */
    private static Set<String> getFiledFromExpression(String expression) {
        // Matching is by substring: if propSet holds both "billno" and "draftbillno", an
        // expression mentioning only draftbillno adds both, so an extra column is queried.
        Set<String> filedSet = new HashSet<>();
        for (String prop : propSet) {
            if (expression.contains(prop)) {
                filedSet.add(prop);
            }
        }
        return filedSet;
    }

    /**
     * 查询cdm_receivablebill下全部字段
     *
     * @param: [propSets, propName, properties]
     * @return: void
     */
    public static void seekProperties(Set<String> propSets, String propName, DataEntityPropertyCollection properties) {
        // Skips properties with a blank alias or names containing "_id" or "feedetail"; base-data
        // properties are not added themselves but recurse with their path as prefix, so only leaf
        // fields end up in the set.
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias()) || property.getName().contains("_id") || property.getName().contains("feedetail")) {
                continue;
            }
            // Example: the base-data property "company" with child "name" gives "company" at the
            // top level and "company.name" in the recursive call.
            String tempPropName = StringUtils.isBlank(propName) ? property.getName() : String.format("%s.%s", propName, property.getName()).trim();
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                seekProperties(propSets, tempPropName, bdProperties);
            } else {
                propSets.add(tempPropName);
            }
        }
    }
}
