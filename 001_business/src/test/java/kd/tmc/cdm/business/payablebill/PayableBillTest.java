/*
 * Checks the payable bill operations end to end. Each test runs save, submit, unsubmit, audit,
 * unaudit or delete steps on cdm_payablebill through ScenarioRunner with payable-bill.json. It
 * then reads the output and the stored payable bills, cashier pay bills, cheques, credit limit,
 * credit use, guarantee and surety records. A later operation is checked by repeating the earlier
 * ones in the same step list, such as save, then submit, then audit. The helpers only build step
 * JSON and load stored records.
 */
package kd.tmc.cdm.business.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/**
 * P1 save, P2 submit (credit limit), P3 unsubmit, P4 audit, P5 unaudit and P6 delete of payable bills, run
 * through the launcher on bills 3000 to 3011 of examples/payable-bill.json. The licence server refuses every
 * module, so the first bill of each save or submit gets the licence error: bill 3000 (PB-300) goes first where
 * the others are meant to pass.
 */
public class PayableBillTest {
    /**
     * The error text the runner prints for the refused first bill of a save or submit.
     */
    private static final String LICENCE = "没有票据管理的许可，无法进行操作。";

    /**
     * Joins the steps into one list run in order on one scenario.
     */
    private static String run(String... steps) {
        return ScenarioRunner.run("payable-bill.json", "[" + String.join(",", steps) + "]");
    }

    /**
     * ids is a JSON array text such as [3000,3001]. opKey is the operation key.
     */
    private static String op(String opKey, String ids) {
        return "{'operate':'" + opKey + "','entity':'cdm_payablebill','ids':" + ids + "}";
    }

    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    private static DynamicObject bill(long id) {
        return load("cdm_payablebill", id);
    }

    /**
     * Drops trailing zeros so the text is easy to compare: 200000.00 becomes 2E+5, which
     * toPlainString prints as 200000. A zero amount prints as 0.
     */
    private static String used() {
        return load("cfm_creditlimit", 72).getBigDecimal("usedamt").stripTrailingZeros().toPlainString();
    }

    // one test per job

    @Test
    public void saveFillsTheDraftPaysTheCashierBillAndFillsTheCheque() {
        // 3000 takes the licence error, so 3002 and 3003 are saved. 3002's save fills its drawer
        // bank and identity code and pays cashier bill 601. 3003's save fills the cheque.
        String out = run(op("save", "[3000,3002,3003]"));
        assertTrue(out, out.contains("done for ids [3002, 3003]"));
        assertEquals("102100000001", bill(3002).getString("drawerbankno"));
        assertEquals("ICBC Beijing branch", bill(3002).getString("drawerbankname"));
        assertEquals("1020005120240632", bill(3002).getString("billidentitycode"));
        // Pay bill 601 is paid with the draft id and finish date, and ends in status D.
        assertTrue(out, out.contains("pay cas_paybill [601] {draftbillno=3002, bizFinishDate=2024-06-01}: success"));
        assertEquals("D", load("cas_paybill", 601).getString("billstatus"));
        assertEquals("PN-0001", bill(3003).getString("draftbillno"));
        // Cheque 91 moves to status 2 and records 3003 as the bill that uses it.
        DynamicObject cheque = load("cdm_cheque_purch", 91);
        assertEquals("2", cheque.getString("chequestatus"));
        assertEquals(3003L, cheque.getLong("relatebillid"));
    }

    @Test
    public void submitOccupiesTheCreditLimitAndConfirmsTheGuarantee() {
        // Only 3001 submits. It occupies 200000 of credit limit 72, writes a confirmed credit use,
        // and occupies guarantee use 712 and contract 701 for the same amount.
        String out = run(op("save", "[3000,3001]"), op("submit", "[3000,3001]"));
        assertTrue(out, out.contains("operate submit cdm_payablebill: failed, done for ids [3001]"));
        assertEquals("B", bill(3001).getString("billstatus"));
        assertEquals("200000", used());
        DynamicObject use = Store.all("cfm_credituse").get(0);
        assertEquals("confirm", use.getString("status"));
        assertEquals(3001L, use.getLong("sourcebillid"));
        assertEquals("occupy", load("gm_guaranteeuse", 712).getString("status"));
        assertEquals("200000", load("gm_guaranteecontract", 701).getBigDecimal("usedamt").stripTrailingZeros().toPlainString());
    }

    @Test
    public void unsubmitGivesTheCreditLimitBack() {
        // Unsubmit returns 3001 to A and the used amount to 0. It sets the credit use back to save
        // status instead of deleting it.
        String out = run(op("save", "[3000,3001]"), op("submit", "[3000,3001]"), op("unsubmit", "[3001]"));
        assertTrue(out, out.contains("operate unsubmit cdm_payablebill: success, done for ids [3001]"));
        assertEquals("A", bill(3001).getString("billstatus"));
        assertEquals("0", used());
        assertEquals("save", Store.all("cfm_credituse").get(0).getString("status"));
    }

    @Test
    public void auditConfirmsIssuanceOfPaperDraftsOnly() {
        // 3001 and 3002 both audit, but only 3002 runs the drawbillsave issuance step. 3001's
        // transfer status stays empty.
        String out = run(op("save", "[3000,3001,3002]"), op("submit", "[3000,3001,3002]"), op("audit", "[3001,3002]"));
        assertTrue(out, out.contains("operate audit cdm_payablebill: success, done for ids [3001, 3002]"));
        assertTrue(out, out.contains("drawbillsave cdm_payablebill [3002] {ishasright=true}: success"));
        assertFalse(out, out.contains("drawbillsave cdm_payablebill [3001]"));
        assertEquals("C", bill(3001).getString("billstatus"));
        assertEquals("success", bill(3002).getString("draftbilltranstatus"));
        assertEquals("", bill(3001).getString("draftbilltranstatus"));
    }

    @Test
    public void auditOfAPromissoryDraftKeepsThePaidOffStatusItsIssuanceStored() {
        String out = run(op("save", "[3000,3003]"), op("submit", "[3000,3003]"), op("audit", "[3003]"));
        assertTrue(out, out.contains("drawbillsave cdm_payablebill [3003] {ishasright=true}: success"));
        // audit's own save writes only what audit set, not its copy loaded before the issuance
        assertEquals("payoffed", bill(3003).getString("draftbillstatus"));
        assertEquals("C", bill(3003).getString("billstatus"));
    }

    @Test
    public void unauditClearsTheIssuanceAndGivesTheCreditLimitBack() {
        // Unaudit after audit must undo both the issuance and the credit occupation: status A and
        // a used amount of 0.
        String out = run(op("save", "[3000,3001]"), op("submit", "[3000,3001]"), op("audit", "[3001]"), op("unaudit", "[3001]"));
        assertTrue(out, out.contains("operate unaudit cdm_payablebill: success, done for ids [3001]"));
        assertEquals("A", bill(3001).getString("billstatus"));
        assertEquals("0", used());
    }

    @Test
    public void deleteReturnsTheChequeCancelsThePaymentAndTheSuretyLink() {
        // Deleting 3002 and 3003 after save removes both bills. Cheque 91 returns to status 0 with
        // no linked bill, and pay bill 601 is cancelled to status C.
        String out = run(op("save", "[3000,3002,3003]"), op("delete", "[3002,3003]"));
        assertTrue(out, out.contains("operate delete cdm_payablebill: success, done for ids [3002, 3003]"));
        assertNull(bill(3002));
        assertNull(bill(3003));
        assertEquals("0", load("cdm_cheque_purch", 91).getString("chequestatus"));
        assertEquals(0L, load("cdm_cheque_purch", 91).getLong("relatebillid"));
        assertTrue(out, out.contains("cancelpay cas_paybill [601] {isfrombill=y}: success"));
        assertEquals("C", load("cas_paybill", 601).getString("billstatus"));
        // the surety notice keeps only the debt of the other bill
        assertEquals(1, load("fbd_suretybill", 802).getDynamicObjectCollection("entry").size());
        assertEquals(3999L, load("fbd_suretybill", 802).getDynamicObjectCollection("entry").get(0).getLong("debtbillid"));
    }

    // the rules and error paths

    @Test
    public void theLicenceServerRefusesTheFirstBillOfASaveAndASubmit() {
        // Order decides which bill gets the licence error: 3002 leads the save and 3000 leads the
        // submit. Neither is saved, so both stay A.
        String out = run(op("save", "[3002,3000]"), op("submit", "[3000,3002]"));
        assertTrue(out, out.contains("operate save cdm_payablebill: failed, done for ids [3000]"));
        assertTrue(out, out.contains("error (bill 3002): " + LICENCE));
        assertTrue(out, out.contains("error (bill 3000): " + LICENCE));
        // PB-302's save was refused, so the drawer's bank number that save fills in is missing at submit
        assertTrue(out, out.contains("error (bill 3002): 请填写出票人开户行行号。"));
        assertEquals("A", bill(3002).getString("billstatus"));
        assertEquals("A", bill(3000).getString("billstatus"));
    }

    @Test
    public void saveChecksTheAmountTheBankNumbersAndTheDraftNumber() {
        // 3005 fails the payee bank number check and the maximum amount check. Its drawer bank
        // number stays empty because its save does not go through.
        String out = run(op("save", "[3000,3005,3007]"));
        assertTrue(out, out.contains("error (bill 3005): 请填写收款人开户行行号。"));
        assertTrue(out, out.contains("error (bill 3005): 票面金额不能大于票据类型的最大金额。"));
        // PB-308 is registered with the same number at the same bank category
        assertTrue(out, out.contains("error (bill 3007): 票据号码已存在。"));
        assertEquals("", bill(3005).getString("drawerbankno"));
    }

    @Test
    public void saveRunsTheCashierPayCheckOnTheSourcePayBill() {
        // The source pay bill 602 of 3011 is not audited, so the cashier pay check refuses the
        // save and 602 keeps status A.
        String out = run(op("save", "[3000,3011]"));
        assertTrue(out, out.contains("error (bill 3011): 付款单FK-602未审核，不能付款。"));
        assertEquals("A", load("cas_paybill", 602).getString("billstatus"));
    }

    @Test
    public void aChequeFilledByAnotherBillRollsTheSaveBackAndFailsTheSubmit() {
        // 3009's cheque PN-0002 is already used by another bill, which fails the whole save. The
        // submit of 3009 then fails on the same cheque.
        String out = run(op("save", "[3000,3003,3009]"), op("submit", "[3000,3009]"));
        assertTrue(out, out.contains("operate save cdm_payablebill: failed, done for ids []"));
        assertTrue(out, out.contains("error: 支票PN-0002不是空白支票，已被单据PB-OLD使用或已作废。"));
        // nothing of the save is kept, not even the other cheque
        assertEquals("0", load("cdm_cheque_purch", 91).getString("chequestatus"));
        assertTrue(out, out.contains("error (bill 3009): 支票PN-0002不是空白支票，不能使用。"));
    }

    @Test
    public void aShortCreditLimitRollsTheWholeSubmitBack() {
        // 3001 and 3004 submit together. 3004 needs 150000.00 of credit limit CL-002 with
        // 100000.00 left, and the error undoes 3001 too: status A, nothing used, no credit use.
        String out = run(op("save", "[3000,3001,3004]"), op("submit", "[3000,3001,3004]"));
        assertTrue(out, out.contains("error: 授信额度[CL-002]可用余额不足：可用100000.00，单据[PB-304]需占用150000.00。"));
        assertEquals("A", bill(3001).getString("billstatus"));
        assertEquals("0", used());
        assertTrue(Store.all("cfm_credituse").isEmpty());
    }

    @Test
    public void aCreditIssuanceNeedsItsCreditLimit() {
        // 3010 issues by credit occupation but names no credit limit, so its submit is refused.
        String out = run(op("submit", "[3000,3010]"));
        assertTrue(out, out.contains("error (bill 3010): 开票方式为占用授信时，请填写授信额度。"));
        assertEquals("A", bill(3010).getString("billstatus"));
    }

    @Test
    public void aDraftInUseIsNotDeleted() {
        // 3006 is used by another document, so the delete is refused and the bill remains.
        String out = run(op("delete", "[3006]"));
        assertTrue(out, out.contains("error (bill 3006): 票据已经被单据使用，不能删除或作废。"));
        assertNotNull(bill(3006));
    }
}
