/*
 * Exercises the receivable bill edit form and the receivable claim-notice list through
 * FormScenarios over receivable-forms.json, checking the output log and the records in Store. The
 * NEW_BILL and NOTICE templates take extra steps through %s; run joins whole scenarios into one
 * array. claimNotices collects the cas_claimcenterbill records whose sourceid matches a bill id,
 * so notice creation and removal can be counted. F8 covers filling, validation, licence, trade
 * push, unaudit, endorsement and guarantor parts; F9 covers sending and cancelling claim notices.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** F8, F9: the receivable bill edit form with its guarantee part, and the receivable claim-notice list. */
public class ReceivableFormsTest {
    private static final String DATA = "receivable-forms.json";
    /**
     * New bill of type 11, amount 1000.00, split with end flag 50000; %s appends steps, each
     * starting with a comma, before the array closes.
     */
    private static final String NEW_BILL = "{'form':'cdm_receivablebill','actions':[{'set':'company','value':1001},"
            + "{'set':'issuedate','value':'2024-06-03'},{'set':'draftbilltype','value':11},{'set':'draftbillno','value':'5102584000012024060300009'},"
            + "{'set':'amount','value':1000.00},{'set':'issplit','value':true},{'set':'subbillendflag','value':50000}%s]}";
    /**
     * Selects 202, 203 and 205 and starts noticeclaim; %s appends the answer and dialog steps that
     * follow.
     */
    private static final String NOTICE = "{'list':'cdm_recclaim','actions':[{'select':[202,203,205]},{'item':'noticeclaim'}%s]}";

    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * Compares sourceid as a string, so callers pass the bill id in text form, such as "202".
     */
    private static List<DynamicObject> claimNotices(String sourceId) {
        List<DynamicObject> notices = new ArrayList<>();
        for (DynamicObject notice : Store.all("cas_claimcenterbill")) {
            if (sourceId.equals(notice.getString("sourceid"))) {
                notices.add(notice);
            }
        }
        return notices;
    }

    // F8: receivable bill edit

    @Test
    public void aNewBillIsFilledFromItsTypeAmountAndPayerAndSaved() {
        // Payer, bank account and save; the output also lists the fields the form made mandatory.
        String out = run(String.format(NEW_BILL, ",{'set':'deliver','value':71},{'set':'bankaccount','value':51},{'item':'bar_save'}"));
        assertTrue(out, out.contains("operation save cdm_receivablebill {op_from_edit=y}: success"));
        assertTrue(out, out.contains("must input: [acceptdate, bankaccount, deliver, subbillendflag, subbillstartflag]"));
        // Index 6 relies on the new bill being the seventh cdm_receivablebill in Store order.
        DynamicObject saved = Store.all("cdm_receivablebill").get(6);
        assertEquals(1021L, saved.getDynamicObject("billtype").getPkValue());
        // 50000 sub-bills give range 1-50000, and the amount is recomputed to 500.00.
        assertEquals("1-50000", saved.getString("subbillrange"));
        assertEquals(50000L, saved.getLong("subbillquantity"));
        assertEquals("500.00", saved.getBigDecimal("amount").toPlainString());
        // The identity code is the draft number followed by "-1-50000".
        assertEquals("5102584000012024060300009-1-50000", saved.getString("billidentitycode"));
        assertEquals("0", saved.getString("accepteraccount"));
        assertEquals("6217700", saved.getString("draweraccountname"));
        assertEquals(32L, saved.getDynamicObject("accepterbank").getPkValue());
        assertEquals("CS03", saved.getString("eledraftstatusnew"));
    }

    @Test
    public void wrongSubBillFlagsAndALateExpiryAreTakenBack() {
        // Start flag 60000 exceeds end flag 50000, and expiry 2025-12-31 lies beyond the type's
        // longest term.
        String out = run(String.format(NEW_BILL, ",{'set':'subbillstartflag','value':60000},{'set':'draftbillexpiredate','value':'2025-12-31'}"));
        assertTrue(out, out.contains("error: 子票包开始标识不能大于结束标识。"));
        assertTrue(out, out.contains("error: 到期日不能晚于票据类型的最长期限，已改为最长期限的到期日。"));
        // The bad start flag is reset to 0, and the expiry is pulled back to 2025-06-03, one year
        // after issue date 2024-06-03.
        assertTrue(out, out.contains("subbillstartflag=0"));
        assertTrue(out, out.contains("draftbillexpiredate=2025-06-03"));
    }

    @Test
    public void submitIsRefusedWithoutTheLicence() {
        String out = run("{'form':'cdm_receivablebill','id':202,'actions':[{'operate':'submit'}]}");
        assertTrue(out, out.contains("error: 没有票据管理的许可，无法进行操作。"));
    }

    @Test
    public void tradesPushTradeBillsOnlyForDraftsThatAllowThem() {
        // 201 may be transferred and pushes an endorse trade bill; 202 is refused both endorsement
        // and splitting.
        String out = run("{'form':'cdm_receivablebill','id':201,'actions':[{'item':'bar_transer'}]}",
                "{'form':'cdm_receivablebill','id':202,'actions':[{'item':'bar_transer'},{'operate':'billsplitsub'}]}");
        assertTrue(out, out.contains("operation pushtradebill cdm_receivablebill {tradeType=endorse}: success, done for ids [201]"));
        assertTrue(out, out.contains("error: “能否转让”为否的票据不允许进行背书转让操作。"));
        assertTrue(out, out.contains("error: 【能否拆分】为否的票据不允许进行票据拆分操作。"));
    }

    @Test
    public void unauditingAVoucheredBillAsksFirst() {
        // 201 has a voucher, so unaudit asks first; after Yes it returns to A.
        String out = run("{'form':'cdm_receivablebill','id':201,'actions':[{'item':'bar_unaudit'},{'answer':'Yes'}]}");
        assertTrue(out, out.contains("asks (YesNo): (RB201)单据已经生成凭证 ,是否继续反审核？"));
        assertEquals("A", Store.load("cdm_receivablebill", 201L).getString("billstatus"));
    }

    @Test
    public void theEndorsementDialogAddsATitledRow() {
        // The dialog opens as a transfer endorsement but closes with a pledge, so the new row
        // carries the pledge type.
        String out = run("{'form':'cdm_receivablebill','id':201,'actions':[{'click':'btnendorseadd'},{'close':true,'data':{'endortype':'pledge',"
                + "'initiatorname':'Org A','opponentname':'Bank of Shenzhen','istransfer':false,'signdate':'2024-06-05'}}],'print':['endorseentry']}");
        assertTrue(out, out.contains("shows form cdm_billcheckinendorinfo, parameters {endorseistransfer=true}, Modal"));
        assertTrue(out, out.contains("labelendorsetype=转让背书, labelendorseistransfer=是}"));
        assertTrue(out, out.contains("endorsetype=pledge, initiatorname=Org A, opponentname=Bank of Shenzhen, endorseistransfer=false"));
        // The row labels follow the returned endorsement type, switching to the pledgor, pledgee
        // and pledge-date wording.
        assertTrue(out, out.contains("labelinitiatorname=出质人：, labelopponentname=质权人：, labelsigndate=出质日期：, labelendorsetype=质押背书"));
    }

    @Test
    public void guarantorsArePickedWithTheirAccountsAndTheirTypeSetsWhatIsRequired() {
        // The guarantor is picked by F7, its account is chosen from a list, and then the
        // acceptance-guarantor type and the issue ticket grade are set.
        String out = run("{'form':'cdm_receivablebill','id':201,'actions':[{'f7':'issuepromiser','pick':1002},{'click':'issuepromiseraccount'},"
                + "{'select':[53]},{'click':'btnok'},{'set':'acceptpromisertype','value':'other'},{'set':'issueticketgrade','value':'AAA'}],"
                + "'print':['issuepromiser','issuepromisername','issuepromiseraccount']}");
        assertTrue(out, out.contains("F7 issuepromiser shows the F7 list of bos_org filtered by [(fisbankroll = 1)], parameters {orgFuncId=08}"));
        assertTrue(out, out.contains("lists 2 bills [1001, 1002]"));
        // Picking org 1002 also fills its name, and account 53 gives the number 6222003.
        assertTrue(out, out.contains("model: issuepromiser=bos_org:1002, issuepromisername=Org B, issuepromiseraccount=6222003"));
        assertTrue(out, out.contains("acceptpromiseraccount, acceptpromiseraddr, acceptpromiserdate, acceptpromisername,"));
        // These field names appear in the output once the guarantor type and grade are set.
        assertTrue(out, out.contains("issueticketcreditlevel, issueticketexpiredate,"));
    }

    @Test
    public void aCashierBillKeepsItsAmountAndThePayerAccountNeedsAPayer() {
        // 206 is a cashier bill, and opening the payer account picker without a payer only shows a
        // tip.
        String out = run("{'form':'cdm_receivablebill','id':206,'actions':[{'click':'deliveraccountbase'}],'print':['amount','casamount']}");
        assertTrue(out, out.contains("tip: 请先选择付款人。"));
        assertTrue(out, out.contains("model: amount=900.00, casamount=900.00"));
        // The amount equals casamount and is locked.
        assertTrue(out, out.contains("disabled: [amount]"));
    }

    // F9: receivable claim notices

    @Test
    public void noticeClaimSendsRuleMatchedBillsAndAsksWhoClaimsTheOthers() {
        // Answering Yes opens the participant dialog, whose map names user 1 and org 1001; the
        // second scenario fills the notice number on 202 and 203.
        String out = run(String.format(NOTICE, ",{'answer':'Yes'},{'close':true,'map':{'userids':[1],'usergroupids':[],'orgids':[1001],'roleids':[]}}"),
                "{'operate':'fillrecnoticebillno','entity':'cdm_receivablebill','ids':[202,203]}");
        // Of 3 bills, 1 needs no notice (205 is already noticed), 1 was noticed by rule (202), and
        // 1 needs participants (203).
        assertTrue(out, out.contains("共3条记录，无需通知1条，已按规则通知认领1条，需指定参与认领用户信息1条，确认是否继续？"));
        assertTrue(out, out.contains("RB203：无法按方案通知认领"));
        assertTrue(out, out.contains("shows form cas_noticeclaim, parameters {orgId=1001}, Modal"));
        assertEquals(1, claimNotices("202").size());
        assertEquals("6000.00", claimNotices("202").get(0).getBigDecimal("reamount").toPlainString());
        assertEquals("Customer West", claimNotices("203").get(0).getString("oppunit"));
        // The participant notice for 203 is sent as a msg_message carrying the ids returned by the
        // dialog.
        assertTrue(out, out.contains("+ msg_message") && out.contains("tag=notice, sourceid=203, title=收款待认领, content=, userids=[1], usergroupids=[], orgids=[1001]"));
        assertEquals("RB202", Store.load("cdm_receivablebill", 202L).getString("claimnoticebillno"));
    }

    @Test
    public void withoutParticipantsOnlyTheMatchedBillsAreNoticed() {
        // Answering No skips the participant dialog, so 203 gets no claim notice and only 202 is
        // noticed.
        String out = run(String.format(NOTICE, ",{'answer':'No'}"));
        assertEquals(1, claimNotices("202").size());
        assertEquals(0, claimNotices("203").size());
        assertTrue(out, out.contains("tag=notice, sourceid=202"));
    }

    @Test
    public void unauditedAndCashierBillsAreNotNoticed() {
        // 204 is unaudited and 206 is a cashier bill; each is refused with its own message.
        String out = run("{'list':'cdm_recclaim','actions':[{'select':[204]},{'item':'noticeclaim'},{'select':[206]},{'item':'noticeclaim'}]}");
        assertTrue(out, out.contains("error: 未审核或已退票的的数据不能通知认领"));
        assertTrue(out, out.contains("error: 收款单下推的收票登记不能再发起通知认领"));
        assertTrue(claimNotices("204").isEmpty());
    }

    @Test
    public void cancelNoticeDeletesTheWaitingNoticeAndReportsBillsNeverNoticed() {
        // Following the notice link of 205 shows notice 951, and after that view is closed,
        // cancelling runs on 205 and 206.
        String out = run("{'list':'cdm_recclaim','actions':[{'link':'claimnoticebillno','row':205},{'close':true},{'select':[205,206]},{'item':'cancelnotice'}]}");
        assertTrue(out, out.contains("shows bill form cas_claimcenterbill on bill 951 to view"));
        // 206 was never noticed, so cancelling it fails while 205 succeeds.
        assertTrue(out, out.contains("应收票据（单据编号：RB206）取消通知认领失败"));
        assertFalse(Store.exists("cas_claimcenterbill", 951L));
        assertEquals("", Store.load("cdm_receivablebill", 205L).getString("claimnoticebillno"));
        // The cancellation message totals the one cancelled collection of ¥4,000.00.
        assertTrue(out, out.contains("title=1笔收款（金额：¥4,000.00）已取消通知认领"));
    }
}
