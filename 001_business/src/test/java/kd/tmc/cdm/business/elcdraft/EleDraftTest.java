/*
 * Checks the e-draft operations of the sign, receive, pay and status-change flows by running steps
 * on examples/e-draft.json, then reading the printed operation results and the stored records. run
 * passes the given steps straight to the runner, which puts them in place of the data's own steps,
 * and no output is stripped. Scenario edits, such as removing currencies or disabling a storage
 * rule, are made on the parsed JSON before it runs.
 */
package kd.tmc.cdm.business.elcdraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/** E4 to E9: the e-draft operation checks, offline sign-in, storage, status change and claim notice, on examples/e-draft.json. */
public class EleDraftTest {
    private static final String DATA = "e-draft.json";

    private static String run(String steps) {
        return ScenarioRunner.run(DATA, steps);
    }

    private static String op(String opKey, String entity, String ids) {
        // ids is raw text placed inside the array brackets.
        return "{'operate':'" + opKey + "','entity':'" + entity + "','ids':[" + ids + "]}";
    }

    /** The data's save step of the status change bills 601 (to BANK_SUCCESS, finished 2024-05-20) and 602 (no date). */
    private static String saveChangeBills() {
        // Takes the first save step from the data's own steps, because run puts the test's steps
        // in their place. It throws if the data has none.
        return ScenarioRunner.steps(DATA).stream().map(JSONObject.class::cast).filter(s -> "save".equals(s.getString("operate")))
                .findFirst().get().toJSONString();
    }

    private static DynamicObject eleBill(long id) {
        return Store.load("cdm_electronicbill", id);
    }

    private static DynamicObject recBill(long id) {
        return Store.load("cdm_receivablebill", id);
    }

    // E4
    @Test
    public void receiveSideChecksStopDraftsThatCannotBeSigned() {
        // The sign-in of 9001 to 9003 passes only 9001: 9002 came from outside the bank interface
        // and 9003 still awaits a result update. The receive-side reject of 9002 is refused with
        // the manual-reject message.
        String out = run("[" + op("notesignin", "cdm_electronic_sign_deal", "9001,9002,9003") + ","
                + "{'operate':'receiveop','entity':'cdm_electronic_sign_deal','ids':[9001,9002],'option':{'opType':'notesigninreject'}}]");
        assertTrue(out, out.contains("operate notesignin cdm_electronic_sign_deal: failed, done for ids [9001]"));
        assertTrue(out, out.contains("error (bill 9002): 数据来源为非银企接口的请操作手工签收"));
        assertTrue(out, out.contains("error (bill 9003): 请先更新操作结果后再进行下次操作"));
        assertTrue(out, out.contains("error (bill 9002): 数据来源为非银企接口的请操作手工拒收"));
    }

    @Test
    public void paySideChecksFollowTheDraftStatus() {
        // 9022 was cancelled, so a new acceptance prompt is refused. 9023's contract confirm is
        // refused for missing contract file data.
        String out = run("[" + op("remitaccept", "cdm_electronic_pay_deal", "9021,9022") + "," + op("remitconfirm", "cdm_electronic_pay_deal", "9023") + "]");
        assertTrue(out, out.contains("operate remitaccept cdm_electronic_pay_deal: failed, done for ids [9021]"));
        assertTrue(out, out.contains("error (bill 9022): 撤销的单据不能再次发起提示承兑"));
        assertTrue(out, out.contains("error (bill 9023): 电子合同文件信息缺失，不能进行确认合同操作"));
    }

    @Test
    public void aCancelNeedsAPendingOldDraftOrALockedNewOne() {
        // The first cancel of 9013 succeeds. The second batch fails as a whole, with no bill done
        // and an error line without a bill id, because the new-generation flag is not locked.
        // Endorsing 9012 is refused because that draft is void.
        String out = run("[" + op("notecancle", "cdm_electronic_rec_deal", "9013") + "," + op("notecancle", "cdm_electronic_rec_deal", "9013,9014") + ","
                + op("noteendorse", "cdm_electronic_rec_deal", "9011,9012") + "]");
        assertTrue(out, out.contains("operate notecancle cdm_electronic_rec_deal: success, done for ids [9013]"));
        assertTrue(out, out.contains("operate notecancle cdm_electronic_rec_deal: failed, done for ids []\n  error: 新一代票据流通标识为已锁定的才可以撤销"));
        assertTrue(out, out.contains("error (bill 9012): 票据已作废不能进行业务操作"));
    }

    @Test
    public void theSignNoticeParameterAsksForAnAgreedNotice() {
        String out = run("[" + op("notesignin", "cdm_electronic_sign_deal", "9004,9005") + "," + op("offlinesignin", "cdm_electronic_sign_deal", "9004") + "]");
        assertTrue(out, out.contains("operate notesignin cdm_electronic_sign_deal: failed, done for ids [9005]"));
        // Counts occurrences by splitting the output on the message: one from the sign-in and one
        // from the offline sign-in of 9004.
        assertEquals(out, 2, out.split("error \\(bill 9004\\): 系统参数控制签收通知单同意签收时才能签收票据").length - 1);
    }

    // E5
    @Test
    public void offlineSignInSignsStoresAndCompletesTheEndorserDraft() {
        // 9031 is signed offline and stored; 9033 is not awaiting signature. The bank message
        // combines the operator and the offline sign-in note.
        String out = run("[" + op("offlinesignin", "cdm_electronic_sign_deal", "9031,9033") + "]");
        assertTrue(out, out.contains("error (bill 9033): 非待签收电票状态"));
        DynamicObject signed = eleBill(9031L);
        assertEquals("recitesigned", signed.getString("ticketstatus"));
        assertEquals("BANK_SUCCESS", signed.getString("ebstatus"));
        assertEquals("hold", signed.getString("querydrafttype"));
        assertEquals("cashier 离线签收", signed.getString("bankmsg"));
        // The signed e-draft's sourceid leads to the receivable bill stored for it.
        DynamicObject stored = recBill(signed.getLong("sourceid"));
        assertEquals("D9031", stored.getString("draftbillno"));
        assertEquals(1500, stored.getBigDecimal("amount").intValue());
        assertEquals("bos_org", stored.getString("delivertype"));
        // Expects e-draft 9032 signed and receivable bill 403 successful too.
        assertEquals("recitesigned", eleBill(9032L).getString("ticketstatus"));
        assertEquals("success", recBill(403L).getString("draftbilltranstatus"));
    }

    @Test
    public void offlineSignInKeepsTheCurrencyOfTheReceivableBillOnAStoreWithoutOne() {
        JSONObject scenario = ScenarioRunner.scenario(DATA);
        // Removes the currency from every receivable bill in the data before the offline sign-in
        // of 9031.
        scenario.getJSONObject("data").getJSONArray("cdm_receivablebill").forEach(bill -> ((JSONObject) bill).remove("currency"));
        ScenarioRunner.run(scenario, "[" + op("offlinesignin", "cdm_electronic_sign_deal", "9031") + "]");
        // the currency, set by its id, is kept as the reference to the currency
        assertEquals("CNY", recBill(eleBill(9031L).getLong("sourceid")).getDynamicObject("currency").getString("number"));
    }

    @Test
    public void offlineRejectAndSendBackAreChecked() {
        // Offline reject passes 9042 and 9031 and refuses 9033. Send-back passes 9034 only: 9035
        // was already sent back, and 9033 and pay-side 9021 are neither failed, void nor
        // cancelled.
        String out = run("[" + op("offlinereject", "cdm_electronic_sign_deal", "9042,9033,9031") + ","
                + op("handleback", "cdm_electronic_sign_deal", "9034,9035,9033") + "," + op("handleback", "cdm_electronic_pay_deal", "9021") + "]");
        assertTrue(out, out.contains("operate offlinereject cdm_electronic_sign_deal: failed, done for ids [9042, 9031]"));
        assertTrue(out, out.contains("error (bill 9033): 非待签收电票状态"));
        assertTrue(out, out.contains("operate handleback cdm_electronic_sign_deal: failed, done for ids [9034]"));
        assertTrue(out, out.contains("error (bill 9035): 不允许重复打回"));
        assertTrue(out, out.contains("error (bill 9033): 非交易失败且非已作废且非撤销操作的票据不允许打回。"));
        assertTrue(out, out.contains("error (bill 9021): 非交易失败且非已作废且非撤销操作的票据不允许打回。"));
    }

    // E6
    @Test
    public void manualStorageMakesAReceivableBillOfTheSignedDraft() {
        // 9042 still awaits signature and cannot be stored. 9041 yields a receivable bill holding
        // its draft number.
        String out = run("[" + op("signstorage", "cdm_electronic_sign_deal", "9041,9042") + "]");
        assertTrue(out, out.contains("error (bill 9042): 待签收电票状态的票据不能进行入库操作"));
        DynamicObject stored = recBill(eleBill(9041L).getLong("sourceid"));
        assertEquals("D9041", stored.getString("draftbillno"));
        assertEquals("1-250000", stored.getString("subbillrange"));
        // The range 1-250000 covers 250000 sub-bills, matching the quantity.
        assertEquals(250000L, stored.getLong("subbillquantity"));
        assertEquals("CS03", stored.getString("eledraftstatusnew"));
        assertEquals(11L, stored.getLong("draftbilltype"));
        assertEquals("bd_customer", stored.getString("delivertype"));
    }

    @Test
    public void storageNeedsOneCompanyAndARule() {
        String out = run("[" + op("signstorage", "cdm_electronic_sign_deal", "9041,9004") + "]");
        // 9041 and 9004 belong to different funding organizations, so the whole batch fails before
        // any bill.
        assertTrue(out, out.contains("failed, done for ids []\n  error: 手工入库只允许同资金组织批量操作"));
        JSONObject scenario = ScenarioRunner.scenario(DATA);
        // Disables the first storage rule in a fresh copy of the data.
        scenario.getJSONObject("data").getJSONArray("cdm_billstoragerule").getJSONObject(0).put("enable", "0");
        scenario.put("steps", JSON.parseArray("[" + op("signstorage", "cdm_electronic_sign_deal", "9041") + "]"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Runs through the launcher directly, with the steps already set as a parsed array.
        Launcher.run(scenario.toJSONString(), new PrintStream(bytes, true));
        out = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("operate signstorage cdm_electronic_sign_deal: failed"));
        // A sourceid of 0 means no receivable bill was linked to 9041.
        assertEquals(0L, eleBill(9041L).getLong("sourceid"));
    }

    // E7
    @Test
    public void onlineUpdateIsForHeldDraftsOnly() {
        // 9011 and 9012 are held drafts and update online; 9001 is outside the held and
        // historically held categories.
        String out = run("[" + op("draftinfoupdate", "cdm_electronic_rec_deal", "9011,9012,9001") + "]");
        assertTrue(out, out.contains("done for ids [9011, 9012]"));
        assertTrue(out, out.contains("error (bill 9001): 只能在线更新查询票据分类为在手票据和历史在手票据的数据"));
    }

    // E8
    @Test
    public void anAuditedStatusChangeWritesBackToTheDraftItsBillAndTradeBill() {
        // Change bill 601 is audited; 602 has no finish date and its error is expected in the same
        // output. The audit writes back to e-draft 9061, receivable bill 401, trade bill 701's
        // first entry and finish date, and the change bill's status and entry.
        String out = run("[" + op("modifyebstatus", "cdm_electronic_rec_deal", "9061") + "," + saveChangeBills() + ","
                + op("audit", "cdm_ebstatuschange", "601") + "]");
        assertTrue(out, out.contains("operate modifyebstatus cdm_electronic_rec_deal: success, done for ids [9061]"));
        assertTrue(out, out.contains("error (bill 602): 修改后电票操作状态字段为交易成功时，业务完成日期不能为空"));
        assertEquals("BANK_SUCCESS", eleBill(9061L).getString("ebstatus"));
        assertEquals("TF0301", eleBill(9061L).getString("cirstatus"));
        assertEquals("success", recBill(401L).getString("draftbilltranstatus"));
        DynamicObject trade = Store.load("cdm_drafttradebill", 701L);
        assertEquals("success", trade.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        assertEquals("2024-05-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(trade.getDate("bizfinishdate")));
        DynamicObject change = Store.load("cdm_ebstatuschange", 601L);
        assertEquals("C", change.getString("billstatus"));
        assertEquals("success", change.getDynamicObjectCollection("entryentity").get(0).getString("operatestatus"));
    }

    @Test
    public void aBankFailureFailsTheTradeBill() {
        // Saves change bill 603 inline, taking 9061 from EB_PROCESSING to BANK_FAIL, then audits
        // it. Receivable bill 401 and trade bill 701 are expected failing, with the trade bill's
        // electag back to "0".
        String out = run("[{'operate':'save','entity':'cdm_ebstatuschange','bills':[{'id':603,'billno':'ESC-603','company':{'_entity':'bos_org','id':1001},"
                + "'sourcetype':'cdm_electronic_rec_deal','billstatus':'A','entryentity':[{'billsourceid':9061,'tradetype':'noteendorse','ebstatus':'EB_PROCESSING',"
                + "'notestatus':'CS03','cirstatus':'TF0302','afterebstatus':'BANK_FAIL','afternotestatus':'CS03'}]}]}," + op("audit", "cdm_ebstatuschange", "603") + "]");
        assertTrue(out, out.contains("operate audit cdm_ebstatuschange: success"));
        assertEquals("failing", recBill(401L).getString("draftbilltranstatus"));
        DynamicObject trade = Store.load("cdm_drafttradebill", 701L);
        assertEquals("failing", trade.getString("draftbilltranstatus"));
        assertEquals("0", trade.getString("electag"));
    }

    @Test
    public void aStatusChangeStartsForOneTradeTypeOfUnfinishedDraftsNotSentBack() {
        // The batches mix an out-of-range draft, a sent-back one, two trade types, and 9061 after
        // its change bills are saved. The assertions check only that each refusal appears, not
        // which step printed it.
        String out = run("[" + op("modifyebstatus", "cdm_electronic_rec_deal", "9061,9013") + "," + op("modifyebstatus", "cdm_electronic_rec_deal", "9063") + ","
                + op("modifyebstatus", "cdm_electronic_rec_deal", "9061,9064") + "," + saveChangeBills() + ","
                + op("modifyebstatus", "cdm_electronic_rec_deal", "9061") + "]");
        assertTrue(out, out.contains("error: 只能对交易未确认、银企处理中及交易失败的记录变更。"));
        assertTrue(out, out.contains("error: 已打回的票据不能发起电票操作状态变更。"));
        assertTrue(out, out.contains("error: 只允许同一操作类型的票据批量修改电票操作状态。"));
        assertTrue(out, out.contains("error: D9061票据的操作状态正在变更，请完成变更后再操作。"));
    }

    // E9
    @Test
    public void theClaimNoticeLinksTheReceivableBillToTheCashierReceipt() {
        // The claim notice on 9071 runs the receivable query with ishasright=true. It also records
        // a bill tracker link from receivable bill 402 to cashier receipt 971.
        String out = run("[" + op("autoclaimnotice", "cdm_electronic_sign_deal", "9071") + "]");
        assertTrue(out, out.contains("querynotereceivable cdm_electronic_sign_deal [9071] {ishasright=true}: success"));
        assertTrue(out, out.contains("+ botp_billtracker"));
        assertTrue(out, out.contains("sentity=cdm_receivablebill, sbillid=402, tentity=cas_recbill, tbillid=971"));
    }

    @Test
    public void withoutTheParameterNoClaimNoticeIsUpdated() {
        // Without the parameter for 9004, the operation still succeeds but neither queries nor
        // links anything.
        String out = run("[" + op("autoclaimnotice", "cdm_electronic_sign_deal", "9004") + "]");
        assertTrue(out, out.contains("operate autoclaimnotice cdm_electronic_sign_deal: success"));
        assertFalse(out, out.contains("querynotereceivable"));
        assertFalse(out, out.contains("botp_billtracker"));
    }
}
