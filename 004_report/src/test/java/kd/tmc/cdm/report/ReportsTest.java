/*
 * Runs the cdm reports, their print plugins and the Qing provider end to end through Launcher.run,
 * and checks substrings of the text the launcher prints. Each call to run rereads
 * ../examples/reports.json, so no two runs share state. It can append extra bills to entity arrays
 * under "data", and it replaces "steps" with a single step: a kind (report, print or qing) naming
 * a form, plus a filter and any extra step keys. The constants are comma-joined fragments of a
 * JSON object body in single quotes, which fastjson accepts. A later duplicate key overrides an
 * earlier one when the fragments are joined.
 */
package kd.tmc.cdm.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Launcher;

/** Q1-Q11: the reports, their print and the Qing provider, run from the launcher on the data of examples/reports.json. */
public class ReportsTest {
    private static final String BASE = "'filter_queryway':'org','filter_exratetable':{'_entity':'bd_exratetable','id':1},"
            + "'filter_statcurrency':{'_entity':'bd_currency','id':1},'filter_currencyunit':'1'";
    /**
     * Date range in the start/end form used by the trade statistics and the Qing provider.
     */
    private static final String JUNE = "'filter_rangequeryway':'A','filter_startdate':'2024-06-01','filter_enddate':'2024-06-30'";
    /**
     * Date range in the custom-range form used by the endorsement and cheque summaries.
     */
    private static final String JUNE_RANGE = "'filter_dateranges':'custom','filter_dateranges_startdate':'2024-06-01','filter_dateranges_enddate':'2024-06-30'";

    /** Runs the test data with one step of the given kind, form and filter; returns what the launcher printed. */
    private static String run(String kind, String form, String filter, String more) {
        // An empty object appends no bills.
        return run(kind, form, filter, more, "{}");
    }

    /** As above, with the bills given by entity added to the test data. */
    private static String run(String kind, String form, String filter, String more, String added) {
        JSONObject scenario;
        // The path is relative to the working directory, which must be the module folder so that
        // ".." reaches the examples folder.
        try (InputStream in = Files.newInputStream(Paths.get("..", "examples", "reports.json"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the whole stream into memory; the loop ends when read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            scenario = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            // Wrapped unchecked so a missing or unreadable scenario file fails the test with its
            // cause.
            throw new IllegalStateException(e);
        }
        JSONObject data = scenario.getJSONObject("data");
        // Each key of added must name an entity already present in data as an array; otherwise
        // getJSONArray gives null and the run fails with a NullPointerException. Added bills go
        // after the existing ones.
        JSON.parseObject(added, Feature.OrderedField).forEach((entity, bills) -> data.getJSONArray(entity).addAll((JSONArray) bills));
        // The step is built as text: more is inserted inside the step object, so it must start
        // with a comma. For example, ",'f7':['filter_billtypebase']" gives
        // {'report':'cdm_report_billstrade','filter':{...},'f7':[...]}. A quote inside kind or
        // form would break the JSON.
        scenario.put("steps", JSON.parse("[{'" + kind + "':'" + form + "','filter':{" + filter + "}" + more + "}]", Feature.OrderedField));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(JSON.toJSONString(scenario, SerializerFeature.WriteMapNullValue), new PrintStream(out, true));
        // Decoded as UTF-8 because the expected tips are Chinese text.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void endorsementsSumUnderTheirOrganization() {
        // Both organizations are queried; summethod '1' groups under the organization, giving a
        // tree that expands by companyname.
        String out = run("report", "cdm_report_endorse_sum", BASE + ",'filter_org':[100,101],'summethod':'1','endorseflow':'all'," + JUNE_RANGE, "");
        assertTrue(out, out.contains("report cdm_report_endorse_sum: 2 rows, a tree expanding in companyname"));
        assertTrue(out, out.contains("companyname=Org A, inendorser=Supplier S, currency=1, amount=100000.00, reportamount=100000.00, payinterest=, reportpayinterest=0.00, feeamount=50.00"));
        assertFalse("the failed endorsement of Org B is left out", out.contains("Org B"));
    }

    @Test
    public void endorsementsByEndorseeHideTheOrganizationAndNeedAnEndorsee() {
        // Summing by endorsee with endorsertype 'others' needs beendorsertext. The second query
        // leaves it out and must be refused.
        String out = run("report", "cdm_report_endorse_sum", BASE + ",'filter_org':[100],'summethod':'2','endorseflow':'all','endorsertype':'others',"
                + "'beendorsertext':'Supplier S'," + JUNE_RANGE, "");
        // In this mode the columns start at inendorser, with no organization column.
        assertTrue(out, out.contains("columns: inendorser, currency, amount"));
        assertTrue(out, out.contains("inendorser=Supplier S, currency=1, amount=100000.00"));
        out = run("report", "cdm_report_endorse_sum", BASE + ",'filter_org':[100],'summethod':'2','endorseflow':'all','endorsertype':'others'," + JUNE_RANGE, "");
        assertTrue(out, out.contains("query refused") && out.contains("tip: 被背书人不能为空"));
    }

    @Test
    public void endorsementDetailShowsReceiptAndEndorsement() {
        // The detail report takes a draft bill number; the second run omits it and expects the tip
        // asking for one.
        String out = run("report", "cdm_report_endorse_detail", "'filter_settlementtype':',bank,','filter_expiredbills':true,'filter_draftbillno':'R201'", "");
        assertTrue(out, out.contains("row 1: draftbillno=R201, drawer=Drawer Co, receiver=Org A, accepter=Bank X, amount=100000.00"));
        assertTrue(out, out.contains("bizdate=2024-06-15, draftbilltype=应收票据, endortype=转让背书, endorsor=Org A, beendorsor=Supplier S"));
        out = run("report", "cdm_report_endorse_detail", "'filter_settlementtype':',bank,','filter_expiredbills':true", "");
        assertTrue(out, out.contains("tip: 请至少填写一个票据号码再查询"));
    }

    @Test
    public void tradeStatisticsGiveOpeningMovesAndClosing() {
        // Datatype 'A' with bill types ',bank,business,' (a comma-wrapped multi-select) gives one
        // row for each organization and bill type.
        String out = run("report", "cdm_report_billstrade", BASE + "," + JUNE + ",'filter_org':[100,101],'filter_datatype':'A','filter_billtype':',bank,business,'", "");
        assertTrue(out, out.contains("companyname=Org A, billtype=Bank acceptance, currencyname=CNY, reportcurrencyname=CNY, originalamount=100000.00, "
                + "reportamount=100000.00, oriamountrecbill=50000.00"));
        assertTrue(out, out.contains("oriamountendorse=100000.00") && out.contains("oriamountpledge=50000.00") && out.contains("oriamountenterpool=50000.00"));
        assertTrue(out, out.contains("companyname=Org B, billtype=Commercial acceptance, currencyname=USD") && out.contains("repamountenddate=71000.00"));
        // The check is on a bare substring, so any other printed figure containing 70000 would
        // also fail it.
        assertFalse("the unaudited receivable bill R204 is left out", out.contains("70000"));
    }

    @Test
    public void theDraftTypePickerListsTheTypesOfTheChosenBusinessCategories() {
        // The f7 list asks the launcher to print the filter that the named picker field would
        // apply; it follows filter_billtype.
        String out = run("report", "cdm_report_billstrade", BASE + "," + JUNE + ",'filter_org':[100],'filter_datatype':'A','filter_billtype':',bank,'",
                ",'f7':['filter_billtypebase']");
        assertTrue(out, out.contains("f7 filter_billtypebase: [(settlementtype in [bank])]"));
    }

    @Test
    public void payableTradeStatisticsShowTheirColumnsAndDatesAreChecked() {
        // Datatype 'B' switches to payable columns: billing and payoff instead of receipt,
        // endorsement and pledge.
        String out = run("report", "cdm_report_billstrade", BASE + "," + JUNE + ",'filter_org':[100],'filter_datatype':'B','filter_billtype':',bank,'", "");
        assertTrue(out, out.contains("originalamount=80000.00, reportamount=80000.00, oriamountbilling=30000.00, repamountbilling=30000.00, "
                + "oriamountpayoff=30000.00, repamountpayoff=30000.00, oriamountenddate=80000.00"));
        assertFalse(out, out.contains("oriamountrecbill"));
        // The later filter_enddate overrides the one from JUNE, making the end (2024-05-31)
        // earlier than the start (2024-06-01), which the report refuses.
        out = run("report", "cdm_report_billstrade", BASE + "," + JUNE + ",'filter_org':[100],'filter_datatype':'B','filter_billtype':',bank,',"
                + "'filter_enddate':'2024-05-31'", "");
        assertTrue(out, out.contains("query refused") && out.contains("tip: 开始日期不能晚于结束日期！"));
    }

    @Test
    public void poolTradeStatisticsFollowThePoolBusiness() {
        // Pool 61 is the only pool chosen. The opening amount is 0 and 50000 enters the pool, so
        // the closing balance is 50000.
        String out = run("report", "cdm_report_billpooltrade", BASE + "," + JUNE + ",'filter_org':[100],'filter_billtype':',bank,','filter_billtradepool':[61]", "");
        assertTrue(out, out.contains("companyname=Org A, billpoolname=Pool One, billtype=Bank acceptance, currencyname=CNY, reportcurrencyname=CNY, "
                + "originalamount=0.00, reportamount=0.00, oriamountenterpool=50000.00, repamountenterpool=50000.00, oriamountoutpool=0.00, "
                + "repamountoutpool=0.00, oriamountenddate=50000.00"));
    }

    @Test
    public void printFillsHeadAndRowsInTheChosenUnit() {
        // Currency unit '1000' overrides BASE's '1', so the printed amounts are divided by 1000:
        // 100000 becomes 100.00 and 50000 becomes 50.00.
        String out = run("print", "cdm_report_billstrade", BASE + "," + JUNE + ",'filter_org':[100,101],'filter_datatype':'A',"
                + "'filter_billtype':',bank,business,','filter_currencyunit':'1000'", "");
        // One print runs two plugins: the head table from one plugin and the field rows from the
        // other.
        assertTrue(out, out.contains("print cdm_report_billstrade by BillTradeReportPrintPlugin, table_head: 1 rows"));
        assertTrue(out, out.contains("row 1: currencyunit=统计单位：千, reportcurrency=报告币：CNY"));
        assertTrue(out, out.contains("print cdm_report_billstrade by BillTradeReportPrintPluginNew, table_field: 2 rows"));
        assertTrue(out, out.contains("originalamount=100.00, reportamount=100.00, oriamountrecbill=50.00"));
        out = run("print", "cdm_report_billpooltrade", BASE + "," + JUNE + ",'filter_org':[100],'filter_billtype':',bank,','filter_billtradepool':[61]", "");
        // The pool print is expected to contain the amount both without and with thousands
        // separators.
        assertTrue(out, out.contains("oriamountenterpool=50000.00") && out.contains("oriamountenterpool=50,000.00"));
    }

    @Test
    public void qingProviderGivesTheIssuanceRegister() {
        // The Qing provider uses other key names (filter_company, filter_reportcurrency) than
        // BASE. The currency unit is left out so the second run can show the refusal without it.
        String filter = JUNE + ",'filter_company':[100],'filter_datatype':'B','filter_billtype':',bank,','filter_exratetable':{'_entity':'bd_exratetable','id':1},"
                + "'filter_reportcurrency':{'_entity':'bd_currency','id':1}";
        String out = run("qing", "cdm_report_billtrade_qing", filter + ",'filter_currencyunit':'1'", "");
        assertTrue(out, out.contains("row 1: companyname=Org A, billtype=Bank acceptance, currencyname=CNY, reportcurrencyname=CNY, originalamount=80000.00, "
                + "reportamount=80000.00, oriamountbilling=30000.00, repamountbilling=30000.00, oriamountpayoff=30000.00"));
        out = run("qing", "cdm_report_billtrade_qing", filter, "");
        assertTrue(out, out.contains("no data extracted (query refused)") && out.contains("tip: 统计单位不能为空。"));
    }

    @Test
    public void payableSummaryHasSubtotalAndTotal() {
        String out = run("report", "cdm_report_payable_sum", BASE + ",'filter_org':[100],'filter_sumtype':'currency','filter_dateranges':'custom',"
                + "'filter_querydate_start':'2024-06-01','filter_querydate_end':'2024-06-30'", "");
        // pureamount is amount less suretyamount: 80000 - 10000 = 70000.
        assertTrue(out, out.contains("row 1: draftbilltype=Bank acceptance, currency=1, amount=80000.00, suretyamount=10000.00, pureamount=70000.00, "
                + "amount2=30000.00, suretyamount2=0.00, pureamount2=30000.00, amount3=30000.00"));
        assertTrue(out, out.contains("row 2: draftbilltype=小计") && out.contains("row 3: draftbilltype=合计") && out.contains("reportamount4=80000.00"));
        // A second surety bill of 5000 on payable bill 301 must raise suretyamount to 15000 and
        // lower pureamount to 65000 under both sum types.
        String secondSurety = "{'fbd_suretybill':[{'id':782,'amount':5000.0,'entry':[{'debtbillid':301,'debttype':'cdm_payablebill','suretysource':''}]}]}";
        for (String sumType : new String[]{"currency", "paybilltype"}) {
            out = run("report", "cdm_report_payable_sum", BASE + ",'filter_org':[100],'filter_sumtype':'" + sumType + "','filter_dateranges':'custom',"
                    + "'filter_querydate_start':'2024-06-01','filter_querydate_end':'2024-06-30'", "", secondSurety);
            assertTrue(out, out.contains("draftbilltype=Bank acceptance, currency=1, amount=80000.00, suretyamount=15000.00, pureamount=65000.00"));
        }
        // With no filter_sumtype the query is refused.
        out = run("report", "cdm_report_payable_sum", BASE + ",'filter_org':[100],'filter_dateranges':'custom'", "");
        assertTrue(out, out.contains("tip: 汇总方式不能为空"));
    }

    @Test
    public void chequeSummaryCountsTheBatchUnderItsOrganization() {
        // The organization picker is expected to offer organizations 100 and 101.
        String out = run("report", "cdm_report_cheque_sum", BASE + ",'filter_org':[100],'filter_isempty':false," + JUNE_RANGE, ",'f7':['filter_org']");
        assertTrue(out, out.contains("f7 filter_org: [(id in [100, 101])]"));
        // Batch B1 counts 2 empty, 1 filled and 1 invalid cheque.
        assertTrue(out, out.contains("company=Org A, batchno=B1, purchdate=2024-06-03, billtype=Cheque, bank=Bank X, bankaccountnumber=6222001, "
                + "billno_start=C0001-C0002, amount=0.00, relateamount_sum=5000.00, report_amount_sum=5000.00, empty_sum=2, fill_sum=1, invalid_sum=1"));
        // With filter_isempty true, the filled and invalid counts drop to 0 while the empty count
        // stays 2.
        out = run("report", "cdm_report_cheque_sum", BASE + ",'filter_org':[100],'filter_isempty':true," + JUNE_RANGE, "");
        assertTrue(out, out.contains("empty_sum=2, fill_sum=0, invalid_sum=0"));
        // Here the dates are written before 'custom'. Because key order is kept, the launcher sees
        // the dates first, and a custom range keeps them.
        out = run("report", "cdm_report_cheque_sum", BASE + ",'filter_org':[100],'filter_isempty':false,'filter_dateranges_startdate':'2024-06-01',"
                + "'filter_dateranges_enddate':'2024-06-30','filter_dateranges':'custom'", "");
        assertTrue("dates chosen before the custom range are kept", out.contains("empty_sum=2, fill_sum=1, invalid_sum=1"));
        // A non-custom range set after the dates drops them; the test expects no rows for
        // 'thismonth'.
        out = run("report", "cdm_report_cheque_sum", BASE + ",'filter_org':[100],'filter_isempty':false,'filter_dateranges_startdate':'2024-06-01',"
                + "'filter_dateranges_enddate':'2024-06-30','filter_dateranges':'thismonth'", "");
        assertTrue("another range drops the dates: no cheque bought this month", out.contains("report cdm_report_cheque_sum: 0 rows"));
        // A custom range without dates is refused.
        out = run("report", "cdm_report_cheque_sum", BASE + ",'filter_org':[100],'filter_isempty':false,'filter_dateranges':'custom'", "");
        assertTrue(out, out.contains("tip: 自定义日期范围不能为空"));
    }

    @Test
    public void dynamicStatusSumsByOrganizationAndOpensTheBill() {
        // Receivable bills held at 2024-06-30, grouped by company. filter_statpledge is true, so
        // the pledged R202 is listed.
        String out = run("report", "cdm_report_bill_dy_detail", "'filter_queryway':'org','filter_org':[100,101],'filter_queryenddate':'2024-06-30',"
                + "'filter_rptype':'receivebill','filter_billtype':',bank,business,','filter_exratetable':{'_entity':'bd_exratetable','id':1},"
                + "'filter_reportcurrency':{'_entity':'bd_currency','id':1},'filter_statunit':'1','filter_statdim':'company','filter_statpledge':true",
                ",'click':{'field':'billno','row':0}");
        assertTrue(out, out.contains("row 1: statcoltext=Org A, billno=RB202, draftbillno=R202, draftbillstatus=pledged"));
        // After the detail rows come a subtotal row and a grand total row.
        assertTrue(out, out.contains("row 4: statcoltext=小计") && out.contains("row 5: statcoltext=合计") && out.contains("reportamount=121000.00"));
        assertFalse("the endorsed R201 is no longer held", out.contains("RB201"));
        assertTrue(out, out.contains("shows form cdm_receivablebill 202 VIEW {sourceBill=cdm_report_bill_dy_detail}"));
    }

    @Test
    public void expirySummaryAddsInterestAndFeesAndNeedsARateTable() {
        // Payable drafts in the registered or payoffed state that fall due from June to the end of
        // 2024.
        String filter = BASE + ",'filter_org':[100],'filter_datatype':'B','filter_billstatus_b':',registered,payoffed,','filter_acceptertyp_fi':'all',"
                + "'filter_dateranges':'custom','filter_dateranges_startdate':'2024-06-01','filter_dateranges_enddate':'2024-12-31'";
        String out = run("report", "cdm_report_expired_sum", filter, "");
        assertTrue(out, out.contains("company=Org A, expiredate=2024-11-25, acceptername=Bank X, currency=1, totalamount=80000.00, report_totalamount=80000.00, "
                + "ispayinterest_amount=1200.00, report_ispayinterest=1200.00, totalfeeamount=20.00"));
        // A second row, with blank expiry date and accepter and currency 0, is expected to carry
        // only report_totalamount 110000.
        assertTrue(out, out.contains("company=Org A, expiredate=, acceptername=, currency=0, totalamount=0.00, report_totalamount=110000.00"));
        // An extra successful pay-interest trade of 300 on draft 301 must raise the interest from
        // 1200 to 1500 while the fees stay 20.
        String secondInterest = "{'cdm_drafttradebill':[{'id':406,'tradetype':'payinterest','discount_interest':300.0,'billstatus':'C',"
                + "'draftbilltranstatus':'success','createtime':'2024-06-25','entrys':[{'draftbill':{'_entity':'cdm_draftbillf7','id':301}}]}]}";
        out = run("report", "cdm_report_expired_sum", filter, "", secondInterest);
        assertTrue(out, out.contains("expiredate=2024-11-25, acceptername=Bank X, currency=1, totalamount=80000.00, report_totalamount=80000.00, "
                + "ispayinterest_amount=1500.00, report_ispayinterest=1500.00, totalfeeamount=20.00"));
        // Replacing the rate table reference with null (kept as an explicit null on serializing)
        // must be refused with the rate-table tip.
        out = run("report", "cdm_report_expired_sum", filter.replace("{'_entity':'bd_exratetable','id':1}", "null"), "");
        assertTrue(out, out.contains("tip: 汇率表条件不能为空。"));
    }

    @Test
    public void expiryDetailListsDraftsDueInTheWarningDays() {
        // Receivable drafts due by 2024-07-31 within 60 warning days; R203 is listed with 21 days
        // left.
        String out = run("report", "cdm_report_expired_detail", BASE + ",'filter_org':[100,101],'filter_datatype':'A','filter_billstatus_a':',registered,pledged,',"
                + "'filter_acceptertyp_bank':'all','filter_expireddate':'2024-07-31','filter_warndays':60", "");
        assertTrue(out, out.contains("company=Org B, billtype=Commercial acceptance, draftbillno=R203, expiredate=2024-07-10, expire_leftdays=21, "
                + "acceptername=Buyer Co, currency=2, totalamount=10000.00, report_totalamount=71000.00"));
        assertFalse("R202 expires after the warning window", out.contains("R202"));
    }
}
