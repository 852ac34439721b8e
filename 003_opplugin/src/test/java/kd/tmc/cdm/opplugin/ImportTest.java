/*
 * Feeds import steps for payable and receivable bills to Launcher over the import.json fixture.
 * Each test then checks the per-row results printed and the bills left in Store. importRows wraps
 * rows with an import option. pay and rec build rows from the shared field fragments PAY and REC,
 * so a test varies only the bill number, draft type, draft number, amount and extras. Later rows,
 * and later imports in the same run, see bills saved earlier, which the duplicate checks rely on.
 */
package kd.tmc.cdm.opplugin;

import static org.junit.Assert.assertEquals;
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
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * I1 payable and I2 receivable bill import, run as the launcher's import step on examples/import.json: the import plug-in checks
 * and completes the rows, the rows left go through the bill's save operation. The licence server refuses every module,
 * so the payable save refuses the first bill of each import batch: row 1 is that bill where the others are meant to pass.
 */
public class ImportTest {
    /**
     * Expected on row 1 of each payable import, the bill the save refuses for lack of a licence.
     */
    private static final String LICENCE = "没有票据管理的许可，无法进行操作。";
    /**
     * %s is the draft number reported as duplicate.
     */
    private static final String DUPLICATE = "不能导入重复的票据号码【%s】";
    /**
     * Field fragment without braces, appended after the amount; the supplier-side fields and bank
     * number are shared by every payable row.
     */
    private static final String PAY = "'company':{'number':'A'},'currency':{'number':'CNY'},'drawercompany':{'number':'A'},"
            + "'draweraccount':{'bankaccountnumber':'0200001009000012345'},'payeetype':'bd_supplier','receiver':{'number':'S01'},"
            + "'receiverbankno':'308290003020','issuedate':'2024-06-10'";
    /**
     * Receivable counterpart: customer as deliverer, with no drawer account.
     */
    private static final String REC = "'company':{'number':'A'},'currency':{'number':'CNY'},'payeetype':'bd_customer',"
            + "'deliver':{'number':'C01'},'issuedate':'2024-06-10'";

    /** Runs the data of examples/import.json with the given steps through the launcher, returning what it printed. */
    private static String run(String... steps) {
        try (InputStream in = Files.newInputStream(Paths.get("..", "examples", "import.json"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject scenario = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            // The given steps replace any steps in the file.
            scenario.put("steps", JSON.parseArray("[" + String.join(",", steps) + "]"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Launcher.run(scenario.toJSONString(), new PrintStream(out, true));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * option is raw JSON object text, such as NEW or an override with KeyFields.
     */
    private static String importRows(String entity, String option, String... rows) {
        return "{'import':'" + entity + "','option':" + option + ",'rows':[" + String.join(",", rows) + "]}";
    }

    /**
     * type is JSON object text and amount a bare number; more must be empty or start with a comma,
     * since it is spliced before PAY's closing brace.
     */
    private static String pay(String billno, String type, String draftNo, String amount, String more) {
        return "{'billno':'" + billno + "','draftbilltype':" + type + ",'draftbillno':'" + draftNo + "','amount':" + amount + "," + PAY + more + "}";
    }

    /**
     * Always uses draft type PBA and names the drawer bank by number.
     */
    private static String rec(String billno, String bank, String draftNo, String amount) {
        return "{'billno':'" + billno + "','draftbilltype':{'number':'PBA'},'drawerbank':{'number':'" + bank + "'},'draftbillno':'"
                + draftNo + "','amount':" + amount + "," + REC + "}";
    }

    /**
     * Returns the first stored bill with this bill number, or null.
     */
    private static DynamicObject stored(String entity, String billno) {
        for (DynamicObject bill : Store.all(entity)) {
            if (billno.equals(bill.getString("billno"))) {
                return bill;
            }
        }
        return null;
    }

    private static final String PBA = "{'number':'PBA'}";
    private static final String NEW = "{'importtype':'new'}";

    // one test per job

    @Test
    public void payableImportChecksTheRowsAndSavesTheOthersThroughSave() {
        // Row 1 is refused for the licence, row 2 saves, row 3 repeats row 2's draft number, and
        // row 4 has an unknown draft type.
        String out = run(importRows("cdm_payablebill", NEW,
                pay("P1", PBA, "1020005120240610", "100000.00", ""),
                pay("P2", PBA, "1020005120240611", "50000.00", ""),
                pay("P3", PBA, "1020005120240611", "50000.00", ""),
                pay("P4", "{'number':'XX'}", "1020005120240613", "1000.00", "")));
        assertTrue(out, out.contains("import cdm_payablebill (new) by PayableBillImportOp: 4 rows, 1 saved, 3 failed"));
        assertTrue(out, out.contains("row 1: failed | " + LICENCE));
        assertTrue(out, out.contains("row 2: saved as cdm_payablebill"));
        assertTrue(out, out.contains("row 3: failed | " + String.format(DUPLICATE, "1020005120240611")));
        assertTrue(out, out.contains("row 4: failed | 字段【票据类型.编码】的值【XX】不合法"));
        DynamicObject bill = stored("cdm_payablebill", "P2");
        assertEquals("ICBC Beijing branch", bill.getString("drawerbankname"));
        assertEquals("102100000001", bill.getString("drawerbankno"));
        // compareTo ignores scale, so 50000.00 and 50000 count as equal.
        assertEquals(0, bill.getBigDecimal("supperbillamount").compareTo(bill.getBigDecimal("amount")));
        assertEquals("bd_supplier", bill.getString("receivertype"));
        assertEquals("Supplier X", bill.getDynamicObject("receiver").getString("name"));
        assertEquals("registered", bill.getString("draftbillstatus"));
        // Only the date part is compared, because the stored value may carry a time after it.
        assertEquals("2024-06-10", bill.getString("acceptdate").substring(0, 10));
    }

    @Test
    public void receivableImportChecksTheRowsAndSavesTheOthersThroughSave() {
        // Row 2 has no draft number; row 3's draft number already exists in the fixture; row 4
        // repeats row 1's, which was saved earlier in the same batch.
        String out = run(importRows("cdm_receivablebill", NEW,
                rec("R1", "102100000001", "1021000000010010", "30000.00"),
                "{'billno':'R2','draftbilltype':{'number':'PBA'},'drawerbank':{'number':'102100000001'},'amount':20000.00," + REC + "}",
                rec("R3", "308290003020", "3082900030200001", "60000.00"),
                rec("R4", "102100000001", "1021000000010010", "30000.00")));
        assertTrue(out, out.contains("import cdm_receivablebill (new) by ReceivableBillImportOp: 4 rows, 1 saved, 3 failed"));
        assertTrue(out, out.contains("row 2: failed | 字段【票据号码】不能为空"));
        assertTrue(out, out.contains("row 3: failed | " + String.format(DUPLICATE, "3082900030200001")));
        assertTrue(out, out.contains("row 4: failed | " + String.format(DUPLICATE, "1021000000010010")));
        DynamicObject bill = stored("cdm_receivablebill", "R1");
        assertEquals("Customer Y", bill.getString("drawername"));
        assertEquals("Org A", bill.getString("receivername"));
        assertEquals("102100000001", bill.getString("drawerbankno"));
        // Import leaves the bill unlocked in the pool; a draft that is not split keeps its draft
        // number as its identity code.
        assertEquals("0", bill.getString("poollockstatus"));
        assertEquals("1021000000010010", bill.getString("billidentitycode"));
    }

    // the rules the jobs rest on

    @Test
    public void aDraftNumberRegisteredOrRepeatedWithOverlappingSubBillsIsRefused() {
        // Row 2's number is already registered. Row 3 reuses row 1's number, but row 1 was refused
        // and so never stored. Rows 4 and 5 share a number with the disjoint ranges 1-100 and
        // 101-200. Row 6's range 50-149 overlaps both of them.
        String out = run(importRows("cdm_payablebill", NEW,
                pay("P1", PBA, "1020005120240610", "100000.00", ""),
                pay("P2", PBA, "1020005120240601", "80000.00", ""),
                pay("P3", PBA, "1020005120240610", "1.00", ",'issplit':true,'subbillquantity':100,'subbillstartflag':1,'subbillendflag':100"),
                pay("P4", PBA, "1020005120240612", "1.00", ",'issplit':true,'subbillquantity':100,'subbillstartflag':1,'subbillendflag':100"),
                pay("P5", PBA, "1020005120240612", "1.00", ",'issplit':true,'subbillquantity':100,'subbillstartflag':101,'subbillendflag':200"),
                pay("P6", PBA, "1020005120240612", "1.00", ",'issplit':true,'subbillquantity':100,'subbillstartflag':50,'subbillendflag':149")));
        assertTrue(out, out.contains("row 2: failed | " + String.format(DUPLICATE, "1020005120240601")));
        assertTrue(out, out.contains("row 3: saved as"));
        assertTrue(out, out.contains("row 4: saved as"));
        assertTrue(out, out.contains("row 5: saved as"));
        assertTrue(out, out.contains("row 6: failed | " + String.format(DUPLICATE, "1020005120240612")));
        // A split bill's identity code is the draft number followed by its start and end flags.
        assertEquals("1020005120240612-101-200", stored("cdm_payablebill", "P5").getString("billidentitycode"));
    }

    @Test
    public void aSplitPackageMustMatchItsCountAndRangeAndOnlyAcceptanceBillsSplit() {
        // A split prefix whose end flag each row appends.
        String split = ",'issplit':true,'subbillquantity':100,'subbillstartflag':1,'subbillendflag':";
        // Row 2 differs from the saved row 5 in its 2.00 amount. Row 3's range 1-150 does not
        // match its count of 100. Row 4 is type PN. Row 5 names its type by name instead of by
        // number.
        String out = run(importRows("cdm_payablebill", NEW,
                pay("P1", PBA, "1020005120240610", "100000.00", ""),
                pay("P2", PBA, "1020005120240611", "2.00", split + "100"),
                pay("P3", PBA, "1020005120240612", "1.00", split + "150"),
                pay("P4", "{'number':'PN'}", "1020005120240613", "1.00", split + "100"),
                pay("P5", "{'name':'纸质银行承兑汇票'}", "1020005120240614", "1.00", split + "100")));
        assertTrue(out, out.contains("row 2: failed | 能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系"));
        assertTrue(out, out.contains("row 3: failed | 能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。"));
        assertTrue(out, out.contains("row 4: failed | 票据类型.编码【PN】能否拆分的值不合法，只有承兑汇票才支持票据拆分"));
        assertTrue(out, out.contains("row 5: saved as"));
        // The sub-bill range is stored as start-end.
        assertEquals("1-100", stored("cdm_payablebill", "P5").getString("subbillrange"));
    }

    @Test
    public void theReceivableDrawerBankIsFoundByItsUnionNumber() {
        // The drawer bank is given only as the union number drawerbankno, not as a drawerbank
        // object.
        String out = run(importRows("cdm_receivablebill", NEW,
                "{'billno':'R1','draftbilltype':{'number':'PN'},'drawerbankno':'308290003020','draftbillno':'3082900030200099','amount':5000.00," + REC + "}"));
        assertTrue(out, out.contains("row 1: saved as"));
        assertEquals("CMB Shanghai", stored("cdm_receivablebill", "R1").getDynamicObject("drawerbank").getString("name"));
    }

    @Test
    public void overrideUpdatesTheBillTheKeyFieldsFindAndChecksAChangedDraftNumber() {
        // Override finds the stored bill through the billno key field.
        String option = "{'importtype':'override','KeyFields':'billno'}";
        // Run 1 updates fixture bill RB-1 and finds nothing for RB-404. Run 2 saves R1 new. Run 3
        // overrides R1 with a draft number already stored.
        String out = run(importRows("cdm_receivablebill", option,
                "{'billno':'RB-1','draftbilltype':{'number':'PBA'},'amount':65000.00}",
                "{'billno':'RB-404','draftbilltype':{'number':'PBA'},'amount':1.00}"),
                importRows("cdm_receivablebill", NEW, rec("R1", "308290003020", "1021000000010010", "30000.00")),
                importRows("cdm_receivablebill", option,
                "{'billno':'R1','draftbilltype':{'number':'PBA'},'drawerbank':{'number':'308290003020'},'draftbillno':'3082900030200001','amount':30000.00}"));
        assertTrue(out, out.contains("row 1: saved as cdm_receivablebill 3001"));
        assertTrue(out, out.contains("row 2: failed | no stored bill of cdm_receivablebill has the key fields billno of this row"));
        // stripTrailingZeros makes the check independent of the stored scale.
        assertEquals("65000", Store.load("cdm_receivablebill", 3001L).getBigDecimal("amount").stripTrailingZeros().toPlainString());
        // From the third import: the changed draft number collides, so the update is refused.
        assertTrue(out, out.contains("row 1: failed | " + String.format(DUPLICATE, "3082900030200001")));
        // R1 keeps the draft number it was imported with.
        assertEquals("1021000000010010", stored("cdm_receivablebill", "R1").getString("draftbillno"));
    }
}
