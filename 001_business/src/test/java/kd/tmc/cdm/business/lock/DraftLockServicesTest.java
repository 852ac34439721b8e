/*
 * Drives the draft lock service and the draft operate service through ScenarioRunner, using JSON
 * step lists built from format templates. It then reads the stored drafts, draft logs and split
 * sub-drafts back from Store to check amounts, statuses and sub-bill ranges. A later step is
 * checked by repeating the earlier steps in the same step list, not by relying on a previous run.
 * For example, the release run locks again before it deletes. LOCK and OPERATE wrap a payload into
 * a factory or instance call followed by one method call. ENDORSE, SUB, CONFIRM and THREE supply
 * the lock or operate details.
 */
package kd.tmc.cdm.business.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.business.ScenarioRunner;

/** L1 and L2: locking and releasing draft amounts, confirming, cancelling and splitting, from the launcher. */
public class DraftLockServicesTest {
    /**
     * One launcher step: calls DraftLockServiceFactory.getService with no arguments, then calls
     * lock on the returned service with the formatted lock info and true. The %s takes a whole
     * lock payload, such as a formatted ENDORSE. Single quotes stand in the JSON's quote places.
     */
    private static final String LOCK = "{'call':'kd.tmc.cdm.business.lock.DraftLockServiceFactory#getService','args':[],'then':[{'method':'lock','args':[[%s],true]}]}";
    /**
     * The first %s is the method name, confirm or cancel in these tests. The second is the
     * argument payload given to the object from IDraftOperateService.getInstance.
     */
    private static final String OPERATE = "{'call':'kd.tmc.cdm.business.lock.IDraftOperateService#getInstance','args':[],'then':[{'method':'%s','args':[%s]}]}";
    /**
     * Three slots: the source bill id, the amount dealt on draft 1001, and a fragment appended
     * inside the sub-info object. The fragment starts with a comma when used, for example
     * ,'billLogId':100001,'operateType':'delete'. An empty fragment gives a plain lock.
     */
    private static final String ENDORSE = "{'sourceBillType':'cdm_drafttradebill','sourceBillId':%s,'bizBillNo':'TB','billTrade':'endorse',"
            + "'lockSubInfoList':[{'billId':1001,'dealAmount':%s,'billTradeStatus':'process','billTrade':'endorse'%s}]}";
    /**
     * Confirms a successful endorse of 300.00 on draft 1001 with log 100001 and a split. Its trade
     * bill 9001 is the source bill id the two-argument lock helper uses, so the confirm matches
     * that lock.
     */
    private static final String CONFIRM = "{'tradeBillId':9001,'dyTypename':'cdm_drafttradebill','number':'TB-9001','tradetype':'endorse',"
            + "'draftOperateSubInfoList':[{'draftbillId':1001,'billlog':100001,'billamt':300.00,'isneedsplit':true,'transtatus':'success','sourcebillid':5001,'subbillendflag':100000}]}";
    /**
     * One endorse sub-lock in process status for a given draft id and amount, used to build a lock
     * over several drafts.
     */
    private static final String SUB = "{'billId':%s,'dealAmount':%s,'billTradeStatus':'process','billTrade':'endorse'}";
    /**
     * Locks 300.00 on 1001, 200.00 on 1003 and 400.00 on 1004 under source bill 9005, so THREE has
     * locks to confirm and cancel.
     */
    private static final String LOCK_THREE = String.format(LOCK, "{'sourceBillType':'cdm_drafttradebill','sourceBillId':9005,'bizBillNo':'TB-9005','billTrade':'endorse',"
            + "'lockSubInfoList':[" + String.format(SUB, 1001, "300.00") + "," + String.format(SUB, 1003, "200.00") + "," + String.format(SUB, 1004, "400.00") + "]}");
    /** Drafts 1001 and 1003 split, 1004 whole: its cancel fails (the code's range of a whole registered draft). */
    private static final String THREE = "{'tradeBillId':9005,'dyTypename':'cdm_drafttradebill','number':'TB-9005','tradetype':'endorse','draftOperateSubInfoList':["
            + "{'draftbillId':1001,'billlog':100001,'billamt':300.00,'isneedsplit':true,'transtatus':'success','sourcebillid':5001,'subbillendflag':100000},"
            + "{'draftbillId':1003,'billlog':100002,'billamt':200.00,'isneedsplit':true,'transtatus':'success','sourcebillid':5003,'subbillendflag':60000},"
            + "{'draftbillId':1004,'billlog':100003,'billamt':400.00,'isneedsplit':false,'transtatus':'success'}]}";

    /**
     * Short form for source bill 9001, the trade bill that CONFIRM names.
     */
    private static String lock(String amount, String more) {
        return lock(9001, amount, more);
    }

    /**
     * Nests the ENDORSE payload inside LOCK. A different source bill id makes a second, separate
     * lock, as the over-lock test does with 9002.
     */
    private static String lock(long sourceBillId, String amount, String more) {
        return String.format(LOCK, String.format(ENDORSE, sourceBillId, amount, more));
    }

    private static DynamicObject draft(long id) {
        return Store.load("cdm_draftbillf7", id);
    }

    /**
     * Compares at scale 2 because the expected strings carry two decimals and BigDecimal.equals
     * counts scale. setScale(2) has no rounding mode, so a stored value with more than two
     * non-zero decimals throws ArithmeticException.
     */
    private static void assertAmounts(long id, String available, String locked, String used) {
        DynamicObject draft = draft(id);
        assertEquals(new BigDecimal(available), draft.getBigDecimal("availableamount").setScale(2));
        assertEquals(new BigDecimal(locked), draft.getBigDecimal("lockedamount").setScale(2));
        assertEquals(new BigDecimal(used), draft.getBigDecimal("usedamount").setScale(2));
    }

    @Test
    public void lockThenReleaseWritesTheLog() {
        // Locking 300.00 of draft 1001 moves available from 1000.00 to 700.00. It writes log
        // 100001 in process status, with 300 dealt.
        ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "]");
        assertAmounts(1001, "700.00", "300.00", "0.00");
        DynamicObject log = Store.load("cdm_draftbill_log", 100001L);
        assertEquals("process", log.getString("bizstatus"));
        assertEquals(0, new BigDecimal("300").compareTo(log.getBigDecimal("dealamount")));

        // The delete step names the log written by the lock before it. Releasing returns the
        // 300.00 to available and flags the log as deleted instead of removing it.
        ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "," + lock("300.00", ",'billLogId':100001,'operateType':'delete'") + "]");
        assertAmounts(1001, "1000.00", "0.00", "0.00");
        assertTrue(Store.load("cdm_draftbill_log", 100001L).getBoolean("deleteflag"));

        // rollbackdelete undoes the delete: the lock is back at 700.00 available and 300.00
        // locked, and the log's delete flag is cleared.
        ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "," + lock("300.00", ",'billLogId':100001,'operateType':'delete'") + ","
                + lock("300.00", ",'billLogId':100001,'operateType':'rollbackdelete','billTradeStatus':'success'") + "]");
        assertAmounts(1001, "700.00", "300.00", "0.00");
        assertFalse(Store.load("cdm_draftbill_log", 100001L).getBoolean("deleteflag"));
    }

    @Test
    public void finishRegeneratingOnlySomeDraftsStillFinishesTheOthers() {
        // Finishes the two split drafts of LOCK_THREE, regenerating only 1001. Draft 1003 must
        // still finish.
        String finish = String.format(LOCK, "{'sourceBillType':'cdm_drafttradebill','sourceBillId':9005,'bizBillNo':'TB-9005','billTrade':'endorse','lockSubInfoList':["
                + "{'billId':1001,'dealAmount':300.00,'billLogId':100001,'operateType':'finish','billTrade':'endorse','reGenerate':true},"
                + "{'billId':1003,'dealAmount':200.00,'billLogId':100002,'operateType':'finish','billTrade':'endorse','reGenerate':false}]}");
        String out = ScenarioRunner.run("draft-lock.json", "[" + LOCK_THREE + "," + finish + "]");
        // The runner's output reports an exception as "threw". out is the assert message, so a
        // failure shows the whole output.
        assertFalse(out, out.contains("threw"));
        // Once finished, draft 1003's 200.00 is counted as used while it stays locked. Its other
        // 400.00 remains available.
        assertAmounts(1003, "400.00", "200.00", "200.00");
    }

    @Test
    public void lockingMoreThanTheAvailableAmountIsRefused() {
        // After the first lock only 700.00 is available, so locking 800.00 for bill 9002 is
        // refused with the available-amount error. The first lock's figures stand.
        String out = ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "," + lock(9002, "800.00", "") + "]");
        assertTrue(out, out.contains("threw KDBizException: 票据【DRAFT-A】转让金额必须小于等于可用金额"));
        assertAmounts(1001, "700.00", "300.00", "0.00");
    }

    @Test
    public void legacyDraftWithoutLogIsLockedWithItsWholeAmount() {
        // Draft 1002's sub-info has neither dealAmount nor billLogId, so its whole 500.00 is
        // locked.
        ScenarioRunner.run("draft-lock.json", "[" + String.format(LOCK, "{'sourceBillType':'cdm_drafttradebill','sourceBillId':9003,'bizBillNo':'TB-9003',"
                + "'billTrade':'endorse','lockSubInfoList':[{'billId':1002,'billTradeStatus':'process','billTrade':'endorse'}]}") + "]");
        assertAmounts(1002, "0.00", "500.00", "0.00");
        // After the run the store holds exactly one draft log.
        assertEquals(1, Store.all("cdm_draftbill_log").size());
    }

    @Test
    public void confirmSplitsTheDraftAndCancelRestoresIt() {
        // Confirm splits the locked 300.00 off draft 1001. The parent keeps the upper sub-bill
        // range and an amount of 700, and the log records the new sub-draft's id.
        ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "," + String.format(OPERATE, "confirm", CONFIRM) + "]");
        DynamicObject parent = draft(1001);
        assertEquals("30001-100000", parent.getString("subbillrange"));
        assertEquals(0, new BigDecimal("700").compareTo(parent.getBigDecimal("amount")));
        // The sub-draft is reached through the log's splitedsubbillid, so the test needs no
        // generated id.
        DynamicObject sub = Store.load("cdm_draftbillf7", Store.load("cdm_draftbill_log", 100001L).getLong("splitedsubbillid"));
        assertEquals("1-30000", sub.getString("subbillrange"));
        assertEquals("endorsed", sub.getString("draftbillstatus"));
        // The cdm_electronic_rec_deal record 5001, named by the confirm's sourcebillid, takes the
        // parent's remaining range.
        assertEquals("30001-100000", Store.load("cdm_electronic_rec_deal", 5001L).getString("subrange"));

        // Cancel with the same payload joins the split back. The parent's range is whole again,
        // the lock stands as before the confirm, and the log returns to process.
        ScenarioRunner.run("draft-lock.json", "[" + lock("300.00", "") + "," + String.format(OPERATE, "confirm", CONFIRM) + "," + String.format(OPERATE, "cancel", CONFIRM) + "]");
        assertEquals("1-100000", draft(1001).getString("subbillrange"));
        assertAmounts(1001, "700.00", "300.00", "0.00");
        // sub was loaded in the previous run, so its key still names the sub-draft that cancel
        // must delete.
        assertNull(Store.load("cdm_draftbillf7", sub.getPkValue()));
        assertEquals("process", Store.load("cdm_draftbill_log", 100001L).getString("bizstatus"));
    }

    @Test
    public void subDraftsMadeByOneConfirmGetDistinctNumbers() {
        // Drafts 1001 and 1003 both split in one confirm. Their sub-bills, found through the logs
        // in cdm_receivablebill, must not share a bill number.
        ScenarioRunner.run("draft-lock.json", "[" + LOCK_THREE + "," + String.format(OPERATE, "confirm", THREE) + "]");
        String first = Store.load("cdm_receivablebill", Store.load("cdm_draftbill_log", 100001L).getLong("splitedsubbillid")).getString("billno");
        String second = Store.load("cdm_receivablebill", Store.load("cdm_draftbill_log", 100002L).getLong("splitedsubbillid")).getString("billno");
        assertNotEquals(first, second);
    }

    @Test
    public void aCancelWhoseLastDraftFailsLeavesTheStoreAsItWas() {
        // The cancel of THREE fails at draft 1004, so nothing of it may stay. Log 100001 is still
        // success, its sub-draft still exists and the parent keeps 700.
        ScenarioRunner.run("draft-lock.json", "[" + LOCK_THREE + "," + String.format(OPERATE, "confirm", THREE) + "," + String.format(OPERATE, "cancel", THREE) + "]");
        DynamicObject log = Store.load("cdm_draftbill_log", 100001L);
        assertEquals("success", log.getString("bizstatus"));
        assertNotNull(Store.load("cdm_draftbillf7", log.getLong("splitedsubbillid")));
        assertEquals(0, new BigDecimal("700").compareTo(draft(1001).getBigDecimal("amount")));
    }
}
