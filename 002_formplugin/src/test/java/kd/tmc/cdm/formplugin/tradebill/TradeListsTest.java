/*
 * Drives scripted UI scenarios against the trade bill list, the draft change form and the
 * guarantee discount form through FormScenarios.run over the fixture trade-lists.json. Each test
 * checks the printed trace and the records left in Store. LIST, CHANGE and GUARANTEE are format
 * templates with a fixed prefix, and their %s slot appends more actions. run joins several
 * scenarios into one JSON array, so later scenarios see what earlier ones saved. The trade and day
 * helpers reload bills so stored values can be compared after a run.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** G3-G6: the trade bill list and its finish-date dialog, the surety view, the draft change, the guarantee form. */
public class TradeListsTest {
    /**
     * Fixture passed to every run, so each call of run starts from the same stored bills.
     */
    private static final String DATA = "trade-lists.json";
    /**
     * Template for a list scenario on the trade bill list; %s takes comma-separated actions,
     * written as single-quoted JSON like every step in this class.
     */
    private static final String LIST = "{'list':'cdm_drafttradebill','actions':[%s]}";
    /**
     * Template for a trade bill form scenario: %d is the bill id and changedraft is always the
     * first action; %s must be empty or start with a comma, because it is spliced straight after
     * that first action.
     */
    private static final String CHANGE = "{'form':'cdm_drafttradebill','id':%d,'actions':[{'operate':'changedraft'}%s]}";
    /**
     * Template for a guarantee bill scenario: the prefix fills company, currency, guarantee type
     * and guarantor text, then picks draft 208 in the draft selector and confirms it; %s adds
     * actions with a leading comma, and print names the model fields dumped as the "model:" line
     * the assertions match.
     */
    private static final String GUARANTEE = "{'form':'cdm_guarantee_discount','actions':[{'set':'company','value':1001},{'set':'currency','value':1},"
            + "{'set':'guaranteetype','value':'other'},{'set':'guarantortext','value':'Guarantor Y'},{'operate':'selectdraft'},{'select':[208]},"
            + "{'click':'btnok'}%s],'print':['amount','count','credittotalamount','creditlimitorg','credittype','creditlimit','creditactualamount']}";

    /**
     * Wraps the scenario strings into one array and runs it, returning the whole printed trace.
     */
    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * Builds a list scenario from raw action text; an empty string gives an empty action list.
     */
    private static String list(String actions) {
        return String.format(LIST, actions);
    }

    /**
     * Reads the trade bill's current stored state, so call it after run to see what the scenario
     * saved.
     */
    private static DynamicObject trade(long id) {
        return Store.load("cdm_drafttradebill", id);
    }

    /**
     * Returns null for an empty date so tests can assert a date was never set; otherwise formats
     * it as yyyy-MM-dd, e.g. 2024-06-10.
     */
    private static String day(DynamicObject bill, String field) {
        return bill.getDate(field) == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }

    // G3: trade bill list with the finish-date dialog

    @Test
    public void confirmingAnEndorsementAsksItsFinishDateThenConfirmsIt() {
        // Trace: select 6001, run bar_drawbill, which opens the finish-date dialog; then set
        // 2024-06-10 and press OK, which triggers drawbillsave.
        String out = run(list("{'select':[6001]},{'item':'bar_drawbill'},{'set':'finishdate','value':'2024-06-10'},{'click':'btnok'}"));
        // The dialog receives the bill's business date as its parameter.
        assertTrue(out, out.contains("shows form cdm_bizfinishdate, parameters {bizdate=2024-06-03 00:00:00}, Modal"));
        assertTrue(out, out.contains("operation drawbillsave cdm_drafttradebill: success, done for ids [6001]"));
        // The date typed in the dialog is stored on the trade bill, and confirming also marks the
        // trade successful and draft 201 endorsed.
        assertEquals("2024-06-10", day(trade(6001), "bizfinishdate"));
        assertEquals("success", trade(6001).getString("draftbilltranstatus"));
        assertEquals("endorsed", Store.load("cdm_receivablebill", 201L).getString("draftbillstatus"));
    }

    @Test
    public void theDialogStartsWithTheBusinessDateAndClosingItConfirmsNothing() {
        // Pressing OK without editing the date saves the dialog's default, which is the business
        // date 2024-06-03.
        String out = run(list("{'select':[6001]},{'item':'bar_drawbill'},{'click':'btnok'}"));
        assertEquals("2024-06-03", day(trade(6001), "bizfinishdate"));
        // A separate run that closes the dialog instead of confirming it.
        String closed = run(list("{'select':[6001]},{'item':'bar_drawbill'},{'close':true}"));
        assertTrue(out, out.contains("drawbillsave cdm_drafttradebill: success"));
        assertFalse(closed, closed.contains("drawbillsave"));
        // Null rather than the first run's 2024-06-03, because the second run reloads the fixture
        // and the closed dialog saves nothing.
        assertEquals(null, day(trade(6001), "bizfinishdate"));
    }

    @Test
    public void aBillWhoseTradeSucceededIsNotConfirmedAndOtherTradesNeedNoDate() {
        // One run with three attempts: nothing selected, bill 6002 whose trade already succeeded,
        // and bill 6007, which is refused with an error instead of a tip.
        String out = run(list("{'item':'bar_drawbill'},{'select':[6002]},{'item':'bar_drawbill'},{'select':[6007]},{'item':'bar_drawbill'}"));
        assertTrue(out, out.contains("tip: 请选择要操作的数据。"));
        assertTrue(out, out.contains("tip: 单据 TB-6002:票据交易状态为空或交易失败才允许确认完成"));
        assertTrue(out, out.contains("item bar_drawbill cancelled by the plug-ins"));
        // None of the three refusals opens the date dialog.
        assertFalse(out, out.contains("cdm_bizfinishdate"));
        assertTrue(out, out.contains("error: 只有单据状态为已审核才可以确认完成"));
    }

    @Test
    public void unauditingABillWithAVoucherAsksFirst() {
        // Two runs: answering No leaves the bill alone, and answering Yes unaudits it.
        String out = run(list("{'select':[6004]},{'item':'tblunaudit'},{'answer':'No'}"), list("{'select':[6004]},{'item':'tblunaudit'},{'answer':'Yes'}"));
        // The question starts with the bill number in parentheses, followed by CRLF.
        assertTrue(out, out.contains("asks (YesNo): (TB-6004;\r\n)单据已经生成凭证 ,是否继续反审核？"));
        assertTrue(out, out.contains("operation unaudit cdm_drafttradebill: success, done for ids [6004]"));
        // The split count minus one is the number of occurrences, so exactly one unaudit ran, from
        // the Yes run.
        assertEquals(1, out.split("operation unaudit").length - 1);
        assertEquals("A", trade(6004).getString("billstatus"));
    }

    @Test
    public void submittingDiscountsAsksForTheMissingContractNumberAndTheInterestDifference() {
        // Both bills are submitted together: a single OKCancel question concatenates each bill's
        // message, each prefixed by its number, and one Yes submits both.
        String out = run(list("{'select':[6003,6007]},{'item':'tblsubmit'},{'answer':'Yes'}"));
        assertTrue(out, out.contains("asks (OKCancel): (TB-6003;\r\n)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？"
                + "(TB-6007;\r\n)实付贴现利息与贴现试算结果不一致，是否继续？"));
        assertTrue(out, out.contains("operation submit cdm_drafttradebill: success, done for ids [6003, 6007]"));
        assertEquals("B", trade(6003).getString("billstatus"));
    }

    @Test
    public void trackingDownShowsTheEDraftsOfTheBillsDrafts() {
        String out = run(list("{'select':[6001]},{'item':'tbltrackdown'}"));
        // Tracking down from 6001 opens the e-draft list, filtered to the e-draft record 301 that
        // belongs to its draft.
        assertTrue(out, out.contains("shows the list of cdm_electronic_rec_deal filtered by [(id in [301])]"));
    }

    // G4: surety view

    @Test
    public void theSuretyViewTakesOneBillAtATime() {
        // Two bills selected are refused first; the same run then retries with one bill.
        String out = run(list("{'select':[6001,6002]},{'item':'tblviewsurety'},{'select':[6001]},{'item':'tblviewsurety'}"));
        assertTrue(out, out.contains("error: 只能选择一张单据查看担保信息。"));
        assertTrue(out, out.contains("operation viewsurety cancelled by the plug-ins"));
        assertTrue(out, out.contains("operation viewsurety cdm_drafttradebill: success, done for ids [6001]"));
    }

    @Test
    public void theSuretyViewListsTheSuretyBillsOfTheBillsDrafts() {
        String out = run(list("{'select':[6001]},{'item':'tblviewsurety'}"));
        // The surety list is filtered by debt bill id 201, the draft of trade bill 6001.
        assertTrue(out, out.contains("shows the list of fbd_suretybill filtered by [(entry.debtbillid in [201])]"));
        assertTrue(out, out.contains("[list fbd_suretybill] lists 1 bills [851]"));
    }

    // G5: draft change start and edit

    @Test
    public void aFailedEndorsementsDraftIsChangedForAPickedOne() {
        // Starts a change on 6005, picks replacement draft 206, edits row 0's amount to 500.0 and
        // saves.
        String out = run(String.format(CHANGE, 6005, ",{'operate':'selectbill'},{'select':[206]},{'click':'btnok'},{'set':'billamt','row':0,'value':500.0},"
                + "{'operate':'save'}"));
        // The change form receives the drafts to replace, keyed by draft id 205 and carrying its
        // log id, amount 700.0 and the trade entry id 60051.
        assertTrue(out, out.contains("shows bill form cdm_draftbillchange to add, parameters {needToChangeBills={205={billlogid=9901, billamt=700.0, tradeEntryId=60051}}, id=6005}"));
        // The picker excludes the draft being replaced and offers only registered or collocated,
        // transferable receivable drafts.
        assertTrue(out, out.contains("(id not in [205]), (draftbillstatus in [registered, collocated]), (istransfer = 1), (rptype = receivebill)]"));
        assertTrue(out, out.contains("[list cdm_draftbillf7] lists 1 bills [206]"));
        assertTrue(out, out.contains("operation save cdm_draftbillchange: success"));
        DynamicObject change = Store.all("cdm_draftbillchange").get(0);
        assertEquals("TB-6005", change.getString("tradebillno"));
        assertEquals(6005L, change.getLong("sourcebillid"));
        // The totals of the drafts being replaced come from draft 205 (700.0, one draft), and the
        // totals of the new drafts come from the edited row (500.0, one draft).
        assertEquals("700.0", change.getBigDecimal("bechangeamount").toString());
        assertEquals(1, change.getInt("bechangecount"));
        assertEquals("500.0", change.getBigDecimal("havechangeamount").toString());
        assertEquals(1, change.getInt("havechangecount"));
        assertEquals(60051L, change.getDynamicObjectCollection("bechange_entry").get(0).getLong("b_tradeentryid"));
        // Saving locks the edited 500.0 on replacement draft 206.
        assertEquals("500.0", Store.load("cdm_receivablebill", 206L).getBigDecimal("lockedamount").toString());
    }

    @Test
    public void aChangedAmountOutsideTheDraftsIsPutBackAndDeletedRowsLeaveTheTotals() {
        // 600.01 lies above and 0.001 below the allowed range 0.01 to 600.0, so both edits are
        // refused; the row is then deleted.
        String out = run(String.format(CHANGE, 6005, ",{'operate':'selectbill'},{'select':[206]},{'click':'btnok'},{'set':'billamt','row':0,'value':600.01},"
                + "{'set':'billamt','row':0,'value':0.001},{'selectrows':'havechange_entry','rows':[0]},{'operate':'deleteentry'}"));
        assertTrue(out, out.contains("error: 该行子票包金额修改范围在 0.01 ~ 600.0之间。"));
        // A split length of 3 means the range message appeared twice, once per refused edit.
        assertEquals(3, out.split("该行子票包金额修改范围").length);
        // Deleting the only new row resets both totals to zero.
        assertTrue(out, out.contains("havechange_entry=[], havechangeamount=0, havechangecount=0"));
    }

    @Test
    public void onlyFailedRowsOfEndorsementsNotRepaidRefundedAllocatedOrInChangeAreChanged() {
        // Four runs that only start a change, on 6006, 6009, 6008 and 6001; each is refused with
        // its own tip.
        String out = run(String.format(CHANGE, 6006, ""), String.format(CHANGE, 6009, ""), String.format(CHANGE, 6008, ""), String.format(CHANGE, 6001, ""));
        assertTrue(out, out.contains("tip: 已经失败重付或拒收退票的单据不支持换票操作。"));
        assertTrue(out, out.contains("tip: 来源是票据调度的单据不支持换票操作。"));
        assertTrue(out, out.contains("tip: 所选票据正在换票，请完成换票后再操作。"));
        assertTrue(out, out.contains("tip: 没有可换票据。"));
        // No refused start opens the change form.
        assertFalse(out, out.contains("cdm_draftbillchange"));
    }

    @Test
    public void theChangeRecordsOfABillAreListed() {
        // One run: save a change on 6005, then query change records for 6005 and for 6001, which
        // has none.
        String out = run(String.format(CHANGE, 6005, ",{'operate':'selectbill'},{'select':[206]},{'click':'btnok'},{'operate':'save'}"),
                "{'form':'cdm_drafttradebill','id':6005,'actions':[{'operate':'querychangerecord'}]}",
                "{'form':'cdm_drafttradebill','id':6001,'actions':[{'operate':'querychangerecord'}]}");
        // The records open in a new main tab, filtered by the trade bill number.
        assertTrue(out, out.contains("shows the list of cdm_draftbillchange filtered by [(tradebillno = TB-6005)], MainNewTabPage"));
        // No amount was edited, so the saved new amount is 600.0, the top of the range quoted in
        // the previous test.
        assertTrue(out, out.contains("tradebillno=TB-6005, billstatus=A, bechangeamount=700.0, havechangeamount=600.0"));
        assertTrue(out, out.contains("tip: 本单据暂无换票记录。"));
    }

    // G6: guarantee bill edit

    @Test
    public void aGuaranteeTakesTheGuarantorsDraftsAndTheCreditTheyOccupy() {
        // Sets row 0's credit to 800.0, the discount org and credit type 81, opens the credit
        // limit picker, closes it with limit 71 and 800.0 actually used, then saves.
        String out = run(String.format(GUARANTEE, ",{'set':'creditamount','row':0,'value':800.0},{'set':'discountorg','value':1002},"
                + "{'set':'credittype','value':81},{'f7':'creditlimit'},{'close':true,'data':'{\"creditLimitId\":71,\"realBizAmt\":800.0,\"targetCurrencyId\":1}'},"
                + "{'operate':'save'}"));
        // The draft picker offers only endorsed receivable drafts whose endorsee equals the
        // guarantor text and that are not yet guaranteed (guarantflag = 0).
        assertTrue(out, out.contains("(draftbilltype in 13), (billstatus = C), (billpool is null null) OR (billpool = 0), (availableamount > 0), (rptype = receivebill), "
                + "(draftbillstatus = endorsed), (beendorsor = Guarantor Y), (draftbilltranstatus = success), (guarantflag = 0)]"));
        assertTrue(out, out.contains("[list cdm_draftbillf7] lists 1 bills [208]"));
        // The credit picker is sent the edited credit 800.0 as both bizAmt and maxAmt, and the
        // discount org 1002 as finOrgId.
        assertTrue(out, out.contains("\"bizAmt\":800.0,\"creditTypeId\":81,\"creditVariety\":\"纸质商业承兑汇票\",\"currencyId\":1,\"endDate\":\"2024-11-06\","
                + "\"entityName\":\"cdm_guarantee_discount\",\"finOrgId\":1002,\"maxAmt\":800.0,\"orgId\":1001"));
        // amount 900.0 is the draft total, while credittotalamount 800.0 is the sum of the edited
        // credit.
        assertTrue(out, out.contains("model: amount=900.0, count=1, credittotalamount=800.0, creditlimitorg=bos_org:1002, credittype=cfm_credittype:81, "
                + "creditlimit=cfm_creditlimit:71, creditactualamount=800.0"));
        // In guarantee mode, the entry columns that describe an existing guarantee are hidden.
        assertTrue(out, out.contains("hidden: [entrybizdate, entrycreditamount, entrycreditlimit, entrycreditlimitorg, entryguarantortext, entryguaranttype, guarantor]"));
        // Index 1, because the fixture already stores a guarantee bill (8001, loaded by the last
        // test) ahead of the new one.
        DynamicObject saved = Store.all("cdm_guarantee_discount").get(1);
        assertEquals(208L, saved.getDynamicObjectCollection("billentries").get(0).getDynamicObject("draftbill").getPkValue());
        assertEquals("800.0", saved.getDynamicObjectCollection("billentries").get(0).getBigDecimal("creditamount").toString());
    }

    @Test
    public void creditAmountsOutsideTheDraftAndCreditNotMatchingTheTotalAreRefused() {
        // Two credit edits on row 0, both refused; the picker opened before any credit type is
        // chosen; then it is reopened with a type and returns 850.00, which differs from the 900
        // total.
        String out = run(String.format(GUARANTEE, ",{'set':'creditamount','row':0,'value':1000.00},{'set':'creditamount','row':0,'value':0},"
                + "{'set':'discountorg','value':1002},{'f7':'creditlimit'},{'set':'credittype','value':81},{'f7':'creditlimit'},"
                + "{'close':true,'data':'{\"creditLimitId\":71,\"realBizAmt\":850.00,\"targetCurrencyId\":1}'}"));
        assertTrue(out, out.contains("error: 该行占用授信金额修改范围在0 ~ 900.0之间。"));
        // The split length of 3 shows the range error was raised for both edits.
        assertEquals(3, out.split("该行占用授信金额修改范围").length);
        assertTrue(out, out.contains("tip: 请选择授信类别。"));
        assertTrue(out, out.contains("tip: 实际占用授信金额必须和占用授信额度合计相同，请重新占用授信。"));
        // The refused edits leave the credit total at the draft's 900.0, and the mismatched picker
        // result leaves the actual credit at 0.
        assertTrue(out, out.contains("model: amount=900.0, count=1, credittotalamount=900.0, creditlimitorg=bos_org:1002, credittype=cfm_credittype:81, "
                + "creditlimit=cfm_creditlimit:71, creditactualamount=0"));
    }

    @Test
    public void aReleaseTakesGuaranteedDraftsWithTheirGuaranteeAndHidesTheCredit() {
        // selectdraft before any company is chosen is refused; after switching to unguarantee and
        // filling company and currency, draft 209 is picked.
        String out = run("{'form':'cdm_guarantee_discount','actions':[{'operate':'selectdraft'},{'set':'biztype','value':'unguarantee'},"
                + "{'set':'company','value':1001},{'set':'currency','value':1},{'operate':'selectdraft'},{'select':[209]},{'click':'btnok'}],"
                + "'print':['amount','count','credittotalamount','billentries']}");
        assertTrue(out, out.contains("tip: 请先选择公司。"));
        // A release offers only drafts already guaranteed (guarantflag = 1).
        assertTrue(out, out.contains("(draftbillstatus = endorsed), (draftbilltranstatus = success), (guarantflag = 1)]"));
        // The picked row copies the existing guarantee's data, including guaranteeid 8001, while
        // the header credit total stays 0.
        assertTrue(out, out.contains("amount=300.0, count=1, credittotalamount=0, billentries=[{draftbill=cdm_draftbillf7:209, entrycreditamount=300.0, "
                + "entrycreditlimitorg=SPD Bank Shanghai, entrycreditlimit=SPD discount credit, entryguaranttype=other, entryguarantortext=Guarantor Z, "
                + "entrybizdate=2024-06-05, guaranteeid=8001"));
        // A release hides every header field about new credit and the guarantor.
        assertTrue(out, out.contains("hidden: [creditamount, creditcurrency, creditlimit, creditlimitorg, credittotalamount, credittype, discountorg, guaranteetype, guarantor, guarantortext]"));
    }

    @Test
    public void openedFromDraftsOrOnASavedBillItShowsTheDraftsAndTheCreditUsed() {
        // Two runs: the form opened with draft 208 as parameters, and saved bill 8001 loaded by
        // id.
        String out = run("{'form':'cdm_guarantee_discount','params':{'billIds':[208],'biztype':'guarantee','sourceBillId':208},"
                + "'print':['company','currency','drafttype','rptype','sourcebillid','amount','count','credittotalamount']}",
                "{'form':'cdm_guarantee_discount','id':8001,'print':['credittotalamount','creditcurrency','billentries']}");
        // Company, currency, draft type, direction and amounts are filled from draft 208; the
        // credit total defaults to the full 900.0.
        assertTrue(out, out.contains("model: company=bos_org:1001, currency=bd_currency:1, drafttype=cdm_billtype:13, rptype=receivebill, sourcebillid=208, "
                + "amount=900.0, count=1, credittotalamount=900.0"));
        // The saved bill's credit total is 300.0, the sum of its one entry's credit amount.
        assertTrue(out, out.contains("model: credittotalamount=300.0, creditcurrency=bd_currency:1, billentries=[{id=80011, draftbill=cdm_draftbillf7:209, "
                + "creditamount=300.0, seq=1, billamountfield=300.0"));
    }
}
