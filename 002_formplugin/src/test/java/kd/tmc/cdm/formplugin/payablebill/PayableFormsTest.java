/*
 * Drives the payable bill form, its list and its dialogs through JSON scenarios run by
 * FormScenarios over the data in payable-forms.json, then checks the text log that comes back and
 * the records left in Store. Each test builds scenario strings with form and list, passes them
 * together to run, asserts on messages, models and hidden or disabled fields in the output, and
 * reads persisted values back with bill. Scenarios passed in one run call execute in order, so a
 * later scenario sees the records an earlier one changed. The tests are grouped into F1 edit and
 * list behaviour, F2 confirm issuance and F3 linking pre-issued e-drafts.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** F1-F3: the payable bill form and list, confirm issuance, the dialog linking pre-issued e-drafts. */
public class PayableFormsTest {
    private static final String DATA = "payable-forms.json";
    /**
     * Template for a new bill; %s takes the draft bill type id (53 and 51 below), while drawer
     * company 100, drawer account 41 and issue date 2024-06-03 are shared by every test that uses
     * it.
     */
    private static final String NEW_BILL = "{'set':'drawercompany','value':100},{'set':'draftbilltype','value':%s},{'set':'draweraccount','value':41},"
            + "{'set':'issuedate','value':'2024-06-03'}";

    /**
     * Joins the steps into one JSON array, so one call can chain a form scenario and a list
     * scenario over the same loaded data.
     */
    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * A null id opens a new bill, otherwise the stored bill with that id; the print fields are the
     * ones that appear on the "model:" line of the output.
     */
    private static String form(Object id, String actions, String print) {
        return "{'form':'cdm_payablebill'" + (id == null ? "" : ",'id':" + id) + ",'actions':[" + actions + "],'print':[" + print + "]}";
    }

    private static String list(String actions) {
        return "{'list':'cdm_payablebill','actions':[" + actions + "],'print':['billno','billstatus']}";
    }

    /**
     * Reads the record as stored after run returns, so these checks see only what the operations
     * persisted, not unsaved model values.
     */
    private static DynamicObject bill(long id) {
        return Store.load("cdm_payablebill", id);
    }

    // F1: payable bill edit and list

    @Test
    public void aNewPromissoryNoteTakesItsDrawerBankFirstBlankNoteAndReceiverAccount() {
        // Type 53 with a supplier receiver, then save; the expected model values come from the
        // drawer account, the draft type and the supplier.
        String out = run(form(null, String.format(NEW_BILL, 53) + ",{'set':'amount','value':2000.00},{'set':'payeetype','value':'bd_supplier'},"
                + "{'set':'receiver','value':{'_entity':'bd_supplier','id':301}},{'item':'bar_save'}",
                "'currency','drawerbankname','drawerbankno','basedraftbillno','draftbillno','draftbillexpiredate','supperbillamount','receiveraccount','receiverbank','receiverbankno'"));
        // The expiry 2024-08-03 is two months after the issue date 2024-06-03, and
        // supperbillamount stays 0 because no split is set.
        assertTrue(out, out.contains("model: currency=bd_currency:1, drawerbankname=CCB Beijing branch, drawerbankno=105100000017, basedraftbillno=cdm_cheque_purch:62, "
                + "draftbillno=PN-0001, draftbillexpiredate=2024-08-03, supperbillamount=0, receiveraccount=6222020200301, receiverbank=bd_bebank:22, receiverbankno=102290000022"));
        assertTrue(out, out.contains("hidden: [acceptdate, acpfer, acpflg, baleac, baltyp, issplit]"));
        // The save is refused by the licence check, so the next assertion expects no "+
        // cdm_payablebill" entry for a new record.
        assertTrue(out, out.contains("error: 没有票据管理的许可，无法进行操作。"));
        assertFalse(out, out.contains("+ cdm_payablebill"));
    }

    @Test
    public void theReceiverPickerListsTheEntityOfThePayeeTypeFilteredByThePlugIn() {
        // The first F7 comes before a payee type is set and is refused; after payeetype bos_org
        // the picker opens on bos_org with the plug-in's filter and parameters.
        String out = run(form(null, "{'f7':'receiver'},{'set':'payeetype','value':'bos_org'},{'f7':'receiver','pick':200}", "'receiver'"));
        assertTrue(out, out.contains("F7 receiver: the field names no entity to list"));
        assertTrue(out, out.contains("F7 receiver shows the F7 list of bos_org filtered by [(fisbankroll = 1)], parameters {orgFuncId=08}"));
        assertTrue(out, out.contains("[list bos_org] lists 1 bills [200]"));
        assertTrue(out, out.contains("model: receiver=bos_org:200"));
    }

    @Test
    public void backgroundInformationIsRecordedOnTheSelectedAuditedBills() {
        // Both selected bills are changed by one confirmation of the modal background-info form.
        String out = run(list("{'select':[1001,1005]},{'item':'providebginfo'},{'set':'backgroundinfodate','value':'2024-06-05'},"
                + "{'set':'backgroundinfotransferee','value':'Supplier X'},{'set':'backgroundinfocontent','value':'Contract HT-7'},{'click':'btnok'}"));
        assertTrue(out, out.contains("shows form cdm_providebackgroundinfo, Modal"));
        for (long id : new long[]{1001L, 1005L}) {
            assertEquals("1", bill(id).getString("backgroundinfo"));
            assertEquals("Supplier X", bill(id).getString("backgroundinfotransferee"));
            assertEquals("Contract HT-7", bill(id).getString("backgroundinfocontent"));
        }
        // Bill 1006 was not selected, so its flag stays "0"; this shows that only the selected
        // rows were written.
        assertEquals("0", bill(1006L).getString("backgroundinfo"));
    }

    @Test
    public void aSplitDraftCountsItsSubBillsAndSharesTheAmountBetweenCreditAndSurety() {
        // A split draft of type 51: 1000.00 at a standard amount of 0.01 with end flag 50000, a
        // 20% promise rate, and a credit amount of 1200.00 that is later replaced from the closed
        // credit-limit F7.
        String out = run(form(null, String.format(NEW_BILL, 51) + ",{'set':'standardbillamount','value':0.01},{'set':'issplit','value':true},"
                + "{'set':'amount','value':1000.00},{'set':'subbillendflag','value':50000},{'set':'paybilltype','value':'credit,guarantee'},"
                + "{'set':'promisrate','value':20},{'set':'creditamount','value':1200.00},{'f7':'creditlimit'},"
                + "{'close':true,'data':'{\"creditLimitId\":71,\"realBizAmt\":400.00,\"targetCurrencyId\":1,\"exchangeAmt\":400.00}'}",
                "'draftbillexpiredate','accepterbankno','creditlimitorg','amount','subbillrange','subbillquantity','creditamount','suretymoney','creditlimit','amountofcredit'"));
        // 1200.00 exceeds the face amount, so the plug-in refuses it with a tip.
        assertTrue(out, out.contains("tip: 实际占用授信金额必须小于等于票面金额。"));
        // The credit-limit F7 receives the recomputed face amount of 500.00 as bizAmt.
        assertTrue(out, out.contains("\"bizAmt\":500.00,\"creditFinType\":\"bd_finorginfo\",\"creditTypeId\":81"));
        assertTrue(out, out.contains("\"finOrgId\":31"));
        // 50000 sub-bills × 0.01 give amount 500.00 and range 1-50000; the F7 result sets
        // creditamount 400.00, suretymoney 100.00 is 20% of 500.00, and 400.00 + 100.00 = 500.00;
        // expiry 2024-12-03 is six months after issue.
        assertTrue(out, out.contains("model: draftbillexpiredate=2024-12-03, accepterbankno=105100000017, creditlimitorg=bd_finorginfo:31, amount=500.00, "
                + "subbillrange=1-50000, subbillquantity=50000, creditamount=400.00, suretymoney=100.00, creditlimit=cfm_creditlimit:71, amountofcredit=400.00"));
    }

    @Test
    public void theCreditLimitF7OpensOnlyWithAmountExpiryAndAccount() {
        String out = run(form(null, "{'set':'drawercompany','value':100},{'set':'draftbilltype','value':52},{'set':'paybilltype','value':'credit'},{'f7':'creditlimit'}",
                "'creditlimit'"));
        // With amount, expiry date and drawer account all missing, one error names all three, and
        // the F7 does not open.
        assertTrue(out, out.contains("error: 请填写实际占用授信金额。请填写到期日。请填写出票人账号。"));
        assertTrue(out, out.contains("F7 creditlimit cancelled by the plug-ins"));
    }

    @Test
    public void theAcceptorsAccountIsPickedFromTheDrawersOpenAccountsAtTheAcceptorsKindOfBank() {
        String out = run(form(1005, "{'click':'baleac'},{'select':[41]},{'click':'btnok'}", "'baleac'"));
        // The account list is limited to company 100, to accounts that are not closed, and to
        // banks of finorgtype 1.
        assertTrue(out, out.contains("shows the F7 list of bd_accountbanks filtered by [(company = 100) OR (useorgs.useorg = 100) AND (company = 100) "
                + "AND (acctstatus != closed) AND (bank.finorgtype = 1)], Modal"));
        assertTrue(out, out.contains("model: baleac=6217000010001"));
    }

    @Test
    public void unauditingABillWithAVoucherAsksFirst() {
        // Bill 1004 already has a voucher, so unauditing asks first; answering No must leave it
        // audited (C).
        String out = run(list("{'select':[1004]},{'item':'tblunaudit'},{'answer':'No'}"));
        assertTrue(out, out.contains("单据已经生成凭证 ,是否继续反审核？"));
        assertEquals("C", bill(1004L).getString("billstatus"));
        // The second run answers Yes both from the list for 1004 and from the form for 1002, so
        // both return to A.
        run(list("{'select':[1004]},{'item':'tblunaudit'},{'answer':'Yes'}"), form(1002, "{'item':'bar_unaudit'},{'answer':'Yes'}", "'billstatus'"));
        assertEquals("A", bill(1004L).getString("billstatus"));
        assertEquals("A", bill(1002L).getString("billstatus"));
    }

    @Test
    public void onlyOneSavedBillIsInvalidatedAndACashierBillAfterAConfirmation() {
        // The form invalidates cashier bill 1003 after a Yes/No confirmation; the list then tries
        // two bills, 1003 again, and 1008.
        String out = run(form(1003, "{'item':'bar_invalid'},{'answer':'Yes'}", "'billstatus','casamount'"),
                list("{'select':[1001,1003]},{'item':'invalid'},{'select':[1003]},{'item':'invalid'},{'select':[1008]},{'item':'invalid'}"));
        assertTrue(out, out.contains("asks (YesNo): 票据由出纳付款单生成，作废后付款单需重新处理，是否继续作废？"));
        // Invalidated bills take status E, and the form hides its editing toolbar items.
        assertTrue(out, out.contains("model: billstatus=E, casamount=800.0"));
        assertTrue(out, out.contains("hidden: [acpfer, acpflg, baleac, baltyp, bar_del, bar_invalid, bar_print, bar_refresh, bar_save, bar_submit]"));
        // Selecting two bills is rejected before any status check.
        assertTrue(out, out.contains("tip: 只能选择一张票据进行作废。"));
        // 1003 is already E after the form scenario, so it no longer passes the saved-status
        // check.
        assertTrue(out, out.contains("error: 只有暂存状态的票据才能作废。"));
        assertEquals("E", bill(1008L).getString("billstatus"));
        // 1001 stays C; it was only part of the rejected two-bill selection.
        assertEquals("C", bill(1001L).getString("billstatus"));
    }

    @Test
    public void theListChecksRefundUnguaranteeAndEditingOneDraft() {
        // Refund and unguarantee run on 1005, then draft-info edit runs on two rows and then on
        // one.
        String out = run(list("{'select':[1005]},{'item':'tblrefund'},{'item':'tblunguarantee'},{'select':[1001,1005]},{'item':'tbldraftinfoedit'},"
                + "{'select':[1005]},{'item':'tbldraftinfoedit'}"));
        assertTrue(out, out.contains("error: 票据没有对应的付款单，不能退票。"));
        assertTrue(out, out.contains("tip: 票据[]未保贴，不能解除保贴登记。"));
        assertTrue(out, out.contains("tip: 只能选择一条数据进行操作。"));
        // Only the single-row selection opens 1005 for editing, with modifydata=true, and the
        // credit-limit fields stay locked.
        assertTrue(out, out.contains("shows bill form cdm_payablebill on bill 1005 to add, parameters {modifydata=true}"));
        assertTrue(out, out.contains("[form cdm_payablebill] bill shown as EDIT"));
        assertTrue(out, out.contains("disabled: [creditlimitcompany, creditlimitorg]"));
    }

    // F2: confirm issuance

    @Test
    public void anEDraftIsConfirmedWithTheNumberAndDatesOfTheDialog() {
        // Bill 1001 is an e-draft, so confirming asks first and then opens a dialog where the
        // number is entered.
        String out = run(form(1001, "{'item':'bar_drawbill'},{'answer':'Yes'},{'set':'draftbillno','value':'530510000099'},{'click':'btnok'}", "'draftbillno'"));
        assertTrue(out, out.contains("asks (YesNo): 电票可以在线出票，是否继续？"));
        // The dialog starts with the bill's expiry and issue dates, an empty draft number and no
        // acceptance date.
        assertTrue(out, out.contains("shows form cdm_confirmdrawbill, parameters {expireDate=2024-11-10 00:00:00, draftBillNo=, issueDate=2024-05-10 00:00:00, acceptdate=null}"));
        assertTrue(out, out.contains("success: 确认出票成功。"));
        // After OK the dialog number becomes both draftbillno and billidentitycode, and acceptdate
        // takes the issue date.
        DynamicObject bill = bill(1001L);
        assertEquals("530510000099", bill.getString("draftbillno"));
        assertEquals("success", bill.getString("draftbilltranstatus"));
        assertEquals("530510000099", bill.getString("billidentitycode"));
        assertEquals(bill.getDate("issuedate"), bill.getDate("acceptdate"));
    }

    @Test
    public void paperDraftsWithTheirNumbersAreConfirmedAtOnce() {
        // Paper drafts 1004 (from the form) and 1002 (from the list) already carry numbers, so
        // they are confirmed without any prompt.
        String out = run(form(1004, "{'item':'bar_drawbill'}", "'draftbillno'"), list("{'select':[1002]},{'item':'bar_drawbill'}"));
        assertFalse(out, out.contains("asks"));
        assertEquals("success", bill(1004L).getString("draftbilltranstatus"));
        assertEquals("success", bill(1002L).getString("draftbilltranstatus"));
        // 1006 was not part of either scenario and keeps an empty transaction status.
        assertEquals("", bill(1006L).getString("draftbilltranstatus"));
    }

    @Test
    public void confirmingNeedsAuditedBillsOfOneParameterAndNumbersForSeveral() {
        // Three selections, each rejected for a different reason: 1003 is not audited, then 1002
        // with 1007, then 1002 with 1005.
        String out = run(list("{'select':[1003]},{'item':'bar_drawbill'},{'select':[1002,1007]},{'item':'bar_drawbill'},{'select':[1002,1005]},{'item':'bar_drawbill'}"));
        assertTrue(out, out.contains("tip: 状态为已审核才能确认出票。"));
        assertTrue(out, out.contains("tip: 不支持选择多条数据确认出票。"));
        // 1005 has no draft number yet, so the batch of 1002 and 1005 is refused.
        assertTrue(out, out.contains("tip: 批量确认出票仅支持操作已填写票据号码的单据"));
        // No record changes, so the output must carry no "~ cdm_payablebill" entry.
        assertFalse(out, out.contains("~ cdm_payablebill"));
    }

    @Test
    public void theDialogRefusesADrawDateAfterExpiry() {
        // The first draw date, 2024-12-01, is after the bill's expiry and is refused; the second,
        // 2024-05-20, is accepted on a second OK.
        String out = run(list("{'select':[1005]},{'item':'bar_drawbill'},{'answer':'Yes'},{'set':'draftbillno','value':'530510000055'},"
                + "{'set':'drawdate','value':'2024-12-01'},{'click':'btnok'},{'set':'drawdate','value':'2024-05-20'},{'click':'btnok'}"));
        assertTrue(out, out.contains("tip: 出票日期不能晚于票据到期日。"));
        DynamicObject bill = bill(1005L);
        assertEquals("530510000055", bill.getString("draftbillno"));
        // The accepted draw date is stored as the bill's issuedate.
        assertEquals("2024-05-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("issuedate")));
        assertEquals("success", bill.getString("draftbilltranstatus"));
    }

    // F3: link pre-issued e-drafts

    @Test
    public void aPayableBillIsLinkedToTheMatchingPreIssuedEDraft() {
        // Bill 1006 is matched to pre-issued e-draft 7001 in the cdm_relatedprebill dialog.
        String out = run(list("{'select':[1006]},{'item':'relatedprebill'},{'item':'comfirmrelated'}"));
        assertTrue(out, out.contains("shows form cdm_relatedprebill, parameters {srcbilltype=cdm_payablebill, id=[1006]}"));
        assertTrue(out, out.contains("bill list billlistap_electronic_pay shows 1 bills of cdm_electronic_pay_deal [7001]"));
        assertTrue(out, out.contains("success: 确认关联成功！"));
        DynamicObject bill = bill(1006L);
        // The link is written on both sides: the bill keeps 7001 and takes its draft number, and
        // 7001 keeps 1006 as its sourceid.
        assertEquals(7001L, bill.getLong("relatedelcbillid"));
        assertTrue(bill.getBoolean("isrelatedprebill"));
        assertEquals("530510000007", bill.getString("draftbillno"));
        assertEquals(1006L, Store.load("cdm_electronic_pay_deal", 7001L).getLong("sourceid"));
    }

    @Test
    public void theDialogShowsTheBillsOfBothSidesWithTheirTotals() {
        String out = run(form(1006, "{'item':'relatedprebill'}", "'billno'"));
        // Both sides show one bill of 1000.0, so the totals match and the create button
        // reletedcreate is hidden.
        assertTrue(out, out.contains("accountbank=6217000010001, currencyid=bd_currency:1, draftbilltype=cdm_billtype:51, org=Org A, currency=人民币, acceptno=, "
                + "contractno=HT-7, receiverallname=Supplier X, drawerorg=Org A, srcbilltype=cdm_payablebill, srcbillid=1006, paybillmoney=1000.0, prebillmoney=1000.0, "
                + "paybillnumber=1, prebillnumber=1}"));
        assertTrue(out, out.contains("hidden: [reletedcreate]"));
    }

    @Test
    public void aPreIssuedEDraftWithoutPayableBillMakesOne() {
        // Opened from e-draft 7002, the dialog is checked with confirm and then with create.
        String out = run("{'form':'cdm_relatedprebill','params':{'srcbilltype':'cdm_electronic_pay_deal','id':[7002]},'actions':[{'item':'comfirmrelated'},{'item':'reletedcreate'}]}");
        // 7002 has no payable bill of equal amount, so confirm is refused and only create
        // succeeds.
        assertTrue(out, out.contains("tip: 预出票金额与应付票据金额不符，不能确认关联，请补录应付票据或重新获取预出票数据!"));
        assertTrue(out, out.contains("success: 关联生成成功！"));
        // Finds the created bill by its link to 7002, since its id is assigned during the run.
        DynamicObject made = null;
        for (DynamicObject bill : Store.all("cdm_payablebill")) {
            if (bill.getLong("relatedelcbillid") == 7002L) {
                made = bill;
            }
        }
        // setScale(2) is applied because BigDecimal.equals also compares scale.
        assertEquals(new BigDecimal("300.00"), made.getBigDecimal("amount").setScale(2));
        assertEquals("Org B", made.getString("receivername"));
        assertEquals("530510000008", made.getString("draftbillno"));
        assertEquals("C", made.getString("billstatus"));
        assertEquals(made.getPkValue(), Store.load("cdm_electronic_pay_deal", 7002L).getLong("sourceid"));
    }

    @Test
    public void onlyAnAuditedUnlinkedBillIsLinkedAndALinkIsUndone() {
        // The first list scenario runs the dialog with no selection and then links 1006; the
        // second tries to link the now-linked 1006 again and then cancels the link.
        String out = run(list("{'item':'relatedprebill'},{'select':[1006]},{'item':'relatedprebill'},{'item':'comfirmrelated'}"),
                list("{'select':[1006]},{'item':'relatedprebill'},{'select':[1006]},{'item':'cancelrelatedprebill'}"));
        assertTrue(out, out.contains("tip: 请选中至少一个需要关联应付票据!"));
        assertTrue(out, out.contains("error: 请选择已审核状态且未关联电票的数据。"));
        assertTrue(out, out.contains("success: 取消关联成功！"));
        // Cancelling clears both sides of the link to 0.
        assertEquals(0L, bill(1006L).getLong("relatedelcbillid"));
        assertEquals(0L, Store.load("cdm_electronic_pay_deal", 7001L).getLong("sourceid"));
    }
}
