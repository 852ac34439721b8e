/*
 * Scripts the cheque purchase form and list on the basics-forms data, along with invalidation from
 * the cheque query list, the cheque F7 and the draft F7, and checks the printed traces and the
 * store. Each test joins its steps into one JSON array for a single launch. PURCHASE is a complete
 * purchase run whose code rule and start number come from String.format, and some tests edit it by
 * string replacement. INVALIDATE selects cheque 11 and clicks the invalidation item before any
 * actions the test splices in. The cheques helper reads back the stored cheques of one batch.
 */
package kd.tmc.cdm.formplugin.cheque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** A2, A3, A5, A6: the cheque purchase form and list, cheque invalidation, the cheque F7 and the draft F7. */
public class ChequeFormsTest {
    private static final String DATA = "basics-forms.json";
    /**
     * The two %s slots take the code rule and then the start number. Account 501 is picked through
     * its F7, and the amount field is the number of cheques the batch gets, as the three-cheque
     * assertions show.
     */
    private static final String PURCHASE = "{'form':'cdm_cheque_purch','actions':[{'set':'org','value':100},{'set':'purchase','value':1},"
            + "{'f7':'accountbank','pick':501},{'set':'amount','value':3},{'set':'replacechar','value':'X'},{'set':'coderule','value':'%s'},"
            + "{'set':'startno','value':'%s'},{'operate':'save'}]}";
    /**
     * The single %s is spliced in after the bar_invalid click, so the text passed must begin with
     * a comma to keep the array valid JSON.
     */
    private static final String INVALIDATE = "{'list':'cdm_cheque_query','actions':[{'select':[11]},{'item':'bar_invalid'}%s]}";

    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * Filters the whole purchase store by batch number and keeps store order. Records without a
     * batch number never match, and batch must not be null because equals is called on it.
     */
    private static List<DynamicObject> cheques(String batch) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject cheque : Store.all("cdm_cheque_purch")) {
            if (batch.equals(cheque.getString("batchno"))) {
                list.add(cheque);
            }
        }
        return list;
    }

    // A2: cheque purchase

    @Test
    public void savingAPurchaseCreatesTheBatchsBlankCheques() {
        // Rule ZP-XXXX with start number 11 fills the four wildcards with 0011, so the three
        // cheques are ZP-0011, ZP-0012 and ZP-0013, which the loop below builds as ZP-001 plus 1
        // to 3.
        String out = run(String.format(PURCHASE, "ZP-XXXX", "11"));
        assertTrue(out, out.contains("operation save cdm_cheque_purch: success"));
        assertTrue(out, out.contains("[form cdm_cheque_purch] closed"));
        // The record at store index 5 supplies the batch number. The loop then expects exactly
        // three cheques in that batch, each at status 0 with bank 21 and currency 1.
        List<DynamicObject> batch = cheques(Store.all("cdm_cheque_purch").get(5).getString("batchno"));
        assertEquals(3, batch.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("ZP-001" + (i + 1), batch.get(i).getString("billno"));
            assertEquals("0", batch.get(i).getString("chequestatus"));
            assertEquals(21L, batch.get(i).getDynamicObject("bank").getPkValue());
            assertEquals(1L, batch.get(i).getDynamicObject("currency").getPkValue());
        }
    }

    @Test
    public void theListShowsEachBatchOnceWithItsUsedCount() {
        // Two batches give two rows, one per batch, each shown by one of its cheques (11 for B-1,
        // 14 for B-2). B-1 shows 2 in currencylist and B-2 shows it empty.
        String out = run("{'list':'cdm_cheque_purch'}");
        assertTrue(out, out.contains("lists 2 bills [14, 11]"));
        assertTrue(out, out.contains("row 2: id=11, batchno=B-1, billno=ZP-0001, coderule=ZP-XXXX, amount=3, currencylist=2"));
        assertTrue(out, out.contains("row 1: id=14, batchno=B-2, billno=ZQ-01, coderule=ZQ-XX, amount=2, currencylist=\n"));
    }

    @Test
    public void theF7sOfferTheOrgsUsersOpenRealAccountsAndChequeTypes() {
        // Reuses PURCHASE but replaces the save with the bill type F7 and turns the org and
        // purchaser sets into F7 picks. Each lookup's list and the filled fields are printed, and
        // nothing is saved.
        String out = run(String.format(PURCHASE, "ZP-XXXX", "11").replace("{'operate':'save'}", "{'f7':'billtype'}")
                .replace("{'set':'purchase','value':1}", "{'f7':'purchase','pick':1}").replace("{'set':'org','value':100}", "{'f7':'org','pick':100}"));
        assertTrue(out, out.contains("F7 org shows the F7 list of bos_org, parameters {range=[100, 200]}"));
        assertTrue(out, out.contains("[list bos_user] lists 1 bills [1]"));
        assertTrue(out, out.contains("[list bd_accountbanks] lists 2 bills [501, 504]"));
        assertTrue(out, out.contains("purchase=bos_user:1"));
        assertTrue(out, out.contains("[list cdm_billtype] lists 1 bills [1]"));
        assertTrue(out, out.contains("bank=bd_finorginfo:21"));
        assertTrue(out, out.contains("items of currencylist: [1:Renminbi, 2:US dollar]"));
    }

    @Test
    public void aCodeRuleWithoutTheWildcardOrWithTakenNumbersIsNotSaved() {
        // The first run uses a rule with no X wildcard and is refused. The second run uses start
        // number 1 on ZP-XXXX, which would give ZP-0001 to ZP-0003; those numbers are already held
        // at that bank, so the save is cancelled and no record is added.
        String out = run(String.format(PURCHASE, "ZP-0100", "1"), String.format(PURCHASE, "ZP-XXXX", "1"));
        assertTrue(out, out.contains("error: 【编码规则】必须包含所选的【通配符】。"));
        assertTrue(out, out.contains("error: 已存在开户行“ICBC Shenzhen”票据编号“ZP-0001,ZP-0002,ZP-0003”的支票信息。"));
        assertTrue(out, out.contains("operation save cancelled by the plug-ins"));
        assertFalse(out, out.contains("+ cdm_cheque_purch"));
    }

    @Test
    public void aBatchWithUsedChequesOpensWithItsPurchaseAndNumberingLocked() {
        // Opening bill 11 prints a line with eleven disabled fields, while opening bill 14 prints
        // no disabled line at all.
        String out = run("{'list':'cdm_cheque_purch','actions':[{'open':11}]}");
        assertTrue(out, out.contains("shows bill form cdm_cheque_purch on bill 11 to edit, Modal"));
        assertTrue(out, out.contains("disabled: [accountbank, amount, bank, billtype, coderule, currencylist, org, purchase, purchdate, replacechar, startno]"));
        String fresh = run("{'list':'cdm_cheque_purch','actions':[{'open':14}]}");
        assertFalse(fresh, fresh.contains("disabled:"));
    }

    @Test
    public void savingAnEditedBlankBatchRenumbersItKeepingItsFirstCheque() {
        // Changing B-2's start number to 05 renumbers its two cheques to ZQ-05 and ZQ-06 while
        // they keep record ids 14 and 15.
        String out = run("{'list':'cdm_cheque_purch','actions':[{'open':14},{'set':'startno','value':'05'},{'operate':'save'}]}");
        assertTrue(out, out.contains("operation save cdm_cheque_purch: success, done for ids [14]"));
        assertBatchKeepsItsCheques("ZQ-05", "ZQ-06");
    }

    @Test
    public void aSavedBlankBatchMayGrowOverItsOwnNumbers() {
        // Raising B-2's count to 3 keeps ZQ-01 and ZQ-02 on records 14 and 15 and adds ZQ-03. The
        // duplicate-number error from the code-rule test must not appear, even though the batch
        // already holds those numbers.
        String out = run("{'list':'cdm_cheque_purch','actions':[{'open':14},{'set':'amount','value':3},{'operate':'save'}]}");
        assertFalse(out, out.contains("已存在"));
        assertBatchKeepsItsCheques("ZQ-01", "ZQ-02", "ZQ-03");
    }

    /** Batch B-2 holds these numbers in order, on its own cheques 14 and 15 first. */
    private static void assertBatchKeepsItsCheques(String... billnos) {
        // Compares billno in store order, so it relies on the batch's records keeping that order.
        // It needs at least two records, because it reads the ids of the first two; both callers
        // expect two or three.
        List<DynamicObject> batch = cheques("B-2");
        assertEquals(billnos.length, batch.size());
        for (int i = 0; i < billnos.length; i++) {
            assertEquals(billnos[i], batch.get(i).getString("billno"));
        }
        assertEquals(14L, batch.get(0).getPkValue());
        assertEquals(15L, batch.get(1).getPkValue());
    }

    // A3: cheque invalidation

    @Test
    public void aBlankChequeIsInvalidatedWithItsReason() {
        // Cheque 11 reaches the dialog as its invalidmark parameter. Entering the reason and
        // clicking save writes the status, the reason and the user back onto the cheque record.
        String out = run(String.format(INVALIDATE, ",{'set':'invalidmark','value':'Misprinted'},{'click':'save'}"));
        assertTrue(out, out.contains("shows form cdm_cheque_markinvalid, parameters {invalidmark=11}, Modal"));
        assertTrue(out, out.contains("success: 作废成功。"));
        DynamicObject cheque = Store.load("cdm_cheque_purch", 11L);
        assertEquals("3", cheque.getString("chequestatus"));
        assertEquals("Misprinted", cheque.getString("invalidmark"));
        assertEquals("1", cheque.getString("invaliduser"));
    }

    @Test
    public void onlyOneBlankChequeAtATimeAndOnlyWithAReason() {
        // Three refusals across two runs. The first run selects cheque 12 alone, then 11 and 14
        // together. The second saves cheque 11 with no reason, which leaves the dialog open and
        // the cheque at status 0.
        String out = run("{'list':'cdm_cheque_query','actions':[{'select':[12]},{'item':'bar_invalid'},{'select':[11,14]},{'item':'bar_invalid'}]}",
                String.format(INVALIDATE, ",{'click':'save'}"));
        assertTrue(out, out.contains("tip: 只能对空白状态票据进行作废。"));
        assertTrue(out, out.contains("tip: 请选择单张票据进行作废。"));
        assertTrue(out, out.contains("tip: 保存失败，作废原因必须填写。"));
        assertTrue(out, out.contains("[form cdm_cheque_markinvalid] open"));
        assertEquals("0", Store.load("cdm_cheque_purch", 11L).getString("chequestatus"));
    }

    @Test
    public void searchingByABankWithoutCategoryFiltersByTheBank() {
        // Runs the list twice, with bank category search values 22 and 31. The indented row lines
        // expect ids 15 and 13 at rows 2 and 3, and neither run may put cheque 14 at row 3.
        String out = run("{'list':'cdm_cheque_query','actions':[{'search':{'bank.bank_cate.name':['22']}}]}",
                "{'list':'cdm_cheque_query','actions':[{'search':{'bank.bank_cate.name':['31']}}]}");
        assertTrue(out, out.contains("filter org.name: items [100:Head office, 200:Branch], default [100]"));
        assertTrue(out, out.contains("      row 2: id=15, billno=ZQ-02"));
        assertTrue(out, out.contains("      row 3: id=13, billno=ZP-0003"));
        assertFalse(out, out.contains("row 3: id=14"));
    }

    // A5: cheque F7

    @Test
    public void theChequeF7ReturnsBlankChequesOnly() {
        // Confirming 14 together with 12 is refused for ZP-0002 and the F7 stays open; confirming
        // 14 alone closes it and returns that row.
        String out = run("{'list':'cdm_cheque_f7','actions':[{'select':[14,12]},{'click':'btnok'},{'select':[14]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("tip: ZP-0002: 已填写 \n"));
        assertTrue(out, out.contains("stays open: closing cancelled by the plug-ins"));
        assertTrue(out, out.contains("[list cdm_cheque_f7] closed, returns rows [14]"));
    }

    // A6: draft F7 of pay and receive bills

    @Test
    public void thePayingSideF7OffersIssuedDraftsNotPaidElsewhere() {
        // Opened from payment bill 902, draft 401 is already tied to settlement P-001, so the pair
        // is refused and only 402 comes back. The pay source hides the all and received tabs, and
        // the summary shows 300.00 on the paying side.
        String out = run("{'list':'cdm_draftbillf7','params':{'source':'pay','paymentbillid':902},'actions':[{'select':[401,402]},{'click':'btnok'},"
                + "{'select':[402]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("lists 2 bills [401, 402]"));
        assertTrue(out, out.contains("hidden: [tabap_all, tabap_receivebill]"));
        assertTrue(out, out.contains("tip: 应付票据已关联付款单不允许再次关联,请重新选择,结算号为:[P-001]"));
        assertTrue(out, out.contains("closed, returns rows [402]"));
        assertTrue(out, out.contains("model: {radiogroup=paybill, currency=bd_currency:1, receiveamount=0, payamount=300.00, totalamount=300.00}"));
    }

    @Test
    public void aDraftOfTheBillBeingEditedMayBePickedAgain() {
        // From payment bill 901, draft 401 is accepted, so its link to the bill being edited does
        // not block it.
        String out = run("{'list':'cdm_draftbillf7','params':{'source':'pay','paymentbillid':901},'actions':[{'select':[401]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("closed, returns rows [401]"));
    }

    @Test
    public void theTabsSwitchBetweenReceivedAndAllDraftsAndSumThePicked() {
        // With no source parameter, switching to the all tab and picking 301 and 402 sums 1000.00
        // received and 300.00 paid into 1300.00; draft 403 must never be listed.
        String out = run("{'list':'cdm_draftbillf7','actions':[{'tab':'tabap','select':'tabap_all'},{'select':[301,402]}]}");
        assertTrue(out, out.contains("lists 2 bills [301, 302]"));
        assertTrue(out, out.contains("model: {radiogroup=all, currency=bd_currency:1, receiveamount=1000.00, payamount=300.00, totalamount=1300.00}"));
        assertTrue(out, out.contains("row 4: id=402"));
        assertFalse(out, out.contains("id=403"));
    }
}
