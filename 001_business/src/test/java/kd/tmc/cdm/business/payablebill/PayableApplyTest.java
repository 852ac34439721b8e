/*
 * Each test runs one or more operation steps through ScenarioRunner on the payable-apply example,
 * in a single launcher run, then checks the printed output and the records that Store holds
 * afterwards. The op helper builds one step, and run joins several steps into a JSON array, which
 * the launcher carries out in order. A later step therefore sees what the earlier ones left
 * behind. That is how the double-submit, double-push and resave cases are built. Amounts are
 * compared by value, so stored scale does not matter.
 */
package kd.tmc.cdm.business.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

/** P11 to P15: payable bill applications (batch and single), discount and pledge applications, from the launcher. */
public class PayableApplyTest {
    /**
     * Example file, read from ../examples on every run; the ids used below must match records in
     * its data.
     */
    private static final String DATA = "payable-apply.json";
    /**
     * Pledge save step for String.format, taking the bill id, the suffix after "PL-" and the
     * comma-joined rows. For example, format(PLEDGE, 901, 901, rows) saves bill 901 numbered
     * PL-901. Single quotes work because the steps are parsed with fastjson.
     */
    private static final String PLEDGE = "{'operate':'save','entity':'cdm_pledge_apply','bills':[{'id':%s,'billno':'PL-%s','entrys':[%s]}]}";
    /**
     * One pledge row: the row id, the draft id and the amount, then a tail that is either empty or
     * starts with a comma, such as ",'billlogid':5".
     */
    private static final String ROW = "{'id':%s,'draftbill':{'_entity':'cdm_draftbillf7','id':%s},'billamt':%s%s}";

    /**
     * The ids are put inside the brackets as written, so "401,402" gives [401,402].
     */
    private static String op(String op, String entity, String ids) {
        return "{'operate':'" + op + "','entity':'" + entity + "','ids':[" + ids + "]}";
    }

    /**
     * Joins the steps into one array, so they run in order in one launcher run, and returns
     * everything printed.
     */
    private static String run(String... steps) {
        return ScenarioRunner.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * Uses compareTo rather than equals, so "500" matches a stored 500.00; the field name is the
     * failure message.
     */
    private static void assertAmount(String expected, DynamicObject bill, String name) {
        assertEquals(name, 0, new BigDecimal(expected).compareTo(bill.getBigDecimal(name)));
    }

    // P11: batch application save / submit with the credit limit

    @Test
    public void batchSubmitFillsTheDrawerBankAndPreOccupiesTheCredit() {
        String out = run(op("submit", "cdm_payablebill_ap_manual", "401"));
        assertTrue(out, out.contains("operate submit cdm_payablebill_ap_manual: success, done for ids [401]"));
        // Store is read after the run, so these values are what the submit wrote.
        DynamicObjectCollection rows = Store.load("cdm_payablebill_ap_manual", 401L).getDynamicObjectCollection("entryentity");
        assertEquals("308290099999", rows.get(0).getString("drawerbankno"));
        assertEquals("招商银行票据业务中心", rows.get(0).getString("drawerbankname"));
        assertEquals("102100099996", rows.get(1).getString("drawerbankno"));
        // The credit limit 61 is expected to show 500 pre-used, while the use bill for 401 records
        // 300 and is flagged as pre-occupying.
        assertAmount("500", Store.load("cfm_creditlimit", 61L), "preuseamt");
        DynamicObject use = CreditLimitServiceHelper.getCreditUseBill(401L, "cdm_payablebill_ap_manual");
        assertAmount("300", use, "realamt");
        assertTrue(use.getBoolean("preoccupy"));
    }

    @Test
    public void batchSaveChecksTheRowsAndTheCreditSum() {
        // 401 passes, but 402 fails with three errors from one save: a blank payee name on row 2,
        // a zero amount on row 2, and the credit total not matching the sum of its live rows.
        String out = run(op("save", "cdm_payablebill_ap_manual", "401,402"));
        assertTrue(out, out.contains("failed, done for ids [401]"));
        assertTrue(out, out.contains("error (bill 402): 第2行, 收款人全称不能为空。"));
        assertTrue(out, out.contains("error (bill 402): 第2行，开票金额不能为零。"));
        assertTrue(out, out.contains("error (bill 402): 实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。"));
    }

    @Test
    public void submitBeyondTheCreditBalanceIsRolledBack() {
        // 401 is submitted first and takes credit; 403 then needs 900.00 while only 500.00 is
        // left, as the expected message states.
        String out = run(op("submit", "cdm_payablebill_ap_manual", "401"), op("submit", "cdm_payablebill_ap_manual", "403"));
        assertTrue(out, out.contains("error: 授信额度[CL-2024-001]可用余额不足：可用500.00，单据[AP-403]需占用900.00。"));
        // After the refusal, 403 stays in status A and has no credit use bill, so nothing of the
        // failed submit is kept.
        assertEquals("A", Store.load("cdm_payablebill_ap_manual", 403L).getString("billstatus"));
        assertNull(CreditLimitServiceHelper.getCreditUseBill(403L, "cdm_payablebill_ap_manual"));
    }

    @Test
    public void submittingTwiceOccupiesTheCreditOnce() {
        // The same submit twice in one run.
        run(op("submit", "cdm_payablebill_ap_manual", "401"), op("submit", "cdm_payablebill_ap_manual", "401"));
        // Available credit stays at 500 and there is only one cfm_credituse record, so the second
        // submit occupies nothing more.
        assertAmount("500", Store.load("cfm_creditlimit", 61L), "avlamt");
        assertEquals(1, Store.all("cfm_credituse").size());
    }

    // P12: batch application push and its unaudit check

    @Test
    public void afterPushMarksTheValidRowsPushed() {
        String out = run(op("afterpush", "cdm_payablebill_ap_manual", "405"));
        assertTrue(out, out.contains("push cdm_payablebill_ap_manual [405]: success"));
        DynamicObjectCollection rows = Store.load("cdm_payablebill_ap_manual", 405L).getDynamicObjectCollection("entryentity");
        // The three rows' flags are joined into one string so that a single assertion shows the
        // whole pattern: row 2 is not marked.
        assertEquals("[true, false, true]", "[" + rows.get(0).getBoolean("payable") + ", " + rows.get(1).getBoolean("payable") + ", "
                + rows.get(2).getBoolean("payable") + "]");
        // the first row's payable bill is refused for want of a licence (as every payable bill save's first bill here)
        DynamicObject payable = Store.all("cdm_payablebill").get(4);
        // The fifth stored payable bill (index 4) should come from row 4053 of the application,
        // for 50.00, paid to receiver 52.
        assertEquals("apply 4053 50.00 52", payable.getString("source") + " " + payable.getLong("sourcebillid") + " "
                + payable.getBigDecimal("amount") + " " + payable.getDynamicObject("receiver").getPkValue());
    }

    @Test
    public void pushWithABillNotAuditedChangesNothing() {
        // 401 is not audited, so the whole push fails, and even 405, which could be pushed, stays
        // unmarked, as the next line checks.
        String out = run(op("afterpush", "cdm_payablebill_ap_manual", "405,401"));
        assertTrue(out, out.contains("operate afterpush cdm_payablebill_ap_manual: failed"));
        assertTrue(out, out.contains("error: 只有已审核的单据且未提交开票登记的记录才能提交开票登记。"));
        assertFalse(Store.load("cdm_payablebill_ap_manual", 405L).getDynamicObjectCollection("entryentity").get(0).getBoolean("payable"));
    }

    @Test
    public void aBatchWhoseRowsAreAllPushedIsNotPushedAgain() {
        // Pushing 405 a second time in the same run is refused, because all its valid rows are
        // already pushed.
        String push = op("afterpush", "cdm_payablebill_ap_manual", "405");
        String out = run(push, push);
        assertTrue(out, out.contains("push cdm_payablebill_ap_manual [405]: failed"));
        assertTrue(out, out.contains("error: 只有已审核的单据且未提交开票登记的记录才能提交开票登记。"));
    }

    @Test
    public void batchUnauditIsRefusedOnceALivePayableBillCameFromARow() {
        // 404 is refused because a live payable bill came from it; 406 is unaudited back to status
        // A.
        String out = run(op("unaudit", "cdm_payablebill_ap_manual", "404,406"));
        assertTrue(out, out.contains("failed, done for ids [406]"));
        assertTrue(out, out.contains("error (bill 404): 已存在下游开票登记单，不允许反审核。"));
        assertEquals("A", Store.load("cdm_payablebill_ap_manual", 406L).getString("billstatus"));
    }

    // P13: single application push and unaudit checks

    @Test
    public void singleApplicationPushesOnceAuditedAndUnauditsWithoutLivePayableBills() {
        // Pushes three single applications, then unaudits two of them, in one run.
        String out = run(op("push", "cdm_payablebill_apply", "701,702,703"), op("unaudit", "cdm_payablebill_apply", "701,702"));
        assertTrue(out, out.contains("operate push cdm_payablebill_apply: failed, done for ids [701]"));
        // Counts matches by splitting on the pattern: pieces minus one. One error each for 702 and
        // 703 gives 2.
        assertEquals(out, 2, out.split("error \\(bill 70[23]\\): 只有已审核的单据且未提交开票登记的记录才能提交开票登记。").length - 1);
        assertTrue(out, out.contains("error (bill 702): 已存在下游开票登记单，不允许反审核。"));
        assertEquals("A", Store.load("cdm_payablebill_apply", 701L).getString("billstatus"));
    }

    // P14: discount application push check

    @Test
    public void discountApplicationPushesOnceAndOnlyAudited() {
        // 801 pushes; 802 is refused as already pushed and 803 as not audited.
        String out = run(op("push", "cdm_discount_apply", "801,802,803"));
        assertTrue(out, out.contains("failed, done for ids [801]"));
        assertTrue(out, out.contains("error (bill 802): 不能重复提交业务处理。"));
        assertTrue(out, out.contains("error (bill 803): 只有已审核的单据才能提交业务处理。"));
    }

    // P15: pledge application save locks and releases its drafts

    @Test
    public void pledgeSaveLocksItsDraftsAndReleasesARemovedOne() {
        // Saves pledge 901 with draft 1001 for 600.00 and draft 1002 for 500.00. This leaves 400
        // available on 1001 and 0 on 1002.
        run(String.format(PLEDGE, 901, 901, String.format(ROW, 9011, 1001, "600.00", "") + "," + String.format(ROW, 9012, 1002, "500.00", "")));
        DynamicObjectCollection rows = Store.load("cdm_pledge_apply", 901L).getDynamicObjectCollection("entrys");
        // The draft log id kept on row 9011; the second run passes it back so the resave keeps
        // that row's lock.
        long logId = rows.get(0).getLong("billlogid");
        assertEquals("pledge", Store.load("cdm_draftbill_log", logId).getString("biztype"));
        assertAmount("400", Store.load("cdm_draftbillf7", 1001L), "availableamount");
        assertAmount("0", Store.load("cdm_draftbillf7", 1002L), "availableamount");

        // Repeats the first save, then saves 901 with row 9011 only. Removing row 9012 gives draft
        // 1002 its 500 back, while 600 on 1001 stays locked.
        run(String.format(PLEDGE, 901, 901, String.format(ROW, 9011, 1001, "600.00", "") + "," + String.format(ROW, 9012, 1002, "500.00", "")),
            String.format(PLEDGE, 901, 901, String.format(ROW, 9011, 1001, "600.00", ",'billlogid':" + logId)));
        assertAmount("500", Store.load("cdm_draftbillf7", 1002L), "availableamount");
        assertAmount("600", Store.load("cdm_draftbillf7", 1001L), "lockedamount");
        assertEquals(1, Store.load("cdm_pledge_apply", 901L).getDynamicObjectCollection("entrys").size());
    }

    @Test
    public void pledgeOfMoreThanTheAvailableAmountIsRefused() {
        // 901 takes 600 of draft 1001, then 902 asks for 500 of it while 400 is left. 902 is not
        // stored, and 1001 keeps 400 available.
        String out = run(String.format(PLEDGE, 901, 901, String.format(ROW, 9011, 1001, "600.00", "")),
            String.format(PLEDGE, 902, 902, String.format(ROW, 9021, 1001, "500.00", "")));
        assertTrue(out, out.contains("error: 票据【DRAFT-A】转让金额必须小于等于可用金额"));
        assertNull(Store.load("cdm_pledge_apply", 902L));
        assertAmount("400", Store.load("cdm_draftbillf7", 1001L), "availableamount");
    }
}
