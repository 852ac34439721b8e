/*
 * Validates and normalizes the rows of an imported payable-bill file before the platform saves
 * them, and drops the rows that fail. beforeSave runs the base class first, then dispatches on the
 * importtype option. "new" rows get full field checks, an in-batch duplicate check and a database
 * duplicate check. "override" rows get a lighter check, plus a database duplicate check only when
 * their draft bill number changes. Any other mode splits rows into existing and new by a key-field
 * lookup and sends each group down the matching path. Every check edits the row's JSONObject in
 * place, and a failing row is logged at its start index and removed from the list the framework
 * passed in.
 */
package kd.tmc.cdm.opplugin.payablebill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应付票据引入
 */
public class PayableBillImportOp extends BatchImportPlugin {
    /**
     * importtype value that selects handleAddData in dealData.
     */
    private static final String NEW = "new";
    /**
     * importtype value that selects handleUpdateData in dealData.
     */
    private static final String OVERRIDE = "override";
    /**
     * dealData never compares against this constant; any importtype other than NEW or OVERRIDE,
     * this value included, reaches handleUpdateAddData through the final else branch.
     */
    private static final String OVERRIDE_NEW = "overridenew";
    /**
     * Returned as the batch size, so very large files are still handed to beforeSave as one list;
     * the in-batch duplicate check can only compare rows that arrive in the same list.
     */
    private static final int MAX_IMPORT_SIZE = 10000000;
    /**
     * Key in the import context options holding the import mode compared against NEW and OVERRIDE.
     */
    private static final String IMPORT_TYPE = "importtype";
    /**
     * Key in the import context options holding a comma-separated list of field names;
     * queryBillsByKeyFields turns these into filters to find existing bills.
     */
    private static final String KEY_FIELDS = "KeyFields";
    private static final Log LOGGERTOOL = LogFactory.getLog(PayableBillImportOp.class);


    /**
     * Reports MAX_IMPORT_SIZE to the BatchImportPlugin base class as the number of rows per batch.
     */
    @Override
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }


    /**
     * Lets the base class process the batch before this plugin's checks read each row, then prunes
     * the same list: rows still in billdatas when this returns are the ones this plugin let
     * through.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        // Runs before dealData, so the checks here see the row data as the base class left it.
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        // Import options from the plugin context supply both the import mode and the key fields
        // used to match existing bills.
        Map<String, Object> options = this.ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

     /**
     * @Description 前置数据校验方法
     * @param billdatas
     * @param logger
     * @param options
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        // A missing option yields null, and String.valueOf turns it into "null"; that matches
        // neither constant, so a missing mode goes down the update-or-add path.
        Object importType = options.get(IMPORT_TYPE);
        // Passed unchanged to the update paths, which split it on commas; the add-only path does
        // not use it.
        Object keyFields = options.get(KEY_FIELDS);
        // An empty or null batch skips every check and leaves the list as it was.
        if (EmptyUtil.isNoEmpty(billdatas)) {
            LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
            // Comparing String.valueOf of the option works whether the framework stores the mode
            // as a String or as another object whose toString gives the mode.
            if (NEW.equals(String.valueOf(importType))) {
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            } else if (OVERRIDE.equals(String.valueOf(importType))) {
                // The update path needs keyFields to locate the stored bill whose draft bill
                // number may change.
                handleUpdateData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            } else {
                // Reached for the override-and-new mode and for any unrecognized or missing mode.
                handleUpdateAddData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }

    /**
     * @Description 仅新增方法
     * @param billdatas
     * @param logger
     * @return
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        // Order matters: checkParams first rewrites draftbilltype to the matched type's canonical
        // number, so the later type-map lookup and repeat checks use numbers that exist in
        // cdm_billtype.
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        // checkParams removes failing rows from billdatas itself and returns the same list, so
        // checkedBillDatas is the caller's list and later removals also prune it.
        List<ImportBillData> checkedBillDatas = checkParams(billdatas, logger);
        // Snapshot of the surviving rows, taken before the repeat checks start removing entries
        // from checkedBillDatas.
        List<ImportBillData> billBatchQueryList = new ArrayList<>(checkedBillDatas.size());
        billBatchQueryList.addAll(checkedBillDatas);
        // One batch query maps each bill type number to its record; isRepeatImportData reads
        // settlementtype from this map rather than querying per pair of rows.
        Map<String, DynamicObject> numberBillTypeMap = queryBatchBillTypeByNumber(billBatchQueryList);
        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // Within the batch, the later row of a duplicate pair is logged and removed, so only the
        // first occurrence goes on to the database check.
        checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas, logger, numberBillTypeMap);
        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // The return value is not needed here because checkDBRepeatDraftBillNo removes failing
        // rows from checkedBillDatas through its iterator.
        checkDBRepeatDraftBillNo(checkedBillDatas, logger);
        return checkedBillDatas;
    }

    /**
     * @Description 仅更新方法
     * @param billdatas
     * @param logger
     * @param keyFields
     * @return
     */
    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        // Same list comes back with failed rows already removed, so later steps operate on the
        // caller's list.
        List<ImportBillData> checkedBillDatas = checkUpdateParams(billdatas, logger);
        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        // Returns only rows whose draftbillno differs from the stored bill's number, because only
        // a changed number can collide with another registered bill; rows whose lookup throws are
        // logged and removed here.
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas, logger, keyFields);
        LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        // Rows failing the database check are removed from needCheckRepeatList, not from
        // checkedBillDatas, and are returned so they can be pruned from the main list next.
        List<ImportBillData> repeatDataList = checkDBRepeatDraftBillNo(needCheckRepeatList, logger);
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        // Example: rows A, B, C where only B changes its number to one already registered;
        // needCheckRepeatList is [B], B fails and is returned, and this call leaves
        // checkedBillDatas as [A, C].
        removeErrorData(checkedBillDatas, repeatDataList);
        return checkedBillDatas;
    }

    /**
     * @Description 更新+新增方法
     * @param billdatas
     * @param logger
     * @param keyFields
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        // Rows are split into update and add lists, then errorDataList collects whatever neither
        // path accepted so it can be pruned from billdatas.
        List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        // One database query per row decides whether that row already has a stored payable bill
        // matching the key fields.
        for (ImportBillData rowData : billdatas) {
            JSONObject data = rowData.getData();
            // Any match, even several, sends the row to the update path; no match sends it to the
            // add path.
            DynamicObject[] payablebills = queryBillsByKeyFields(data, keyFields);
            if (!EmptyUtil.isEmpty(payablebills)) {
                needUpdateDataList.add(rowData);
            } else {
                needAddDataList.add(rowData);
            }
        }
        // Both handlers prune their own list, not billdatas, so the survivors must be reconciled
        // against the original list afterwards.
        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList, logger, keyFields);
        List<ImportBillData> addedResultList = handleAddData(needAddDataList, logger);
        // 更新 + 新增后，去除校验不通过的数据
        updatedResultList.addAll(addedResultList);
        // Example: billdatas [A, B, C], A is an update that passes, B and C are adds and only C
        // passes; survivors are [A, C], errorDataList becomes [B] and billdatas ends as [A, C].
        errorDataList.addAll(billdatas);
        // 获取未校验通过的数据集合
        errorDataList.removeAll(updatedResultList);
        // billdatas is the framework's list, so this removal is what keeps failed rows from being
        // saved.
        removeErrorData(billdatas,errorDataList);
    }

    /**
     * @Description 查询应付票据信息
     * @param data
     * @param keyFields
     * @return
     */
    private DynamicObject[] queryBillsByKeyFields(JSONObject data,Object keyFields) {
        // With no key fields the filter list stays empty and the query runs without conditions.
        List<String> uniqueKeyFields = new ArrayList<>(8);
        if (!EmptyUtil.isEmpty(keyFields)) {
            String fieldStrs = String.valueOf(keyFields);
            // Empty entries from stray commas, such as "a,,b", are filtered out so no filter is
            // built for a blank field name.
            String[] fields = fieldStrs.split(",");
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        }
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields) {
            // Each key field's value is read from the row, and its runtime type decides how the
            // filter is built; unmatched types, including null, add no filter.
            Object fieldObject = data.get(field);
            // A JSONObject value is a base-data reference and is matched on the referenced
            // record's number; this test must come before the Map branch because fastjson's
            // JSONObject is itself a Map.
            if (fieldObject instanceof JSONObject) {
                Map<String, Object> fieldMap = (Map<String,Object>)fieldObject;
                filters.add(new QFilter(field +".number", "=", fieldMap.get("number")));
            } else if (fieldObject instanceof String) {
                // amount is compared as a BigDecimal so that, for example, "100" and a stored
                // 100.00 are compared as numbers rather than as text.
                if (StringUtils.equals("amount",field)) {
                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(fieldObject));
                    filters.add(new QFilter(field, "=", bigDecimal));
                } else if (StringUtils.contains(field,"date")) {
                    Date fieldDate = DateUtils.stringToDate(String.valueOf(fieldObject), "yyyy-MM-dd");
                    filters.add(new QFilter(field, "=", fieldDate));
                } else {
                    String fieldStr = String.valueOf(fieldObject);
                    filters.add(new QFilter(field, "=", fieldStr));
                }
            } else if (fieldObject instanceof Map) {
                if (StringUtils.equals("description",field)) {
                    Map<String, Object> fieldMap = (Map<String,Object>)fieldObject;
                    filters.add(new QFilter(field, "=", fieldMap.get("zh_CN")));
                }
            }  else if (fieldObject instanceof Integer || fieldObject instanceof Double || fieldObject instanceof BigDecimal) {
                filters.add(new QFilter(field, "=", fieldObject));
            }  else if (fieldObject instanceof Boolean) {
                Boolean fieldFlag = (Boolean)fieldObject;
                if (fieldFlag) {
                    filters.add(new QFilter(field, "=",1));
                } else {
                    filters.add(new QFilter(field, "=",0));
                }
            }
                
        }
        // Only id and draftbillno are loaded, which is all getNeedCheckRepeatData reads from the
        // result.
        return BusinessDataServiceHelper.load("cdm_payablebill", "id,draftbillno", filters.toArray(new QFilter[0]));
    }

    /**
     * @Description 临时数据与错误数据移除
     * @param checkedBillDatas
     * @param errorDataList
     */
    private void removeErrorData(List<ImportBillData> checkedBillDatas, List<ImportBillData> errorDataList) {
        // Each error row is removed with List.remove(Object), which drops the first equal
        // occurrence from checkedBillDatas and ignores rows that are not present.
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()) {
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }

    /**
     * @Description 仅新增前置数据校验方法
     * @param billdatas
     * @param logger
     * @return
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit iterator is used so a failing row can be removed with it.remove() in the
        // middle of the loop without disturbing iteration.
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {
                // The checks run in a fixed order that later steps rely on:
                // checkSplitInfoAndAmount sets a default issplit before the bill type check reads
                // it, and the bill type check rewrites draftbilltype before checkDrawer,
                // checkAccepter and setAcceptDate look up its number.
                checkDraweraccount(data);// 出票人账号
                checkSplitInfoAndAmount(data);// 拆分信息汇总
                checkDraftBillTypeAndSettlementType(data);// 结算方式
                checkDrawer(data);// 出票人
                checkReceiver(data);// 收款人
                checkAccepter(data);// 承兑人
                checkAcceptPromiser(data);// 承兑保证人
                checkIssuePromiser(data);// 出票保证人
                checkCompanyEnablePayableApply(data);// 应付票据开票申请已开启校验
                backgroundInfoClear(data);// 背书信息清空
                setAcceptDate(data);// 承兑日期
                checkEntryGcontract(data);// 担保合同分录
            } catch (Exception exc) {
                // Any exception, not only KDBizException, stops the remaining checks for this row,
                // and its message becomes the logged error.
                errorMessage = exc.getMessage();
            } finally {
                // Only a non-empty message marks the row as failed; the finally block handles both
                // the normal and the exception path in one place.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    // The error is recorded against the row's start index in the import file and
                    // marked as a failure before the row is dropped.
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }

        // The same list instance comes back, now holding only the rows that passed every check.
        return billdatas;
    }

    /**
     * @Description 担保合同分录校验与默认值
     * @param data 入参
     */
    private void checkEntryGcontract(JSONObject data) {
        // 票面金额
        BigDecimal amount = data.getBigDecimal("amount");
        // 开票方式
        String payBillType = data.getString("paybilltype");
        // Any paybilltype value containing the substring "guarantee" counts as a guarantee type;
        // an empty value counts as not a guarantee type.
        boolean isNotGuaranteeType = EmptyUtil.isEmpty(payBillType) || !payBillType.contains("guarantee");// 开票方式不包含担保
        JSONArray gContracts = data.getJSONArray("entry_gcontract");
        // Without guarantee contract entries the method returns early and leaves the guarantee
        // field untouched.
        if (gContracts == null || gContracts.size() == 0) {
            return;
        }
        // Entries are rejected when the pay bill type does not include a guarantee, so a row
        // cannot import contracts for a non-guarantee bill.
        if (gContracts != null && gContracts.size() > 0 && isNotGuaranteeType) {
            throw new KDBizException(ResManager.loadKDString("开票方式不包含担保，无法引入担保单据编号", "CdmBizResource_139", "tmc-cdm-common", new Object[0]));
        }
        // This fixed value is written to guarantee only when the row has at least one contract
        // entry and a guarantee type.
        data.put("guarantee", ",2,4,5,");
        for (int i = 0; i < gContracts.size(); i++) {
            JSONObject gContract = gContracts.getJSONObject(i);
            BigDecimal gamount = gContract.getBigDecimal("gamount");
            // Defaults fill only missing values. Example: bill amount 5000 and an entry with
            // neither gamount nor gratio gives gamount 5000 and gratio 100, while an entry that
            // supplies gamount 2000 keeps it.
            if (EmptyUtil.isEmpty(gamount)) {
                gContract.put("gamount", amount);
            }
            Object gratio = gContract.get("gratio");
            if (EmptyUtil.isEmpty(gratio)) {
                gContract.put("gratio", 100);
            }
            // Every imported contract entry gets status A, whatever value the file supplied.
            gContract.put("gstatus", "A");
        }
    }

    /**
     * @Description 批量获取票据类型
     * @param billBatchQueryList
     * @return
     */
    private Map<String, DynamicObject> queryBatchBillTypeByNumber(List<ImportBillData> billBatchQueryList) {
        // A set collapses repeated type numbers, so the batch query below asks for each number
        // once.
        Set<String> numberSet = new HashSet<>(billBatchQueryList.size());
        for (ImportBillData rowData : billBatchQueryList) {
            JSONObject data = rowData.getData();
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            // Rows without a draftbilltype object or without a number contribute nothing to the
            // lookup.
            if (null != draftBillTypeNumberJSON) {
                String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
                if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
                    numberSet.add(draftBillTypeNumber);
                }
            }
        }
        Map<String, DynamicObject> numberBillTypeMap = new HashMap<>();
        // With no numbers collected, no query runs and an empty map is returned.
        if (!EmptyUtil.isEmpty(numberSet)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "in", numberSet);
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("cdm_billtype", "id,number,settlementtype",
                    new QFilter[] { draftBillTypeNumberFilter });
            // If two records share a number, the merge function keeps the first one loaded.
            numberBillTypeMap = Arrays.stream(dynamicObjects).collect(
                    Collectors.toMap(v -> v.getString("number"), o -> o, (o1, o2) -> o1, HashMap::new));

        }
        return numberBillTypeMap;
    }

    /**
     * @Description 仅更新前置数据校验方法
     * @param billdatas
     * @param logger
     * @return
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // Partial updates are allowed: account, amount and bill type checks run only when the row
        // supplies those fields, and this path does not run the apply-parameter or guarantee
        // contract checks.
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {
                JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
                // The account is checked only when a bank account number is given, so a row that
                // does not touch the account passes without one.
                if (bankAccountNumberJSON != null && StringUtils.isNotEmpty(bankAccountNumberJSON.getString("bankaccountnumber"))) {
                    checkDraweraccount(data);// 出票人账号
                }
                // The split and amount rules run only when amount is present, because
                // checkSplitInfoAndAmount requires amount.
                if (EmptyUtil.isNotEmpty(data.getString("amount"))) {
                    checkSplitInfoAndAmount(data);// 拆分信息汇总
                }
                // Bill type resolution runs only when the row supplies a draftbilltype object.
                if (!EmptyUtil.isEmpty(data.getJSONObject("draftbilltype"))) {
                    checkDraftBillTypeAndSettlementType(data);// 结算方式
                }
                // The party checks need no guard because each one does nothing when its fields are
                // absent.
                checkDrawer(data);// 出票人
                checkReceiver(data);// 收款人
                checkAccepter(data);// 承兑人
                checkAcceptPromiser(data);// 承兑保证人
                checkIssuePromiser(data);// 出票保证人
                backgroundInfoClear(data);// 背书信息清空
                setAcceptDate(data);// 承兑日期
            } catch (Exception exc) {
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    // Failures are logged and removed exactly as in checkParams.
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * @Description 获取需要重复校验的数据集合
     * @param billdatas
     * @param logger
     * @param keyFields
     * @return
     */
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas,ImportLogger logger,Object keyFields) {
        // Iterates the caller's list, so rows whose lookup throws are removed from it, while the
        // rows that need a repeat check go into a separate list.
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {
                boolean isUpdateDraftBillNoFlag = false;
                // Rows are matched again with the same key-field query that handleUpdateAddData
                // used to classify them.
                DynamicObject[] payablebills = queryBillsByKeyFields(data,keyFields);
                if (!EmptyUtil.isEmpty(payablebills)) {
                    String draftbillnoUpdate = data.getString("draftbillno");
                    // Only the first matched stored bill is compared when the key fields match
                    // several.
                    String draftbillnoDB = payablebills[0].getString("draftbillno");
                    // A row with no draftbillno keeps the stored number, so no repeat check is
                    // needed. Example: stored A1 and imported A2 sets the flag, while imported A1
                    // or an empty value does not.
                    if (EmptyUtil.isNotEmpty(draftbillnoUpdate)) {
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate,draftbillnoDB);
                    }
                }
                if (isUpdateDraftBillNoFlag) {
                    needCheckRepeatList.add(rowData);
                }
            } catch (Exception exc) {
                // A failing lookup, for example an amount that cannot be parsed as BigDecimal,
                // lands here and the row is logged and removed.
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        // Returns only the rows that change their draft bill number; the caller removes rows from
        // this list that fail the database check.
        return needCheckRepeatList;
    }

    /**
     * @Description 出票人账号校验
     * @param data
     */
    private void checkDraweraccount(JSONObject data) {
        // The account arrives as a reference object whose bankaccountnumber is required; a missing
        // object and a blank number give the same message.
        JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
        if (bankAccountNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120",
                    "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127",
                            "tmc-cdm-common", new Object[0])));
        }
        String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
        if (StringUtils.isEmpty(bankAccountNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120",
                    "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127",
                            "tmc-cdm-common", new Object[0])));
        }

        // The number must exist in bd_accountbanks; otherwise the row is rejected with the
        // offending value in the message.
        QFilter bankAccountNumberFilter = new QFilter("bankaccountnumber", "=", bankAccountNumber);
        DynamicObject[] drawerAccounts =
            TmcDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[] {bankAccountNumberFilter});
        if (drawerAccounts.length < 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121",
                    "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127",
                            "tmc-cdm-common", new Object[0]),
                    bankAccountNumber));
        }

        // An account maintenance record for the same account number takes precedence as the source
        // of drawer bank name and bank number.
        QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccountNumber);
        DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
            "id,bank,billbank,billbankname", new QFilter[] {accountNumberFilter});
        if (!EmptyUtil.isEmpty(accountmaintenances)) {
            accountmaintenances[0].getDynamicObject("billbank");
            // drawerbankname is set only when the maintenance record has a billbank, but
            // drawerbankno is always copied from billbankname.
            if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                data.put("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
            }
            data.put("drawerbankno", accountmaintenances[0].getString("billbankname"));
        } else {
            // If the account has no opening bank, drawerbankname and drawerbankno stay as
            // imported.
            if (EmptyUtil.isEmpty(drawerAccounts[0].getDynamicObject("bank"))) {
                return;
            }
            // The bank's financial-institution record supplies the bank number used below.
            DynamicObject finOrgInfoDO = TmcDataServiceHelper
                .loadSingle(drawerAccounts[0].getDynamicObject("bank").getPkValue(), "bd_finorginfo");
            data.put("drawerbankname", drawerAccounts[0].getDynamicObject("bank").getString("name"));

            // Without a bebank link the union_number is used; otherwise the number of the linked
            // bd_bebank record is used.
            if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                data.put("drawerbankno", finOrgInfoDO.getString("union_number"));
            } else {
                DynamicObject beBank =
                    TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                data.put("drawerbankno", beBank.getString("number"));
            }
        }
    }

    /**
     * @Description 拆分信息汇总校验
     * @param data
     */
    private void checkSplitInfoAndAmount(JSONObject data) {
        // Amount is checked as a string so a missing column and a blank cell are both rejected.
        if (EmptyUtil.isEmpty(data.getString("amount"))) {
            throw new KDBizException(ResManager.loadKDString("引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空",
                    "CdmBizResource_134_1", "tmc-cdm-common", new Object[0]));
        }
        Boolean issplit = data.getBoolean("issplit");
        BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
        BigDecimal amount = data.getBigDecimal("amount");
        // The value read here is not stored; subbillrange is rebuilt below for split rows and set
        // to 0 for others.
        data.getString("subbillrange");
        String subbillquantity = data.getString("subbillquantity");
        String subbillstartflag = data.getString("subbillstartflag");
        String subbillendflag = data.getString("subbillendflag");

        // A missing issplit defaults to false and is written back, so later readers such as
        // isRepeatImportData and checkDBRepeatDraftBillNo can unbox it.
        if (issplit == null) {
            issplit = false;
            data.put("issplit", false);
        }
        // A split bill needs quantity, start flag and end flag all filled in.
        if (issplit && (EmptyUtil.isEmpty(subbillquantity) || EmptyUtil.isEmpty(subbillstartflag)
                || EmptyUtil.isEmpty(subbillendflag))) {
            throw new KDBizException(ResManager.loadKDString(
                "能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填", "CdmBizResource_135_1",
                "tmc-cdm-common", new Object[0]));
        }
        if (issplit) {
            // The range is stored as "start-end", the format the overlap checks later split on
            // "-".
            data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
            // Each sub-bill is worth 0.01, so quantity × 0.01 must equal amount exactly; compareTo
            // ignores scale. Example: quantity 50000 requires amount 500.00, and amount 500 also
            // passes.
            if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, 4)).compareTo(amount) != 0) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系",
                        "CdmBizResource_137_1", "tmc-cdm-common", new Object[0]));
            }
            // The flags are inclusive, so the count is end − start + 1. Example: start 1 and end
            // 50000 give 50000, which must equal the quantity.
            long calQuantity = data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1L;
            long quantity = data.getLong("subbillquantity");
            if (calQuantity != quantity) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。",
                        "PayableBillImportOp_0", "tmc-cdm-opplugin", new Object[0]));
            }
        }

        // issplit is non-null here, so the first condition means issplit is true. A split row with
        // a parent amount must not exceed it; otherwise supperbillamount defaults to the face
        // amount.
        if (!Boolean.FALSE.equals(issplit) && !EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
            if (issplit && amount.compareTo(supperBillAmount) > 0) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额",
                        "CdmBizResource_136_1", "tmc-cdm-common", new Object[0]));
            }
        } else {
            data.put("supperbillamount", data.getBigDecimal("amount"));
        }
        // Non-split rows get a standard sub-bill amount of 0.01, zeroed quantity and flags,
        // subbillrange 0 and an empty identity code.
        if (!issplit) {
            data.put("standardbillamount", 0.01);
            data.put("subbillquantity", 0);
            data.put("subbillrange", 0);
            data.put("subbillstartflag", 0);
            data.put("subbillendflag", 0);
            data.put("billidentitycode", "");
        } else {
            // Split rows keep their computed range and amount as the original values, and the
            // whole amount starts as available.
            String subDraftBillRange = data.getString("subbillrange");// 子票号区间
            data.put("originalsubbillrang", subDraftBillRange);// 原始子票号区间
            data.put("originalsubbillamount", amount);// 原始子票包金额
            data.put("availableamount", amount);// 可用金额
            String draftBillNo = data.getString("draftbillno");// 票据号码
            // The identity code joins the draft number and the range. Example: number N with range
            // 1-50000 gives "N-1-50000"; without a draft number it is empty.
            data.put("billidentitycode", StringUtils.isNotEmpty(draftBillNo) ? draftBillNo + "-" + subDraftBillRange : "");
        }
    }

    /**
     * @Description 结算方式校验
     * @param data
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data) {
        // At least one of number and name must be given; a missing draftbilltype object is
        // rejected.
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if (draftBillTypeNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能全都为空", "CdmBizResource_170",
                "tmc-cdm-common", new Object[0]),
                ResManager.loadKDString("票据类型.编码和票据类型.名称", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
        }
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        DynamicObject[] draftBillTypes = new DynamicObject[0];
        // The number is tried first and the name is only a fallback; a number match is not checked
        // for multiple results, while a name match must be unique.
        if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype",
                    new QFilter[] { draftBillTypeNumberFilter });
            if (draftBillTypes.length < 1) {
                if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                    QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                    draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype",
                            new QFilter[] { draftBillTypeNameFilter });
                    if (draftBillTypes.length < 1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("字段【%1$s】的值【%2$s】和字段【%3$s】的值【%4$s】都不合法", "CdmBizResource_171",
                                        "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.编码", "CdmBizResource_172",
                                        "tmc-cdm-common", new Object[0]),
                                draftBillTypeNumber,
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173",
                                        "tmc-cdm-common", new Object[0]),
                                draftBillTypeName));
                    } else if (draftBillTypes.length > 1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果",
                                        "CdmBizResource_174", "tmc-cdm-common",
                                        new Object[0]),
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173",
                                        "tmc-cdm-common", new Object[0]),
                                draftBillTypeName));
                    }
                } else {
                    // A number that matches nothing and has no name to fall back on is rejected
                    // with the number in the message.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121",
                                    "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_172",
                                    "tmc-cdm-common", new Object[0]),
                            draftBillTypeNumber));
                }
            }
        } else if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
            QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
            draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype",
                    new QFilter[] { draftBillTypeNameFilter });
            if (draftBillTypes.length < 1) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121",
                                "tmc-cdm-common", new Object[0]),
                        ResManager.loadKDString("票据类型.名称", "CdmBizResource_173",
                                "tmc-cdm-common", new Object[0]),
                        draftBillTypeName));
            } else if (draftBillTypes.length > 1) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果",
                                "CdmBizResource_174", "tmc-cdm-common",
                                new Object[0]),
                        ResManager.loadKDString("票据类型.名称", "CdmBizResource_173",
                                "tmc-cdm-common", new Object[0]),
                        draftBillTypeName));
            }
        }

        // The row's draftbilltype is replaced with the matched record's name and number, so later
        // lookups by number work even when the file gave only a name.
        if (!EmptyUtil.isEmpty(draftBillTypes)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", draftBillTypes[0].getString("name"));
            jsonObject.put("number", draftBillTypes[0].getString("number"));
            data.put("draftbilltype", jsonObject);

            String settlementType = draftBillTypes[0].getString("settlementtype");
            // Only the BUSINESS and BANK settlement types allow a bill to be split.
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            Boolean issplit = data.getBoolean("issplit");
            // This runs after checkSplitInfoAndAmount, so issplit has already been defaulted; only
            // an explicit true is rejected for a type that cannot be split.
            if (Boolean.TRUE.equals(issplit) && !isSupportSplit) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("票据类型.编码【%s】能否拆分的值不合法，只有承兑汇票才支持票据拆分", "CdmBizResource_133",
                        "tmc-cdm-common", new Object[0]),
                    draftBillTypeNumber));
            }
        }
    }

    /**
     * @Description 出票人校验
     * @param data
     */
    private void checkDrawer(JSONObject data) {
        // Drawer resolution uses the first source present: drawercompany in bos_org, then
        // drawerorg in bd_finorginfo, then drawername alone. An unmatched value raises no error
        // and leaves the row unchanged.
        JSONObject drawercompanyJSON = data.getJSONObject("drawercompany");
        JSONObject drawerorgJSON = data.getJSONObject("drawerorg");
        String drawerName = data.getString("drawername");
        DynamicObject[] drawers = new DynamicObject[0];
        if (!EmptyUtil.isEmpty(drawercompanyJSON)) {
            String drawercompanyNumber = drawercompanyJSON.getString("number");
            String drawercompanyName = drawercompanyJSON.getString("name");
            // The number is tried first with a name fallback; a hit replaces the reference with
            // the record's canonical name and number and overwrites drawername to match.
            if (EmptyUtil.isNotEmpty(drawercompanyNumber)) {
                QFilter drawercompanyNumberFilter = new QFilter("number", "=", drawercompanyNumber);
                drawers = TmcDataServiceHelper.load("bos_org", "id,name,number",
                        new QFilter[] { drawercompanyNumberFilter });
                if (drawers.length < 1 && EmptyUtil.isNotEmpty(drawercompanyName)) {
                    QFilter drawercompanyNameFilter = new QFilter("name", "=", drawercompanyName);
                    drawers = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[] { drawercompanyNameFilter });
                }
                if (drawers.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers[0].getString("name"));
                    jsonObject.put("number", drawers[0].getString("number"));
                    data.put("drawercompany", jsonObject);
                    data.put("drawername", drawers[0].getString("name"));
                }

            } else {
                // A company reference without a number is resolved by name only.
                if (EmptyUtil.isNotEmpty(drawercompanyName)) {
                    QFilter drawercompanyNameFilter = new QFilter("name", "=", drawercompanyName);
                    drawers = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[] { drawercompanyNameFilter });
                    if (drawers.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", drawers[0].getString("name"));
                        jsonObject.put("number", drawers[0].getString("number"));
                        data.put("drawercompany", jsonObject);
                        data.put("drawername", drawers[0].getString("name"));
                    }
                }

            }

        } else if (!EmptyUtil.isEmpty(drawerorgJSON)) {
            String drawerorgNumber = drawerorgJSON.getString("number");
            String drawerorgName = drawerorgJSON.getString("name");
            // The financial-organization branch follows the same number-then-name pattern against
            // bd_finorginfo.
            if (EmptyUtil.isNotEmpty(drawerorgNumber)) {
                QFilter drawerorgNumberFilter = new QFilter("number", "=", drawerorgNumber);
                drawers = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                        new QFilter[] { drawerorgNumberFilter });
                if (drawers.length < 1 && EmptyUtil.isNotEmpty(drawerorgName)) {
                    QFilter drawerorgNameFilter = new QFilter("name", "=", drawerorgName);
                    drawers = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                            new QFilter[] { drawerorgNameFilter });
                }
                if (drawers.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers[0].getString("name"));
                    jsonObject.put("number", drawers[0].getString("number"));
                    data.put("drawerorg", jsonObject);
                    data.put("drawername", drawers[0].getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(drawerorgName)) {
                    QFilter drawerorgNameFilter = new QFilter("name", "=", drawerorgName);
                    drawers = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                            new QFilter[] { drawerorgNameFilter });
                    if (drawers.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", drawers[0].getString("name"));
                        jsonObject.put("number", drawers[0].getString("number"));
                        data.put("drawerorg", jsonObject);
                        data.put("drawername", drawers[0].getString("name"));
                    }
                }
            }
        } else if (EmptyUtil.isNotEmpty(drawerName)) {
            // A name-only drawer is classified by the bill type's settlement type; this reads
            // draftbilltype, which checkDraftBillTypeAndSettlementType has already normalized in
            // checkParams.
            String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype",
                    new QFilter[] { draftBillTypeNumberFilter });
            // If no bill type record is found, settlementType stays empty and the name is looked
            // up as a company.
            String settlementType = "";
            if (draftBillTypes.length > 0) {
                settlementType = draftBillTypes[0].getString("settlementtype");
            }
            // A CHECK settlement type means the drawer is a financial institution, so the name is
            // searched in bd_finorginfo and stored as drawerorg.
            boolean isCheckBill = settlementType.equals(SettleMentTypeEnum.CHECK.getValue());
            if (isCheckBill) {
                QFilter drawernameFilter = new QFilter("name", "=", drawerName);
                drawers =
                        TmcDataServiceHelper.load("bd_finorginfo", "id,name,number", new QFilter[] { drawernameFilter });
                if (drawers.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers[0].getString("name"));
                    jsonObject.put("number", drawers[0].getString("number"));
                    data.put("drawerorg", jsonObject);
                }
            } else {
                // Other settlement types treat the drawer as an organization in bos_org and fill
                // drawercompany; drawername keeps its imported text.
                QFilter drawernameFilter = new QFilter("name", "=", drawerName);
                drawers = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[] { drawernameFilter });
                if (drawers.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers[0].getString("name"));
                    jsonObject.put("number", drawers[0].getString("number"));
                    data.put("drawercompany", jsonObject);
                }
            }
        }
    }

    /**
     * @Description 收款人校验
     * @param data
     */
    private void checkReceiver(JSONObject data) {
        // payeetype names the base-data entity of the receiver; only bd_supplier, bos_org,
        // bd_customer and bos_user are handled, and any other value or an empty one leaves the
        // receiver untouched.
        String payeeType = data.getString("payeetype");
        JSONObject receiverJSON = data.getJSONObject("receiver");
        String receiveName = data.getString("receivername");
        if (EmptyUtil.isNotEmpty(payeeType)) {
            // With a receiver reference, number then name is tried and receivername is
            // overwritten; with only receivername, the name alone is looked up and the text is
            // kept as imported.
            if (!EmptyUtil.isEmpty(receiverJSON)) {

                String receiverNumber = receiverJSON.getString("number");
                String receiverName = receiverJSON.getString("name");
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_supplier", "receiver", "receivername",
                            "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_org", "receiver", "receivername",
                            "receivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_customer", "receiver", "receivername",
                            "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_user", "receiver", "receivername",
                            "receivertype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(receiveName)) {
                    if (StringUtils.equals(payeeType, "bd_supplier")) {
                        setBaseDataByText(data, receiveName, "bd_supplier", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bos_org")) {
                        setBaseDataByText(data, receiveName, "bos_org", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bd_customer")) {
                        setBaseDataByText(data, receiveName, "bd_customer", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bos_user")) {
                        setBaseDataByText(data, receiveName, "bos_user", "receiver", "receivertype");
                    }
                }
            }
        }
    }

    /**
     * @Description 按编码或名称设置基础数据及名称文本
     * @param data
     * @param number
     * @param name
     * @param entityName
     * @param baseDataName
     * @param sameNameText
     * @param baseDataType
     */
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName, String baseDataName,
            String sameNameText, String baseDataType) {
        // Fills the reference field, its companion name text and the type field only when a record
        // is found; otherwise the row is left as imported and no error is raised.
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            // Example: number not found but name found fills the reference with the stored
            // record's number, so a wrong code with a correct name still resolves.
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] { numberFilter });
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] { nameFilter });
            }
            if (dynamicObjects.length > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects[0].getString("name"));
                // The type field is set to the entity searched, keeping it consistent with where
                // the reference was found.
                data.put(baseDataType, entityName);
            }
        } else {
            if (EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] { nameFilter });
                if (dynamicObjects.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", dynamicObjects[0].getString("name"));
                    jsonObject.put("number", dynamicObjects[0].getString("number"));
                    data.put(baseDataName, jsonObject);
                    data.put(sameNameText, dynamicObjects[0].getString("name"));
                    data.put(baseDataType, entityName);
                }
            }
        }
    }

    /**
     * @Description 按名称设置基础数据
     * @param data
     * @param name
     * @param entityName
     * @param baseDataName
     * @param baseDataType
     */
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName,
            String baseDataType) {
        // Unlike setBaseDataAndText, this sets only the reference and the type field; the
        // companion name text keeps the imported value.
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] { nameFilter });
            if (dynamicObjects.length > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(baseDataType, entityName);
            }
        }
    }

    /**
     * @Description 承兑人校验
     * @param data
     */
    private void checkAccepter(JSONObject data) {
        // Accepter resolution uses the first source present: accepterfinorg in bd_finorginfo, then
        // acceptercompany in bos_org, then acceptername alone; unmatched values raise no error.
        JSONObject accepterfinorgJSON = data.getJSONObject("accepterfinorg");
        JSONObject acceptercompanyJSON = data.getJSONObject("acceptercompany");
        String accepterName = data.getString("acceptername");
        DynamicObject[] accepters = new DynamicObject[0];
        if (!EmptyUtil.isEmpty(accepterfinorgJSON)) {
            String accepterfinorgNumber = accepterfinorgJSON.getString("number");
            String accepterfinorgName = accepterfinorgJSON.getString("name");
            // The number is tried first with a name fallback, and a hit also overwrites
            // acceptername with the stored name.
            if (EmptyUtil.isNotEmpty(accepterfinorgNumber)) {
                QFilter accepterfinorgNumberFilter = new QFilter("number", "=", accepterfinorgNumber);
                accepters = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                        new QFilter[] { accepterfinorgNumberFilter });
                if (accepters.length < 1 && EmptyUtil.isNotEmpty(accepterfinorgName)) {
                    QFilter drawerorgNameFilter = new QFilter("name", "=", accepterfinorgName);
                    accepters = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                            new QFilter[] { drawerorgNameFilter });
                }
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterfinorg", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(accepterfinorgName)) {
                    QFilter accepterfinorgNameFilter = new QFilter("name", "=", accepterfinorgName);
                    accepters = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                            new QFilter[] { accepterfinorgNameFilter });
                    if (accepters.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters[0].getString("name"));
                        jsonObject.put("number", accepters[0].getString("number"));
                        data.put("accepterfinorg", jsonObject);
                        data.put("acceptername", accepters[0].getString("name"));
                    }
                }
            }
        } else if (!EmptyUtil.isEmpty(acceptercompanyJSON)) {
            String acceptercompanyNumber = acceptercompanyJSON.getString("number");
            String acceptercompanyName = acceptercompanyJSON.getString("name");
            if (EmptyUtil.isNotEmpty(acceptercompanyNumber)) {
                QFilter drawercompanyNumberFilter = new QFilter("number", "=", acceptercompanyNumber);
                accepters = TmcDataServiceHelper.load("bos_org", "id,name,number",
                        new QFilter[] { drawercompanyNumberFilter });
                if (accepters.length < 1 && EmptyUtil.isNotEmpty(acceptercompanyName)) {
                    QFilter acceptercompanyNameFilter = new QFilter("name", "=", acceptercompanyName);
                    accepters = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[] { acceptercompanyNameFilter });
                }
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("acceptercompany", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(acceptercompanyName)) {
                    QFilter acceptercompanyNameFilter = new QFilter("name", "=", acceptercompanyName);
                    accepters = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[] { acceptercompanyNameFilter });
                    if (accepters.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters[0].getString("name"));
                        jsonObject.put("number", accepters[0].getString("number"));
                        data.put("acceptercompany", jsonObject);
                        data.put("acceptername", accepters[0].getString("name"));
                    }
                }
            }
        } else if (EmptyUtil.isNotEmpty(accepterName)) {
            // A name-only accepter is routed by settlement type, read from the already normalized
            // draftbilltype number.
            String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype",
                    new QFilter[] { draftBillTypeNumberFilter });
            String settlementType = "";
            if (draftBillTypes.length > 0) {
                settlementType = draftBillTypes[0].getString("settlementtype");
            }
            // BANK settlement looks the name up as a financial institution, BUSINESS as an
            // organization; other settlement types leave the accepter reference unset.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                QFilter accepternameFilter = new QFilter("name", "=", accepterName);
                accepters = TmcDataServiceHelper.load("bd_finorginfo", "id,name,number",
                        new QFilter[] { accepternameFilter });
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterfinorg", jsonObject);
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                QFilter accepternameFilter = new QFilter("name", "=", accepterName);
                accepters = TmcDataServiceHelper.load("bos_org", "id,name,number",
                        new QFilter[] { accepternameFilter });
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("acceptercompany", jsonObject);
                }
            }
        }
    }

    /**
     * @Description 承兑保证人校验
     * @param data
     */
    private void checkAcceptPromiser(JSONObject data) {
        // Same pattern as checkReceiver, with acceptpromisertype choosing the entity and the
        // resolved type written to accpromisetype.
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiseName = data.getString("acceptpromisername");
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            // A reference object goes through setBaseDataAndText, which also rewrites
            // acceptpromisername; otherwise only the name text is used.
            if (!EmptyUtil.isEmpty(acceptpromiserJSON)) {

                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier", "acceptpromiser",
                            "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org", "acceptpromiser",
                            "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer", "acceptpromiser",
                            "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user", "acceptpromiser",
                            "acceptpromisername", "accpromisetype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(acceptpromiseName)) {

                    if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                        setBaseDataByText(data, acceptpromiseName, "bd_supplier", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                        setBaseDataByText(data, acceptpromiseName, "bos_org", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                        setBaseDataByText(data, acceptpromiseName, "bd_customer", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                        setBaseDataByText(data, acceptpromiseName, "bos_user", "acceptpromiser", "accpromisetype");
                    }
                }
            }
        }
    }

    /**
     * @Description 出票保证人校验
     * @param data
     */
    private void checkIssuePromiser(JSONObject data) {
        // Same pattern as checkReceiver, with issuepromisertype choosing the entity and the
        // resolved type written to isspromisetype.
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiseName = data.getString("issuepromisername");
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            // A reference object goes through setBaseDataAndText, which also rewrites
            // issuepromisername; otherwise only the name text is used.
            if (!EmptyUtil.isEmpty(issuepromiserJSON)) {

                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier", "issuepromiser",
                            "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org", "issuepromiser",
                            "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer", "issuepromiser",
                            "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user", "issuepromiser",
                            "issuepromisername", "isspromisetype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(issuepromiseName)) {

                    if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                        setBaseDataByText(data, issuepromiseName, "bd_supplier", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                        setBaseDataByText(data, issuepromiseName, "bos_org", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                        setBaseDataByText(data, issuepromiseName, "bd_customer", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                        setBaseDataByText(data, issuepromiseName, "bos_user", "issuepromiser", "isspromisetype");
                    }
                }
            }
        }
    }

    /**
     * @Description 校验公司是否启用开票申请
     * @param data
     */
    private void checkCompanyEnablePayableApply(JSONObject data) {
        // A row without a company object skips this check entirely.
        JSONObject companyJSON = data.getJSONObject("company");
        if (companyJSON != null) {
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");
            // The company is found by number, with the name as fallback when the number matches
            // nothing; a company that matches neither passes.
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter numberFilter = new QFilter("number", "=", companyNumber);
                DynamicObject[] bosOrgs =
                    TmcDataServiceHelper.load("bos_org", "id,number", new QFilter[] {numberFilter});
                if (!EmptyUtil.isEmpty(bosOrgs)) {
                    // The "isapply" cdm parameter of the matched organization decides the outcome:
                    // when it is true, bills must come through a billing application, so the row
                    // is rejected.
                    boolean needApply = DraftHelper.getCdmParameterBoolean(bosOrgs[0].getLong("id"), "isapply");
                    if (needApply) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("资金组织.编码【%s】已开启【启用开票申请】参数，请先进行开票申请", "CdmBizResource_162",
                                "tmc-cdm-common", new Object[0]),
                            companyNumber));
                    }
                } else {
                    if (EmptyUtil.isNotEmpty(companyName)) {
                        QFilter nameFilter = new QFilter("name", "=", companyName);
                        bosOrgs = TmcDataServiceHelper.load("bos_org", "id,name", new QFilter[] {nameFilter});
                        if (!EmptyUtil.isEmpty(bosOrgs)) {
                            boolean needApply = DraftHelper.getCdmParameterBoolean(bosOrgs[0].getLong("id"), "isapply");
                            if (needApply) {
                                throw new KDBizException(String.format(
                                    ResManager.loadKDString("资金组织.名称【%s】已开启【启用开票申请】参数，请先进行开票申请", "CdmBizResource_163",
                                        "tmc-cdm-common", new Object[0]),
                                    companyName));
                            }
                        }
                    }
                }
            } else {
                // A company given only by name is checked by name, with the name in the message.
                if (EmptyUtil.isNotEmpty(companyName)) {
                    QFilter nameFilter = new QFilter("name", "=", companyName);
                    DynamicObject[] bosOrgs = TmcDataServiceHelper.load("bos_org", "id,name", new QFilter[] {nameFilter});
                    if (!EmptyUtil.isEmpty(bosOrgs)) {
                        boolean needApply = DraftHelper.getCdmParameterBoolean(bosOrgs[0].getLong("id"), "isapply");
                        if (needApply) {
                            throw new KDBizException(String.format(
                                ResManager.loadKDString("资金组织.名称【%s】已开启【启用开票申请】参数，请先进行开票申请", "CdmBizResource_163",
                                    "tmc-cdm-common", new Object[0]),
                                companyName));
                        }
                    }
                }
            }
        }
    }

    /**
     * True when a sub-bill quantity is given, or when both the start and end flags are given.
     */
    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity)
                || (EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag));
    }

    /**
     * @Description 引入数据之间的重复校验
     * @param checkedBillDatas
     * @param logger
     * @param numberBillTypeMap
     * @return
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas,
            ImportLogger logger, Map<String, DynamicObject> numberBillTypeMap) {
        // Rows are copied to an array so the pair indices stay stable while duplicates are removed
        // from checkedBillDatas during the loops.
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            for (int i = 0; i < length; i++) {
                // Each unordered pair is visited once, as row i against row i+1+j. Example: three
                // rows produce the pairs (0,1), (0,2) and (1,2).
                for (int j = 0; j < length - 1 - i; j++) {
                    String errorMessage = null;
                    ImportBillData before = null;
                    ImportBillData after = null;
                    try {
                        before = importBillDatas[i];
                        // The later row of a pair is treated as the duplicate, so the earliest
                        // occurrence of a number in the file is the one kept.
                        after = importBillDatas[j + i + 1];
                        boolean isRepeat = isRepeatImportData(before, after, numberBillTypeMap);
                        // 校验不通过，数据不能导入
                        if (isRepeat) {
                            throw new KDBizException(String.format(
                                ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                    "tmc-cdm-common", new Object[0]),
                                after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        // An exception while comparing, such as a type number missing from the
                        // map, is logged and removes the later row, just like a duplicate.
                        errorMessage = exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            if (after != null) {
                                logger.log(after.getStartIndex(), errorMessage).fail();
                            }
                            // Removal is by object from the live list, while the array keeps the
                            // row, so later pairs can still compare against it.
                            checkedBillDatas.remove(after);
                        }
                    }
                }
            }

        }
        return checkedBillDatas;
    }

    /**
     * @Description 判断导入数据是否重复
     * @param before
     * @param after
     * @param numberBillTypeMap
     * @return
     */
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after,
            Map<String, DynamicObject> numberBillTypeMap) {
        // Two rows count as duplicates only when all four conditions hold: settlement types in the
        // same group, the same drawer bank account, the same draft bill number and matching
        // sub-bill ranges.
        if (before == null || after == null) {
            return false;
        }
        JSONObject beforeData = before.getData();
        JSONObject afterData = after.getData();
        boolean isSettlementTypeSame = false;
        boolean isBankAccountNumberSame = false;
        boolean isDraftBillNoSame = false;
        boolean isSubBillRangeSame = false;
        // Settlement types come from the batch map built by queryBatchBillTypeByNumber, keyed by
        // the normalized type number.
        String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
        DynamicObject beforeDraftBillType = numberBillTypeMap.get(beforeNumber);
        String beforeSettlementType = beforeDraftBillType.getString("settlementtype");
        String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
        DynamicObject afterDraftBillType = numberBillTypeMap.get(afterNumber);
        String afterSettlementType = afterDraftBillType.getString("settlementtype");
        // BUSINESS and BANK types form one group, so a BUSINESS row and a BANK row with the same
        // number can collide; any other type matches only itself.
        if ((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                && (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
            isSettlementTypeSame = true;
        } else {
            if (beforeSettlementType.equals(afterSettlementType)) {
                isSettlementTypeSame = true;
            }
        }

        String beforeBankAccountNumber = beforeData.getJSONObject("draweraccount").getString("bankaccountnumber");
        String afterBankAccountNumber = afterData.getJSONObject("draweraccount").getString("bankaccountnumber");
        if (beforeBankAccountNumber.equals(afterBankAccountNumber)) {
            isBankAccountNumberSame = true;
        }
        String beforeDraftBillNo = beforeData.getString("draftbillno");
        String afterDraftBillNo = afterData.getString("draftbillno");
        if (beforeDraftBillNo.equals(afterDraftBillNo)) {
            isDraftBillNoSame = true;
        }
        // issplit was defaulted by checkSplitInfoAndAmount, which is why it can be unboxed here.
        boolean beforeIssplit = beforeData.getBoolean("issplit");
        boolean afterIssplit = afterData.getBoolean("issplit");
        if (beforeIssplit && afterIssplit) {
            String beforeSubBillRange = beforeData.getString("subbillrange");
            String afterSubBillRange = afterData.getString("subbillrange");
            // The later row's range was built as "start-end" by checkSplitInfoAndAmount. Example:
            // 50-200 against an earlier 1-100 overlaps, so the ranges count as the same.
            Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
            if (isRepeatDraftBillNo(beforeSubBillRange, startFlag, endFlag)) {
                isSubBillRangeSame = true;
            }
        } else if (beforeIssplit || afterIssplit) {
            isSubBillRangeSame = false;
        } else {
            // When neither is split, the range condition holds and the other three conditions
            // decide.
            isSubBillRangeSame = true;
        }
        // 1、结算方式相同（如果都是承/商或者承/银)
        // 2、出票人银行账号相同
        // 3、票据号码相同
        // 4、都不拆分，或都拆分且子票号区间重叠
        // 满足如上条件的，校验为重复数据
        if (isSettlementTypeSame && isBankAccountNumberSame && isDraftBillNoSame && isSubBillRangeSame) {
            return true;
        }
        return false;
    }

    /**
     * @Description 校验账号下是否存在重复的票据数据
     * @param checkedBillDatas
     * @param logger
     * @return
     */
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        // Checks each row against registered payable bills in the database; failing rows are
        // removed from checkedBillDatas and also collected in the returned list for
        // handleUpdateData.
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 根据银行账号获取开户银行的银行类别
                String bankAccountNumber = data.getJSONObject("draweraccount").getString("bankaccountnumber");
                QFilter bankAccountNumberFilter = new QFilter("bankaccountnumber", "=", bankAccountNumber);
                DynamicObject[] drawerAccounts =
                    TmcDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[] {bankAccountNumberFilter});
                // On the add path checkDraweraccount has already confirmed the account exists in
                // bd_accountbanks, so the first record is present there.
                DynamicObject bankCate = getBankProperty(drawerAccounts[0], "bank_cate");

                // 票据号码，判断是否重复
                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = data.getBoolean("issplit");

                // 结算方式，及是否支持拆分
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype",
                        new QFilter[] { settlementTypeFilter });
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                // Rows without a draft bill number are not checked against the database.
                if (StringUtils.isNotEmpty(draftBillNo)) {
                    // 银行类别不为空
                    if (!Objects.isNull(bankCate)) {
                        // 按结算方式、银行类别、票据号码、已登记状态、付款票据查询已有数据
                        QFilter typeFilter = null;
                        // The same settlement grouping as the in-batch check applies: BUSINESS and
                        // BANK bills are searched together.
                        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                                || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                            typeFilter = new QFilter("draftbilltype.settlementtype", "in",
                                    new String[] { SettleMentTypeEnum.BUSINESS.getValue(),
                                            SettleMentTypeEnum.BANK.getValue() });
                        } else {
                            typeFilter =
                                    new QFilter("draftbilltype.settlementtype", "=", settlementType);
                        }
                        QFilter bankFilter =
                                new QFilter("draweraccount.bank.bank_cate.id", "=", bankCate.getPkValue());
                        QFilter draftBillNoFilter =
                                new QFilter("draftbillno", "=", data.getString("draftbillno"));
                        QFilter draftBillStatusFilter =
                                new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter payBillFilter =
                                new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
                        // Only registered payable bills with the same draft number, settlement
                        // group and bank category are candidates.
                        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,issplit,subbillrange",
                            new QFilter[] {typeFilter, bankFilter, draftBillNoFilter, draftBillStatusFilter, payBillFilter});
                        // 不支持拆分的结算方式，若已存在相同的票据号码，则校验报错
                        if (!isSupportSplit && payableBills.length > 0) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                            "tmc-cdm-common", new Object[0]),
                                    draftBillNo));
                        }
                        // 支持拆分但当前非拆分，若已存在相同的票据号码，校验报错
                        if (isSupportSplit && !issplit && payableBills.length > 0) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                            "tmc-cdm-common", new Object[0]),
                                    draftBillNo));
                        }
                        // 拆分，存在已有的非拆分，校验报错
                        boolean isExistNoSplit = false;
                        for (DynamicObject dynamicObject : payableBills) {
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if (!isSplitDb) {
                                isExistNoSplit = true;
                                break;
                            }
                        }
                        if (isSupportSplit && issplit && isExistNoSplit) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                            "tmc-cdm-common", new Object[0]),
                                    draftBillNo));
                        }

                        // 拆分，子票号区间重复，校验报错
                        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0].toString());
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1].toString());
                            for (DynamicObject payableBill : payableBills) {
                                String subBillRangeDb = payableBill.getString("subbillrange");
                                if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                    throw new KDBizException(String.format(
                                            ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                                    "tmc-cdm-common", new Object[0]),
                                            draftBillNo));
                                }
                            }
                        }
                    } else {
                        // 银行类别为空，按行号前缀、结算方式、票据号码及拆分时子票号区间判断是否重复
                        boolean isExist = isExist(drawerAccounts[0], data);
                        if (isExist) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119",
                                            "tmc-cdm-common", new Object[0]),
                                    draftBillNo));
                        }
                    }
                }
            } catch (Exception exc) {
                // Falls back to toString when the exception has no message, so the row is still
                // logged and removed.
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // The failed row is kept in the returned list as well as removed here, which
                    // is how handleUpdateData learns which rows to drop from the main list.
                    repeatDataList.add(rowData);
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    /**
     * 获得出票人账户开户银行下的对应字段
     * 
     * @param drawerAccount 出票人账户
     * @param propName 开户银行下的字段名
     * @return
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {
        // Returns null when the account or its bank is missing, which callers treat as no bank
        // category or no bebank.
        DynamicObject prop = null;
        if (Objects.isNull(drawerAccount)) {
            return null;
        }
        DynamicObject bank = drawerAccount.getDynamicObject("bank");
        if (Objects.nonNull(bank)) {
            // The bank is reloaded by primary key and entity type so its full set of properties,
            // such as bank_cate and bebank, can be read, not only the fields carried on the
            // account's reference.
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName());
            prop = bank.getDynamicObject(propName);
        }
        return prop;
    }

    /**
     * 判断是否存在
     * 
     * @param drawerAccount
     * @param data
     * @return
     */
    private boolean isExist(DynamicObject drawerAccount, JSONObject data) {
        // Used when the drawer bank has no category: existing bills are matched across all banks,
        // and the bank number prefix only narrows the range-overlap rule.
        DynamicObject bebank = getBankProperty(drawerAccount, "bebank");
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        boolean isSplit = data.getBoolean("issplit");
        String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
        QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
        DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype",
                new QFilter[] { settlementTypeFilter });
        String settlementType = draftBillTypes[0].getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number = "";
        // The bank number comes from the bank's bebank, or failing that the drawerbankno
        // checkDraweraccount filled in; with neither, the row is treated as already existing.
        if (Objects.isNull(bebank)) {
            if (Objects.isNull(drawerBankno)) {
                return true;
            } else {
                number = drawerBankno;
            }
        } else {
            number = bebank.getString("number");
        }

        // Up to three leading characters form the prefix. Example: a number of six or more
        // characters keeps its first three, and a two-character number is kept whole.
        String substring = number.substring(0, Math.min(3, number.length()));
        QFilter settleMentTypeFilter = null;
        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
            || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            settleMentTypeFilter = new QFilter("draftbilltype.settlementtype", "in",
                    new String[] { SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue() });
        } else {
            settleMentTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
        }
        // Unlike checkDBRepeatDraftBillNo, there is no bank filter here, so same-numbered bills
        // from any bank are candidates.
        QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                "id,issplit,subbillrange,draweraccount",
                new QFilter[] { settleMentTypeFilter, draftBillNoFilter, draftBillStatusFilter, payBillFilter });

        // 不支持拆分的结算方式，若已存在相同的票据号码，则校验报错
        if (!isSupportSplit && payableBills.length > 0) {
            return true;
        }
        // 支持拆分但当前非拆分，若已存在相同的票据号码，校验报错
        if (isSupportSplit && !isSplit && payableBills.length > 0) {
            return true;
        }
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        if (isSupportSplit && isSplit && isExistNoSplit) {
            return true;
        }
        // Only the range rule also requires the stored bill's drawer bank to have a bebank whose
        // number starts with the same prefix; overlap with a bill from a bank with another prefix
        // is allowed.
        if (isSupportSplit && isSplit && StringUtils.isNotEmpty(subBillRange)) {
            Long startFlag = Long.valueOf(subBillRange.split("-")[0].toString());
            Long endFlag = Long.valueOf(subBillRange.split("-")[1].toString());
            for (DynamicObject dynamicObject : payableBills) {
                DynamicObject drawerAccountFromDB = dynamicObject.getDynamicObject("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                // Each candidate's drawer account bank is reloaded to read its bebank number.
                DynamicObject bebankFromDB = getBankProperty(drawerAccountFromDB, "bebank");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                if (Objects.nonNull(bebankFromDB) && bebankFromDB.getString("number").startsWith(substring)
                    && isSameSubBillRange) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive overlap test between [startFlag, endFlag] and a stored "start-end" range. Example:
     * stored 1-100 overlaps 100-200 (shared 100) and covers 50-60, while 101-200 does not overlap.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        // A stored range without "-", such as the 0 written for unsplit bills, never overlaps.
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0].toString());
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1].toString());
        boolean isRepeat =
                ((startFlag >= startFlagDb && startFlag <= endFlagDb) || (endFlag >= startFlagDb && endFlag <= endFlagDb))
                        || (startFlag <= startFlagDb && endFlag >= endFlagDb);
        return isRepeat;
    }

    /**
     * @Description 背书清空
     * @param data
     */
    private void backgroundInfoClear(JSONObject data) {
        // A missing or false backgroundinfo clears the date, transferee and content, so imported
        // endorsement details are kept only when the flag is true.
        Boolean backgroundInfo = data.getBoolean("backgroundinfo");
        // 如果背书信息参数为空或为否，则清空背书等信息
        if (EmptyUtil.isEmpty(backgroundInfo)
                || (!EmptyUtil.isEmpty(backgroundInfo) && backgroundInfo.booleanValue() == false)) {
            // put with null keeps the key in the JSONObject with a null value, so the field is
            // explicitly cleared rather than left at whatever the file had.
            data.put("backgroundinfodate", null);
            data.put("backgroundinfotransferee", null);
            data.put("backgroundinfocontent", null);
        }
    }

    /**
     * @Description 承兑日期
     * @param data
     */
    private void setAcceptDate(JSONObject data) {
        // An acceptance date given in the file is kept as is.
        String acceptDate = data.getString("acceptdate");
        if (EmptyUtil.isEmpty(acceptDate)) {
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype",
                    new QFilter[] { draftBillTypeNumberFilter });
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean flag = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                // For BUSINESS and BANK settlement types a missing acceptance date is copied from
                // issuedate; other types, or a type number with no record, leave it empty.
                if (flag) {
                    data.put("acceptdate", data.getString("issuedate"));
                }
            }
        }
    }

}
