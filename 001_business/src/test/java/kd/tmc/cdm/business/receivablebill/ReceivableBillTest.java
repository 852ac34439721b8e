/*
 * Runs the receivable bill operations save, submit, audit, delete, e-draft generation, online
 * update, endorsement push, claim notice fill and track-down. Each runs as a JSON step list
 * through ScenarioRunner against receivable-bill.json. Assertions read two things: the returned
 * log, with its "done for ids" lists, per-bill errors and push lines, and the records Store holds
 * afterwards. Ids that save generates are not known in advance, so idOf finds them by bill number.
 */
package kd.tmc.cdm.business.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/** R1 to R9: the receivable bill operations, run through the launcher on examples/receivable-bill.json. */
public class ReceivableBillTest {
    private static final String DATA = "receivable-bill.json";
    /**
     * New-bill template whose slots are, in order, bill number, draft number, amount and a
     * fragment of extra fields. The fragment must end with a comma because it sits just before
     * 'billstatus'.
     */
    private static final String NEW_BILL = "{'billno':'%s','draftbillno':'%s','rptype':'receivebill','company':{'_entity':'bos_org','id':1001},"
            + "'draftbilltype':{'_entity':'cdm_billtype','id':12},'amount':%s,%s'billstatus':'A','draftbillstatus':'registered'}";

    private static String run(String steps) {
        return ScenarioRunner.run(DATA, steps);
    }

    /**
     * Builds one operate step on cdm_receivablebill; ids is a comma-separated list placed inside
     * the JSON array.
     */
    private static String op(String opKey, String ids) {
        return "{'operate':'" + opKey + "','entity':'cdm_receivablebill','ids':[" + ids + "]}";
    }

    private static DynamicObject bill(long id) {
        return Store.load("cdm_receivablebill", id);
    }

    // R1
    @Test
    public void saveSetsTheDraftCodeAndWritesBackTheCashierReceipts() {
        // Saves three bills in one step. RB301 and RB302 come from cashier receipts 801 and 802.
        // RB303 is a split equal-bill piece of draft D210 with sub range 80001-100000 and the
        // endorse difference type.
        String out = run("[{'operate':'save','entity':'cdm_receivablebill','bills':["
                + String.format(NEW_BILL, "RB301", "D301", "1000.00", "'source':'cas','sourcebillid':801,") + ","
                + String.format(NEW_BILL, "RB302", "D302", "500.00", "'source':'cas','sourcebillid':802,") + ","
                + String.format(NEW_BILL, "RB303", "D210", "200.00", "'issplit':true,'subbillrange':'80001-100000','isfromequalspilt':true,"
                        + "'isequalbill':true,'euqaldifferetype':'endorse',") + "]}]");
        assertTrue(out, out.contains("operate save cdm_receivablebill: success"));
        // Receipt 801 gets the new draft number in settletnumber. Receipt 802 is instead updated
        // through a receivingrec push whose draftbillno and draftids carry the new bill's
        // generated id.
        assertEquals("D301", Store.load("cas_recbill", 801L).getString("settletnumber"));
        assertTrue(out, out.contains("receivingrec cas_recbill [802] {draftbillno=" + (idOf(out, "RB302")) + ", draftids=[\"" + idOf(out, "RB302") + "\"]}: success"));
        DynamicObject split = bill(idOf(out, "RB303"));
        assertEquals("endorsed", split.getString("draftbillstatus"));
        // For a split bill the identity code is the draft number, a hyphen and the sub range:
        // "D210" + "-" + "80001-100000". An unsplit bill uses the draft number alone, as checked
        // for RB301 below.
        assertEquals("D210-80001-100000", split.getString("billidentitycode"));
        assertEquals("D301", bill(idOf(out, "RB301")).getString("billidentitycode"));
    }

    @Test
    public void saveFromDraftSchedulingFreesTheOriginalDraft() {
        // The fromdraftschedule option makes the save reset the pool, pool time, endorse-pay flag
        // and lock fields of the draft named in sourcedraft, bill 240.
        run("[{'operate':'save','entity':'cdm_receivablebill','option':{'fromdraftschedule':'Y'},'bills':["
                + String.format(NEW_BILL, "RB304", "D400", "500.00", "'sourcedraft':240,") + "]}]");
        DynamicObject original = bill(240L);
        assertNull(original.getDynamicObject("billpool"));
        assertNull(original.getDate("intopooltime"));
        assertEquals("0", original.getString("isendorsepay"));
        assertEquals("", original.getString("locksourcebilltype"));
        assertEquals(0L, original.getLong("locksourcebillid"));
    }

    // R2
    @Test
    public void submitRunsBehindTheLicenceRefusalAndStopsDuplicateNumbers() {
        // One submit over three bills: 201 is refused for the licence and 203 for a duplicate
        // number. Only 202 moves from A to B, so a failing bill does not stop the others.
        String out = run("[" + op("submit", "201,202,203") + "]");
        assertTrue(out, out.contains("done for ids [202]"));
        assertTrue(out, out.contains("error (bill 201): 没有票据管理的许可，无法进行操作。"));
        assertTrue(out, out.contains("error (bill 203): 票据号码已存在。"));
        assertEquals("B", bill(202L).getString("billstatus"));
        assertEquals("A", bill(203L).getString("billstatus"));
    }

    @Test
    public void submitTakesTheOrganizationsOwnParameterBeforeAGeneralOne() {
        // Saves two 'ignorejudgere' parameters: 'rec' for organization 1001 and a general 'pay'.
        // With the organization's own 'rec' applied, 203's duplicate-number check is skipped and
        // it submits.
        String out = run("[{'operate':'save','entity':'bos_appparameter','bills':[{'name':'ignorejudgere','org':{'_entity':'bos_org','id':1001},"
                + "'value':'rec'},{'name':'ignorejudgere','value':'pay'}]}," + op("submit", "201,203") + "]");
        assertFalse(out, out.contains("error (bill 203): 票据号码已存在。"));
        assertEquals("B", bill(203L).getString("billstatus"));
    }

    @Test
    public void submitChecksTheSubBillRangeOfASplitDraft() {
        // All five sub-range errors appear for bill 230, so the checks collect every error instead
        // of stopping at the first.
        String out = run("[" + op("submit", "201,230") + "]");
        assertTrue(out, out.contains("error (bill 230): 请填写子票区间的起始号。"));
        assertTrue(out, out.contains("error (bill 230): 请填写子票区间的截止号。"));
        assertTrue(out, out.contains("error (bill 230): 子票金额不能大于原票据包金额。"));
        assertTrue(out, out.contains("error (bill 230): 子票包区间与对应的子票包数量不匹配，请修改。"));
        assertTrue(out, out.contains("error (bill 230): 子票包区间与子票包金额不匹配，请修改。"));
    }

    @Test
    public void submitChecksTheReceiptAmountTheAccountAndTheDates() {
        // Three bills each fail a different check and the done list is empty. The receipt amount
        // in the message is the cashier receipt's received amount, 500.00.
        String out = run("[" + op("submit", "201,231,232,233") + "]");
        assertTrue(out, out.contains("failed, done for ids []"));
        assertTrue(out, out.contains("error (bill 231): 票面金额必须等于收款单的实收金额500.00。"));
        assertTrue(out, out.contains("error (bill 232): 出票人承诺日期须在出票日与票据到期日之间。"));
        assertTrue(out, out.contains("error (bill 232): 电子票据请填写收票账号。"));
        assertTrue(out, out.contains("error (bill 233): 收款单已生成其他应收票据。"));
    }

    @Test
    public void submitRefusesAnOverlappingSubBillRangeOfTheSameDraft() {
        // Bill 242 is accepted while 241, whose sub range overlaps a registered bill of the same
        // draft, is refused.
        String out = run("[" + op("submit", "201,241,242") + "]");
        assertTrue(out, out.contains("done for ids [242]"));
        assertTrue(out, out.contains("error (bill 241): 已存在相同票据号码的已登记票据，不能重复登记。"));
    }

    // R3
    @Test
    public void auditPutsFreeDraftsIntoThePoolAndKeepsPaybillDraftsOut() {
        // Auditing 202 triggers intopool and then a pushjoin into pool 61. Bill 206, tied to a
        // paybill, never appears in the log, yet it still ends audited (C) with transfer status
        // success.
        String out = run("[" + op("audit", "202,206") + "]");
        assertTrue(out, out.contains("operate audit cdm_receivablebill: success, done for ids [202, 206]"));
        assertTrue(out, out.contains("intopool cdm_receivablebill [202]: success"));
        assertTrue(out, out.contains("pushjoin cdm_receivablebill [202] {billpool=61}: success"));
        DynamicObject joinBill = Store.all("cdm_billpoolbiz").get(0);
        assertEquals("202 join 61", joinBill.getLong("sourcebillid") + " " + joinBill.getString("businesstype") + " "
                + joinBill.getDynamicObject("billpool").getPkValue());
        assertFalse(out, out.contains("[206]"));
        assertEquals("success", bill(206L).getString("draftbilltranstatus"));
        assertEquals("C", bill(206L).getString("billstatus"));
    }

    // R4
    @Test
    public void deleteTurnsTheCashierReceiptsBack() {
        // Deleting 207 pushes cancelrec to receipt 804. Receipt 803 instead goes back to status C.
        // Both receipts lose their settletnumber, and all three bills are removed.
        String out = run("[" + op("delete", "207,208,201") + "]");
        assertTrue(out, out.contains("cancelrec cas_recbill [804] {isfrombill=y, isfrombilldelte=y}: success"));
        assertEquals("C", Store.load("cas_recbill", 803L).getString("billstatus"));
        assertEquals("", Store.load("cas_recbill", 803L).getString("settletnumber"));
        assertEquals("", Store.load("cas_recbill", 804L).getString("settletnumber"));
        assertFalse(Store.exists("cdm_receivablebill", 207L) || Store.exists("cdm_receivablebill", 208L) || Store.exists("cdm_receivablebill", 201L));
    }

    // R5
    @Test
    public void differenceDraftsGetTheirOwnEDrafts() {
        // Each difference bill's sourcebillid is set to the e-draft record made for it; bill 210
        // keeps its existing 701.
        run("[" + op("equalgenelebills", "211,212,210") + "]");
        DynamicObject sub = Store.load("cdm_electronic_rec_deal", bill(211L).getLong("sourcebillid"));
        DynamicObject pledged = Store.load("cdm_electronic_rec_deal", bill(212L).getLong("sourcebillid"));
        // The sub-bill e-draft carries amount 400.00, local amount 0, source RB211 and range
        // 1-40000. The pledged one carries 600.00 in both amounts and the original draft number.
        assertEquals("400.00|0|RB211|1-40000", sub.getString("amount") + "|" + sub.getString("locamt") + "|" + sub.getString("sourcenumber") + "|" + sub.getString("subrange"));
        assertEquals("600.00|600.00|D210", pledged.getString("amount") + "|" + pledged.getString("locamt") + "|" + pledged.getString("billno"));
        assertEquals(701L, bill(210L).getLong("sourcebillid"));
        // One e-draft record exists beforehand, as the locked case shows, so three means two new
        // ones were made.
        assertEquals(3, Store.all("cdm_electronic_rec_deal").size());
    }

    @Test
    public void aLockedDifferenceDraftFailsAndNothingIsKept() {
        // Bill 213 is locked with MutexServiceHelper before the operation and released after it,
        // so the lock is held only while the operation runs.
        String out = run("[{'call':'kd.tmc.fbp.common.helper.MutexServiceHelper#request','args':['213','cdm_receivablebill','equalgenelebills']},"
                + op("equalgenelebills", "211,213")
                + ",{'call':'kd.tmc.fbp.common.helper.MutexServiceHelper#release','args':['213','cdm_receivablebill','equalgenelebills']}]");
        assertTrue(out, out.contains("error: 单据 RB213 已被锁定，请稍后再试。"));
        // Bill 211 is unlocked but still gets no e-draft, and the count stays at the one existing
        // record: one locked bill discards the whole run.
        assertEquals(0L, bill(211L).getLong("sourcebillid"));
        assertEquals(1, Store.all("cdm_electronic_rec_deal").size());
    }

    // R6
    @Test
    public void onlineUpdateAsksForTheEDraftOfEachLinkedBill() {
        // Only bill 210 has a linked e-draft (701), so exactly one draftinfoupdate push is
        // expected.
        String out = run("[" + op("onlineupdate", "210,201") + "]");
        assertTrue(out, out.contains("draftinfoupdate cdm_electronic_rec_deal [701] {ishasright=true}: success"));
        assertEquals(out, 1, out.split("draftinfoupdate").length - 1);
    }

    // R7
    @Test
    public void anAuditedDraftInAPaybillPushesItsEndorsement() {
        // The endorsement push needs the bill audited first, so audit runs as the step before
        // callpayendorse.
        String out = run("[" + op("audit", "206") + "," + op("callpayendorse", "206") + "]");
        assertTrue(out, out.contains("pushdrafttrade cas_paybill [901] {autoallocation=true}: success"));
    }

    @Test
    public void noEndorsementForOtherAmountsOrUnauditedBills() {
        // The operation reports success for unaudited or non-matching bills while pushing nothing.
        String out = run("[" + op("callpayendorse", "221,201,206") + "]");
        assertTrue(out, out.contains("operate callpayendorse cdm_receivablebill: success"));
        assertFalse(out, out.contains("pushdrafttrade"));
    }

    // R8
    @Test
    public void theClaimNoticeNumberIsFilledForAuditedBills() {
        // The first fill runs before the audit and writes nothing. After the audit only 202 is
        // filled, so the log names claimnoticebillno once and 206 stays blank.
        String out = run("[" + op("fillrecnoticebillno", "202") + "," + op("audit", "202") + "," + op("fillrecnoticebillno", "202,206") + "]");
        assertEquals(out, 1, out.split("claimnoticebillno").length - 1);
        assertEquals("RLTZ-0001", bill(202L).getString("claimnoticebillno"));
        assertEquals("", bill(206L).getString("claimnoticebillno"));
    }

    // R9
    @Test
    public void trackDownTakesOneBillOnly() {
        // A one-bill track-down succeeds, a two-bill one is refused, and the refusal text occurs
        // twice in the whole log.
        String out = run("[" + op("trackdown", "202") + "," + op("trackdown", "202,206") + "]");
        assertTrue(out, out.contains("operate trackdown cdm_receivablebill: success, done for ids [202]"));
        assertTrue(out, out.contains("error (bill 206): 每次只能选择一张票据进行联查。"));
        assertEquals(out, 2, out.split("每次只能选择一张票据进行联查").length - 1);
    }

    /** The id the save gave to the bill with this number. */
    private static long idOf(String out, String billno) {
        // Scans every stored receivable bill and returns the first with the number. If none is
        // found it throws AssertionError carrying the log, so the test fails with the scenario
        // output.
        for (DynamicObject bill : Store.all("cdm_receivablebill")) {
            if (billno.equals(bill.getString("billno"))) {
                return bill.getLong("id");
            }
        }
        throw new AssertionError(billno + " not saved:\n" + out);
    }
}
