/*
 * Each test runs operation steps on payable bills, issuance applications and pay bills through
 * ScenarioRunner on the payable-issuance example, then checks the printed output and the records
 * in Store. Several steps in one array run in order in one launcher run, so an earlier step sets
 * up a later one. Examples are issuing before a split, confirming a surety before its release, or
 * unauditing a pay bill before confirmation. Errors are matched per bill id in the output, and
 * "done for ids" lists the bills that passed.
 */
package kd.tmc.cdm.business.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/**
 * P7 confirm issuance, P8 link / auto-link / unlink a pre-issued e-draft, P9 confirm surety and the batch
 * surety release check, P10 split and track down checks, run through the launcher on examples/payable-issuance.json.
 */
public class PayableIssuanceTest {
    /**
     * Entity of the payable bills most steps act on.
     */
    private static final String BILLS = "cdm_payablebill";

    /**
     * Takes the whole steps array as JSON text and returns what the launcher printed.
     */
    private static String run(String steps) {
        return ScenarioRunner.run("payable-issuance.json", steps);
    }

    /**
     * The ids argument includes its brackets, for example "[1001,1003]".
     */
    private static String op(String opKey, String entity, String ids) {
        return "{'operate':'" + opKey + "','entity':'" + entity + "','ids':" + ids + "}";
    }

    /**
     * Builds a drawbillsave step. When checkRepeat is true it adds the ischekrepeat option, which
     * turns on the duplicate draft number check. Without it, 1004 passes, as
     * theRepeatCheckRunsOnlyWhenAsked shows.
     */
    private static String draw(String ids, boolean checkRepeat) {
        return "{'operate':'drawbillsave','entity':'cdm_payablebill','ids':" + ids
                + (checkRepeat ? ",'option':{'ischekrepeat':'true'}}" : "}");
    }

    /**
     * Reads the payable bill as the run left it.
     */
    private static DynamicObject bill(long id) {
        return Store.load(BILLS, id);
    }

    // P7 confirm issuance

    @Test
    public void confirmIssuanceMarksTheDraftsIssuedPaysTheSourceAndConfirmsTheGuarantee() {
        // Confirms issuance of 1001 and 1003 with the duplicate check on.
        String out = run("[" + draw("[1001,1003]", true) + "]");
        assertTrue(out, out.contains("operate drawbillsave cdm_payablebill: success, done for ids [1001, 1003]"));
        assertEquals("success", bill(1001).getString("draftbilltranstatus"));
        assertEquals("invoicesigned", bill(1001).getString("eledraftstatus"));
        // The identity code pairs the draft number with the sub-bill range written by the
        // confirmation.
        assertEquals("530510000001-1-100000", bill(1001).getString("billidentitycode"));
        // a sight promissory note from a cashier payment is paid off; the payment is paid on the issue date and booked
        assertEquals("payoffed", bill(1003).getString("draftbillstatus"));
        assertEquals("P-7001", bill(1003).getString("billidentitycode"));
        // The printed pay call carries the draft id, the finish date and cdmbook=Y. The pay bill
        // 9001 then reaches status D and is booked manually.
        assertTrue(out, out.contains("pay cas_paybill [9001] {draftbillno=1003, bizFinishDate=2024-05-10, cdmbook=Y}: success"));
        assertEquals("D", Store.load("cas_paybill", 9001L).getString("billstatus"));
        assertTrue(out, out.contains("manualbook cas_paybill [9001]: success"));
        // The guarantee use 82 becomes occupying and contract 81 shows 1000.00 used. toPlainString
        // keeps scale, so exactly two decimals are expected.
        assertEquals("occupy", Store.load("gm_guaranteeuse", 82L).getString("status"));
        assertEquals("1000.00", Store.load("gm_guaranteecontract", 81L).getBigDecimal("usedamt").toPlainString());
    }

    @Test
    public void aPromissoryNoteWithoutASourceBillIsPaidOffAndItsGuaranteeConfirmed() {
        // Bill 1015 has no source bill; the repeat check is off.
        String out = run("[" + draw("[1015]", false) + "]");
        assertTrue(out, out.contains("operate drawbillsave cdm_payablebill: success, done for ids [1015]"));
        // the unset source bill id reads "0", as the platform's long field does
        assertEquals("payoffed", bill(1015).getString("draftbillstatus"));
        assertEquals("occupy", Store.load("gm_guaranteeuse", 85L).getString("status"));
    }

    @Test
    public void aFailedPaymentOfTheSourceFailsTheConfirmation() {
        // Unaudits pay bill 9001 first, so paying 1003's source fails and the whole confirmation
        // fails with it.
        String out = run("[" + op("unaudit", "cas_paybill", "[9001]") + "," + draw("[1003]", false) + "]");
        assertTrue(out, out.contains("operate drawbillsave cdm_payablebill: failed"));
        assertTrue(out, out.contains("error: 付款单FK-9001未审核，不能付款。"));
    }

    @Test
    public void anEDraftNeedsItsNumberAndASubBillRangeIsIssuedOnce() {
        // Only 1012 passes: 1002 has no draft number, and 1004 and 1014 repeat a range already
        // issued.
        String out = run("[" + draw("[1002,1004,1012,1014]", true) + "]");
        assertTrue(out, out.contains("done for ids [1012]"));
        assertTrue(out, out.contains("error (bill 1002): 请填写票据号码!"));
        // 1004 overlaps 1005 at the same bank category; 1014 overlaps it at a bank of the same bank number prefix
        assertTrue(out, out.contains("error (bill 1004): 票据号码已存在。"));
        assertTrue(out, out.contains("error (bill 1014): 票据号码已存在。"));
    }

    @Test
    public void theRepeatCheckRunsOnlyWhenAsked() {
        // The same 1004 passes once the repeat check is not asked for.
        String out = run("[" + draw("[1004]", false) + "]");
        assertTrue(out, out.contains("operate drawbillsave cdm_payablebill: success, done for ids [1004]"));
        assertEquals("success", bill(1004).getString("draftbilltranstatus"));
    }

    // P8 link, auto-link and unlink a pre-issued e-draft

    @Test
    public void linkAutoLinkAndUnlink() {
        // Link, auto-link and unlink run as three steps in one run.
        String out = run("[" + op("relatedprebill", BILLS, "[1006]") + "," + op("autorelatedprebill", BILLS, "[1007]") + ","
                + op("cancelrelatedprebill", BILLS, "[1008]") + "]");
        assertTrue(out, out.contains("operate relatedprebill cdm_payablebill: success, done for ids [1006]"));
        DynamicObject linked = bill(1007);
        assertTrue(linked.getBoolean("isrelatedprebill"));
        // Auto-link fills the draft number, contract number and sub-bill quantity, and sets deal
        // 7001's sourceid to 1007.
        assertEquals("530510000007", linked.getString("draftbillno"));
        assertEquals("HT-2", linked.getString("contractno"));
        assertEquals(50000L, linked.getLong("subbillquantity"));
        assertEquals("handleing", linked.getString("draftbilltranstatus"));
        assertEquals(1007L, Store.load("cdm_electronic_pay_deal", 7001L).getLong("sourceid"));
        // unlinking 1008 unlinks every audited bill of the company under its contract HT-3
        for (long id : new long[]{1008L, 1009L}) {
            assertFalse(bill(id).getBoolean("isrelatedprebill"));
            assertEquals(0L, bill(id).getLong("relatedelcbillid"));
        }
        // After unlinking, 1008's transfer status is empty while 1009 keeps "success".
        assertEquals("", bill(1008).getString("draftbilltranstatus"));
        assertEquals("success", bill(1009).getString("draftbilltranstatus"));
        // The unlinked deal 7003 no longer points at a bill: sourceid reads 0.
        assertEquals(0L, Store.load("cdm_electronic_pay_deal", 7003L).getLong("sourceid"));
    }

    @Test
    public void onlyAuditedUnlinkedCcbEDraftsOfOneContractAreLinked() {
        // The first step fails 1002, which is not audited or is already linked. The second fails
        // 1007, which is not of the e-draft kind that can be linked, and fails 1006 for the
        // contract number mismatch.
        String out = run("[" + op("relatedprebill", BILLS, "[1006,1002]") + "," + op("relatedprebill", BILLS, "[1006,1007]") + "]");
        assertTrue(out, out.contains("error (bill 1002): 请选择已审核状态且未关联电票的数据。"));
        assertTrue(out, out.contains("error (bill 1007): 只有建行电子银行承兑汇票能关联预出票票据。"));
        assertTrue(out, out.contains("error (bill 1006): 所选票据交易合同号不一致，请重新选择。"));
    }

    @Test
    public void onlyLinkedBillsAreUnlinked() {
        // 1006 was never linked, so nothing passes and the done list is empty.
        String out = run("[" + op("cancelrelatedprebill", BILLS, "[1006]") + "]");
        assertTrue(out, out.contains("failed, done for ids []"));
        assertTrue(out, out.contains("error (bill 1006): 只有关联预出票票据的数据才能取消关联。"));
    }

    // P9 confirm surety, batch surety release check

    @Test
    public void confirmSuretyCreatesAnActiveSuretyBillForTheDebt() {
        // Confirms the surety of payable bill 1010 and of issuance application 2001 in one run.
        String out = run("[" + op("suretyconfigm", BILLS, "[1010]") + "," + op("suretyconfigm", "cdm_payablebill_ap_manual", "[2001]") + "]");
        assertTrue(out, out.contains("operate suretyconfigm cdm_payablebill: success, done for ids [1010]"));
        DynamicObjectCollection rows = bill(1010).getDynamicObjectCollection("entry_surety");
        assertEquals(1, rows.size());
        // The entry_surety row's suretybill value is used directly as the key to load the surety
        // bill.
        DynamicObject surety = Store.load("fbd_suretybill", rows.get(0).get("suretybill"));
        assertTrue(surety.getBoolean("enable"));
        assertTrue(surety.getString("billno"), surety.getString("billno").startsWith("SURETYBILL-"));
        assertEquals("surety_ing", surety.getString("bizstatus"));
        assertEquals(100L, surety.getDynamicObject("org").getLong("id"));
        DynamicObject debt = surety.getDynamicObjectCollection("entry").get(0);
        assertEquals(1010L, debt.getLong("debtbillid"));
        assertEquals("guaranting", debt.getString("suretystatus"));
        // The debt row records the bill's 80000.00 credit amount, compared with exact scale.
        assertEquals("80000.00", debt.getBigDecimal("creditamount").toPlainString());
        // an issuance application's surety counts as settled and names the drawer's bank of its first row
        DynamicObject applySurety = Store.load("fbd_suretybill",
                Store.load("cdm_payablebill_ap_manual", 2001L).getDynamicObjectCollection("entry_surety").get(0).get("suretybill"));
        assertEquals("settled", applySurety.getDynamicObjectCollection("entry").get(0).getString("suretystatus"));
        assertEquals(31L, applySurety.getLong("finorginfo"));
    }

    @Test
    public void anExistingSuretyBillIsActivatedNotDuplicated() {
        // The surety count before the run; the same count after it shows that no new bill was
        // made.
        int before = Store.all("fbd_suretybill").size();
        run("[" + op("suretyconfigm", BILLS, "[1013]") + "]");
        List<DynamicObject> sureties = Store.all("fbd_suretybill");
        assertEquals(before, sureties.size());
        DynamicObject surety = Store.load("fbd_suretybill", 93L);
        assertTrue(surety.getBoolean("enable"));
        assertTrue(surety.getString("billno"), surety.getString("billno").startsWith("SURETYBILL-"));
        // Activating surety bill 93 adds no row to 1013's entry_surety.
        assertTrue(bill(1013).getDynamicObjectCollection("entry_surety").isEmpty());
    }

    @Test
    public void releaseNeedsAnAuditedSuretyOfTheBillOrOfItsApplication() {
        // Confirms 1010's surety, then releases four bills: 1005 and 1011 pass, 1010's new surety
        // is not audited, and 1001 has none. Application 2002 then passes on its own.
        String out = run("[" + op("suretyconfigm", BILLS, "[1010]") + "," + op("batchsuretyrelease", BILLS, "[1005,1011,1010,1001]") + ","
                + op("batchsuretyrelease", "cdm_payablebill_ap_manual", "[2002]") + "]");
        assertTrue(out, out.contains("operate batchsuretyrelease cdm_payablebill: failed, done for ids [1005, 1011]"));
        assertTrue(out, out.contains("error (bill 1010): 收回保证金失败，仅支持收回已审核的保证金单据"));
        assertTrue(out, out.contains("error (bill 1001): 所选数据无保证金信息，不能操作收回保证金"));
        assertTrue(out, out.contains("operate batchsuretyrelease cdm_payablebill_ap_manual: success, done for ids [2002]"));
    }

    // P10 split and track down checks

    @Test
    public void anIssuedSubBillPackageCanBeSplitAndOneBillTrackedDown() {
        // Issues 1001 first, because a split needs an issued bill, then splits it and tracks it
        // down.
        String out = run("[" + draw("[1001]", false) + "," + op("billsplit", BILLS, "[1001]") + "," + op("trackdown", BILLS, "[1001]") + "]");
        assertTrue(out, out.contains("operate billsplit cdm_payablebill: success, done for ids [1001]"));
        assertTrue(out, out.contains("operate trackdown cdm_payablebill: success, done for ids [1001]"));
    }

    @Test
    public void splitRefusesLockedNotIssuedOrSeveralBillsAndTrackDownOneBillOnly() {
        // Splits 1005 alone, splits 1001 before it is issued, splits two bills together, and
        // tracks down two bills together.
        String out = run("[" + op("billsplit", BILLS, "[1005]") + "," + op("billsplit", BILLS, "[1001]") + ","
                + op("billsplit", BILLS, "[1001,1005]") + "," + op("trackdown", BILLS, "[1001,1003]") + "]");
        String notSplittable = "只有已登记、出票成功、可分包且子票张数大于1、未被锁定的票据才能拆分。";
        assertTrue(out, out.contains("error (bill 1005): " + notSplittable));
        assertTrue(out, out.contains("error (bill 1001): " + notSplittable));
        // Counting by split pieces minus one: the test expects the one-bill-per-split message
        // twice, from the two-bill step.
        assertEquals(out, 2, out.split("每次只能选择一张票据进行拆分。").length - 1);
        assertEquals(out, 2, out.split("每次只能选择一张票据进行联查。").length - 1);
    }
}
