/*
 * Drives the electronic-banking services through scenario steps written as single-quoted JSON
 * fragments, then checks the printed output and the records left in the store. Every test starts
 * from examples/e-bank.json with the example's settings-sync and e-draft save steps put in front,
 * unless runWithout drops the step for a named entity. Small builders turn an operation, an ebank
 * call, a bank query, a bank answer or a plain service call into one step. run strips the two
 * setup steps' output before the assertions read it, and records are read back through Store by
 * entity and id.
 */
package kd.tmc.cdm.business.ebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/**
 * E1 the electronic-banking facade (query, operate, sync, pay sync, discount calculation), E2 online issuance of a
 * payable bill, E3 trade bill e-drafts, E10 pay e-draft storage and receivable update, E11 direct-connect settings
 * sync, run through the launcher on examples/e-bank.json after its settings sync and its save of e-drafts 7101 and
 * 7102. The bank's ledger (eb_draft) holds draft 901 waiting for Org A's signature (account 6217000010001), 902 (old
 * ECDS, e-draft 7101 of receivable bill 2201) and 903 held by Org A.
 */
public class EBankTest {
    /**
     * Org A's account, the holder account the sign-in on draft 901 is expected to leave in the
     * bank's ledger.
     */
    private static final String ORG_A = "6217000010001";
    /**
     * Number of draft 901. The tests find the e-draft made for it by this number rather than by
     * id.
     */
    private static final String NOTE_901 = "610210009999620990105000000901";
    private static final String FACADE = "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory#getBankService";
    /**
     * setup finds the example's own sync step by this target. The settings test on a store without
     * settings also calls it directly.
     */
    private static final String SYNC = "kd.tmc.cdm.business.service.eleticdirconset.EleTicDirConSetSyncService#eleTicDirConSetSync";

    /**
     * The example's steps that store the direct-connect settings of account 41 (its first sync) and e-drafts 7101 and 7102
     * (its save), but the one of the given entity.
     */
    private static String setup(String without) {
        // Re-reads the example on each call and keeps the first sync step and the first save step
        // as JSON text. Each kept step ends with a comma so the test's own steps can follow.
        // findFirst().get() throws NoSuchElementException if the example lacks either step.
        JSONArray steps = ScenarioRunner.steps("e-bank.json");
        String sync = steps.stream().map(JSONObject.class::cast).filter(s -> SYNC.equals(s.getString("call"))).findFirst().get().toJSONString();
        String save = steps.stream().map(JSONObject.class::cast).filter(s -> "save".equals(s.getString("operate"))).findFirst().get().toJSONString();
        // Example: passing cdm_electicdirconset keeps only the save step and its comma. An entity
        // matching neither name keeps both steps.
        return ("cdm_electicdirconset".equals(without) ? "" : sync + ",") + ("cdm_electronicbill".equals(without) ? "" : save + ",");
    }

    /** Runs the example's data, its settings and e-drafts, then the steps; returns what the steps printed (an ebank step is known by its first key). */
    private static String run(String... steps) {
        // The split happens at newlines not followed by a space, with a limit of 3. Output
        // "sync…\n  detail\nsave…\nstep…" gives "sync…\n  detail", "save…" and the rest, so index
        // 2 holds only the test's own steps, with their indented lines kept.
        return runWithout("", steps).split("\n(?! )", 3)[2];
    }

    /** Runs the steps on the example's data with its settings and e-drafts but those of the given entity. */
    private static String runWithout(String entity, String... steps) {
        // Setup steps come first, then the given steps joined by commas, all inside one pair of
        // brackets.
        return ScenarioRunner.run("e-bank.json", "[" + setup(entity) + String.join(",", steps) + "]");
    }

    private static String op(String opKey, String entity, String ids) {
        // ids is inserted as raw text, so "1101,1102" becomes the array [1101,1102].
        return "{'operate':'" + opKey + "','entity':'" + entity + "','ids':[" + ids + "]}";
    }

    private static String ebank(String method, String opKey, String where) {
        // A null opKey leaves the op key out, as the sync steps need.
        return "{'ebank':'" + method + "'" + (opKey == null ? "" : ",'op':'" + opKey + "'") + ",'where':" + where + "}";
    }

    private static String query(String interfaceTypes, String signal) {
        // interfaceTypes is raw JSON of an object from interface type to codes. The query uses
        // account type AC01, the id list [41], the same day as start and end, and the signal
        // (reply or hold in these tests).
        return "{'call':'" + FACADE + "','then':[{'method':'queryDraftBill','args':[['AC01']," + interfaceTypes
                + ",[41],'2099-02-01','2099-02-01','" + signal + "']}]}";
    }

    private static String answer(String acct, String noteNo, boolean agree) {
        // agree is written as a bare JSON boolean; noteNo may be empty, as in the issuance test.
        return "{'call':'kd.tmc.fbp.service.ebservice.bank.DraftBankGateway#answer','args':['" + acct + "','" + noteNo + "'," + agree + "]}";
    }

    private static String call(String target, String args) {
        return "{'call':'" + target + "','args':" + args + "}";
    }

    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    private static List<DynamicObject> eDrafts(String property, String value) {
        // Scans every stored e-drafts and compares one string property, so it also finds e-drafts
        // created during the run whose ids the test does not know.
        return Store.all("cdm_electronicbill").stream().filter(o -> value.equals(o.getString(property))).collect(Collectors.toList());
    }

    private static DynamicObject eDraft(String property, String value) {
        List<DynamicObject> found = eDrafts(property, value);
        // Fails with the matches listed unless exactly one is found.
        assertEquals(found.toString(), 1, found.size());
        return found.get(0);
    }

    // one test per job

    @Test
    public void e1ReplyQuerySignInAndSyncMakeTheWaitingDraftOurs() {
        // After the reply query, the sign-in and a sync on draft 901, the e-draft is expected held
        // with the bank's success, its sub-range and previous holder. The ledger entry 901 should
        // name Org A as holder with status TF0301.
        String out = run(query("{'0':['10']}", "reply"), ebank("draftBillOp", "notesignin", "{'querydrafttype':'reply'}"),
                ebank("draftBillSync", null, "{'billno':'" + NOTE_901 + "'}"));
        DynamicObject eDraft = eDraft("billno", NOTE_901);
        assertTrue(out, out.contains("bill " + eDraft.getLong("id") + ": SUCCESS"));
        assertEquals("hold", eDraft.getString("querydrafttype"));
        assertEquals("BANK_SUCCESS", eDraft.getString("ebstatus"));
        assertEquals("1-2000000", eDraft.getString("subrange"));
        assertEquals("Company C", eDraft.getString("preholdername"));
        DynamicObject ledger = load("eb_draft", 901);
        assertEquals(ORG_A, ledger.getString("holderaccno"));
        assertEquals("TF0301", ledger.getString("cirstatus"));
    }

    @Test
    public void e2SubmitEleRegistersThePayableDraftsAndTheSyncConfirmsIssuance() {
        // 1103 fails the issue-date check, so the submit step reports failure with only 1101 and
        // 1102 done. The drawer account's agreeing answer, with an empty note number, and the pay
        // sync then finish issuing 1101. Its draft number must equal the PB-E01 e-draft's, 1102 is
        // expected at acceptancesigned, and 1103 keeps electag 0.
        String out = run(op("submitele", "cdm_payablebill", "1101,1102,1103"), answer("6222000011112222", "", true),
                ebank("draftPayBillSync", null, "{'rptype':'paybill','tradetype':'remitregister'}"));
        assertTrue(out, out.contains("operate submitele cdm_payablebill: failed, done for ids [1101, 1102]"));
        assertTrue(out, out.contains("error (bill 1103): 电票的出票日期不能早于当前日期。"));
        assertTrue(out, out.contains("drawbillsave cdm_payablebill [1101]: success"));
        DynamicObject issued = load("cdm_payablebill", 1101);
        assertEquals("success", issued.getString("draftbilltranstatus"));
        assertEquals("1-5000000", issued.getString("subbillrange"));
        assertEquals(eDraft("sourcenumber", "PB-E01").getString("billno"), issued.getString("draftbillno"));
        assertEquals("acceptancesigned", load("cdm_payablebill", 1102).getString("eledraftstatus"));
        assertEquals(0L, load("cdm_payablebill", 1103).getLong("electag"));
    }

    @Test
    public void e2OnAStoreWithoutEDraftsReachesTheBank() {
        // Drops the e-draft save step. The output is neither split nor read; only the new PB-E01
        // e-draft is checked.
        runWithout("cdm_electronicbill", op("submitele", "cdm_payablebill", "1101"));
        // the e-draft's company, set by its id, is kept as the organization the bank request is checked for
        assertEquals("BANK_PROCESSING", eDraft("sourcenumber", "PB-E01").getString("ebstatus"));
        assertEquals(100L, eDraft("sourcenumber", "PB-E01").getDynamicObject("company").getLong("id"));
    }

    @Test
    public void e3SubmitEleSendsTheEndorsementAndRefusesThePaperDraft() {
        // 3001 goes out as an endorsement through e-draft 7101. This leaves the trade bill
        // handleing and ledger entry 902 pending to the endorsee account with code 10. 3003 holds
        // a paper draft and is refused.
        String out = run(op("submitele", "cdm_drafttradebill", "3001,3003"));
        assertTrue(out, out.contains("done for ids [3001]"));
        assertTrue(out, out.contains("error (bill 3003): 业务处理的票据中存在纸票，不能提交电票。"));
        assertEquals("handleing", load("cdm_drafttradebill", 3001).getString("draftbilltranstatus"));
        DynamicObject eDraft = load("cdm_electronicbill", 7101);
        assertEquals("noteendorse", eDraft.getString("tradetype"));
        assertEquals("BANK_PROCESSING", eDraft.getString("ebstatus"));
        DynamicObject ledger = load("eb_draft", 902);
        assertEquals("6229000077778888", ledger.getString("pendingto"));
        assertEquals("10", ledger.getString("pendingcode"));
    }

    @Test
    public void e10PayStorageFillsThePayableBillAndReceivableUpdateRewritesTheEndorsements() {
        // Storing e-draft 7102 is expected to write its number into payable bill 1201 and mark it
        // successful. Updating 7101 should leave receivable bill 2201 with two endorsement rows:
        // an invoice row first and a row naming Org A second.
        String out = run(call("kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService#storage", "[[7102]]"),
                call("kd.tmc.cdm.business.service.billstorage.RecEleBillUpdateService#updateDraftInfo", "[{'_entity':'cdm_electronicbill','id':7101}]"));
        assertTrue(out, out.contains("drawbillsave cdm_payablebill [1201]: success"));
        assertEquals("130510000102", load("cdm_payablebill", 1201).getString("draftbillno"));
        assertEquals("success", load("cdm_payablebill", 1201).getString("draftbilltranstatus"));
        List<DynamicObject> endorsements = load("cdm_receivablebill", 2201).getDynamicObjectCollection("endorseentry");
        assertEquals(2, endorsements.size());
        assertEquals("invoice", endorsements.get(0).getString("endorsetype"));
        assertEquals("Org A", endorsements.get(1).getString("opponentname"));
    }

    @Test
    public void e11DirectConnectSyncAddsTheEcdAccountAndDeletesIt() {
        String sync = "kd.tmc.cdm.business.service.eleticdirconset.EleTicDirConSetSyncService#eleTicDirConSetSync";
        String out = run(call(sync, "[[{'_entity':'bd_accountbanks','id':42},{'_entity':'bd_accountbanks','id':43}],'save']"));
        // The returned JSON string is printed in quotes, so its inner quotes appear escaped.
        assertTrue(out, out.contains("returned \"{\\\"message\\\":\\\"success\\\",\\\"statusCode\\\":\\\"SUCCESS\\\"}\""));
        // Counts settings rows whose default account is 42 after saving accounts 42 and 43.
        assertEquals(2, Store.all("cdm_electicdirconset").stream().filter(o -> o.getLong("defaultaccount") == 42L).count());
        // The second run saves and then deletes account 42's settings, so the count comes back to
        // the setup's rows.
        run(call(sync, "[[{'_entity':'bd_accountbanks','id':42}],'save']"), call(sync, "[[{'_entity':'bd_accountbanks','id':42}],'delete']"));
        assertEquals(2, Store.all("cdm_electicdirconset").size()); // account 41's two, of the first sync
    }

    // E1: the rules of the facade and the bank

    @Test
    public void holdQueryUpdatesTheKnownEDraftAndAddsTheOthersHeld() {
        // A hold query over interface types 0 and 1 updates known e-draft 7101, setting interface
        // type 1, and adds 903, which Org A holds. It does not add 901, which only waits for a
        // signature.
        run(query("{'0':['100006'],'1':['100006']}", "hold"));
        assertEquals("hold", load("cdm_electronicbill", 7101).getString("querydrafttype"));
        assertEquals("1", load("cdm_electronicbill", 7101).getString("interfacetype"));
        assertEquals("hold", eDraft("billno", "610210009999620990106000000903").getString("querydrafttype"));
        assertEquals(0, eDrafts("billno", NOTE_901).size());
    }

    @Test
    public void rejectingGivesTheDraftBackAndSigningItLaterIsRefusedByTheBank() {
        String reply = "{'querydrafttype':'reply'}";
        // Rejects 901, syncs, tries to sign it in, then syncs again. The ledger should return to
        // the previous holder with no pending code. The e-draft should end BANK_FAIL with the
        // bank's refusal text while the step line still prints SUCCESS.
        String out = run(query("{'0':['10']}", "reply"), ebank("draftBillOp", "notesigninreject", reply), ebank("draftBillSync", null, reply),
                ebank("draftBillOp", "notesignin", reply), ebank("draftBillSync", null, reply));
        DynamicObject ledger = load("eb_draft", 901);
        assertEquals("6228000033334444", ledger.getString("holderaccno"));
        assertEquals("", ledger.getString("pendingcode"));
        DynamicObject eDraft = eDraft("billno", NOTE_901);
        assertEquals("BANK_FAIL", eDraft.getString("ebstatus"));
        assertEquals("the account " + ORG_A + " has no draft " + NOTE_901 + " waiting for its signature", eDraft.getString("bankmsg"));
        assertTrue(out, out.contains("bill " + eDraft.getLong("id") + ": SUCCESS"));
    }

    @Test
    public void aLockedEDraftIsNotSentToTheBank() {
        String mutex = "kd.tmc.fbp.common.helper.MutexServiceHelper";
        // The mutex on 7101 is taken with the same entity and operation key before the endorse
        // request and released after it, so the request meets the lock. Ledger entry 902 is
        // expected to get no pending code.
        String out = run(call(mutex + "#request", "['7101','cdm_electronicbill','eleDraftBillOpSync']"),
                ebank("draftBillOp", "noteendorse", "{'id':7101}"), call(mutex + "#release", "['7101','cdm_electronicbill','eleDraftBillOpSync']"));
        assertTrue(out, out.contains("bill 7101: ERROR 单据530510000101正在被其他操作锁定，请稍后再试。"));
        assertEquals("", load("eb_draft", 902).getString("pendingcode"));
    }

    @Test
    public void discountCalculationAsksTheBankForTheInterest() {
        // Worked numbers: the expected discount amount 5939.17 plus the interest 60.83 gives
        // 6000.00, over 146 interest days.
        String out = run(call("kd.tmc.cdm.business.service.EleBillDiscountHelper#getBillDiscountByTradeBill", "[{'_entity':'cdm_drafttradebill','id':3002}]"));
        assertTrue(out, out.contains("\"intDays\":\"146\""));
        assertTrue(out, out.contains("\"recInt\":\"60.83\""));
        assertTrue(out, out.contains("\"discountAmount\":\"5939.17\""));
        assertTrue(out, out.contains("\"successFlg\":true"));
    }

    @Test
    public void infoQueryReadsTheDraftsEndorsementChainFromTheBank() {
        // The info query fills 7101's entry rows from the bank: the first row's initiator account
        // and the second row's endorsee are checked.
        String out = run(ebank("queryDraftBillByIds", null, "{'id':7101}"));
        assertTrue(out, out.contains("bill 7101: SUCCESS"));
        List<DynamicObject> sides = load("cdm_electronicbill", 7101).getDynamicObjectCollection("entryentity");
        assertEquals("6228000055556666", sides.get(0).getString("initiatoracno"));
        assertEquals("Org A", sides.get(1).getString("endorsee"));
    }

    // E2 and E3: the checks and the bank's refusals

    @Test
    public void theBankRefusesADraftDueBeforeItsIssueAndTheBillIsGivenBack() {
        // 1104 reaches the bank, which refuses a due date not after the issue date, so its e-draft
        // is BANK_FAIL and electag is back to 0. 1105 is stopped before the bank for lacking the
        // drawer account in the direct-connect settings.
        String out = run(op("submitele", "cdm_payablebill", "1104,1105"));
        assertTrue(out, out.contains("error (bill 1105): 提交电票的票据必须在电票直连设置内维护出票人账号。"));
        assertEquals(0L, load("cdm_payablebill", 1104).getLong("electag"));
        DynamicObject eDraft = eDraft("sourcenumber", "PB-E04");
        assertEquals("BANK_FAIL", eDraft.getString("ebstatus"));
        assertEquals("the due date must be after the issue date", eDraft.getString("bankmsg"));
    }

    @Test
    public void aPayableBillIsSubmittedOnce() {
        // The second submit of 1102 is refused, and exactly one e-draft exists for PB-E02.
        String out = run(op("submitele", "cdm_payablebill", "1102"), op("submitele", "cdm_payablebill", "1102"));
        assertTrue(out, out.contains("error (bill 1102): 已经提交电票，不允许再次提交。"));
        assertEquals(1, eDrafts("sourcenumber", "PB-E02").size());
    }

    @Test
    public void theEndorseeSigningCompletesTheEndorsementAtTheSyncAndAnUnauditedBillIsRefused() {
        // 3002 is refused as not audited. 3001 is submitted, the endorsee account agrees to note
        // 530510000101, and the sync on 7101 is expected to end BANK_SUCCESS with Company E as the
        // ledger holder.
        String out = run(op("submitele", "cdm_drafttradebill", "3002"), op("submitele", "cdm_drafttradebill", "3001"), answer("6229000077778888", "530510000101", true),
                ebank("draftBillSync", null, "{'id':7101}"));
        assertTrue(out, out.contains("error (bill 3002): 单据状态为已审核才允许提交电票。"));
        assertEquals("BANK_SUCCESS", load("cdm_electronicbill", 7101).getString("ebstatus"));
        assertEquals("Company E", load("eb_draft", 902).getString("holdername"));
    }

    // E10 and E11: the rules

    @Test
    public void storageOfAnEDraftWithoutAPayableBillStoresNothing() {
        // 7101 has no payable bill behind it, so the expected return is a single unsuccessful
        // result.
        String out = run(call("kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService#storage", "[[7101]]"));
        assertTrue(out, out.contains("returned [{\"success\":false}]"));
    }

    @Test
    public void settingsSyncedOnAStoreWithoutSettingsServeTheOnlineIssuance() {
        // Settings are left out of setup and synced for account 41 inside the steps; that alone
        // has to let 1101's submit succeed.
        String out = runWithout("cdm_electicdirconset", call(SYNC, "[[{'_entity':'bd_accountbanks','id':41}],'save']"), op("submitele", "cdm_payablebill", "1101"));
        // the rows' account and channel, set by id, are kept as the references the submit check reads
        assertTrue(out, out.contains("operate submitele cdm_payablebill: success, done for ids [1101]"));
    }

    @Test
    public void anAccountAlreadySetIsNotAddedTwice() {
        // Adding account 41 again after setup's sync should report an existing entry and leave the
        // row count unchanged.
        String out = run(call("kd.tmc.cdm.business.service.eleticdirconset.EleTicDirConSetSyncService#eleTicDirConSetSync",
                "[[{'_entity':'bd_accountbanks','id':41}],'add']"));
        assertTrue(out, out.contains("exist"));
        assertEquals(2, Store.all("cdm_electicdirconset").size()); // account 41's two, of the first sync
    }
}
