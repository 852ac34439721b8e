/*
 * Runs the convert.json scenario through Launcher with steps that push trade bills into receivable
 * bills. Each generated receivable is found through the botp_billtracker link rows in Store, and
 * its fields are checked. run reads the whole file, replaces its steps with the given ones and
 * returns everything Launcher printed. convert builds one step, and its save flag decides whether
 * the targets are stored or only printed.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * T14 trade bill to receivable bill: the launcher's convert step pushes endorsed trade bills of convert.json by the
 * rule cdm_drafttradebill_receivable, whose plug-in TradeReceivableConvertPlugin completes the receiving side's draft.
 */
public class TradeReceivableConvertTest {

    /** Runs the data of examples/convert.json with the given steps through the launcher, returning what it printed. */
    private static String run(String... steps) {
        // The path is relative to the working directory: the examples folder one level above this
        // module.
        try (InputStream in = Files.newInputStream(Paths.get("..", "examples", "convert.json"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the file in 8192-byte chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // OrderedField keeps the fixture's key order when the scenario is serialized again for
            // Launcher.
            JSONObject scenario = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            // Any steps in the file are replaced by the ones given.
            scenario.put("steps", JSON.parse("[" + String.join(",", steps) + "]", Feature.OrderedField));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Launcher prints into an auto-flushing stream in memory, and the captured bytes are
            // decoded as UTF-8, the same as the input.
            Launcher.run(scenario.toJSONString(), new PrintStream(out, true));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The I/O failure is wrapped so the test methods need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String convert(String ids, boolean save) {
        // With save false, targets are only printed, so checks must read the trace instead of
        // Store.
        return "{'convert':'cdm_drafttradebill','target':'cdm_receivablebill','ids':" + ids + ",'save':" + save + "}";
    }

    /**
     * The first tracker link from this trade bill to a receivable wins; null means no receivable
     * was made.
     */
    private static DynamicObject receivableFrom(long tradeBillId) {
        for (DynamicObject link : Store.all("botp_billtracker")) {
            if (link.getLong("sbillid") == tradeBillId && "cdm_receivablebill".equals(link.getString("tentity"))) {
                return Store.load("cdm_receivablebill", link.getLong("tbillid"));
            }
        }
        return null;
    }

    @Test
    public void convertMakesTheBeendorsedCompanysReceivableBill() {
        String out = run(convert("[305]", true));
        assertTrue(out, out.contains("convert cdm_drafttradebill [305] -> cdm_receivablebill by rule cdm_drafttradebill_receivable: 1 target bill(s)"));
        assertTrue(out, out.contains("save cdm_receivablebill: success"));
        DynamicObject rec = receivableFrom(305);
        // The receivable belongs to company 1002, the endorsee side, and takes the receiving
        // side's bank data and source draft 206.
        assertEquals(1002L, rec.getLong("company"));
        assertEquals(1021L, rec.getLong("billtype"));
        assertEquals(51L, rec.getLong("bankaccount"));
        assertEquals(32L, rec.getLong("accepterbebank"));
        assertEquals(206L, rec.getLong("sourcedraft"));
        assertEquals("D206", rec.getString("draftbillno"));
        assertEquals("400.00", rec.getBigDecimal("supperbillamount").toPlainString());
        assertEquals("A", rec.getString("billstatus"));
        List<DynamicObject> endorsements = rec.getDynamicObjectCollection("endorseentry");
        // Two endorsement rows; the second is the endorsement this trade records.
        assertEquals(2, endorsements.size());
        DynamicObject last = endorsements.get(1);
        assertEquals("East Trading Co.", last.getString("initiatorname"));
        assertEquals("South Trading Co.", last.getString("opponentname"));
        assertEquals("2024-05-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(last.getDate("signdate")));
    }

    @Test
    public void rowsMarkedNotToGenerateAreLeftOutAndTheBillTypeFollowsTheSettlement() {
        // Unsaved conversion: the assertions read the printed target model.
        String out = run(convert("[306]", false));
        assertTrue(out, out.contains("by rule cdm_drafttradebill_receivable: 1 target bill(s)"));
        assertTrue(out, out.contains("sourcedraft=207"));
        // Draft 208's row is marked not to generate, so it is left out of the target.
        assertTrue(out, !out.contains("sourcedraft=208"));
        assertTrue(out, out.contains("company=bos_org:1002"));
        assertTrue(out, out.contains("billtype=bos_billtype:1022"));
        // Since save was false, no receivable traceable to trade bill 306 is stored.
        assertTrue(out, Store.all("cdm_receivablebill").stream().noneMatch(b -> b.getLong("sourcebillid") == 306L));
    }
}
