/*
 * Scripts the e-draft sign, receive and pay deal lists and forms and the receipt claim list on the
 * receivable-forms data. It asserts on the printed traces, the stored electronic bills and the
 * claim notices. Each test chains one or more list or form runs into a single launch. List actions
 * select records and run operations, then answer or close the dialogs those operations open,
 * passing a map where the dialog returns data. The notices helper counts claim center bills per
 * source id.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** G7, G8, G9: the e-draft lists, e-draft handling (lists, deal forms, back information) and the receipt claim list. */
public class EleDraftFormsTest {
    private static final String DATA = "receivable-forms.json";

    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * Counts every claim center bill whose sourceid string equals the given id; a bill without a
     * sourceid is not counted.
     */
    private static long notices(String sourceId) {
        return Store.all("cas_claimcenterbill").stream().filter(n -> sourceId.equals(n.getString("sourceid"))).count();
    }

    // G7: e-draft lists

    @Test
    public void eachListShowsItsSideAndStatusesAndOpensTheStatusChange() {
        // The sign list shows five records and opens the status change bill for the selected one,
        // passing the list's form id as sourcetype. The pay list shows three other records.
        String out = run("{'list':'cdm_electronic_sign_deal','actions':[{'select':[9101]},{'operate':'modifyebstatus'}]}",
                "{'list':'cdm_electronic_pay_deal'}");
        assertTrue(out, out.contains("[list cdm_electronic_sign_deal] lists 5 bills [9101, 9102, 9103, 9104, 9105]"));
        assertTrue(out, out.contains("filter draftaccount.name: items [51:Org A basic account]"));
        assertTrue(out, out.contains("filter ticketstatus: items [invoice:提示收票待签收, invoicesigned:提示收票已签收, recite:背书待签收,"));
        assertTrue(out, out.contains("shows bill form cdm_ebstatuschange to add, parameters {sourceIdList=[9101], sourcetype=cdm_electronic_sign_deal}"));
        assertTrue(out, out.contains("[list cdm_electronic_pay_deal] lists 3 bills [9106, 9107, 9108]"));
    }

    @Test
    public void statusChangeAndTrackingFollowTheDraftsRecords() {
        // 9102 is refused a status change. Tracking down from 9101 and viewing its modify records
        // both find nothing. On the receive list, 9104 tracks down to receivable 202 and has
        // status change record 971.
        String out = run("{'list':'cdm_electronic_sign_deal','actions':[{'select':[9102]},{'operate':'modifyebstatus'},{'select':[9101]},"
                + "{'operate':'signdealtrackdown'},{'select':[9101]},{'operate':'viewmodifyrecord'}]}",
                "{'list':'cdm_electronic_rec_deal','actions':[{'select':[9104]},{'operate':'recdealtrackdown'},{'close':true},{'select':[9104]},"
                + "{'operate':'viewmodifyrecord'}]}");
        assertTrue(out, out.contains("error: 只能对交易未确认、银企处理中及交易失败的记录变更。"));
        assertTrue(out, out.contains("tip: 没有联查数据。"));
        assertTrue(out, out.contains("tip: 没有修改记录"));
        assertTrue(out, out.contains("shows the list of cdm_receivablebill filtered by [(id in [202])]"));
        assertTrue(out, out.contains("[list cdm_ebstatuschange] lists 1 bills [971]"));
    }

    @Test
    public void preIssuedDraftsAreLinkedOnlyWithOneContractNumber() {
        // 9106 and 9107 carry different contract numbers, so linking them to a pay bill is refused
        // and the operation is cancelled.
        String out = run("{'list':'cdm_electronic_pay_deal','actions':[{'select':[9106,9107]},{'operate':'relatepaybill'}]}");
        assertTrue(out, out.contains("tip: 所选票据交易合同号不一致，请重新选择!"));
        assertTrue(out, out.contains("operation relatepaybill cancelled by the plug-ins"));
    }

    // G8: e-draft handling

    @Test
    public void waitingDraftsAreFetchedFromTheBankForOneCompany() {
        // The first fetch has no company filter and is refused. After searching company 1001 the
        // fetch succeeds and stores a new electronic bill at store index 8, marked reply and on
        // draft account 51.
        String out = run("{'list':'cdm_electronic_sign_deal','actions':[{'operate':'querywaitingsign'},{'search':{'company.name':['1001']}},"
                + "{'operate':'querywaitingsign'}]}");
        assertTrue(out, out.contains("tip: 请选择一个资金组织获取待签收数据。"));
        assertTrue(out, out.contains("success: 查询成功"));
        // Index 8 is read as the fetched record, so the data must hold exactly eight electronic
        // bills before the fetch.
        DynamicObject fetched = Store.all("cdm_electronicbill").get(8);
        assertEquals("510258400099202406010000901", fetched.getString("billno"));
        assertEquals("reply", fetched.getString("querydrafttype"));
        assertEquals(51L, fetched.getDynamicObject("draftaccount").getPkValue());
    }

    @Test
    public void rejectionsMarkTheDraftsWithTheOpinion() {
        // The list run rejects 9102 by closing the reject dialog with the selected ids and an
        // opinion. The form run on 9103 returns only an opinion, and 9103's remark still receives
        // it.
        String out = run("{'list':'cdm_electronic_sign_deal','actions':[{'select':[9102]},{'operate':'offlinereject'},"
                + "{'close':true,'map':{'selectData':'[9102]','rejectOpinion':'amount does not match'}}]}",
                "{'form':'cdm_electronic_sign_deal','id':9103,'actions':[{'operate':'offlinereject'},{'close':true,'map':{'rejectOpinion':'unknown'}}]}");
        assertTrue(out, out.contains("shows form cdm_electronic_reject, parameters {selectData=[9102]}, Modal"));
        DynamicObject rejected = Store.load("cdm_electronicbill", 9102L);
        assertEquals("notesigninreject", rejected.getString("tradetype"));
        assertEquals("BANK_FAIL", rejected.getString("ebstatus"));
        assertEquals("amount does not match", rejected.getString("remark"));
        assertEquals("cashier 离线拒收", rejected.getString("bankmsg"));
        assertEquals("unknown", Store.load("cdm_electronicbill", 9103L).getString("remark"));
        assertTrue(out, out.contains("success: 操作成功。"));
    }

    @Test
    public void onlyFailedTradesOfTheSameKindMayBeRetried() {
        // 9105 fails the retry rule the tip states, while 9104 passes and the operation reports it
        // done.
        String out = run("{'list':'cdm_electronic_rec_deal','actions':[{'select':[9105]},{'operate':'noteendorse'},{'select':[9104]},{'operate':'noteendorse'}]}");
        assertTrue(out, out.contains("tip: 只有交易失败并未打回且操作类型与现在操作一致的才允许进行操作"));
        assertTrue(out, out.contains("operation noteendorse cdm_electronic_rec_deal: success, done for ids [9104]"));
    }

    @Test
    public void theDealFormShowsTheAmountAndStatusesAndTheBackInformation() {
        // Bill 9104's amount 1500 appears in words and spread over per-place labels, with the
        // thousands place 1 and the ten-thousands place the currency sign. Without a contract
        // number the contract view is refused, while back information prints the draft's
        // endorsement row.
        String out = run("{'form':'cdm_electronic_rec_deal','id':9104,'actions':[{'operate':'viewcontract'},{'operate':'backinfo'}]}");
        assertTrue(out, out.contains("label labelamount: 壹仟伍佰元整"));
        assertTrue(out, out.contains("label thousandLabel: 1"));
        assertTrue(out, out.contains("label tenThousandLabel: ¥"));
        assertTrue(out, out.contains("label notecirstatuslabel: 已收票-可流通"));
        assertTrue(out, out.contains("tip: 电子票据没有交易合同编号，无法查看合同。"));
        assertTrue(out, out.contains("billno=E9104"));
        assertTrue(out, out.contains("backinfoentry=[{endorsedate=2024-05-02 00:00:00, endorser=Customer East, endorsee=Org A}]"));
    }

    @Test
    public void onlyDraftsWaitingForAcceptanceOrReceiptMayBeCancelled() {
        // 9106's status does not allow cancelling. Its contract number HT-01 still lets the
        // contract view open with the bill number and amount.
        String out = run("{'form':'cdm_electronic_pay_deal','id':9106,'actions':[{'operate':'remitcancle'},{'operate':'viewcontract'}]}");
        assertTrue(out, out.contains("error: 只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。"));
        assertTrue(out, out.contains("shows form cdm_viewelectcontract, parameters {tradecontractno=HT-01, billno=E9106, amount=10000.00}"));
    }

    // G9: receipt claim of drafts to sign

    @Test
    public void draftsToSignAreNoticedByRuleOrWithTheChosenParticipants() {
        // Of 9101 and 9102, one is noticed by rule and one needs participants. Answering Yes and
        // returning user 1 from the picker leaves exactly one notice for each.
        String out = run("{'list':'cdm_eledraft_recclaim','actions':[{'select':[9101,9102]},{'operate':'noticeclaim'},{'answer':'Yes'},"
                + "{'close':true,'map':{'userids':[1],'usergroupids':[],'orgids':[],'roleids':[]}}]}");
        assertTrue(out, out.contains("共2条记录，已按规则通知认领1条，需指定参与认领用户信息1条，确认是否继续？"));
        assertTrue(out, out.contains("tag=notice, sourceid=9101"));
        assertEquals(1, notices("9101"));
        assertEquals(1, notices("9102"));
    }

    @Test
    public void cancellingANoticeDeletesItAndARejectedDraftAsksBeforeANewNotice() {
        // Opening 9103's notice link shows claim bill 952. Noticing 9103 again asks first because
        // it was rejected, and No stops it. Cancelling 9103 together with 9102 deletes 952 and
        // clears 9103's link, while 9102 reports a failure.
        String out = run("{'list':'cdm_eledraft_recclaim','actions':[{'link':'signnoticebill','row':9103},{'close':true},{'select':[9103]},"
                + "{'operate':'noticeclaim'},{'answer':'No'},{'select':[9103,9102]},{'operate':'cancelnoticeclaim'}]}");
        assertTrue(out, out.contains("shows bill form cas_claimcenterbill on bill 952 to view"));
        assertTrue(out, out.contains("选择票据已发起通知签收，但已被拒收，重新发起通知将清空上一次签收意见，是否继续？"));
        assertTrue(out, out.contains("单据编号：编号：E9102取消通知认领失败"));
        assertFalse(Store.exists("cas_claimcenterbill", 952L));
        assertEquals("", Store.load("cdm_electronicbill", 9103L).getString("signnoticebill"));
        assertTrue(out, out.contains("roleids=[7]"));
    }
}
