/*
 * Manages cheque records in cdm_cheque_purch as bills use them. A cheque is usable by a bill when
 * it is blank or already filled by that same bill; unusableReason decides this. checkCheque and
 * updateCheques4Fill share that test: the first throws on the first bad cheque, and the second
 * collects failures and fills the rest. updateByDel returns a cheque to blank, and
 * getMinChequeNoBy picks the lowest-numbered blank cheque for a type, account and currency.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ChequeStatusEnum;

/**
 * 支票（cdm_cheque_purch）的使用：票据填写支票时支票变为已填写并记下关联单据，删除票据时支票退回空白
 */
public class ChequeHelper {

    private static final String CHEQUE = "cdm_cheque_purch";

    /**
     * 支票状态值与名称：0 空白，2 已填写，3 已作废
     */
    public static final Map<String, String> chequeStatusMap = new LinkedHashMap<>();

    static {
        // Filled once at class load in enum declaration order, which the LinkedHashMap preserves.
        for (ChequeStatusEnum status : ChequeStatusEnum.values()) {
            chequeStatusMap.put(status.getValue(), status.getName());
        }
    }

    /**
     * 新的购买批次号：一次购买生成的一批支票共用它
     */
    public static String createBatchNo() {
        // Uses the platform's global long id generator, so each batch number is a numeric string.
        return String.valueOf(DB.genGlobalLongId());
    }

    /**
     * 支票是否可被该单据使用：支票须存在，且为空白支票或已被该单据填写，否则抛出业务异常
     */
    public static void checkCheque(List<Long> chequeIds, long billId) {
        // Loads cheques one at a time and stops at the first unusable one, so only that cheque's
        // reason is reported.
        for (Long chequeId : chequeIds) {
            String reason = unusableReason(BusinessDataServiceHelper.loadSingle(chequeId, CHEQUE), billId);
            if (reason != null) {
                throw new KDBizException(reason);
            }
        }
    }

    /**
     * 支票状态是否为给定状态
     */
    public static boolean checkChequeStatus(Object chequeId, String status) {
        DynamicObject cheque = BusinessDataServiceHelper.loadSingle(chequeId, CHEQUE);
        // A missing cheque counts as not being in the status. The status argument must not be
        // null.
        return cheque != null && status.equals(cheque.getString("chequestatus"));
    }

    /**
     * 支票被单据填写：状态置为已填写，记下关联单据、单据编号和金额。
     *
     * @return 不能填写的支票及原因，全部填写成功时为空
     */
    public static Map<Long, String> updateCheques4Fill(List<Long> chequeIds, long billId, String entityName, String billNo, BigDecimal amount) {
        Map<Long, String> failed = new LinkedHashMap<>();
        // Each cheque is checked and saved on its own, so a failure does not stop the others. For
        // example, ids [1, 2, 3] with cheque 2 voided fill 1 and 3 and return {2: reason}.
        for (Long chequeId : chequeIds) {
            DynamicObject cheque = BusinessDataServiceHelper.loadSingle(chequeId, CHEQUE);
            String reason = unusableReason(cheque, billId);
            if (reason != null) {
                failed.put(chequeId, reason);
                continue;
            }
            // Re-filling a cheque already filled by the same bill overwrites its bill number and
            // amount with the new values.
            cheque.set("chequestatus", ChequeStatusEnum.FILL.getValue());
            cheque.set("relatebillid", billId);
            cheque.set("relatebilltype", entityName);
            cheque.set("relatebillnumber", billNo);
            cheque.set("relateamount", amount);
            SaveServiceHelper.save(new DynamicObject[]{cheque});
        }
        return failed;
    }

    /**
     * 使用支票的单据删除后，支票退回空白，清除关联单据
     */
    public static void updateByDel(Object chequeId) {
        DynamicObject cheque = BusinessDataServiceHelper.loadSingle(chequeId, CHEQUE);
        if (cheque == null) {
            return;
        }
        // Resets the status regardless of the current one and clears the relation fields set by
        // updateCheques4Fill to zero or empty values.
        cheque.set("chequestatus", ChequeStatusEnum.EMPTY.getValue());
        cheque.set("relatebillid", 0L);
        cheque.set("relatebilltype", "");
        cheque.set("relatebillnumber", "");
        cheque.set("relateamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{cheque});
    }

    private static String unusableReason(DynamicObject cheque, long billId) {
        if (cheque == null) {
            return ResManager.loadKDString("支票不存在或已删除。", "ChequeHelper_0", "tmc-cdm-common");
        }
        String status = cheque.getString("chequestatus");
        // Lets a bill re-check or re-fill its own cheque. A filled cheque with relatebillid 100
        // passes for bill 100 but fails for bill 200, while a blank cheque passes for both.
        boolean filledByBill = ChequeStatusEnum.FILL.getValue().equals(status) && cheque.getLong("relatebillid") == billId;
        if (!ChequeStatusEnum.EMPTY.getValue().equals(status) && !filledByBill) {
            // The message names the cheque's billno and the bill number that used it.
            return String.format(ResManager.loadKDString("支票%s不是空白支票，已被单据%s使用或已作废。", "ChequeHelper_1", "tmc-cdm-common"),
                    cheque.getString("billno"), cheque.getString("relatebillnumber"));
        }
        return null;
    }

    /**
     * 出票账户、币种下该票据类型编号最小的空白支票（本票），没有时为null
     *
     * @param billTypeId 票据类型id
     * @param accountId  出票人账户id
     * @param currencyId 币种id
     * @return 支票id
     */
    public static Object getMinChequeNoBy(String billTypeId, long accountId, long currencyId) {
        DynamicObject min = null;
        // Loads every blank cheque matching type, account and currency. The type id string is
        // parsed with Long.valueOf.
        for (DynamicObject cheque : BusinessDataServiceHelper.load(CHEQUE, "id,billno,chequestatus,billtype,accountbank,currency",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billtype", "=", Long.valueOf(billTypeId)),
                    new kd.bos.orm.query.QFilter("accountbank", "=", accountId), new kd.bos.orm.query.QFilter("currency", "=", currencyId),
                    new kd.bos.orm.query.QFilter("chequestatus", "=", ChequeStatusEnum.EMPTY.getValue())})) {
            // Keeps the smallest billno by string comparison, so "CH10" ranks before "CH9".
            if (min == null || cheque.getString("billno").compareTo(min.getString("billno")) < 0) {
                min = cheque;
            }
        }
        return min == null ? null : min.getPkValue();
    }
}
