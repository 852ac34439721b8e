/*
 * Runs each scheduled task through the runner's task step against tasks.json, sometimes after
 * deleting fixture e-bills so that the task sees only the remaining ones. Assertions check the
 * task's done or failed line, the operation pushes it logs, and the Store records it creates or
 * updates. eleBill finds a fetched e-bill by number, and null means the task did not fetch it.
 * Steps inside one run share Store, so an earlier task or delete step changes what a later one
 * finds.
 */
package kd.tmc.cdm.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/** E12 and T17: the scheduled tasks, each run by the task step on examples/tasks.json as the scheduler runs it. */
public class TasksTest {

    /**
     * Joins the step strings into one JSON array so several tasks and deletes run in order in one
     * scenario.
     */
    private static String run(String... steps) {
        return ScenarioRunner.run("tasks.json", "[" + String.join(",", steps) + "]");
    }

    /**
     * params is a fragment of key:value pairs that is placed inside the braces of the step's
     * params object.
     */
    private static String task(String name, String params) {
        return "{'task':'" + name + "','params':{" + params + "}}";
    }

    private static String delete(long id) {
        return "{'operate':'delete','entity':'cdm_electronicbill','ids':[" + id + "]}";
    }

    private static DynamicObject eleBill(String billNo) {
        return Store.all("cdm_electronicbill").stream().filter(b -> billNo.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    // E12 ElcDraftBackInfoSeriesCheckTask
    @Test
    public void seriesCheckUpdatesHeldDraftsOnlineAndCountsTheCheck() {
        String out = run(task("ElcDraftBackInfoSeriesCheckTask", "'serieschecktimes':3"));
        assertTrue(out, out.contains("draftinfoupdate cdm_electronic_rec_deal [9301]: success"));
        // One check run raises the check count of draft 9301 to 1.
        assertEquals(1, Store.load("cdm_electronicbill", 9301L).getInt("serieschecktimes"));
    }

    @Test
    public void seriesCheckSkipsDraftsCheckedEnoughOrTooOldAndNeedsTheLimit() {
        // The first run adds a check-date limit that leaves no drafts to check. The second run has
        // no serieschecktimes and is stopped for it, so draft 9302 keeps its count of 3.
        String out = run(task("ElcDraftBackInfoSeriesCheckTask", "'serieschecktimes':3,'seriescheckdate':'2024-07-01 00:00:00'"),
                task("ElcDraftBackInfoSeriesCheckTask", ""));
        assertTrue(out, out.contains("electRecBills.length = 0"));
        assertTrue(out, out.contains("serieschecktimes empty"));
        assertFalse(out, out.contains("draftinfoupdate"));
        assertEquals(3, Store.load("cdm_electronicbill", 9302L).getInt("serieschecktimes"));
    }

    // E12 QueryElectDraftAutoTask
    @Test
    public void waitingDraftsOfTheCompanyAreFetchedFromTheBank() {
        // Company A100 is the company whose waiting drafts are fetched; the fetched e-bills get
        // their status, query type and transaction type from the bank answer.
        String out = run(task("QueryElectDraftAutoTask", "'company':'A100'"));
        assertTrue(out, out.contains("task QueryElectDraftAutoTask {company=A100}: done"));
        assertEquals("recite", eleBill("530510000903").getString("ticketstatus"));
        assertEquals("reply", eleBill("610210009999600000000000000901").getString("querydrafttype"));
        assertEquals("10", eleBill("610210009999600000000000000901").getString("trantype"));
    }

    @Test
    public void statusParametersNarrowTheQueryAndACompanyIsNeeded() {
        // Four runs fetch nothing: two with status filters that match neither draft, one for
        // company B200 without a direct bank account, and one without a company. Interface type 1
        // with trantype 10 then fetches draft 903 but not 901.
        String out = run(task("QueryElectDraftAutoTask", "'company':'A100','interfacetype':'1','ticketstatus':'acceptance'"),
                task("QueryElectDraftAutoTask", "'company':'A100','interfacetype':'0','notestatus':'CS02'"),
                task("QueryElectDraftAutoTask", "'company':'B200'"), task("QueryElectDraftAutoTask", "'trantype':'10'"));
        assertTrue(out, out.contains("银企直连账号未维护"));
        assertEquals(null, eleBill("530510000903"));
        assertEquals(null, eleBill("610210009999600000000000000901"));
        run(task("QueryElectDraftAutoTask", "'company':'A100','interfacetype':'1','trantype':'10'"));
        assertEquals("recite", eleBill("530510000903").getString("ticketstatus"));
        assertEquals(null, eleBill("610210009999600000000000000901"));
    }

    // E12 QueryElectDraftSingedAutoTask
    @Test
    public void heldDraftsAreFetchedFromTheBank() {
        // Type AC01 fetches only the held draft 902, not the waiting draft 903.
        String out = run(task("QueryElectDraftSingedAutoTask", "'drafttype':'AC01'"));
        assertTrue(out, out.contains("电票自动获取在手票据任务执行成功"));
        assertEquals("hold", eleBill("610210009999600000000000000902").getString("querydrafttype"));
        assertEquals(null, eleBill("530510000903"));
    }

    // E12 NoteSignInAutoTask
    @Test
    public void waitingBankDraftsAreSigned() {
        // With 9102 and 9104 deleted, both remaining drafts 9101 and 9103 are signed in one
        // notesignin push.
        String out = run(delete(9102), delete(9104), task("NoteSignInAutoTask", ""));
        assertTrue(out, out.contains("task NoteSignInAutoTask: done"));
        assertTrue(out, out.contains("notesignin cdm_electronic_sign_deal [9101, 9103] {ishasright=true}: success"));
    }

    @Test
    public void aDraftInAnotherBusinessOrWithoutAnAgreedNoticeFailsTheSignInRun() {
        // The first run includes 9102 and fails with the cannot-sign message. After 9102 is
        // deleted, the run fails on the sign-notice parameter instead.
        String out = run(task("NoteSignInAutoTask", ""), delete(9102), task("NoteSignInAutoTask", ""));
        assertTrue(out, out.contains("task NoteSignInAutoTask: failed: 该票据不能操作签收或拒收"));
        assertTrue(out, out.contains("task NoteSignInAutoTask: failed: 系统参数控制签收通知单同意签收时才能签收票据"));
    }

    // E12 NoteSignRejectAutoTask
    @Test
    public void waitingBankDraftsAreRejected() {
        String out = run(delete(9103), task("NoteSignRejectAutoTask", ""));
        assertTrue(out, out.contains("task NoteSignRejectAutoTask: done"));
        assertTrue(out, out.contains("receiveop cdm_electronic_sign_deal [9104] {ishasright=true, opType=notesigninreject}: success"));
    }

    @Test
    public void aDraftAgreedOnTheSignNoticeIsNotRejectedWhereTheParameterAsks() {
        String out = run(task("NoteSignRejectAutoTask", ""));
        // The failure message names draft 9103, and the run pushes no reject for it.
        assertTrue(out, out.contains("task NoteSignRejectAutoTask: failed: 系统参数控制签收通知单拒收时才能拒收票据,id=9103"));
        assertFalse(out, out.contains("receiveop cdm_electronic_sign_deal [9103]"));
    }

    // E12 NoticeClaimAutoTask
    @Test
    public void draftsToSignAreNoticedForClaimByTheirCompanysRule() {
        String out = run(task("NoticeClaimAutoTask", ""));
        assertTrue(out, out.contains("pushclaimcenterbill cdm_electronic_sign_deal [9101] {ishasright=true}: success"));
        // The summary counts three records, one noticed and one needing no notice, and names 9104
        // and 9103 with their reasons.
        assertTrue(out, out.contains("共3条记录，已通知认领1条，无需通知1条"));
        assertTrue(out, out.contains("D9104：未找到对应资金组织的收付入账规则"));
        assertTrue(out, out.contains("D9103：已发起过收款认领通知"));
    }

    // E12 QueryNoteReceivableAutoTask, QueryNotePayableAutoTask
    @Test
    public void receivableDraftsInProcessAskTheBankForTheirResult() {
        String out = run(task("QueryNoteReceivableAutoTask", ""));
        assertTrue(out, out.contains("querynotereceivable cdm_electronic_sign_deal [9105] {ishasright=true}: success"));
    }

    @Test
    public void payableDraftsInProcessAskTheBankForTheirResult() {
        String out = run(task("QueryNotePayableAutoTask", ""));
        assertTrue(out, out.contains("querynotepayable cdm_electronic_pay_deal [9205] {ishasright=true}: success"));
    }

    // E12 RemitAcceptAutoTask, RemitReceiveAutoTask
    @Test
    public void registeredDraftsArePresentedForAcceptance() {
        // Deleting 9202 first leaves 9201 as the draft presented for acceptance.
        String out = run(delete(9202), task("RemitAcceptAutoTask", ""));
        assertTrue(out, out.contains("remitaccept cdm_electronic_pay_deal [9201] {ishasright=true}: success"));
    }

    @Test
    public void acceptedDraftsArePresentedForReceipt() {
        // Deleting 9204 first leaves 9203 as the draft presented for receipt.
        String out = run(delete(9204), task("RemitReceiveAutoTask", ""));
        assertTrue(out, out.contains("remitreceive cdm_electronic_sign_deal [9203] {ishasright=true}: success"));
    }

    @Test
    public void presentationRunsFailOnASentBackOrUnacceptedDraft() {
        // Without the deletes, 9202 and 9204 stay in and each task fails on them.
        String out = run(task("RemitAcceptAutoTask", ""), task("RemitReceiveAutoTask", ""));
        assertTrue(out, out.contains("task RemitAcceptAutoTask: failed: 已打回的票据不能进行业务操作"));
        assertTrue(out, out.contains("task RemitReceiveAutoTask: failed: 只有提示承兑已签收状态的票据才能提示收票"));
    }

    // T17 PayDraftUnGuaranteeTask, ReceiveDraftUnGuaranteeTask
    @Test
    public void payableDraftsExpiringTodayAreUnGuaranteed() {
        String out = run(task("PayDraftUnGuaranteeTask", ""));
        assertTrue(out, out.contains("autoguarantee cdm_payablebill [1301] {biztype=unguarantee}: success"));
        assertEquals("0", Store.load("cdm_payablebill", 1301L).getString("guarantflag"));
        // Only 1301 expires today, so 1302 and 1303 keep guarantee flag 1.
        assertEquals("1", Store.load("cdm_payablebill", 1302L).getString("guarantflag"));
        assertEquals("1", Store.load("cdm_payablebill", 1303L).getString("guarantflag"));
        // compareTo is used instead of equals so the check ignores BigDecimal scale: 300.00 and
        // 300.0 compare equal.
        assertEquals(0, new java.math.BigDecimal("300.00").compareTo(Store.load("cfm_credituse", 72L).getBigDecimal("returnedamt")));
    }

    @Test
    public void endorsedReceivableDraftsExpiringTodayAreUnGuaranteed() {
        String out = run(task("ReceiveDraftUnGuaranteeTask", ""));
        assertTrue(out, out.contains("autoguarantee cdm_receivablebill [1401] {biztype=unguarantee}: success"));
        assertEquals("0", Store.load("cdm_receivablebill", 1401L).getString("guarantflag"));
        assertEquals("1", Store.load("cdm_receivablebill", 1402L).getString("guarantflag"));
    }

    @Test
    public void theUnGuaranteeRegistrationNamesTheDraftItsGuaranteeAndAmountAndIsAudited() {
        run(task("PayDraftUnGuaranteeTask", ""), task("PayDraftUnGuaranteeTask", ""));
        // The task is run twice, and the test picks the first audited registration with biztype
        // unguarantee and checks its first entry row.
        DynamicObject made = Store.all("cdm_guarantee_discount").stream().filter(b -> "C".equals(b.getString("billstatus"))
                && "unguarantee".equals(b.getString("biztype"))).findFirst().get();
        DynamicObject row = made.getDynamicObjectCollection("billentries").get(0);
        assertEquals(1301L, row.getDynamicObject("draftbill").getLong("id"));
        assertEquals(8001L, row.getLong("guaranteeid"));
        assertEquals(0, new java.math.BigDecimal("300.00").compareTo(row.getBigDecimal("entrycreditamount")));
        assertEquals(4, Store.all("cdm_guarantee_discount").size());
    }
}
