/*
 * Scripts the batch issuance, single issuance, discount and pledge application forms on the
 * apply-forms data. It checks printed model fields and stored records such as credit limits and
 * receivable drafts. The form helper builds one step with an optional bill id and a print list,
 * and run joins the steps into one launch. PICK_DRAFTS and DISCOUNT_HEAD are shared action
 * fragments spliced into steps. The amount helper rounds a stored decimal to two places so it
 * compares equal to a two-place literal.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** F4-F7: the batch and single issuance application forms, the discount and the pledge application forms. */
public class ApplyFormsTest {
    private static final String DATA = "apply-forms.json";
    /**
     * Opens the draft picker, chooses drafts 1001 and 1002 and confirms. The discount and pledge
     * tests show these carry 1000.00 and 500.00.
     */
    private static final String PICK_DRAFTS = "{'operate':'selectdraft'},{'select':[1001,1002]},{'click':'btnok'}";
    /**
     * Sets company 1, draft type 11, currency 1, the business date, a 2.40 rate and a 360-day
     * interest basis before drafts are picked.
     */
    private static final String DISCOUNT_HEAD = "{'set':'company','value':1},{'set':'drafttype','value':11},{'set':'currency','value':1},"
            + "{'set':'bizdate','value':'2024-06-03'},{'set':'rate','value':2.40},{'set':'interestday','value':360}";

    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * print is pasted between brackets as it stands, so callers pass names that are already quoted
     * and joined by commas.
     */
    private static String form(String formId, Object id, String actions, String print) {
        return "{'form':'" + formId + "'" + (id == null ? "" : ",'id':" + id) + ",'actions':[" + actions + "],'print':[" + print + "]}";
    }

    /**
     * BigDecimal.equals also compares scale, so rounding half-up to two places lets a stored 100
     * equal new BigDecimal("100.00").
     */
    private static BigDecimal amount(DynamicObject bill, String field) {
        return bill.getBigDecimal(field).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    // F4: batch issuance application

    @Test
    public void editingTheRowsRecomputesTheTotalsTheCreditAndTheSurety() {
        // Bill 401's rows become 100.00 and 250.00, a total of 350.00. A 20.00 rate gives 70
        // surety and 280 credit, which splits as 80 on row 0 and 200 on row 1; row 1's surety is
        // 50.
        String out = run(form("cdm_payablebill_ap_manual", 401, "{'set':'amount','value':250.00,'row':1},"
                + "{'set':'billingtype','value':'credit,guarantee'},{'set':'promisrate','value':20.00}", "'amounttotal','suretymoney','creditamount','entryentity'"));
        assertTrue(out, out.contains("model: amounttotal=350.00, suretymoney=70.0000, creditamount=280.000000, entryentity="));
        assertTrue(out, out.contains("amount=100.00, entry_amountofcredit=80.000000"));
        assertTrue(out, out.contains("amount=250.00, entry_amountofcredit=200.000000"));
        assertTrue(out, out.contains("entry_suretyamount=50.000000"));
    }

    @Test
    public void aCreditOccupationAboveTheRowsAmountIsPutBack() {
        // Setting 150.00 of credit on row 0, whose amount is 100.00, is refused, and the header
        // credit stays at 300.00.
        String out = run(form("cdm_payablebill_ap_manual", 401, "{'set':'entry_amountofcredit','value':150.00,'row':0}", "'creditamount'"));
        assertTrue(out, out.contains("tip: 占用授信额度必须小于等于开票金额！"));
        assertTrue(out, out.contains("model: creditamount=300.00"));
    }

    @Test
    public void addedAndDeletedRowsAreCounted() {
        // One new row on 401 makes three rows. Adding a row and deleting rows 0 and 2 leaves only
        // the original row 1, so its 200.00 becomes the total.
        String out = run(form("cdm_payablebill_ap_manual", 401, "{'operate':'newentry'}", "'count'"),
                form("cdm_payablebill_ap_manual", 401, "{'operate':'newentry'},{'selectrows':'entryentity','rows':[0,2]},{'operate':'deleteentry'}",
                        "'count','amounttotal'"));
        assertTrue(out, out.contains("row 2 added to entryentity"));
        assertTrue(out, out.contains("model: count=3\n"));
        assertTrue(out, out.contains("model: count=1, amounttotal=200.00"));
    }

    @Test
    public void submittingAsksAboutTheSuretyAndPushesOnlyAuditedApplications() {
        // Bill 402 pushes after the surety question. Bill 401, after the same question, fails the
        // rule that only audited, not yet submitted bills may push; of 402's rows, only row 0 is
        // marked payable.
        String out = run(form("cdm_payablebill_ap_manual", 402, "{'item':'submitdraft'},{'answer':'Yes'}", "'amounttotal'"),
                form("cdm_payablebill_ap_manual", 401, "{'set':'billingtype','value':'guarantee'},{'item':'submitdraft'},{'answer':'Yes'}", "'amounttotal'"));
        assertTrue(out, out.contains("asks (YesNo): 开票申请有未缴存的保证金"));
        assertTrue(out, out.contains("operation afterpush cdm_payablebill_ap_manual: success, done for ids [402]"));
        assertTrue(out, out.contains("error: 只有已审核的单据且未提交开票登记的记录才能提交开票登记。"));
        DynamicObject pushed = Store.load("cdm_payablebill_ap_manual", 402L);
        assertTrue(pushed.getDynamicObjectCollection("entryentity").get(0).getBoolean("payable"));
        assertFalse(pushed.getDynamicObjectCollection("entryentity").get(1).getBoolean("payable"));
        // the first row's payable bill is refused for want of a licence (as every payable bill save's first bill here)
        DynamicObject payable = Store.all("cdm_payablebill").get(0);
        // Joining four fields into one string checks them in a single assertion. getBigDecimal
        // prints at the stored scale, so 50.00 and 45.00 must keep two decimals.
        assertEquals("apply 4023 50.00 45.00", payable.getString("source") + " " + payable.getLong("sourcebillid") + " "
                + payable.getBigDecimal("amount") + " " + payable.getBigDecimal("creditamount"));
    }

    @Test
    public void invalidatingARowFreesItsCreditButAnIssuedRowStays() {
        // Row 2 of bill 403 is refused by the rule in the tip. Row 1 is invalidated, which drops
        // the total to 150.00 and the amounts on credit limit 61 and credit use 6101 to 100.00.
        String out = run(form("cdm_payablebill_ap_manual", 403, "{'selectrows':'entryentity','rows':[2]},{'operate':'invalidnetry'},"
                + "{'selectrows':'entryentity','rows':[1]},{'operate':'invalidnetry'}", "'amounttotal','creditamount'"));
        assertTrue(out, out.contains("tip: 只能对开票登记为否且作废为否的分录操作作废"));
        assertTrue(out, out.contains("success: 作废成功"));
        DynamicObject bill = Store.load("cdm_payablebill_ap_manual", 403L);
        assertTrue(bill.getDynamicObjectCollection("entryentity").get(1).getBoolean("invalid"));
        assertFalse(bill.getDynamicObjectCollection("entryentity").get(2).getBoolean("invalid"));
        assertEquals(new BigDecimal("150.00"), amount(bill, "amounttotal"));
        assertEquals(new BigDecimal("100.00"), amount(Store.load("cfm_creditlimit", 61L), "preuseamt"));
        assertEquals(new BigDecimal("100.00"), amount(Store.load("cfm_credituse", 6101L), "realamt"));
    }

    // F5: single issuance application

    @Test
    public void theDraftTypeTheDrawerAndTheReceiverFillTheApplication() {
        // Draft type 11, drawer account 81 and supplier 51 fill the bill type, expiry, drawer,
        // accepter and receiver bank fields, and the 300.00 amount becomes the credit amount.
        String out = run(form("cdm_payablebill_apply", 701, "{'set':'draftbilltype','value':11},{'set':'draweraccount','value':81},"
                + "{'set':'receiver','value':{'_entity':'bd_supplier','id':51}},{'set':'amount','value':300.00}",
                "'billtype','draftbillexpiredate','drawername','drawerbankname','drawerbankno','accepterfinorg','accepterbankno','receiveraccount',"
                        + "'receiverbankno','creditamount'"));
        assertTrue(out, out.contains("model: billtype=bos_billtype:1011, draftbillexpiredate=2024-12-03, drawername=华东贸易有限公司, "
                + "drawerbankname=招商银行上海分行, drawerbankno=308290003011, accepterfinorg=bd_finorginfo:71, accepterbankno=308290003011, "
                + "receiveraccount=6217000011, receiverbankno=105290000011, creditamount=300.00"));
    }

    @Test
    public void anExpiryBeyondTheDraftTypesLongestTermIsPutBack() {
        // An expiry of 2025-12-31 under draft type 11 is past that type's longest term, so the
        // field is reset to 2025-06-03.
        String out = run(form("cdm_payablebill_apply", 701, "{'set':'draftbilltype','value':11},{'set':'draftbillexpiredate','value':'2025-12-31'}",
                "'draftbillexpiredate'"));
        assertTrue(out, out.contains("error: 到期日不能晚于票据类型的最长期限"));
        assertTrue(out, out.contains("model: draftbillexpiredate=2025-06-03"));
    }

    @Test
    public void anApplicationNotEnteredByHandIsDeletedOnlyAfterAsking() {
        // Bill 701's source is apply, so deleting it asks first, and Yes removes it from the
        // store.
        String out = run(form("cdm_payablebill_apply", 701, "{'item':'bar_del'},{'answer':'Yes'}", "'billno'"));
        assertTrue(out, out.contains("asks (YesNo): 单据来源为apply，不是手工登记，确定要删除吗？"));
        assertNull(Store.load("cdm_payablebill_apply", 701L));
    }

    @Test
    public void anApplicationWithoutADraftTypeIsNotSaved() {
        // A new application saved without a draft type is refused and the save is cancelled.
        String out = run(form("cdm_payablebill_apply", null, "{'operate':'save'}", "'billno'"));
        assertTrue(out, out.contains("error: 请选择票据类型"));
        assertTrue(out, out.contains("operation save cancelled by the plug-ins"));
    }

    // F6: discount application

    @Test
    public void pickedDraftsFillTheRowsTheAdjustedDaysAndTheInterest() {
        // The amount-days are 1000 x 188 plus 500 x 196, which totals 286000. Multiplied by 0.024
        // and divided by 360 that gives 19.0667, shown as 19.07, and 1500.00 less 19.07 and the
        // 10.00 charge gives 1470.93.
        String out = run(form("cdm_discount_apply", null, DISCOUNT_HEAD + "," + PICK_DRAFTS + ",{'set':'bankcharge','value':10.00}",
                "'amount','draftcount','discountdays','roughlyinterest','discamt'"));
        assertTrue(out, out.contains("[list cdm_draftbillf7] lists 2 bills [1001, 1002]"));
        // 1000 x 188 days + 500 x 196 days at 2.40% / 360; the later expiry, a Saturday, adds 2 days
        assertTrue(out, out.contains("model: amount=1500.00, draftcount=2, discountdays=2, roughlyinterest=19.07, discamt=1470.93"));
    }

    @Test
    public void aQuoteGivesTheRateAndAClickOnAQuoteTakesItsTerms() {
        // New quote row 2 at 2.50 with 20.00 points gives rate 2.30, which is 2.50 less 0.20, and
        // the same 286000 amount-days at 2.30% over 360 give 18.27. Clicking quote row 1 then
        // copies its institution, day basis, days, rate and charge into the head.
        String out = run(form("cdm_discount_apply", 801, "{'operate':'newinquireentry'},{'set':'openprice','value':2.50,'row':2},"
                + "{'set':'preferentialpoints','value':20.00,'row':2}", "'rate','roughlyinterest'"),
                form("cdm_discount_apply", 801, "{'rowclick':'inquiryentrys','row':1}", "'recbody','interestday','discountdays','rate','bankcharge','discamt'"));
        assertTrue(out, out.contains("model: rate=2.30, roughlyinterest=18.27"));
        assertTrue(out, out.contains("model: recbody=bd_finorginfo:72, interestday=365, discountdays=3, rate=1.95, bankcharge=5.00, discamt=1479.64"));
    }

    @Test
    public void aDraftAmountOutsideTheDraftsRangeIsPutBack() {
        // Row 0's draft allows 0.01 to 1000.00, so 2000.00 is refused and the total stays at
        // 1500.00.
        String out = run(form("cdm_discount_apply", 801, "{'set':'billamt','value':2000.00,'row':0}", "'amount'"));
        assertTrue(out, out.contains("error: 该行子票包金额修改范围在 0.01 ~ 1000.00之间。"));
        assertTrue(out, out.contains("model: amount=1500.00"));
    }

    @Test
    public void noDraftsWithoutACompanyAndNoSaveWithoutAChosenQuote() {
        // Picking drafts with no company is refused. On bill 801, unchecking quote row 0 leaves no
        // chosen quote, so the save is cancelled.
        String out = run(form("cdm_discount_apply", null, "{'operate':'selectdraft'}", "'amount'"),
                form("cdm_discount_apply", 801, "{'set':'isselect','value':false,'row':0},{'operate':'save'}", "'amount'"));
        assertTrue(out, out.contains("tip: 请先选择资金组织。"));
        assertTrue(out, out.contains("tip: 请在询价信息中选择一家报价机构。"));
        assertTrue(out, out.contains("operation save cancelled by the plug-ins"));
    }

    // F7: pledge application

    @Test
    public void pickedDraftsFillThePledgeAndSavingLocksTheirAmounts() {
        // Cutting row 1 from 500.00 to 300.00 makes the total 1300.00. Saving then locks 1000.00
        // on draft 1001 and leaves 200.00 available on 1002, which is 500.00 less the 300.00
        // pledged.
        String out = run(form("cdm_pledge_apply", null, "{'set':'company','value':1},{'set':'drafttype','value':11},{'set':'currency','value':1},"
                + PICK_DRAFTS + ",{'set':'billamt','value':300.00,'row':1},{'operate':'save'}", "'amount','draftcount'"));
        assertTrue(out, out.contains("model: amount=1300.00, draftcount=2"));
        assertTrue(out, out.contains("operation save cdm_pledge_apply: success"));
        assertEquals(new BigDecimal("1000.00"), amount(Store.load("cdm_receivablebill", 1001L), "lockedamount"));
        assertEquals(new BigDecimal("200.00"), amount(Store.load("cdm_receivablebill", 1002L), "availableamount"));
    }

    @Test
    public void thePledgeeFillsItsAccountAndBankAndTheButtonListsItsAccounts() {
        // Choosing org 2 as pledgee fills its account, bank and bank number and hides the two text
        // fields, and the account button lists its one account, 82.
        String out = run(form("cdm_pledge_apply", null, "{'set':'company','value':1},{'set':'drafttype','value':11},{'set':'pledgeetype','value':'bos_org'},"
                + "{'set':'pledgeebase','value':{'_entity':'bos_org','id':2}},{'click':'pledgeeaccount'}",
                "'pledgeetypebase','pledgeeaccount','pledgeeopenbank','pledgeeopenbanknumber'"));
        assertTrue(out, out.contains("[list bd_accountbanks] lists 1 bills [82]"));
        assertTrue(out, out.contains("model: pledgeetypebase=bos_org, pledgeeaccount=6222020002, pledgeeopenbank=bd_bebank:91, pledgeeopenbanknumber=102305000011"));
        assertTrue(out, out.contains("hidden: [pledgeeaccounttext, pledgeetext]"));
    }

    @Test
    public void aPledgedAmountOfNothingIsPutBack() {
        // Zero on row 1 lies outside 0.01 to 500.00, so it is refused and the total stays at
        // 1500.00.
        String out = run(form("cdm_pledge_apply", null, "{'set':'company','value':1},{'set':'drafttype','value':11},{'set':'currency','value':1},"
                + PICK_DRAFTS + ",{'set':'billamt','value':0.00,'row':1}", "'amount'"));
        assertTrue(out, out.contains("error: 该行子票包金额修改范围在 0.01 ~ 500.00之间。"));
        assertTrue(out, out.contains("model: amount=1500.00"));
    }
}
