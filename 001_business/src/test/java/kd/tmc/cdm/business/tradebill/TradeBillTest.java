/*
 * Runs the trade-bill scenario through ScenarioRunner and checks two things after each run: the
 * text log the run returns and the records left in Store. Most tests build their steps with op,
 * which writes an operation key, an entity and an id list as JSON, and run joins the steps into
 * one array for the scenario file. Tests that need different seed data fetch the scenario as a
 * JSONObject, edit its data section and hand it to the runner directly. Records are read back by
 * entity and id, and amount turns decimals into plain strings so that expected values read like
 * "1000".
 */
package kd.tmc.cdm.business.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/**
 * T1-T8, T11, T13 trade bill operations, T15 draft change and T16 guarantee registration, run through the
 * launcher on examples/trade-bill.json: paper drafts RB-201.. of Org A, trade bills TB-50xx (endorsement to Supplier X).
 */
public class TradeBillTest {
    /**
     * Entity key of the trade bill, used as the default entity by op(String, String) and by trade.
     */
    private static final String TB = "cdm_drafttradebill";

    /**
     * Wraps the steps in one JSON array, for example run(a, b) sends "[a,b]"; the steps run in
     * that order, so a later step sees what an earlier one left, and the returned log is what the
     * assertions search.
     */
    private static String run(String... steps) {
        return ScenarioRunner.run("trade-bill.json", "[" + String.join(",", steps) + "]");
    }

    /**
     * Shorthand for an operation on trade bills.
     */
    private static String op(String opKey, String ids) {
        return op(opKey, TB, ids);
    }

    /**
     * The ids text goes in unquoted, so it must already be a JSON array such as "[5001,5002]";
     * op("save", "[5001]") yields {'operate':'save','entity':'cdm_drafttradebill','ids':[5001]},
     * the same single-quoted form as the hand-written steps below.
     */
    private static String op(String opKey, String entity, String ids) {
        return "{'operate':'" + opKey + "','entity':'" + entity + "','ids':" + ids + "}";
    }

    /** The scenario's step that saves the new draft change bill of this id. */
    private static String saveChange(long id) {
        // Only the first element of each step's bills array is matched, and the first matching
        // step wins; an unknown id throws, so a mistyped change id fails the test instead of
        // running nothing.
        for (Object s : ScenarioRunner.steps("trade-bill.json")) {
            JSONObject step = (JSONObject) s;
            // Steps that only carry ids have no bills key and are skipped before getJSONArray is
            // called.
            if (step.containsKey("bills") && step.getJSONArray("bills").getJSONObject(0).getLongValue("id") == id) {
                return step.toJSONString();
            }
        }
        throw new IllegalArgumentException("no draft change " + id);
    }

    /**
     * Reads whatever the last run left, so a deleted bill comes back as null, which the delete
     * test relies on.
     */
    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    private static DynamicObject draft(long id) {
        return load("cdm_receivablebill", id);
    }

    private static DynamicObject trade(long id) {
        return load(TB, id);
    }

    private static String amount(DynamicObject bill, String field) {
        // stripTrailingZeros alone would turn 1000.00 into 1E+3; toPlainString then gives "1000",
        // and 0.00 gives "0". A missing field would throw here rather than compare.
        return bill.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    // one test per job

    @Test
    public void saveOccupiesTheDraftsAndFillsTheBill() {
        // Bill 5002 is rejected by the same-company rule while 5001 is still saved, so a partial
        // save is logged as failed with only the saved id listed.
        String out = run(op("save", "[5001,5002]"));
        assertTrue(out, out.contains("operate save cdm_drafttradebill: failed, done for ids [5001]"));
        assertTrue(out, out.contains("error (bill 5002): 所选票据必须属于同一公司。"));
        // Draft 201 is fully taken by 5001: all 1000 moves from available to locked.
        assertEquals("1000", amount(draft(201), "lockedamount"));
        assertEquals("0", amount(draft(201), "availableamount"));
        DynamicObject tb = trade(5001);
        assertEquals("Supplier X", tb.getString("beendorsortext"));
        assertEquals("receivebill", tb.getString("rptype"));
        assertEquals("1000", amount(tb, "allbillsamount"));
        // The entry's billlogid points to a draft log record, which the save leaves in the process
        // state.
        long logId = tb.getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        assertEquals("process", load("cdm_draftbill_log", logId).getString("bizstatus"));
        assertEquals("400", amount(draft(210), "availableamount"));
    }

    @Test
    public void submitNeedsTheEndorsee() {
        // 5003 has no endorsee, so only 5001 reaches B; 5003 stays at A from its save.
        String out = run(op("save", "[5001,5003]"), op("submit", "[5001,5003]"));
        assertTrue(out, out.contains("operate submit cdm_drafttradebill: failed, done for ids [5001]"));
        assertTrue(out, out.contains("error (bill 5003): 请填写被背书人。"));
        assertEquals("B", trade(5001).getString("billstatus"));
        assertEquals("A", trade(5003).getString("billstatus"));
    }

    @Test
    public void auditOfAPaperDraftBillConfirmsCompletion() {
        // For a paper draft, audit calls the completion operation (drawbillsave) with
        // ishasright=true, which endorses draft 201 to the endorsee, adds one endorse entry and
        // moves the 1000 back from locked to available.
        String out = run(op("save", "[5001]"), op("submit", "[5001]"), op("audit", "[5001]"));
        assertTrue(out, out.contains("drawbillsave cdm_drafttradebill [5001] {ishasright=true}: success"));
        DynamicObject tb = trade(5001);
        assertEquals("C", tb.getString("billstatus"));
        assertEquals("success", tb.getString("draftbilltranstatus"));
        assertEquals("success", tb.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        DynamicObject rb = draft(201);
        assertEquals("endorsed", rb.getString("draftbillstatus"));
        assertEquals("Supplier X", rb.getString("beendorsor"));
        assertEquals("1000", amount(rb, "availableamount"));
        assertEquals("0", amount(rb, "lockedamount"));
        assertEquals(1, rb.getDynamicObjectCollection("endorseentry").size());
    }

    @Test
    public void anEndorsementThatKeepsItsDateDoesNotStopTheNextBillsCompletion() {
        // The scenario is loaded with the extra arguments "isallowmodifydate" and 1001, and the
        // bill at index 2 of the trade-bill array gets another company and an endorsee so that it
        // can pass submit.
        JSONObject scenario = ScenarioRunner.scenario("trade-bill.json", "isallowmodifydate", 1001);
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray(TB).getJSONObject(2).fluentPut("company", JSON.parseObject("{'_entity':'bos_org','id':1002}"))
                .fluentPut("beendorsor", JSON.parseObject("{'_entity':'bd_supplier','id':1101}"));
        // 5001 is audited without reaching completion, yet 5003 in the same batch is still
        // completed, so one bill held back does not stop the next.
        String out = ScenarioRunner.run(scenario, "[" + op("save", "[5001,5003]") + "," + op("submit", "[5001,5003]") + "," + op("audit", "[5001,5003]") + "]");
        assertFalse(out, out.contains("drawbillsave cdm_drafttradebill [5001]"));
        assertTrue(out, out.contains("drawbillsave cdm_drafttradebill [5003] {ishasright=true}: success"));
    }

    @Test
    public void unauditIsRefusedAfterCompletion() {
        // 5001 is a completed paper bill and 5004 an electronic one that is not completed; unaudit
        // is refused for 5001 because its transaction status is set, while 5004 goes back to A.
        String out = run(op("save", "[5001,5004]"), op("submit", "[5001,5004]"), op("audit", "[5001,5004]"), op("unaudit", "[5001,5004]"));
        assertTrue(out, out.contains("operate unaudit cdm_drafttradebill: failed, done for ids [5004]"));
        assertTrue(out, out.contains("error (bill 5001): 票据交易状态不为空且不是交易失败，不能反审核。"));
        assertEquals("C", trade(5001).getString("billstatus"));
        assertEquals("A", trade(5004).getString("billstatus"));
    }

    @Test
    public void unauditIsRefusedWhileAnOpenBillHoldsTheDraft() {
        JSONObject scenario = ScenarioRunner.scenario("trade-bill.json");
        // Adds an open bill 5020 in state A holding draft 206, the draft on the audited bill 5008,
        // so 5008 can no longer be unaudited and stays at C.
        scenario.getJSONObject("data").getJSONArray(TB).add(JSON.parseObject("{'id':5020,'billno':'TB-5020','tradetype':'endorse',"
                + "'company':{'_entity':'bos_org','id':1001},'source':'hand','billstatus':'A','entrys':[{'draftbill':{'_entity':'cdm_draftbillf7','id':206},'billamt':700.0}]}"));
        String out = ScenarioRunner.run(scenario, "[" + op("unaudit", "[5008]") + "]");
        assertTrue(out, out.contains("error (bill 5008): 票据已发生新的业务，不能操作。"));
        assertEquals("C", trade(5008).getString("billstatus"));
    }

    @Test
    public void deleteReleasesTheDraftAndTakesBackThePayment() {
        // Deleting 5010 removes the bill, frees draft 211 back to 400 available and cancels pay
        // bill 902 through cancelpay with the isfrombill and fromdraw flags.
        String out = run(op("save", "[5010]"), op("delete", "[5010]"));
        assertTrue(out, out.contains("operate delete cdm_drafttradebill: success, done for ids [5010]"));
        assertTrue(out, out.contains("cancelpay cas_paybill [902] {isfrombill=y, fromdraw=y}: success"));
        assertNull(trade(5010));
        assertEquals("400", amount(draft(211), "availableamount"));
        assertEquals("0", amount(draft(211), "lockedamount"));
        assertEquals("C", load("cas_paybill", 902).getString("billstatus"));
    }

    @Test
    public void invalidDiscardsTheBillAndGivesThePayBillBack() {
        // Invalid keeps the bill but sets it to E, frees draft 205's 600 and returns pay bill 901
        // to C.
        String out = run(op("save", "[5005]"), op("invalid", "[5005]"));
        assertTrue(out, out.contains("operate invalid cdm_drafttradebill: success, done for ids [5005]"));
        assertEquals("E", trade(5005).getString("billstatus"));
        assertEquals("600", amount(draft(205), "availableamount"));
        assertEquals("C", load("cas_paybill", 901).getString("billstatus"));
    }

    @Test
    public void confirmCompletionNeedsAnAuditedBill() {
        // drawbillsave is called before submit and audit, so it is refused with the "only audited
        // bills can be confirmed" error.
        String out = run(op("save", "[5001]"), op("drawbillsave", "[5001]"), op("submit", "[5001]"), op("audit", "[5001]"));
        assertTrue(out, out.contains("error (bill 5001): 只有单据状态为已审核才可以确认完成"));
        // the draft locked by the refused confirmation was released when it returned: the audit's one goes through
        assertTrue(out, out.contains("drawbillsave cdm_drafttradebill [5001] {ishasright=true}: success"));
        assertEquals("endorsed", draft(201).getString("draftbillstatus"));
    }

    @Test
    public void cancelCompletionPutsTheDraftBack() {
        // Cancelling completion makes draft 201 registered again, clears the endorsee and the
        // endorse entries and empties the bill's transaction status, but the 1000 stays locked
        // because the trade bill still holds the draft.
        String out = run(op("save", "[5001]"), op("submit", "[5001]"), op("audit", "[5001]"), op("canceldrawbill", "[5001]"));
        assertTrue(out, out.contains("operate canceldrawbill cdm_drafttradebill: success, done for ids [5001]"));
        DynamicObject rb = draft(201);
        assertEquals("registered", rb.getString("draftbillstatus"));
        assertEquals("", rb.getString("beendorsor"));
        assertEquals(0, rb.getDynamicObjectCollection("endorseentry").size());
        assertEquals("1000", amount(rb, "lockedamount"));
        assertEquals("", trade(5001).getString("draftbilltranstatus"));
    }

    @Test
    public void syncEbStatusAndTrackDownAreChecks() {
        // The two asserts on 5008 show that it is refused by the "electronic processing" check,
        // not by the "submitted" one. trackdown accepts exactly one selected bill: two ids fail on
        // 5004, one id succeeds.
        String out = run(op("syncebstatus", "[5008]"), op("trackdown", "[5001,5004]"), op("trackdown", "[5001]"));
        assertTrue(out, out.contains("error (bill 5008): 只有电票处理中的单据才能同步电票交易状态"));
        assertFalse(out, out.contains("error (bill 5008): 只有提交电票的单据才能同步电票交易状态"));
        assertTrue(out, out.contains("error (bill 5004): 每次只能选择一张票据进行联查。"));
        assertTrue(out, out.contains("operate trackdown cdm_drafttradebill: success, done for ids [5001]"));
    }

    @Test
    public void aBillMadeFromAPayBillIsLinkedToIt() {
        // 5005 is made from pay bill 901, so saving it writes a botp_billtracker row with the pay
        // bill as source and 5005 as target.
        String out = run(op("save", "[5005]"));
        assertTrue(out, out.contains("+ botp_billtracker"));
        DynamicObject link = Store.all("botp_billtracker").get(0);
        assertEquals("cas_paybill", link.getString("sentity"));
        assertEquals(901L, link.getLong("sbillid"));
        assertEquals(5005L, link.getLong("tbillid"));
        // After a run that saves and deletes 5010, which comes from pay bill 902, no tracker row
        // is left.
        run(op("save", "[5010]"), op("delete", "[5010]"));
        assertTrue(Store.all("botp_billtracker").isEmpty());
    }

    @Test
    public void aReSaveAfterThePayBillIsPaidLocksNoneOfItsDrafts() {
        // The second save of 5005 leaves draft 205 with nothing locked.
        run(op("save", "[5005]"), op("save", "[5005]"));
        assertEquals("0", amount(draft(205), "lockedamount"));
    }

    @Test
    public void auditOfADraftChangeSwapsTheDraftOnTheTradeBill() {
        // Draft change 7001 puts draft 207 in place of 206 on the entry of 5008: the entry gets
        // changeflag, 207 locks 700, 206 gets its 700 back as available with transaction status
        // success, and log 9901 is flagged deleted.
        String out = run(saveChange(7001), op("audit", "cdm_draftbillchange", "[7001]"));
        assertTrue(out, out.contains("operate audit cdm_draftbillchange: success, done for ids [7001]"));
        DynamicObject entry = trade(5008).getDynamicObjectCollection("entrys").get(0);
        assertEquals(207L, entry.getDynamicObject("draftbill").getLong("id"));
        assertTrue(entry.getBoolean("changeflag"));
        assertEquals("700", amount(draft(207), "lockedamount"));
        assertEquals("700", amount(draft(206), "availableamount"));
        assertEquals("success", draft(206).getString("draftbilltranstatus"));
        assertTrue(load("cdm_draftbill_log", 9901).getBoolean("deleteflag"));
    }

    @Test
    public void deleteOfADraftChangeGivesTheNewDraftBack() {
        // Saving change 7002 alone marks the entry of 5009 as changing with "1"; a fresh run that
        // saves and then deletes it sets the mark back to "0" and gives draft 209 its 300 back.
        run(saveChange(7002));
        assertEquals("1", trade(5009).getDynamicObjectCollection("entrys").get(0).getString("ischange"));
        String out = run(saveChange(7002), op("delete", "cdm_draftbillchange", "[7002]"));
        assertTrue(out, out.contains("operate delete cdm_draftbillchange: success, done for ids [7002]"));
        assertEquals("300", amount(draft(209), "availableamount"));
        assertEquals("0", trade(5009).getDynamicObjectCollection("entrys").get(0).getString("ischange"));
    }

    @Test
    public void guaranteeAuditOccupiesTheCreditAndItsReleaseGivesItBack() {
        // Auditing guarantee 8001 flags draft 202 with guarantflag and guaranteeid and uses 500 of
        // credit limit 71.
        run(op("audit", "cdm_guarantee_discount", "[8001]"));
        assertEquals("1", draft(202).getString("guarantflag"));
        assertEquals(8001L, draft(202).getLong("guaranteeid"));
        assertEquals("500", amount(load("cfm_creditlimit", 71), "usedamt"));
        // 8002 is audited after 8001 in the same run: 202 is unflagged, the 500 used on limit 71
        // drops to 0 and credit use 72 records 500 returned.
        run(op("audit", "cdm_guarantee_discount", "[8001]"), op("audit", "cdm_guarantee_discount", "[8002]"));
        assertEquals("0", draft(202).getString("guarantflag"));
        assertEquals("0", amount(load("cfm_creditlimit", 71), "usedamt"));
        assertEquals("500", amount(load("cfm_credituse", 72), "returnedamt"));
    }

    // the rules and error paths

    @Test
    public void aBillWithoutDraftsFailsTheWholeSave() {
        // 5006 has no drafts, and the whole save fails with no bill saved and no bill id in the
        // error; even the valid 5001 locks nothing, unlike the partial save in the first test.
        String out = run(op("save", "[5001,5006]"));
        assertTrue(out, out.contains("operate save cdm_drafttradebill: failed, done for ids []"));
        assertTrue(out, out.contains("error: 请选择票据。"));
        assertEquals("0", amount(draft(201), "lockedamount"));
    }

    @Test
    public void aDraftHeldByAnotherOpenBillIsNotTakenTwice() {
        // Bill 5011 is written inline and asks for draft 201, which 5001 already holds; the error
        // names both the draft and TB-5001, and the lock stays at 1000 instead of doubling.
        String again = "{'operate':'save','entity':'cdm_drafttradebill','bills':[{'id':5011,'billno':'TB-5011','tradetype':'endorse',"
                + "'company':{'_entity':'bos_org','id':1001},'currency':{'_entity':'bd_currency','id':1},'drafttype':{'_entity':'cdm_billtype','id':12},"
                + "'source':'hand','billstatus':'A','entrys':[{'draftbill':{'_entity':'cdm_draftbillf7','id':201},'billamt':1000.0}]}]}";
        String out = run(op("save", "[5001]"), again);
        assertTrue(out, out.contains("error (bill 5011): 票据P-201已被业务处理单TB-5001占用。"));
        assertEquals("1000", amount(draft(201), "lockedamount"));
    }

    @Test
    public void auditOfAnEDraftBillWaitsForTheBank() {
        // For electronic bill 5004, audit reaches C without a drawbillsave call, so the
        // transaction status stays empty and draft 204 stays registered.
        String out = run(op("save", "[5004]"), op("submit", "[5004]"), op("audit", "[5004]"));
        assertFalse(out, out.contains("drawbillsave"));
        assertEquals("C", trade(5004).getString("billstatus"));
        assertEquals("", trade(5004).getString("draftbilltranstatus"));
        assertEquals("registered", draft(204).getString("draftbillstatus"));
    }

    @Test
    public void oneConfirmationCannotHoldTheSameDraftTwice() {
        // 5011 and 5001 both hold draft 201, so confirming them in one drawbillsave batch is
        // refused as a whole; the error carries no bill id and 201 is endorsed by neither.
        String again = "{'operate':'save','entity':'cdm_drafttradebill','bills':[{'id':5011,'billno':'TB-5011','tradetype':'endorse',"
                + "'company':{'_entity':'bos_org','id':1001},'drafttype':{'_entity':'cdm_billtype','id':12},'billstatus':'A',"
                + "'entrys':[{'draftbill':{'_entity':'cdm_draftbillf7','id':201},'billamt':1000.0}]}]}";
        String out = run(again, op("drawbillsave", "[5001,5011]"));
        assertTrue(out, out.contains("error: TB-5011同一批次的业务处理单确认完成时不能包含同一张票据RB-201。"));
        assertEquals("registered", draft(201).getString("draftbillstatus"));
    }

    @Test
    public void cancelCompletionNeedsACompletedBill() {
        // 5004 was audited but its transaction never succeeded, so cancelling completion is
        // refused.
        String out = run(op("save", "[5004]"), op("submit", "[5004]"), op("audit", "[5004]"), op("canceldrawbill", "[5004]"));
        assertTrue(out, out.contains("error (bill 5004): 票据交易状态为交易成功才允许取消完成"));
    }

    @Test
    public void aTradeEntryIsChangedByOneDraftChangeAtATime() {
        // Change 7003 targets entry 50091 of TB-5009 while 7002, saved first, is already changing
        // that bill; the save is refused and 7003 is never stored.
        String other = "{'operate':'save','entity':'cdm_draftbillchange','bills':[{'id':7003,'billno':'CH-7003','tradebillno':'TB-5009',"
                + "'tradetype':'endorse','billstatus':'A','bechange_entry':[{'b_draftbill':{'_entity':'cdm_draftbillf7','id':208},"
                + "'b_billamt':300.0,'b_billlogid':9902,'b_tradeentryid':50091}],'havechange_entry':[]}]}";
        String out = run(saveChange(7002), other);
        assertTrue(out, out.contains("error: 所选票据正在换票，请完成换票后再操作。"));
        assertNull(load("cdm_draftbillchange", 7003));
    }

    @Test
    public void releasingMoreGuaranteedCreditThanOccupiedRollsBack() {
        // Release 8003 asks to return 600 against guarantee 8001, which occupied 500; the error
        // reports 500.00 returnable against 600.00 needed.
        String more = "{'operate':'audit','entity':'cdm_guarantee_discount','bills':[{'id':8003,'billno':'GD-8003','biztype':'unguarantee',"
                + "'bizdate':'2024-07-05','billentries':[{'draftbill':{'_entity':'cdm_draftbillf7','id':202},'entrycreditamount':600.0,'guaranteeid':8001}]}]}";
        String out = run(op("audit", "cdm_guarantee_discount", "[8001]"), more);
        assertTrue(out, out.contains("error: 单据[GD-8001]可返还的授信额度不足：可返还500.00，需返还600.00。"));
        // The failed release rolls back fully: 202 stays flagged and limit 71 keeps 500 used.
        assertEquals("1", draft(202).getString("guarantflag"));
        assertEquals("500", amount(load("cfm_creditlimit", 71), "usedamt"));
    }

    // a promissory-note collection pushes its cashier receipt by the promissory-note parameter
    @Test
    public void aPromissoryNoteCollectionPushesTheReceiptByItsOwnParameter() {
        // Loaded with the extra arguments "ispromissorynote" and 1001; the bill type at index 1 is
        // made promissory and the first trade bill becomes an audited collection.
        JSONObject scenario = ScenarioRunner.scenario("trade-bill.json", "ispromissorynote", 1001);
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("cdm_billtype").getJSONObject(1).put("settlementtype", "promissory");
        data.getJSONArray(TB).getJSONObject(0).fluentPut("tradetype", "collect").fluentPut("billstatus", "C");
        String out = ScenarioRunner.run(scenario, "[" + op("drawbillsave", "[5001]") + "]");
        // drawbillsave then pushes and saves the cashier receipt (pushandsaverecbill) for that
        // bill.
        assertTrue(out, out.contains("pushandsaverecbill cdm_drafttradebill [5001]: success"));
    }

    // paying off a payable draft gives back the credit it occupied, not its face amount
    @Test
    public void payingOffADraftReturnsTheCreditItOccupied() {
        JSONObject scenario = ScenarioRunner.scenario("trade-bill.json");
        JSONObject data = scenario.getJSONObject("data");
        // Limit 71 starts with 800 used and 999200 available, matching credit use 81 of 800 for
        // payable bill 2001, whose face amount is 1000.
        data.getJSONArray("cfm_creditlimit").getJSONObject(0).fluentPut("usedamt", 800.0).fluentPut("avlamt", 999200.0);
        data.getJSONArray("cfm_credituse").add(JSON.parseObject("{'id':81,'creditlimit':{'_entity':'cfm_creditlimit','id':71},'sourcebillid':2001,"
                + "'sourcebilltype':'cdm_payablebill','sourcebillno':'PB-1','bizamt':800.0,'creditratio':100.0,'realamt':800.0,'returnedamt':0.0,'status':'confirm'}"));
        data.put("cdm_payablebill", JSON.parseArray("[{'id':2001,'billno':'PB-1','billstatus':'C','rptype':'paybill','draftbillstatus':'registered',"
                + "'draftbilltranstatus':'success','company':{'_entity':'bos_org','id':1001},'draftbilltype':{'_entity':'cdm_billtype','id':12},"
                + "'draftbillno':'PN-1','amount':1000.0,'creditamount':800.0,'availableamount':1000.0,'creditlimit':{'_entity':'cfm_creditlimit','id':71}}]"));
        data.getJSONArray(TB).add(JSON.parseObject("{'id':6001,'billno':'TB-6001','tradetype':'payoff','company':{'_entity':'bos_org','id':1001},"
                + "'drafttype':{'_entity':'cdm_billtype','id':12},'billstatus':'C','bizdate':'2024-12-01','amount':1000.0,"
                + "'entrys':[{'id':60011,'draftbill':{'_entity':'cdm_draftbillf7','id':2001},'billamt':1000.0}]}"));
        // Paying off 2001 through bill 6001 returns the 800 of credit it occupied, which brings
        // usedamt to exactly 0; returning the 1000 face amount would not.
        String out = ScenarioRunner.run(scenario, "[" + op("drawbillsave", "[6001]") + "]");
        assertTrue(out, out.contains("operate drawbillsave cdm_drafttradebill: success"));
        assertEquals("0", amount(load("cfm_creditlimit", 71), "usedamt"));
    }
}
