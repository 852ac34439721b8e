/*
 * Runs the draft trade bill form (cdm_drafttradebill) through FormScenarios over trade-forms.json
 * and checks the logged messages and model values, plus receivable bills changed in Store. form
 * wraps one scenario: a null id opens a new trade bill, and the print list chooses which fields
 * appear on the "model:" line. PICK, NEW_ENDORSE and AGREED_PAYER are step fragments spliced into
 * the actions. G1 covers endorsement, discount interest, agreed payers, splits, collection, pledge
 * and payoff deposits; G2 covers the discount trial and its check at submit.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** G1 the trade bill edit form for its trade types, G2 the discount trial. */
public class TradeBillFormsTest {
    private static final String DATA = "trade-forms.json";
    /**
     * Runs selectdraft and confirms the given comma-separated draft ids in the picker.
     */
    private static final String PICK = "{'operate':'selectdraft'},{'select':[%s]},{'click':'btnok'}";
    /**
     * Company 1001 and draft type 53 must be set before PICK, because selectdraft is refused
     * without a company.
     */
    private static final String NEW_ENDORSE = "{'set':'tradetype','value':'endorse'},{'set':'company','value':1001},"
            + "{'set':'drafttype','value':53},{'set':'bizdate','value':'2024-06-03'}," + String.format(PICK, "201,202");
    /**
     * Agreed payer at 40%, typed as other, with name, account and bank filled.
     */
    private static final String AGREED_PAYER = "{'set':'ispaybyagree','value':true},{'set':'agreerate','value':40},"
            + "{'set':'agreepayertype','value':'other'},{'set':'payerofinterestname','value':'Company P'},"
            + "{'set':'payinterbankaccount','value':'6222000099990000'},{'set':'payinteropenbank','value':22}";

    private static String form(Object id, String actions, String print) {
        return FormScenarios.run(DATA, "[{'form':'cdm_drafttradebill'" + (id == null ? "" : ",'id':" + id)
                + ",'actions':[" + actions + "],'print':[" + print + "]}]");
    }

    // G1: the trade bill edit form

    @Test
    public void anEndorsementIsFilledFromThePickedDraftsAndCompletedFromTheToolbar() {
        // Row 0 of draft 201 is cut to 600.00, and draft 202 adds 500.00, giving amount 1100.00
        // for two drafts.
        String out = form(null, NEW_ENDORSE + ",{'set':'billamt','value':600.00,'row':0},{'set':'payeetypetext','value':'bd_supplier'},"
                        + "{'set':'beendorsor','value':{'_entity':'bd_supplier','id':1101}},{'operate':'save'},{'operate':'submit'},"
                        + "{'operate':'audit'},{'item':'bar_drawbill'}",
                "'billtype','currency','amount','draftcount','bankacct','bank','oppaccname','draftbilltranstatus'");
        assertTrue(out, out.contains("[list cdm_draftbillf7] lists 2 bills [201, 202]"));
        assertTrue(out, out.contains("operation drawbillsave cdm_drafttradebill: success"));
        assertTrue(out, out.contains("model: billtype=bos_billtype:1001, currency=bd_currency:1, amount=1100.00, draftcount=2, "
                + "bankacct=6222000011112222, bank=bd_bebank:22, oppaccname=Supplier X Ltd, draftbilltranstatus=success"));
        // Completing the trade marks 201 endorsed and writes the endorsee onto 202.
        assertEquals("endorsed", Store.load("cdm_receivablebill", 201L).getString("draftbillstatus"));
        assertEquals("Supplier X", Store.load("cdm_receivablebill", 202L).getString("beendorsor"));
    }

    @Test
    public void anOwnOrgEndorseeGivesItsAccountAndTheAccountsBank() {
        String out = form(null, "{'set':'tradetype','value':'endorse'},{'set':'company','value':1001},{'set':'payeetypetext','value':'bos_org'},"
                + "{'set':'beendorsor','value':{'_entity':'bos_org','id':1002}},{'click':'bankacct'},{'select':[42]},{'click':'btnok'}",
                "'payeetype','beendorsortext','bankacct','bank','oppaccname'");
        // For an own-org endorsee the account list is limited to org 1002 and to accounts with
        // normal status.
        assertTrue(out, out.contains("shows the F7 list of bd_accountbanks filtered by [(company = 1002) OR (useorgs.useorg = 1002) AND (acctstatus = normal)]"));
        assertTrue(out, out.contains("model: payeetype=bos_org, beendorsortext=Org B, bankacct=6217000020002, bank=bd_bebank:21, oppaccname=Org B"));
    }

    @Test
    public void draftsArePickedOnlyOnceCompanyIsSetAndWithinTheirAmount() {
        // The first selectdraft comes before a company is set and is cancelled; the later 5000.00
        // row amount is over the row's 1000.00 limit.
        String out = form(null, "{'set':'tradetype','value':'endorse'},{'operate':'selectdraft'}," + NEW_ENDORSE
                + ",{'set':'billamt','value':5000.00,'row':0}", "'amount','entrys'");
        assertTrue(out, out.contains("tip: 请先选择公司。"));
        assertTrue(out, out.contains("operation selectdraft cancelled by the plug-ins"));
        assertTrue(out, out.contains("error: 该行子票包金额修改范围在 0.01 ~ 1000.00之间。"));
        // The rejected value leaves 1000.00 on row 0, so the total stays 1000.00 + 500.00 =
        // 1500.00.
        assertTrue(out, out.contains("model: amount=1500.00, entrys=[{draftbill=cdm_draftbillf7:201, billamt=1000.00"));
    }

    @Test
    public void aCompletedTradeIsNotCompletedAgain() {
        // The second bar_drawbill finds the transaction already successful and is cancelled.
        String out = form(null, NEW_ENDORSE + ",{'operate':'save'},{'operate':'submit'},{'operate':'audit'},{'item':'bar_drawbill'},"
                + "{'item':'bar_drawbill'}", "'draftbilltranstatus'");
        assertTrue(out, out.contains("tip: 票据交易状态为空或交易失败才允许确认完成"));
        assertTrue(out, out.contains("item bar_drawbill cancelled by the plug-ins"));
    }

    @Test
    public void discountInterestRunsFromTheHeaderRateToTheNextWorkDayAfterExpiry() {
        // P-205 expires on 2024-10-01, a holiday of the calendar until 10-07: seven days more
        String header = "{'set':'tradetype','value':'discount'},{'set':'rptype','value':'receivebill'},{'set':'company','value':1001},"
                + "{'set':'drafttype','value':53},{'set':'bizdate','value':'2024-06-03'},{'set':'interestday','value':'360'},"
                + String.format(PICK, "205") + ",{'set':'rate','value':2.40}";
        // With per-draft entry editing off, the header holds the totals: 700.00 − 5.93 = 694.07.
        String out = form(null, header + ",{'set':'iseditdiscountentry','value':false}", "'discount_days','roughly_interest','discount_interest','discamt'");
        assertTrue(out, out.contains("model: discount_days=7, roughly_interest=5.93, discount_interest=5.93, discamt=694.07"));
        // a new discount computes per draft: each row has its own days, which the user may change
        out = form(null, header, "'discountentry'");
        assertTrue(out, out.contains("dis_days=7, dis_roughlyinterest=5.93, dis_interest=5.93, dis_discamt=694.07"));
        // Raising row 0 from 7 to 9 days adds 0.09 to the interest, about two days at 700.00 ×
        // 2.40% / 360.
        out = form(null, header + ",{'set':'dis_days','value':9,'row':0}", "'roughly_interest','discountentry'");
        assertTrue(out, out.contains("roughly_interest=6.02, discountentry=[{dis_selectbillid=cdm_draftbillf7:205, dis_subamount=700.00, dis_days=9"));
    }

    @Test
    public void anAgreedPayerTakesItsShareOfTheInterestWithinAValidRate() {
        // The agreed rate 150 is refused, and AGREED_PAYER then sets 40.
        String out = form(5002, "{'set':'rate','value':3.00},{'set':'agreerate','value':150}," + AGREED_PAYER,
                "'discount_days','roughly_interest','discount_interest','payinterestamount','discamt'");
        assertTrue(out, out.contains("tip: 协议付息比例范围为大于0小于等于100"));
        // 40% of 74.50 is 29.80 for the agreed payer, leaving 44.70 own interest and 6000.00 −
        // 44.70 = 5955.30.
        assertTrue(out, out.contains("model: discount_days=2, roughly_interest=74.50, discount_interest=44.70, payinterestamount=29.80, discamt=5955.30"));
    }

    @Test
    public void aSplitDraftGivesSubBillsWhoseAmountsStayInTheirRange() {
        // A new sub-row is added to draft 203, and row 2 is set to 0.00, which is refused, then to
        // 5.00.
        String out = form(null, "{'set':'tradetype','value':'billsplit'},{'set':'company','value':1001},{'set':'drafttype','value':51},"
                + String.format(PICK, "203") + ",{'operate':'newsubentry'},{'set':'e_subbillamount','value':0.00,'row':2},"
                + "{'set':'e_subbillamount','value':5.00,'row':2}", "'draftcount','subentrys'");
        assertTrue(out, out.contains("error: 该行子票包金额修改范围在 0.01 ~ 1999.98之间。"));
        assertTrue(out, out.contains("draftcount=3"));
        // At 0.01 per sub-bill, 500 sub-bills (2-501) give 5.00, and the remaining 199499
        // sub-bills (502-200000) give 1994.99.
        assertTrue(out, out.contains("e_subbillstartflag=502, e_subbillquantity=199499, e_subbillsrange=502-200000, e_subbillamount=1994.99"));
        assertTrue(out, out.contains("e_subbillendflag=501, e_subbillstartflag=2, e_subbillquantity=500, e_subbillsrange=2-501, e_subbillamount=5.00"));
    }

    @Test
    public void aCollectionIsTheAmountLessAPoundageNoGreaterThanIt() {
        // 900.00 exceeds the total and is refused; 12.00 leaves 800.00 − 12.00 = 788.00.
        String out = form(5003, "{'set':'poundage','value':900.00},{'set':'poundage','value':12.00}", "'poundage','collection'");
        assertTrue(out, out.contains("tip: 手续费金额不能超过合计金额。"));
        assertTrue(out, out.contains("model: poundage=12.00, collection=788.00"));
    }

    @Test
    public void aFinancialInstitutionPledgeeBringsItsBank() {
        String out = form(null, "{'set':'tradetype','value':'pledge'},{'set':'company','value':1001},{'set':'drafttype','value':51},"
                + "{'set':'pledgeetype','value':'bd_finorginfo'},{'set':'pledgeebase','value':{'_entity':'bd_finorginfo','id':31}}",
                "'pledgeetext','pledgeeopenbank','pledgeeopenbanknumber'");
        // Picking finance org 31 fills its name, open bank and bank number.
        assertTrue(out, out.contains("model: pledgeetext=CCB Beijing branch, pledgeeopenbank=bd_bebank:21, pledgeeopenbanknumber=105100000017"));
        assertTrue(out, out.contains("hidden: [beendorsor, pledgeeaccount, pledgeetext, recbody, recbodyname]"));
    }

    @Test
    public void aPayoffDeductsTheDepositWithItsInterestUpToWhatRemains() {
        // Asking to deduct 400.00 from a deposit with 300.00 left is refused and capped.
        String out = form(5005, "{'set':'deducttype','value':'1'},{'set':'depositdeduct','value':true},"
                + "{'set':'dpdeductamount','value':400.00,'row':0}", "'depositentry','deductamount'");
        assertTrue(out, out.contains("error: 抵扣保证金需大于0且小于等于该行保证金剩余金额。"));
        assertTrue(out, out.contains("dpbillno=fbd_suretybill:801, dpremainamount=300.00, dpdeductamount=300.00"));
        // The deduction is the capped 300.00 plus interest of 3.18, giving 303.18.
        assertTrue(out, out.contains("dinterestamount=3.18}], deductamount=303.18"));
    }

    // G2: the discount trial

    @Test
    public void theDiscountTrialAsksTheBankAndSplitsTheAgreedShare() {
        // The trial returns the same split as the form computes: 44.70 own interest and 29.80 for
        // the agreed payer.
        String out = form(5002, "{'set':'rate','value':3.00}," + AGREED_PAYER + ",{'item':'bar_discountcalc'}",
                "'owndiscountinterest','payinteramount_bank'");
        assertTrue(out, out.contains("success: 试算完成。"));
        assertTrue(out, out.contains("model: owndiscountinterest=44.70, payinteramount_bank=29.80"));
    }

    @Test
    public void aSubmitWhoseInterestDiffersFromTheTrialAsksFirst() {
        // The trial gives 74.50, then the interest is overwritten with 70.00 before submit.
        String out = form(5002, "{'set':'rate','value':3.00},{'item':'bar_discountcalc'},{'set':'discount_interest','value':70.00},"
                + "{'operate':'submit'},{'answer':'Yes'}", "'billstatus','discount_interest','owndiscountinterest','discamt'");
        assertTrue(out, out.contains("asks (OKCancel): 实付贴现利息与贴现试算结果不一致，是否继续？"));
        assertTrue(out, out.contains("operation submit cdm_drafttradebill: success, done for ids [5002]"));
        // Submit keeps the entered 70.00, so discamt is 6000.00 − 70.00 = 5930.00, while the trial
        // value stays 74.50.
        assertTrue(out, out.contains("model: billstatus=B, discount_interest=70.00, owndiscountinterest=74.50, discamt=5930.00"));
    }

    @Test
    public void theTrialIsForSavedEDraftDiscountsWithTheirAgreedPayer() {
        // Bill 5003 is not an e-draft, so the trial is refused.
        String out = form(5003, "{'item':'bar_discountcalc'}", "'owndiscountinterest'");
        assertTrue(out, out.contains("tip: 只有电票才能操作贴现试算"));
        // Agreed payment is switched on without a rate or payer, so the trial is cancelled before
        // it runs.
        out = form(5002, "{'set':'rate','value':3.00},{'set':'ispaybyagree','value':true},{'item':'bar_discountcalc'}", "'owndiscountinterest'");
        assertTrue(out, out.contains("tip: 请填写协议付息比例及协议付息人相关要素"));
        assertTrue(out, out.contains("item bar_discountcalc cancelled by the plug-ins"));
        assertFalse(out, out.contains("试算完成"));
    }
}
