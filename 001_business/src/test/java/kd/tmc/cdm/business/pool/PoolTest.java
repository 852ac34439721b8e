/*
 * Runs the bill-pool scenarios through ScenarioRunner and checks what they leave behind. Each test
 * builds a JSON array of steps and runs it against pool-out.json or into-pool.json. A step is
 * either a direct call of TransferExecutor#execute on a draft allocation with some of its entry
 * ids, or an intopool operation on receivable bills. The test then checks the returned log text
 * and the records found in Store. The created cdm_billpoolbiz records are read by their position
 * in Store.all, so the order in which a scenario creates them matters.
 */
package kd.tmc.cdm.business.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/** L3 and L4: draft scheduling out of the pool, and receivable bills into the pool by its rules. */
public class PoolTest {
    /**
     * Format template for one call step: the first %s is the allocation id and the second is the
     * JSON array of entry ids to transfer. The 'after' element calls getErrMsgList on the
     * executor, and this is what puts the error messages into the log that the tests search.
     */
    private static final String EXECUTE = "{'call':'kd.tmc.cdm.business.pool.executor.TransferExecutor#execute',"
            + "'args':[{'_entity':'cdm_draftallocation','id':%s},%s],'after':[{'method':'getErrMsgList'}]}";

    @Test
    public void schedulingTakesTheDraftsOutOfThePool() {
        // A single step is wrapped in brackets because the runner takes an array of steps.
        String out = ScenarioRunner.run("pool-out.json", "[" + String.format(EXECUTE, 301, "[3011,3012]") + "]");
        assertTrue(out, out.contains("returned true"));
        DynamicObject outBill = Store.all("cdm_billpoolbiz").get(0);
        // The fields are joined into one string so a single assertion covers the source bill,
        // business type, status, pool id and the amount cut to an int, giving "201 out C 61
        // 200000".
        assertEquals("201 out C 61 200000", outBill.getLong("sourcebillid") + " " + outBill.getString("businesstype") + " "
                + outBill.getString("billstatus") + " " + outBill.getDynamicObject("billpool").getPkValue() + " " + outBill.getBigDecimal("amount").intValue());
        DynamicObject allocation = Store.load("cdm_draftallocation", 301L);
        assertEquals("success", allocation.getString("draftbilltranstatus"));
        // Index 1 is the second entry row, the one matching entry id 3012 in the call.
        assertEquals("success", allocation.getDynamicObjectCollection("entryentity").get(1).getString("e_transoptionstatus"));
    }

    @Test
    public void schedulingTwiceAndAMissingDraftAreReported() {
        // Three steps run in order: allocation 301, then 301 again with one entry, then 302, whose
        // entries include a draft that cannot be found.
        String out = ScenarioRunner.run("pool-out.json", "[" + String.format(EXECUTE, 301, "[3011,3012]") + "," + String.format(EXECUTE, 301, "[3011]")
                + "," + String.format(EXECUTE, 302, "[3021,3022]") + "]");
        assertTrue(out, out.contains("getErrMsgList: [\"操作失败, 票据[D201]已完成全部调度任务\"]"));
        assertTrue(out, out.contains("getErrMsgList: [\"票据[D299]出池失败：票据[D299]不存在或已删除\"]"));
        DynamicObject allocation = Store.load("cdm_draftallocation", 302L);
        // One entry of 302 succeeded and its second row failed, so the allocation ends in the
        // partial status rather than success or fail.
        assertEquals("porsuccess", allocation.getString("draftbilltranstatus"));
        assertEquals("fail", allocation.getDynamicObjectCollection("entryentity").get(1).getString("e_transoptionstatus"));
        // each audited out bill took its draft out of the pool, so the second run of 301 pushed none
        assertEquals("3 null null", Store.all("cdm_billpoolbiz").size() + " " + Store.load("cdm_receivablebill", 201L).getDynamicObject("billpool")
                + " " + Store.load("cdm_receivablebill", 206L).getDynamicObject("billpool"));
    }

    @Test
    public void receivableBillsJoinThePoolTheirRuleNames() {
        String out = ScenarioRunner.run("into-pool.json", "[{'operate':'intopool','entity':'cdm_receivablebill','ids':[201,202,203,204]}]");
        assertTrue(out, out.contains("operate intopool cdm_receivablebill: success"));
        assertTrue(out, out.contains("pushjoin cdm_receivablebill [201] {billpool=61}: success"));
        assertTrue(out, out.contains("pushjoin cdm_receivablebill [203] {billpool=62}: success"));
        // Splitting on a word and subtracting one counts how often it occurs in the log: two
        // "pushjoin" lines give three pieces, so 2, which means bills 202 and 204 pushed no join.
        assertEquals(out, 2, out.split("pushjoin").length - 1);
        // Index 1 is used because bill 201's join record is created first.
        DynamicObject joinBill = Store.all("cdm_billpoolbiz").get(1);
        assertEquals("203 join A 62", joinBill.getLong("sourcebillid") + " " + joinBill.getString("businesstype") + " "
                + joinBill.getString("billstatus") + " " + joinBill.getDynamicObject("billpool").getPkValue());
    }

    @Test
    public void forcedIntoPoolAndAFailingBillRollBack() {
        // The first step forces bill 202 in with isMustInto. The second step mixes 201 with the
        // failing 205, and its result lists no ids as done, so 201 is not kept either.
        String out = ScenarioRunner.run("into-pool.json", "[{'operate':'intopool','entity':'cdm_receivablebill','ids':[202],'option':{'isMustInto':'true'}},"
                + "{'operate':'intopool','entity':'cdm_receivablebill','ids':[201,205]}]");
        assertTrue(out, out.contains("pushjoin cdm_receivablebill [202] {billpool=61}: success"));
        assertTrue(out, out.contains("operate intopool cdm_receivablebill: failed, done for ids []"));
        assertTrue(out, out.contains("error: [RB205:"));
    }
}
