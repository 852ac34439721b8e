/*
 * Each test runs trade bill operations through ScenarioRunner on the convert example and finds the
 * trade bills each push created through the botp_billtracker links kept in Store. pushedFrom keeps
 * only targets still present in Store, so a pushed bill that a later step deleted is not counted.
 * Several steps in one run act in order, which is how the repay, reject-refund and repeat cases
 * are set up. Two tests edit the loaded scenario, or switch on an application parameter, before
 * running it.
 */
package kd.tmc.cdm.business.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/**
 * T9 re-pay after failure, T10 reject refund and T12 equal/difference split of trade bills, run through the
 * launcher on examples/convert.json. Each pushes new trade bills through a BOTP rule and its convert plug-in.
 */
public class TradeBillPushTest {

    /**
     * Joins the steps into one array so they run in order in one launcher run.
     */
    private static String run(String... steps) {
        return ScenarioRunner.run("convert.json", "[" + String.join(",", steps) + "]");
    }

    /**
     * Every step here targets cdm_drafttradebill; ids include their brackets.
     */
    private static String op(String opKey, String ids) {
        return "{'operate':'" + opKey + "','entity':'cdm_drafttradebill','ids':" + ids + "}";
    }

    /**
     * Returns null when no such trade bill is stored, which the last check of
     * onlyCompletedRowsThatNeedASplitAreSplit relies on.
     */
    private static DynamicObject trade(long id) {
        return Store.load("cdm_drafttradebill", id);
    }

    /** The trade bills pushed from the given trade bill (by the links the push kept). */
    private static List<DynamicObject> pushedFrom(long id) {
        List<DynamicObject> found = new ArrayList<>();
        // Scans every link record, not only the newest, so all bills pushed from the source are
        // found.
        for (DynamicObject link : Store.all("botp_billtracker")) {
            // A target missing from Store, for example one deleted by a later repay or reject
            // refund, is skipped.
            if ("cdm_drafttradebill".equals(link.getString("sentity")) && link.getLong("sbillid") == id
                    && trade(link.getLong("tbillid")) != null) {
                found.add(trade(link.getLong("tbillid")));
            }
        }
        return found;
    }

    /**
     * Draft id of the given row, read through the row's draftbill reference.
     */
    private static long draftOf(DynamicObject trade, int row) {
        return trade.getDynamicObjectCollection("entrys").get(row).getDynamicObject("draftbill").getLong("id");
    }

    // one test per job

    @Test
    public void repayPushesTheFailedDraftsToANewTradeBill() {
        // Failure re-pay of trade bill 301.
        String out = run(op("repay", "[301]"));
        assertTrue(out, out.contains("operate repay cdm_drafttradebill: success, done for ids [301]"));
        List<DynamicObject> pushed = pushedFrom(301);
        assertEquals(1, pushed.size());
        DynamicObject repayBill = pushed.get(0);
        assertEquals("A", repayBill.getString("billstatus"));
        assertTrue(repayBill.getBoolean("isrepaygen"));
        assertEquals(1, repayBill.getDynamicObjectCollection("entrys").size());
        // Only the failed draft 202 is carried over, so the new bill has one row and an amount of
        // 200.00.
        assertEquals(202L, draftOf(repayBill, 0));
        assertEquals("200.00", repayBill.getBigDecimal("amount").toPlainString());
        assertTrue(trade(301).getBoolean("isrepay"));
        DynamicObject draft = Store.load("cdm_receivablebill", 202L);
        assertEquals("success", draft.getString("draftbilltranstatus"));
        // The re-paid draft is released: no locking source bill and isendorsepay "0".
        assertEquals("", draft.getString("locksourcebillid"));
        assertEquals("0", draft.getString("isendorsepay"));
    }

    @Test
    public void rejectRefundPushesARefundBillOfTheRejectedDrafts() {
        String out = run(op("rejectrefund", "[302]"));
        assertTrue(out, out.contains("operate rejectrefund cdm_drafttradebill: success, done for ids [302]"));
        // The printed drawbillsave call shows the options the reject refund passes.
        assertTrue(out, out.contains("drawbillsave cdm_drafttradebill [302] {ishasright=true, rejectRefund=true}"));
        DynamicObject refund = pushedFrom(302).get(0);
        assertEquals("refund", refund.getString("tradetype"));
        assertTrue(refund.getBoolean("isrejectrefundgen"));
        assertEquals(302L, refund.getLong("sourcebillid"));
        assertEquals("drafttradebill", refund.getString("source"));
        assertEquals(204L, draftOf(refund, 0));
        assertTrue(trade(302).getBoolean("isrejectrefund"));
        // drawbillsave finds every draft failed and resets the e-draft flag; the later save writes only isrejectrefund
        assertFalse(trade(302).getBoolean("electag"));
        assertEquals("success", Store.load("cdm_receivablebill", 204L).getString("draftbilltranstatus"));
    }

    @Test
    public void equalDifferentSplitsTheDraftIntoTheTradedAndTheRemainingPackage() {
        // Equal/difference split of 303.
        String out = run(op("equaldifferent", "[303]"));
        assertTrue(out, out.contains("pushsplitbilltrade cdm_drafttradebill [303]: success"));
        DynamicObject split = pushedFrom(303).get(0);
        assertEquals("billsplit", split.getString("tradetype"));
        // Field names are read as the entity spells them.
        assertEquals("endorse", split.getString("euqaldifferetype"));
        assertTrue(split.getBoolean("isgenbysplit"));
        assertEquals("200.00", split.getBigDecimal("equalamount").toPlainString());
        assertEquals("endorsed", split.getDynamicObjectCollection("entrys").get(0).getString("oldstatus"));
        List<DynamicObject> packages = split.getDynamicObjectCollection("subentrys");
        assertEquals(2, packages.size());
        // The traded package comes first: 30001-50000 is 20000 sub-bills for 200.00 and 1-30000 is
        // 30000 for 300.00, that is 0.01 a sub-bill.
        assertEquals("30001-50000", packages.get(0).getString("e_subbillsrange"));
        assertEquals("200.00", packages.get(0).getBigDecimal("e_subbillamount").toPlainString());
        assertEquals("1-30000", packages.get(1).getString("e_subbillsrange"));
        assertEquals("300.00", packages.get(1).getBigDecimal("e_subbillamount").toPlainString());
    }

    @Test
    public void aPushedTradeBillIsNumberedOnSaveAndItsDraftLogCarriesTheNumber() {
        run(op("repay", "[301]"));
        DynamicObject repayBill = pushedFrom(301).get(0);
        String billno = repayBill.getString("billno");
        // The number is "DRAFTTRADEBILL-", eight digits, a hyphen and four digits, given when the
        // pushed bill is saved.
        assertTrue(billno, billno.matches("DRAFTTRADEBILL-\\d{8}-\\d{4}"));
        // The draft log of the first row must carry that same number as its business bill number.
        long logId = repayBill.getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        assertEquals(billno, Store.load("cdm_draftbill_log", logId).getString("bizbillno"));
    }

    // the rules the jobs rest on

    @Test
    public void repayNeedsAnAuditedBillWithFailedDraftsAndOnlyOnce() {
        // 304 is not eligible. 301 is re-paid once, and the second request is refused, so exactly
        // one bill is pushed from 301.
        String out = run(op("repay", "[304]"), op("repay", "[301]"), op("repay", "[301]"));
        assertTrue(out, out.contains("error (bill 304): 只有单据状态为已审核，票据交易状态为部分成功/交易失败才可失败重付。"));
        assertTrue(out, out.contains("error (bill 301): 已发起过失败重付"));
        assertEquals(1, pushedFrom(301).size());
        assertTrue(pushedFrom(304).isEmpty());
    }

    @Test
    public void repayAfterRejectRefundDeletesTheSavedRefundBill() {
        // A refund bill is pushed, then re-pay deletes it. pushedFrom then finds only the re-pay
        // bill, because the deleted target is skipped.
        String out = run(op("rejectrefund", "[302]"), op("repay", "[302]"));
        assertTrue(out, out.contains("delete cdm_drafttradebill"));
        assertTrue(out, out.contains("issperialrepay=true"));
        List<DynamicObject> pushed = pushedFrom(302);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).getBoolean("isrepaygen"));
        assertFalse(pushed.get(0).getBoolean("isrejectrefundgen"));
        assertFalse(trade(302).getBoolean("isrejectrefund"));
        assertTrue(trade(302).getBoolean("isrepay"));
    }

    @Test
    public void rejectRefundAfterRepayDeletesTheSavedRepayBill() {
        // The reverse order: the re-pay bill is deleted and a refund bill of draft 202 remains.
        String out = run(op("repay", "[301]"), op("rejectrefund", "[301]"));
        assertTrue(out, out.contains("operate rejectrefund cdm_drafttradebill: success, done for ids [301]"));
        List<DynamicObject> pushed = pushedFrom(301);
        assertEquals(1, pushed.size());
        assertEquals("refund", pushed.get(0).getString("tradetype"));
        assertEquals(202L, draftOf(pushed.get(0), 0));
        assertFalse(trade(301).getBoolean("isrepay"));
    }

    @Test
    public void rejectRefundIsRefusedForRepaidPendingOrAllocatedBills() {
        // All three bills are refused, so no ids are done. 309 is refused twice, for its row
        // states and for its source.
        String out = run(op("rejectrefund", "[303,307,309]"));
        assertTrue(out, out.contains("operate rejectrefund cdm_drafttradebill: failed, done for ids []"));
        assertTrue(out, out.contains("error (bill 303): 票据交易状态为交易失败或部分成功时才能操作。"));
        assertTrue(out, out.contains("error (bill 307): 已经失败重付的单据不能操作拒收退票"));
        assertTrue(out, out.contains("error (bill 309): 已选票据分录的票据交易状态没有处理中且至少有一张票据被拒收（交易失败）才能操作拒收退票。"));
        assertTrue(out, out.contains("error (bill 309): 业务处理单来源是票据调度，不能操作拒收退票"));
        assertTrue(pushedFrom(309).isEmpty());
    }

    @Test
    public void aRefundKeepsTheUnsplitDraftsBesideTheSplitOnes() {
        // Replaces the second trade bill's rows before running: draft 204 for 150.0, not split,
        // and draft 209 for 70.0, whose log marks it as split into sub-bill 210.
        JSONObject scenario = ScenarioRunner.scenario("convert.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("cdm_drafttradebill").getJSONObject(1).put("entrys", JSON.parseArray("[{'draftbill':{'_entity':'cdm_draftbillf7','id':204},"
                + "'billamt':150.0,'transtatus':'failing','billlogid':9001},{'draftbill':{'_entity':'cdm_draftbillf7','id':209},'billamt':70.0,'transtatus':'failing','billlogid':9002}]"));
        data.put("cdm_draftbill_log", JSON.parseArray("[{'id':9001,'draftid':204,'sourcebillid':302,'issplit':false,'bizstatus':'fail','deleteflag':'0'},"
                + "{'id':9002,'draftid':209,'sourcebillid':302,'issplit':true,'splitedsubbillid':210,'bizstatus':'fail','deleteflag':'0'}]"));
        // Runs the reject-refund convert rule directly as a convert step, without the operation's
        // checks.
        String out = ScenarioRunner.run(scenario, "[{'convert':'cdm_drafttradebill','target':'cdm_drafttradebill','ids':[302],'rule':'cdm_drafttradebill_rejectrefund'}]");
        // The unsplit draft is kept as it is, while the split one appears as its sub-bill 210 for
        // 40.00.
        assertTrue(out, out.contains("draftbill=cdm_draftbillf7:204, billamt=150.0"));
        assertTrue(out, out.contains("draftbill=cdm_draftbillf7:210, billamt=40.00"));
    }

    @Test
    public void onlyCompletedRowsThatNeedASplitAreSplit() {
        // The operation succeeds for 301 and 304, yet no split push is printed or linked.
        String out = run(op("equaldifferent", "[301,304]"));
        assertTrue(out, out.contains("operate equaldifferent cdm_drafttradebill: success"));
        assertFalse(out, out.contains("pushsplitbilltrade"));
        assertTrue(pushedFrom(301).isEmpty());
        assertNull(trade(100001L));
    }

    // a receipt the endorsee holds outside the split draft's range does not stop the endorsee's receipt
    @Test
    public void anEndorseeReceiptOutsideTheSplitRangeDoesNotStopTheReceipt() {
        // Loads the scenario with the isreceiveoppnote parameter switched on for org 1002.
        JSONObject scenario = ScenarioRunner.scenario("convert.json", "isreceiveoppnote", 1002);
        JSONObject data = scenario.getJSONObject("data");
        // Clears the transfer status of the third trade bill in the data.
        data.getJSONArray("cdm_drafttradebill").getJSONObject(2).put("draftbilltranstatus", "");
        // Left open on purpose so that each receipt appends its own id, range and extra fields
        // before closing.
        String receipt = "{'draftbillno':'D203','rptype':'receivebill','draftbillstatus':'registered','billstatus':'C','draftbilltype':{'_entity':'cdm_billtype','id':11},"
                + "'company':{'_entity':'bos_org','id':1002},";
        // Adds two receipts of draft D203 held by org 1002, for 1-20000 and 50001-60000. The test
        // name places these outside the split draft's range.
        data.getJSONArray("cdm_receivablebill").addAll(JSON.parseArray("[" + receipt + "'id':212,'subbillrange':'1-20000'},"
                + receipt + "'id':213,'subbillrange':'50001-60000','delivername':'East Trading Co.'}]"));
        // drawbillsave on 303 must still lead to a successful pushrece.
        String out = ScenarioRunner.run(scenario, "[" + op("drawbillsave", "[303]") + "]");
        assertTrue(out, out.contains("pushrece cdm_drafttradebill [303]: success"));
    }
}
