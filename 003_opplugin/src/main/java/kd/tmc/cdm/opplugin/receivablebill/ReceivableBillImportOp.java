/*
 * Checks and completes the rows of a receivable draft bill import before they are saved, working
 * on the row list the batch import passes to beforeSave. The importtype option picks one of three
 * paths: new rows, rows that override stored bills, or a mix that sends each row to one of the
 * two. Each path rewrites the row JSON in place, filling base data matched by number or name and
 * the derived amounts. It then rejects draft bill numbers that repeat within the batch or among
 * stored registered bills. A row that throws is logged as failed and removed from the list, so
 * only accepted rows remain.
 */
package kd.tmc.cdm.opplugin.receivablebill;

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
 * Keeps no per-import state of its own. Every method works on the rows and options passed down
 * from beforeSave, and each lookup reads base data from the database again.
 */
public class ReceivableBillImportOp  extends BatchImportPlugin {

    /**
     * Class-wide logger for the progress messages that trace each stage of an import.
     */
    private static Log LOGGERTOOL = LogFactory.getLog(ReceivableBillImportOp.class);
    /**
     * Values of the importtype option. dealData compares against NEW and OVERRIDE only, so any
     * other value, including a missing option, takes the mixed update-or-add path.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    /**
     * Ten million, returned by getBatchImportSize as the batch import size.
     */
    private static final int MAX_IMPORT_SIZE = 10_000_000;

    /**
     * Option keys read from the import context: the import type, and a comma-separated list of
     * field names that identify the stored bill a row overrides.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";

    /**
     * Reports MAX_IMPORT_SIZE as the batch size for this import.
     */
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    /**
     * Runs the base class's pre-save step first and then this plugin's checks on the same list.
     * dealData removes failed rows from billdatas and rewrites the JSON of the rest, so when this
     * returns the list holds only the accepted, completed rows.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        Map<String, Object> options = this.ctx.getOption();
        this.dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * Picks the path by String.valueOf(importType), so a null option becomes "null" and goes to
     * handleUpdateAddData, like any value other than new or override. An empty row list skips
     * every check.
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        Object importType = options.get(IMPORT_TYPE);
        Object keyFields = options.get(KEY_FIELDS);
        LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
        if (EmptyUtil.isNoEmpty(billdatas)) {
            // 新增
            if (NEW.equals(String.valueOf(importType))) {
                this.handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            }else  if (OVERRIDE.equals(String.valueOf(importType))) {
                this.handleUpdateData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            }else {
                this.handleUpdateAddData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }

    /**
     * Validates and completes each row with checkParams, then drops rows that repeat an earlier
     * row of the batch and rows whose draft bill number already exists among stored registered
     * bills. Every removal happens on billdatas itself, and the same list is returned.
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        List<ImportBillData> checkedBillDatas = this.checkParams(billdatas, logger);
        // Built after checkParams, so every draftbilltype entry already holds the canonical number
        // written by checkDraftBillTypeAndSettlementType. The map keys therefore match what
        // isRepeatImportData looks up.
        List<ImportBillData> billBatchQueryList = new ArrayList<>(checkedBillDatas.size());
        billBatchQueryList.addAll(checkedBillDatas);
        Map<String, DynamicObject> numberBillTypeMap = queryBatchBillTypeByNumber(billBatchQueryList);
        // 校验重复
        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // The in-batch check runs before the database check, so a row repeated inside the file is
        // removed before any database query runs for it.
        checkedBillDatas = this.checkImportRepeatDraftBillNo(checkedBillDatas, logger,numberBillTypeMap);

        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // Rows found repeated in the database are removed from checkedBillDatas through its
        // iterator, so the returned list of them is not needed here.
        this.checkDBRepeatDraftBillNo(checkedBillDatas, logger);
        return checkedBillDatas;
    }

    /**
     * Checks override rows with the looser checkUpdateParams. Only rows whose draft bill number
     * differs from the stored bill they match go through the database repeat check. Rows that fail
     * that check are then removed from checkedBillDatas, which is billdatas itself and is
     * returned.
     */
    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas, ImportLogger logger,Object keyFields) {
        LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        List<ImportBillData> checkedBillDatas = this.checkUpdateParams(billdatas, logger);
        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        // needCheckRepeatList is a new list. Rows that throw inside getNeedCheckRepeatData are
        // removed from checkedBillDatas directly.
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas,logger,keyFields);
        LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        List<ImportBillData> repeatDataList = this.checkDBRepeatDraftBillNo(needCheckRepeatList, logger);
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        // checkDBRepeatDraftBillNo removes repeats only from its own input list, so they are
        // removed from the full list here as well.
        removeErrorData(checkedBillDatas,repeatDataList);
        return checkedBillDatas;
    }

    /**
     * Splits rows by whether the key fields match a stored bill: matches go to handleUpdateData,
     * the rest to handleAddData, each on a fresh list. Whatever either path drops is then removed
     * from billdatas, which keeps its original order. Example: rows A, B and C, where A is an
     * update that fails, B a valid new row and C a valid update, give results [C, B] and an error
     * list [A]. billdatas ends as [B, C].
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas, ImportLogger logger,Object keyFields) {
        List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        // Filled after both paths have run, as every input row minus those that either path kept.
        List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        for (ImportBillData rowData : billdatas) {
            JSONObject data = rowData.getData();
            // A row takes the update path when the key fields match at least one stored bill.
            // getNeedCheckRepeatData runs the same query again later for that row.
            DynamicObject[] receivablebills = queryBillsByKeyFields(data, keyFields);
            if (!EmptyUtil.isEmpty(receivablebills)) {
                // 需要和更新对比
                needUpdateDataList.add(rowData);
            } else {
                // 新增
                needAddDataList.add(rowData);
            }
        }
        //执行更新操作
        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList, logger, keyFields);
        //执行新增操作
        List<ImportBillData> addedResultList = handleAddData(needAddDataList, logger);
        //合并修改、新增导入结果
        updatedResultList.addAll(addedResultList);
        //移除错误数据
        errorDataList.addAll(billdatas);
        // removeAll compares by equals, and both handlers return the same row objects they were
        // given, so only the rows they dropped remain here.
        errorDataList.removeAll(updatedResultList);
        removeErrorData(billdatas,errorDataList);
    }

    /**
     * Builds one equality filter per key field from the row's own value and loads the matching
     * cdm_receivablebill records. KeyFields is split on commas and empty entries are dropped, so
     * "draftbillno,,amount" gives two fields. The filter form follows the type of the value. A
     * field whose value is null or of another type adds no filter and so does not narrow the
     * match.
     */
    private DynamicObject[] queryBillsByKeyFields(JSONObject data, Object keyFields) {
        List<String> uniqueKeyFields = new ArrayList<>(8);
        if (!EmptyUtil.isEmpty(keyFields)) {
            //逗号分割字符串
            String fieldStrs = String.valueOf(keyFields);
            String[] fields = fieldStrs.split(",");
            //过滤非空，并收集转List
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields) {
            Object fieldObject = data.get(field);
            // A base data cell arrives as a nested object and is matched through its number.
            // JSONObject is itself a Map, so this test must come before the Map branch below.
            if (fieldObject instanceof JSONObject) {
                Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                filters.add(new QFilter(field + ".number", "=", fieldMap.get("number")));
            } else if (fieldObject instanceof String) {
                // Text values are converted for typed columns. "amount" becomes a BigDecimal,
                // which throws on non-numeric text, so 100.50 matches the stored decimal. Any
                // field whose name contains "date" is parsed as yyyy-MM-dd. Every other text is
                // compared as a string.
                if (StringUtils.equals("amount", field)) {
                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(fieldObject));
                    filters.add(new QFilter(field, "=", bigDecimal));
                } else if ((StringUtils.contains(field, "date"))) {
                    Date fieldDate = DateUtils.stringToDate(String.valueOf(fieldObject), "yyyy-MM-dd");
                    filters.add(new QFilter(field, "=", fieldDate));
                }else{
                    String fieldStr = String.valueOf(fieldObject);
                    filters.add(new QFilter(field, "=", fieldStr));
                }
            } else if (fieldObject instanceof Map) {
                if (StringUtils.equals("description", field)) {
                    // 多语言特殊处理
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(new QFilter(field, "=", fieldMap.get("zh_CN")));
                }
            } else if (fieldObject instanceof Integer || fieldObject instanceof Double || fieldObject instanceof BigDecimal) {
                filters.add(new QFilter(field, "=", fieldObject));
            }else if (fieldObject instanceof Boolean) {
                Boolean fieldFlag = (Boolean)fieldObject;
                if (fieldFlag){
                    filters.add(new QFilter(field, "=", 1));
                }else {
                    filters.add(new QFilter(field, "=", 0));
                }
            }
        }

        // Only id and draftbillno are loaded. getNeedCheckRepeatData reads draftbillno from the
        // first result, and handleUpdateAddData only checks whether any result exists.
        return BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno",
                filters.toArray(new QFilter[0]));
    }

    /**
     * Removes each listed row from checkedBillDatas by List.remove(Object), which drops the first
     * equal entry. Rows that are not present are ignored.
     */
    private void removeErrorData(List<ImportBillData> checkedBillDatas, List<ImportBillData> errorDataList) {
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()){
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }

    /**
     * Runs the full new-row checks on each row in a fixed order. The drawer bank comes first. The
     * split step then sets issplit to false when it is missing, before the bill type check reads
     * it. The bill type step writes the canonical number that setAcceptDate and the later
     * duplicate checks look up. checkDeliver rewrites deliver before setDrawernameByDeliver reads
     * it. A throw skips the row's remaining steps, logs the failure at the row's start index and
     * removes the row from billdatas, which is returned.
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {
                setDrawerbank(data);
                checkSplitInfoAndAmount(data);
                checkDraftBillTypeAndSettlementType(data);
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                checkDraftbillno(data);
                setDefaultValue(data);
                setValueBySysParam(data);
                setAcceptDate(data);

            } catch (Exception exc) {
                // An exception without a message still fails the row and is logged by its
                // toString.
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // Removing through the iterator is what shrinks billdatas itself. The caller
                    // keeps using the same list.
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * Collects the distinct bill type numbers of the rows and loads them from cdm_billtype in a
     * single query, keyed by number. Rows without a draftbilltype object or number add nothing. An
     * empty set returns an empty map without querying.
     */
    private Map<String,DynamicObject> queryBatchBillTypeByNumber(List<ImportBillData> billBatchQueryList) {
        Set<String> numberSet = new HashSet<>(billBatchQueryList.size());
        for (ImportBillData rowData : billBatchQueryList){
            JSONObject data = rowData.getData();
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if (null == draftBillTypeNumberJSON){
                continue;
            }
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            if (!EmptyUtil.isNotEmpty(draftBillTypeNumber)){
                continue;
            }
            numberSet.add(draftBillTypeNumber);
        }
        Map<String,DynamicObject> numberBillTypeMap = new HashMap<>();
        if (EmptyUtil.isEmpty(numberSet)){
            return numberBillTypeMap;
        }
        QFilter draftBillTypeNumberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("cdm_billtype", "id,number,settlementtype", new QFilter[] {draftBillTypeNumberFilter});
        // The merge function keeps the first record when two bill types share a number, so toMap
        // does not throw on duplicate keys.
        numberBillTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), o -> o , (o1,o2) -> o1 , HashMap::new));
        return numberBillTypeMap;
    }

    /**
     * Same per-row pattern as checkParams, with looser rules for override rows. The split and
     * amount step runs only when amount is given, and the bill type step only when a draftbilltype
     * object is given. No draft bill number is required and no pool lock default is set. Failing
     * rows are logged and removed from billdatas, which is returned.
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();


        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {
                setDrawerbank(data);
                // Without an amount the split fields stay as imported, because
                // checkSplitInfoAndAmount is the step that derives the range, the super amount and
                // the defaults.
                if (EmptyUtil.isNotEmpty(data.getString("amount"))){
                    checkSplitInfoAndAmount(data);
                }
                if (!EmptyUtil.isEmpty(data.getJSONObject("draftbilltype"))){
                    checkDraftBillTypeAndSettlementType(data);
                }
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                setValueBySysParam(data);
                setAcceptDate(data);
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * Returns, as a new list, the rows whose draft bill number would change the stored bill
     * matched by the key fields. A row counts only when it has a non-empty draftbillno that
     * differs from the stored one. For example, stored A1 with imported A2 counts, but an empty or
     * equal number does not, and neither does a row with no match. Rows that throw are logged and
     * removed from billdatas but are not returned.
     */
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas, ImportLogger logger,Object keyFields) {
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                boolean isUpdateDraftBillNoFlag = false;
                DynamicObject[] receivablebills = queryBillsByKeyFields(data, keyFields);
                if (!EmptyUtil.isEmpty(receivablebills)) {
                    String draftbillnoUpdate = data.getString("draftbillno");
                    //更新的数据库内的票据号码
                    String draftbillnoDB = receivablebills[0].getString("draftbillno");
                    if (EmptyUtil.isNotEmpty(draftbillnoUpdate)){
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate,draftbillnoDB);
                    }
                }
                if (isUpdateDraftBillNoFlag){
                    needCheckRepeatList.add(rowData);
                }
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        return needCheckRepeatList;
    }

    /**
     * Validates the amount and split fields and writes the derived ones back into data. amount is
     * required, and a missing issplit becomes false. A split row needs quantity, start and end
     * flags, gets the range start-end, and must satisfy amount = quantity × 0.01 and end − start +
     * 1 = quantity. Example: start 1, end 10000, quantity 10000 and amount 100 pass, because 10000
     * × 0.01 = 100.00 and 10000 − 1 + 1 = 10000.
     */
    private void checkSplitInfoAndAmount(JSONObject data) {

        if (EmptyUtil.isEmpty(data.getString("amount"))) {
            throw new KDBizException(ResManager.loadKDString("引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空。", "ReceivableBillImportOp_0", "tmc-cdm-opplugin", new Object[0]));
        }


        Boolean issplit = data.getBoolean("issplit");
        BigDecimal supperBillAmount =  data.getBigDecimal("supperbillamount");
        BigDecimal amount = data.getBigDecimal("amount");
        data.getString("subbillrange");
        String subbillquantity = data.getString("subbillquantity");
        String subbillstartflag = data.getString("subbillstartflag");
        String subbillendflag = data.getString("subbillendflag");
        // Written back so that later steps reading issplit as a plain boolean, such as the bill
        // type and duplicate checks, see false instead of null.
        if (issplit == null){
            issplit = false;
            data.put("issplit", false);
        }
        if (issplit && (EmptyUtil.isEmpty(subbillquantity) || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag))) {
            throw new KDBizException(ResManager.loadKDString("能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填。", "ReceivableBillImportOp_3", "tmc-cdm-opplugin", new Object[0]));
        }

        if (issplit) {
            // The range is written as start-end, so start 1 and end 200 give "1-200". This is the
            // form that isRepeatImportData and isRepeatDraftBillNo later split on "-".
            data.put("subbillrange",subbillstartflag + "-" + subbillendflag);
            // compareTo ignores scale, so 100 and 100.00 count as equal. Quantity is read again as
            // a number here because it was only held as text above. Non-numeric text makes the
            // conversion throw, which fails the row.
            if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, BigDecimal.ROUND_HALF_UP)).compareTo(amount) != 0) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系。", "ReceivableBillImportOp_1", "tmc-cdm-opplugin", new Object[0]));
            }
            // The flags are inclusive, hence the + 1: start 5 and end 9 span 5 sub-bills.
            long calQuantity = data.getLong("subbillendflag") - data.getLong("subbillstartflag")  + 1;
            long quantity = data.getLong("subbillquantity");
            if (calQuantity != quantity){
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。", "ReceivableBillImportOp_2", "tmc-cdm-opplugin", new Object[0]));
            }

        }

        //如果不拆票母票金额同子票金额
        if (!Boolean.FALSE.equals(issplit) && !EmptyUtil.isEmpty(data.getString("supperbillamount"))){
            // Reached only for a split row that gives a super bill amount, because issplit is
            // non-null by now. The sub-bill package amount may equal the super amount but may not
            // exceed it.
            if (issplit && amount.compareTo(supperBillAmount) > 0){
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额。", "ReceivableBillImportOp_4", "tmc-cdm-opplugin", new Object[0]));
            }
        }else {
            // A row that is not split, or that gives no super amount, takes its amount as the
            // super amount. For example, an unsplit amount of 500 sets supperbillamount to 500.
            data.put("supperbillamount", data.getBigDecimal("amount"));
        }


        if (!issplit){  //拆票为否都取默认值
            // Unsplit rows get fixed values whatever the file gave: standard amount 0.01, zero
            // quantity, range and flags, and an empty identity code.
            data.put("standardbillamount",0.01);
            data.put("subbillquantity", 0);
            data.put("subbillrange", 0);
            data.put("subbillstartflag", 0);
            data.put("subbillendflag", 0);
            data.put("billidentitycode", "");
        }else {
            //设置原始子票区间、金额及票据标识码
            String subDraftBillRange = data.getString("subbillrange");
            data.put("originalsubbillrang", subDraftBillRange);
            data.put("originalsubbillamount", amount);
            // availableamount starts at the full sub-bill package amount.
            data.put("availableamount", amount);
            String draftBillNo = data.getString("draftbillno");
            // The identity code joins the number and the range, so number N with range 1-200 gives
            // N-1-200. checkDraftbillno runs after this step in checkParams, so an empty number
            // here gives an empty code and the row then fails that check.
            data.put("billidentitycode",  StringUtils.isNotEmpty(draftBillNo) ? (draftBillNo + "-" + subDraftBillRange)  : "");
        }

    }

    /**
     * Fails the row when draftbillno is missing or empty. Only the new-row checks call this.
     */
    private void checkDraftbillno(JSONObject data) {
        String draftBillNo = data.getString("draftbillno");
        if (StringUtils.isEmpty(draftBillNo)){
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("票据号码", "CdmBizResource_132", "tmc-cdm-common", new Object[0])));
        }
    }

    /**
     * Sets poollockstatus to the code 0 when the file leaves it empty, and keeps any value the
     * file gives.
     */
    private void setDefaultValue(JSONObject data) {
        String poolLockStatus = data.getString("poollockstatus");
        if (EmptyUtil.isEmpty(poolLockStatus)){
            data.put("poollockstatus", "0");//未锁定
        }
    }

    /**
     * Fills the receiver name from the company, then the drawer name from the deliver. Both writes
     * are skipped when the company's issecondhandbill parameter is true.
     */
    private void setValueBySysParam(JSONObject data) {
        setReceivernameByCompany(data);
        setDrawernameByDeliver(data);
    }


    /**
     * 按编码或名称匹配票据类型, 回写票据类型并校验该票据类型是否支持拆分
     *
     * @param data
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data) {


        // A missing draftbilltype object fails the row. An object with neither number nor name
        // passes without any lookup and is left as given.
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if(draftBillTypeNumberJSON == null){
            throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能全都为空", "CdmBizResource_170", "tmc-cdm-common", new Object[0]),ResManager.loadKDString("票据类型.编码和票据类型.名称", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
        }
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");

        DynamicObject[] draftBillTypes = new DynamicObject[] {};
        //根据编码去匹配汇票类型
        if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            // A match by number is used as it is, taking the first record. Only matches by name
            // must be unique.
            draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype", new QFilter[] {draftBillTypeNumberFilter});
            //按照编码没有匹配到
            if (draftBillTypes.length < 1) {
                //编码非空名称非空，则按名称去匹配
                if(EmptyUtil.isNotEmpty(draftBillTypeName)) {
                    QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                    draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype", new QFilter[] {draftBillTypeNameFilter});
                    if (draftBillTypes.length < 1) {
                        //按名称匹配也没有
                        throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】和字段【%3$s】的值【%4$s】都不合法", "CdmBizResource_171", "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber,
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                    } else if (draftBillTypes.length > 1) {
                        //按名称匹配结果大于1个
                        throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174", "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                    }
                } else {
                    //名称为空
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }
            }

        } else {
            //票据类型编码为空, 直接按名称匹配
            if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,name,number,settlementtype", new QFilter[] {draftBillTypeNameFilter});
                if (draftBillTypes.length < 1) {
                    //按名称匹配没有匹配到的错误提示
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121", "tmc-cdm-common", new Object[0]), ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                } else if (draftBillTypes.length > 1) {
                    //按名称匹配大于1个结果的错误提示
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                }
            }
        }


        // The matched type replaces the imported object with its stored name and number. Later
        // lookups by number, such as queryBatchBillTypeByNumber and setAcceptDate, then find it
        // even when the file gave only a name.
        if (!EmptyUtil.isEmpty(draftBillTypes)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", draftBillTypes[0].getString("name"));
            jsonObject.put("number", draftBillTypes[0].getString("number"));
            data.put("draftbilltype", jsonObject);

            String settlementType = draftBillTypes[0].getString("settlementtype");
            // Only the BUSINESS and BANK settlement types allow split. Boolean.TRUE.equals treats
            // a null issplit as not split, which matters on the override path, where the split
            // step may not have run.
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            Boolean issplit = data.getBoolean("issplit");
            //只有承兑汇票支持拆分
            if (Boolean.TRUE.equals(issplit) && !isSupportSplit) {
                throw new KDBizException(String.format(ResManager.loadKDString("票据类型.编码【%s】能否拆分的值不合法，只有承兑汇票才支持票据拆分", "CdmBizResource_133", "tmc-cdm-common", new Object[0]),
                        draftBillTypeNumber));
            }

        }

    }

    /**
     * 根据引入公司编码或名称匹配公司, 非二手票时以公司名称作为收票人名称
     *
     * @param data
     */
    private void setReceivernameByCompany(JSONObject data) {
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[] {};
        // The company is matched in bos_org by number, falling back to name only when the number
        // finds nothing; with no number, the name alone is used. No match leaves company and
        // receivername as imported.
        if(!EmptyUtil.isEmpty(companyJSON)) {
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");
            if(EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                // 公司存在引入编码的情况
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[] {companyNumberFilter});
                if (companies.length < 1 && EmptyUtil.isNotEmpty(companyName)) {
                    // 按编码未匹配到时按名称查询
                    QFilter companyNameFilter = new QFilter("name", "=", companyName);
                    companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[] {companyNameFilter});
                }
                if (companies.length > 0) {
                    // The issecondhandbill parameter is read for the matched company's id. When it
                    // is true, the receiver name from the file is kept.
                    boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                    if(!isSecondHandBill) {
                        // 非二手票, 收票人名称取公司名称
                        data.put("receivername", companies[0].getString("name"));
                    }
                    // company is rewritten to the stored name and number of the first match.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", companies[0].getString("name"));
                    jsonObject.put("number", companies[0].getString("number"));
                    data.put("company", jsonObject);
                }
            } else if(EmptyUtil.isNotEmpty(companyName)) {
                // 根据名称查询
                QFilter companyNameFilter = new QFilter("name", "=", companyName);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[] {companyNameFilter});
                if (companies.length > 0) {
                    boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                    if(!isSecondHandBill) {
                        // 非二手票, 收票人名称取公司名称
                        data.put("receivername", companies[0].getString("name"));
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", companies[0].getString("name"));
                    jsonObject.put("number", companies[0].getString("number"));
                    data.put("company", jsonObject);
                }
            }

        }
    }

    /**
     * 根据引入的收票方类型和收票人获取出票方名称
     *
     * @param data
     *            Excel导入时存储的数据集合
     */
    private void setDrawernameByDeliver(JSONObject data) {

        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");

        // Needs both a payee type and a deliver object. Only the four entity types listed are
        // handled, and any other payeetype leaves drawername untouched.
        if (EmptyUtil.isNotEmpty(payeeType) && !EmptyUtil.isEmpty(deliverJSON)) {
            String deliverNumber = deliverJSON.getString("number");
            String deliverName = deliverJSON.getString("name");
            if (StringUtils.equals(payeeType, "bd_supplier")) {
                this.setDrawer(data, deliverNumber, deliverName,"bd_supplier");
            } else if (StringUtils.equals(payeeType, "bos_org")) {
                this.setDrawer(data, deliverNumber, deliverName,"bos_org");
            } else if (StringUtils.equals(payeeType, "bd_customer")) {
                this.setDrawer(data, deliverNumber, deliverName,"bd_customer");
            } else if (StringUtils.equals(payeeType, "bos_user")) {
                this.setDrawer(data, deliverNumber, deliverName,"bos_user");
            }

        }
        
    }

    /**
     * Sets drawername to the name of the deliver record found in entityName, by number with a
     * fallback to name, or by name alone, unless the company is second-hand. The company is looked
     * up by number only. When it has no number or none matches, the flag stays false and the
     * drawer name is written.
     */
    private void setDrawer(JSONObject data, String number, String name, String entityName) {
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[] {};
        boolean isSecondHandBill = false;
        if (!EmptyUtil.isEmpty(companyJSON)) {
            String companyNumber = companyJSON.getString("number");
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[] {companyNumberFilter});
                if(companies.length>0) {
                    isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                }
            }
        }
        DynamicObject[] dynamicObjects = new DynamicObject[] {};
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {numberFilter});
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {nameFilter});
            }
            // The first match wins. No match leaves drawername as imported.
            if (dynamicObjects.length > 0 &&  !isSecondHandBill) {
                data.put("drawername", dynamicObjects[0].getString("name"));
            }
        } else if(EmptyUtil.isNotEmpty(name)){
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {nameFilter});
            if (dynamicObjects.length > 0 &&  !isSecondHandBill) {
                data.put("drawername", dynamicObjects[0].getString("name"));
            }
        }
    }


    /**
     * 根据引入的收票方类型和交付人(编码或名称) 设置对应的交付人(数据实体属性, 文本属性, 基础资料类型)
     * @param data
     */
    private void checkDeliver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");
        String deliveName = data.getString("delivername");
        // With no payee type, nothing is resolved. A deliver object is resolved by number, then by
        // name, and writes deliver, delivername and delivertype. Without that object, a
        // delivername text is matched by name and writes only deliver and delivertype.
        if (EmptyUtil.isNotEmpty(payeeType)) {
            if(!EmptyUtil.isEmpty(deliverJSON)) {
                String deliverNumber = deliverJSON.getString("number");
                String deliverName = deliverJSON.getString("name");

                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bd_supplier", "deliver", "delivername","delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bos_org", "deliver", "delivername","delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bd_customer", "deliver", "delivername","delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bos_user", "deliver", "delivername","delivertype");
                }
            } else if(EmptyUtil.isNotEmpty(deliveName)) {
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    this.setBaseDataByText(data, deliveName, "bd_supplier", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    this.setBaseDataByText(data, deliveName, "bos_org", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    this.setBaseDataByText(data, deliveName, "bd_customer", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    this.setBaseDataByText(data, deliveName, "bos_user", "deliver", "delivertype");
                }
            }
            

        }
    }

    /**
     * 根据引入的编码(或名称)查询对应的基础资料,然后设置对应的基础资料和文本
     *
     * @param data            数据集合
     * @param number          基础资料编码
     * @param name            基础资料名称
     * @param entityName      基础资料实体标识
     * @param baseDataName    基础资料存储对象属性名称
     * @param sameNameText    基础资料文本(同名属性)属性名称
     * @param baseDataType    基础资料类型属性名称
     */
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName,
                                    String baseDataName, String sameNameText, String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[] {};
        // The number lookup comes first, and the name is tried only if the number finds nothing;
        // the name alone is used only when no number is given. A miss writes nothing and raises no
        // error, so an unknown party passes this step unresolved.
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {numberFilter});
            if(dynamicObjects.length<1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {nameFilter});
            }
            // The first result is used, and all three target fields are written together, so the
            // base data, its text and its type name the same record.
            if (dynamicObjects.length > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects[0].getString("name"));
                data.put(baseDataType, entityName);
            }
        } else if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {nameFilter});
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

    /**
     * 按照名称去获取基础资料
     * @param data
     * @param name
     * @param entityName
     * @param baseDataName
     * @param baseDataType
     */
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName, String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[] {};
        // The text field stays as imported. Only the base data object and its type are written,
        // and a miss or an empty name changes nothing.
        if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[] {nameFilter});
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
     * 按照引入的承兑人信息(编码或名称)查询对应的银行, 然后给承兑人赋值(数据实体属性和文本属性)
     *
     * @param data
     */
    private void checkAccepter(JSONObject data) {
        JSONObject accepterbebankJSON = data.getJSONObject("accepterbebank");
        String accepterName = data.getString("acceptername");
        DynamicObject[] accepters = new DynamicObject[] {};
        // Accepter banks come from bd_bebank. An accepterbebank object is matched by number, then
        // by name, and writes both the object and acceptername. Without that object, an
        // acceptername text is matched by name and writes only the object. Misses leave data
        // unchanged.
        if (!EmptyUtil.isEmpty(accepterbebankJSON)) {
            String accepterbebankNumber = accepterbebankJSON.getString("number");
            String accepterbebankName = accepterbebankJSON.getString("name");
            if (EmptyUtil.isNotEmpty(accepterbebankNumber)) {
                QFilter accepterbebankNumberFilter =
                        new QFilter("number", "=", accepterbebankNumber);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                        new QFilter[] {accepterbebankNumberFilter});
                if (accepters.length < 1 && EmptyUtil.isNotEmpty(accepterbebankName)) {
                    QFilter drawerorgNameFilter =
                            new QFilter("name", "=", accepterbebankName);
                    accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                            new QFilter[] {drawerorgNameFilter});
                }
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number",
                            accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            } else if (EmptyUtil.isNotEmpty(accepterbebankName)) {
                //根据名称获取承兑人
                QFilter accepterbebankNameFilter = new QFilter("name", "=",
                        accepterbebankName);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                        new QFilter[] {accepterbebankNameFilter});
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number",
                            accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            }
        } else if (EmptyUtil.isNotEmpty(accepterName)) {
            //引入的承兑人为空, 按承兑人名称匹配
            QFilter accepternameFilter = new QFilter("name", "=", accepterName);
            accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                    new QFilter[] {accepternameFilter});
            if (accepters.length > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", accepters[0].getString("name"));
                jsonObject.put("number",
                        accepters[0].getString("number"));
                data.put("accepterbebank", jsonObject);
            }
        }

    }

    /**
     * 根据引入的保证人类型和保证人的信息(名称和编码) 获取保证人(数据对象属性, 文本属性, 基础资料类型属性)
     *
     * @param data
     */
    private void checkAcceptPromiser(JSONObject data) {
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiseName = data.getString("acceptpromisername");

        // Resolves like checkDeliver, driven by acceptpromisertype and writing acceptpromiser,
        // acceptpromisername and accpromisetype. A type other than the four entity names does
        // nothing.
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            if(!EmptyUtil.isEmpty(acceptpromiserJSON)) {
                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                }
            } else if(EmptyUtil.isNotEmpty(acceptpromiseName)) {
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    this.setBaseDataByText(data, acceptpromiseName, "bd_supplier", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    this.setBaseDataByText(data, acceptpromiseName, "bos_org", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    this.setBaseDataByText(data, acceptpromiseName, "bd_customer", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    this.setBaseDataByText(data, acceptpromiseName, "bos_user", "acceptpromiser", "accpromisetype");
                }
            }

        }
    }

    /**
     * 根据引入的出票保证人类型和保证人的信息(名称和编码) 设置对应的人员(数据对象属性, 文本属性, 基础资料类型属性)
     *
     * @param data
     */
    private void checkIssuePromiser(JSONObject data) {
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiseName = data.getString("issuepromisername");

        // Resolves like checkDeliver, driven by issuepromisertype and writing issuepromiser,
        // issuepromisername and isspromisetype. A type other than the four entity names does
        // nothing.
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            if(!EmptyUtil.isEmpty(issuepromiserJSON)) {
                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");

                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                }
            } else if(EmptyUtil.isNotEmpty(issuepromiseName)) {
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    this.setBaseDataByText(data, issuepromiseName, "bd_supplier", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    this.setBaseDataByText(data, issuepromiseName, "bos_org", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    this.setBaseDataByText(data, issuepromiseName, "bd_customer", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    this.setBaseDataByText(data, issuepromiseName, "bos_user", "issuepromiser", "isspromisetype");
                }
            }

        }
    }

    //根据引入的开户银行编码、行号或名称查询开户银行信息
    private void setDrawerbank(JSONObject data) {
        // Resolves the drawer bank in bd_bebank from its number, its bank number (drawerbankno,
        // matched against union_number) or its name, tried in that order. The first hit fills in
        // the other two, and a total miss leaves data unchanged without error.
        JSONObject drawerBankJSON = data.getJSONObject("drawerbank");
        String drawerbankNo = data.getString("drawerbankno");
        // With neither a drawerbank object nor a bank number there is nothing to resolve.
        if (drawerBankJSON == null && EmptyUtil.isEmpty(drawerbankNo)){
            return;
        }
        if (null != drawerBankJSON) {
            String drawerBankNumber = drawerBankJSON.getString("number");
            if (EmptyUtil.isNotEmpty(drawerBankNumber)) {
                QFilter drawerBankNumberFilter =
                        new QFilter("number", "=", drawerBankNumber);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number",
                        new QFilter[] {drawerBankNumberFilter});
                // Found by number: the name and drawerbankno are overwritten from the stored
                // record, replacing any imported bank number.
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("name",
                            drawerBankObjs[0].getString("name"));
                    data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                } else if (EmptyUtil.isNotEmpty(drawerbankNo)){
                    QFilter drawerbankNoFilter =
                            new QFilter("union_number", "=", drawerbankNo);
                    drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number",
                            new QFilter[] {drawerbankNoFilter});
                    if (drawerBankObjs.length > 0) {
                        data.getJSONObject("drawerbank").put("number",
                                drawerBankObjs[0].getString("number"));
                        data.getJSONObject("drawerbank").put("name",
                                drawerBankObjs[0].getString("name"));
                    } else {
                        String drawerBankName = drawerBankJSON.getString("name");
                        if (EmptyUtil.isNotEmpty(drawerBankName)) {
                            QFilter drawerbankNameFilter =
                                    new QFilter("name", "=", drawerBankName);
                            // This query loads no name column, so a hit by name writes only the
                            // number and the bank number and keeps the imported name.
                            drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                                    new QFilter[] {drawerbankNameFilter});
                            if (drawerBankObjs.length > 0) {
                               data.getJSONObject("drawerbank").put("number",
                                        drawerBankObjs[0].getString("number"));
                                data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                            }
                        }
                    }
                } else if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                    QFilter drawerbankNameFilter =
                            new QFilter("name", "=", (drawerBankJSON.getString("name")));
                    drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                            new QFilter[] {drawerbankNameFilter});
                    if (drawerBankObjs.length > 0) {
                        data.getJSONObject("drawerbank").put("number",
                                drawerBankObjs[0].getString("number"));
                        data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                    }
                }
            } else if (EmptyUtil.isNotEmpty(drawerbankNo)){
                QFilter drawerbankNoFilter =
                        new QFilter("union_number", "=", drawerbankNo);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                        new QFilter[] {drawerbankNoFilter});
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("number",
                            drawerBankObjs[0].getString("number"));
                    data.getJSONObject("drawerbank").put("name",
                            drawerBankObjs[0].getString("name"));
                } else {
                    String drawerBankName = drawerBankJSON.getString("name");
                    if (EmptyUtil.isNotEmpty(drawerBankName)) {
                        QFilter drawerbankNameFilter =
                                new QFilter("name", "=", drawerBankName);
                        drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                                new QFilter[] {drawerbankNameFilter});
                        if (drawerBankObjs.length > 0) {
                            data.getJSONObject("drawerbank").put("number",
                                    drawerBankObjs[0].getString("number"));
                            data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                        }
                    }
                }
            } else if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                QFilter drawerbankNameFilter =
                        new QFilter("name", "=", (drawerBankJSON.getString("name")));
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                        new QFilter[] {drawerbankNameFilter});
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("number",
                            drawerBankObjs[0].getString("number"));
                    data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                }
            }
        } else if (EmptyUtil.isNotEmpty(drawerbankNo)) {
            // No drawerbank object but a bank number: a new object is built from the match. No
            // match leaves drawerbank absent.
            QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
            DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number",
                    new QFilter[] {drawerbankNoFilter});
            if (drawerBankObjs.length > 0) {
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("number", drawerBankObjs[0].getString("number"));
                dataJSONObject.put("name", drawerBankObjs[0].getString("name"));
                data.put("drawerbank", dataJSONObject);
            }
        }

    }

    /**
     * Returns true when a quantity is given, or when both start and end flags are given. && binds
     * before ||, so with quantity empty, start 1 and end empty the result is false.
     */
    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity) || EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag);
    }

    /**
     * Compares every pair of rows once, each row i against every later row. On a match it logs and
     * removes the later row, so the first occurrence stays. The pairs come from an array snapshot,
     * so removing from checkedBillDatas does not shift the indexes being walked. Example: for rows
     * A, B and A2, where A2 repeats A, pair (0, 2) removes A2 and keeps A and B.
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger, Map<String,DynamicObject> numberBillTypeMap) {
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            for (int i = 0; i < length; i++) {
               // j + i + 1 runs from i + 1 to length − 1, so each unordered pair is visited
               // exactly once.
               for (int j = 0; j < length - 1 - i ; j++) {
                   String errorMessage = null;
                   ImportBillData after = null;
                   try {
                       ImportBillData before = importBillDatas[i];
                        after = importBillDatas[j + i + 1];
                       // 判断是否重复

                       boolean isRepeatImportData = isRepeatImportData(before, after, numberBillTypeMap);
                       if (isRepeatImportData) {
                           throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), after.getData().getString("draftbillno")));
                       }

                   } catch (Exception exc) {
                       errorMessage = exc.getMessage();
                   } finally {
                       if (StringUtils.isNotEmpty(errorMessage)) {
                           logger.log(after.getStartIndex(), errorMessage).fail();
                           checkedBillDatas.remove(after);
                       }
                   }
                }
            }
        }
        return checkedBillDatas;
    }

    /**
     * Two rows repeat only when all four conditions hold. Their settlement types are equal or both
     * are acceptance types (BUSINESS or BANK). Their drawer banks are both absent or carry the
     * same non-empty number. Their draft bill numbers are equal. Their sub-bill ranges match: two
     * unsplit rows match, two split rows match when their ranges overlap (for example 1-100 and
     * 50-150), and a split row never matches an unsplit one.
     */
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after,Map<String,DynamicObject> numberBillTypeMap) {
        if (before == null || after == null) {
            return false;
        }
        JSONObject beforeData = before.getData();
        JSONObject afterData = after.getData();
        boolean isSettlementTypeSame = false;
        boolean isDrawerBankNumberSame = false;
        boolean isDraftBillNoSame = false;
        boolean isSubBillRangeSame = false;

        // 结算方式
        // 如果结算方式都是承兑汇票，则不区分具体为哪种承兑汇票，都需要校验
        String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
        // The lookup expects each row's bill type number to be in the map, which
        // queryBatchBillTypeByNumber loaded from the rows that passed checkParams.
        DynamicObject beforeDraftBillType = numberBillTypeMap.get(beforeNumber);
        String beforeSettlementType = beforeDraftBillType.getString("settlementtype");
        String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
        DynamicObject afterDraftBillType =numberBillTypeMap.get(afterNumber) ;
        String afterSettlementType =afterDraftBillType.getString("settlementtype");
        if ((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())|| beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                && (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                || beforeSettlementType.equals(afterSettlementType)) {
            isSettlementTypeSame = true;
        }

        // 开户银行
        JSONObject beforeJSONObject = beforeData.getJSONObject("drawerbank");
        JSONObject afterJSONObject = afterData.getJSONObject("drawerbank");
        //如果前后两个都是空,那暂时判定为开户行相同
        if (beforeJSONObject == null && afterJSONObject == null){
            isDrawerBankNumberSame = true;
        }
        // When only one of the two rows has a drawer bank, the flag stays false and the rows are
        // not repeats.
        if (beforeJSONObject != null && afterJSONObject != null ) {
            String beforeDrawerBankNumber = beforeJSONObject.getString("number");
            String afterDrawerBankNumber = afterJSONObject.getString("number");

            if (EmptyUtil.isNotEmpty(beforeDrawerBankNumber) && EmptyUtil.isNotEmpty(afterDrawerBankNumber)
                    && beforeDrawerBankNumber.equals(afterDrawerBankNumber)) {
                isDrawerBankNumberSame = true;
            }
        }

        // 票据号码
        String beforeDraftBillNo = beforeData.getString("draftbillno");
        String afterDraftBillNo = afterData.getString("draftbillno");
        if (beforeDraftBillNo.equals(afterDraftBillNo)) {
            isDraftBillNoSame = true;
        }

        // 子票区间
        boolean beforeIssplit = beforeData.getBoolean("issplit");
        boolean afterIssplit = afterData.getBoolean("issplit");
        if (!beforeIssplit && !afterIssplit) {
            isSubBillRangeSame = true;
        } else if (beforeIssplit && afterIssplit) {
            String beforeSubBillRange = beforeData.getString("subbillrange");
            String afterSubBillRange = afterData.getString("subbillrange");
            // The later row's range supplies the start and end, which are checked against the
            // earlier row's range string.
            Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
            if (isRepeatDraftBillNo(beforeSubBillRange, startFlag, endFlag)) {
                isSubBillRangeSame = true;
            }
        } else {
            isSubBillRangeSame = false;
        }

        // 要是上面都相同, 那说明前后两条导入数据是重复的, 不需要导入
        if (isSettlementTypeSame &&
                isDrawerBankNumberSame
                && isDraftBillNoSame && isSubBillRangeSame) {
            return true;
        }
        return false;
    }

    /**
     * Checks each row against stored receivable bills that have the same draft bill number, status
     * REGISTERED, receipt type RECEIVEBILL and a settlement type in the same group. Failing rows
     * are logged, collected in the returned list and removed from checkedBillDatas. Rows without a
     * drawer bank number, or whose bank number is not in bd_bebank, are skipped and kept.
     */
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 查询结算方式
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype",
                        "id,settlementtype", new QFilter[] {settlementTypeFilter});
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());

                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                // issplit is unboxed here, so it must already be set; checkSplitInfoAndAmount sets
                // it on the new-row path.
                boolean issplit = data.getBoolean("issplit");

                // 开户银行为空时不做重复校验
                if (EmptyUtil.isEmpty(data.getJSONObject("drawerbank"))
                        || EmptyUtil.isEmpty(data.getJSONObject("drawerbank").getString("number"))) {
                    // continue still passes through finally, but with no error message the row is
                    // kept.
                    continue;
                }

                String drawerBankNumber = data.getJSONObject("drawerbank").getString("number");
                QFilter drawerBankNumberFilter =
                        new QFilter("number", "=", drawerBankNumber);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number",
                        new QFilter[] {drawerBankNumberFilter});
                if (EmptyUtil.isEmpty(drawerBankObjs)) {
                    continue;
                }

                // The query starts from the draft bill number and is then narrowed to the
                // settlement group: acceptance types match each other, and any other type matches
                // only itself.
                QFilter filters =
                        new QFilter("draftbillno", "=", draftBillNo);
                // 承兑汇票之间互相校验， 其它票按同结算类型校验
                if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)
                        || SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                    String[] types = {SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()};
                    filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
                } else {
                    filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementType));
                }
                // 票据状态
                filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
                filters.and(new QFilter("rptype", "=",
                        ReceivePayTypeEnum.RECEIVEBILL.getValue()));
                // issplit is loaded for the unsplit checks below, and drawerbank and subbillrange
                // for the range and bank checks.
                DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,issplit,drawerbank,subbillrange", new QFilter[] {filters});
                // 不能拆分
                if (!isSupportSplit && bills.length > 0) {
                    // Non-acceptance types cannot be split, so any stored bill with this number is
                    // a repeat.
                    throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                            draftBillNo));
                }
                // 能否拆分为否
                if (isSupportSplit && !issplit && bills.length > 0) {
                    // An unsplit acceptance row repeats any stored bill with this number, whether
                    // that bill is split or not.
                    throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                            draftBillNo));
                }
                // 导入的能否拆分为是, 库中存在能否拆分为否
                boolean isSplitDb = true;
                // isExistNoSplit turns true at the first stored unsplit bill, because a split row
                // may not join a number already stored as unsplit.
                boolean isExistNoSplit = false;
                for(DynamicObject dynamicObject : bills) {
                    isSplitDb = dynamicObject.getBoolean("issplit");
                    if(!isSplitDb) {
                        isExistNoSplit = true;
                        break;
                    }
                }
                if (isSupportSplit && issplit && isExistNoSplit) {
                    throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                            draftBillNo));
                }
                // 能否拆分为是
                if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                    // A split row with a range clashes with a stored bill only when the ranges
                    // overlap and both banks fall in the same bank category. For example, imported
                    // 1-100 against stored 50-150 overlaps and is a repeat if the banks match by
                    // category.
                    Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                    Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                    for (DynamicObject bill : bills) {
                        DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                                new QFilter[] {new QFilter("bebank", "=", drawerBankObjs[0].getPkValue())});
                        String subBillRangeFrombase = bill.getString("subbillrange");
                        boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                        // 没有金融机构信息时按银行编码前三位判断
                        if (finOrgInfoBills.length == 0) {
                            // Without financial org data, the first three characters of the bank
                            // number are compared instead of the category. For example, 1021234
                            // gives 102, and a stored bill whose bank number starts with 102
                            // counts as the same bank. Numbers shorter than three characters are
                            // used whole.
                            String number = drawerBankObjs[0].getString("number");
                            number = number.substring(0, Math.min(number.length(), 3));
                            DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                            if (null != billdrawerbank && null != billdrawerbank.getString("number")
                                    && billdrawerbank.getString("number").startsWith(number) && isSameSubBillRange) {
                                throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                        draftBillNo));
                            }
                        } else {
                            // 同一银行类别下子票区间重叠视为重复
                            DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
                            // If the imported bank has no category, or the stored bill's bank has
                            // none, this stored bill does not count as a repeat.
                            if (!EmptyUtil.isEmpty(bankCate)) {
                                Long id = bankCate.getLong("id");
                                DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank");
                                DynamicObject[] finOrgInfoBillDos = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                                        new QFilter[] {new QFilter("bebank", "=", drawerBankDo.getPkValue())});
                                DynamicObject bankCateDo = null;
                                if (finOrgInfoBillDos !=null && finOrgInfoBillDos.length > 0) {
                                    bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
                                }
                                if (bankCateDo != null) {
                                    Long idDo = bankCateDo.getLong("id");
                                    if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
                                        throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                                draftBillNo));
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    repeatDataList.add(rowData);
                    // The row goes into repeatDataList, which callers use to remove it from their
                    // own lists, and it leaves checkedBillDatas through the iterator.
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    /**
     * Tests whether the inclusive range startFlag to endFlag overlaps the stored "start-end"
     * range: the new start lies inside it, the new end lies inside it, or the new range covers it.
     * With stored 1-100, a new 90-120 overlaps through its start, while 101-200 does not. An empty
     * stored range, or one without a dash, is never a repeat.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        if (StringUtils.isEmpty(subBillRangeDb)) {
            return false;
        }
        if (subBillRangeDb.contains("-")) {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            boolean isRepeat = startFlag >= startFlagDb && startFlag <= endFlagDb
                    || endFlag >= startFlagDb && endFlag <= endFlagDb
                    || startFlag <= startFlagDb && endFlag >= endFlagDb;
            return isRepeat;
        } else {
            return false;
        }
    }

    /**
     * 表头没有承兑日期时, 根据结算方式给承兑日期默认值(出票日期)
     * @param data
     */
    private void setAcceptDate(JSONObject data) {

        // Fills acceptdate only when it is missing and keeps a given value. The lookup uses the
        // canonical draftbilltype number, so this must run after
        // checkDraftBillTypeAndSettlementType, and it needs a draftbilltype object to be present.
        String acceptDate =  data.getString("acceptdate");

        if (EmptyUtil.isEmpty(acceptDate)){
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{draftBillTypeNumberFilter});
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean flag = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                // Acceptance types (BUSINESS or BANK) copy issuedate as text. Other types leave
                // acceptdate empty.
                if (flag) {
                    data.put("acceptdate", data.getString("issuedate"));
                }
            }
        }
    }
}
