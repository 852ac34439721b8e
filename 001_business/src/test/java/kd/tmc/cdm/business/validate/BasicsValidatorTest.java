/*
 * Calls OperationServiceHelper.executeOperate directly on hand-built bills to check the draft type
 * and cheque purchase validators. Each test then reads the success ids, the error messages in
 * result order, and the store. The store is emptied before each test, and bill builds an unsaved
 * DynamicObject from alternating field names and values.
 */
package kd.tmc.cdm.business.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A1, A2 (check) and A4: the draft type and cheque checks, run through the operation executor. */
public class BasicsValidatorTest {

    /**
     * Without this, Store.all counts would include bills saved by earlier tests.
     */
    @Before
    public void clear() {
        Store.clear();
    }

    /**
     * Pairs alternate a field name and a value, so an odd count makes pairs[i + 1] throw. Values
     * are set exactly as passed.
     */
    private static DynamicObject bill(String entity, Object... pairs) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            bill.set((String) pairs[i], pairs[i + 1]);
        }
        return bill;
    }

    /**
     * Tests compare the printed list, so both the order and the count of messages matter.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    @Test
    public void draftTypeSaveStoresValidTypesOnly() {
        // The second type has a default of 12 above its maximum of 6, so only the first is stored.
        // The single message belongs to the second type.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cdm_billtype", new Object[]{
            bill("cdm_billtype", "defaulttime", "6", "validitytime", "12", "unit", "month", "defaultunit", "month"),
            bill("cdm_billtype", "defaulttime", "12", "validitytime", "6", "unit", "month", "defaultunit", "month")}, OperateOption.create());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(1, Store.all("cdm_billtype").size());
        assertEquals("[默认有效期的范围必须在0与最大有效期之间。]", messages(result).toString());
    }

    @Test
    public void draftTypeRulesOnNumbersAndUnits() {
        // A non-numeric default and a zero default each produce the range message once, and an
        // empty default unit produces the unit message.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cdm_billtype", new Object[]{
            bill("cdm_billtype", "defaulttime", "x", "validitytime", "12", "unit", "month", "defaultunit", "month"),
            bill("cdm_billtype", "defaulttime", "0", "validitytime", "12", "unit", "month", "defaultunit", "month"),
            bill("cdm_billtype", "defaulttime", "6", "validitytime", "12", "unit", "month", "defaultunit", "")}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals("[默认有效期、最大有效期的范围必须是大于0且合理整数。, 默认有效期、最大有效期的范围必须是大于0且合理整数。, "
                + "最大有效期和默认有效期单位必须不为空且相同。]", messages(result).toString());
    }

    @Test
    public void chequePurchaseChecksTheCodeRule() {
        // Only the first purchase is stored: 50 has two digits against three wildcards. ZP-AB has
        // no X, XAX splits its wildcards, and 500 has three digits against two. Starting at 60
        // with two wildcards leaves 60 to 99, which is 40 numbers, fewer than 50.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cdm_cheque_purch", new Object[]{
            bill("cdm_cheque_purch", "amount", 50L, "coderule", "ZP-XXX", "replacechar", "X", "startno", 1L),
            bill("cdm_cheque_purch", "amount", 5L, "coderule", "ZP-AB", "replacechar", "X", "startno", 1L),
            bill("cdm_cheque_purch", "amount", 5L, "coderule", "XAX", "replacechar", "X", "startno", 1L),
            bill("cdm_cheque_purch", "amount", 500L, "coderule", "XX", "replacechar", "X", "startno", 1L),
            bill("cdm_cheque_purch", "amount", 50L, "coderule", "XX", "replacechar", "X", "startno", 60L)}, OperateOption.create());
        assertEquals(1, Store.all("cdm_cheque_purch").size());
        assertEquals("[【编码规则】必须包含所选的【通配符】。, 【编码规则】中的【通配符】需连续出现。, 【张数】位数必须小于等于【编码规则】中的通配符个数。, "
                + "从【起始流水号】能创建的单据小于50张。]", messages(result).toString());
    }

    @Test
    public void chequePurchaseFromIscIsNotChecked() {
        // With op_from_isc set to "true", a coderule without the wildcard, which otherwise fails,
        // is accepted.
        OperateOption option = OperateOption.create();
        option.setVariableValue("op_from_isc", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "cdm_cheque_purch", new Object[]{
            bill("cdm_cheque_purch", "amount", 5L, "coderule", "ZP-AB", "replacechar", "X")}, option);
        assertTrue(result.isSuccess());
    }

    @Test
    public void chequeCancelInvalidOnlyForInvalidUnusedCheques() {
        // Cheque 11 is at status 3 and unused, cheque 12 is at status 1, and cheque 13 is at
        // status 3 but relates to FK-1. Only 11 is restored, to status 0, and the other two each
        // give one message.
        Store.save(bill("cdm_cheque_purch", "id", 11L, "chequestatus", "3", "relatebillnumber", ""));
        Store.save(bill("cdm_cheque_purch", "id", 12L, "chequestatus", "1", "relatebillnumber", ""));
        Store.save(bill("cdm_cheque_purch", "id", 13L, "chequestatus", "3", "relatebillnumber", "FK-1"));
        OperationResult result = OperationServiceHelper.executeOperate("cancelinvalid", "cdm_cheque_purch", new Object[]{11L, 12L, 13L}, OperateOption.create());
        assertEquals("[11]", result.getSuccessPkIds().toString());
        assertEquals("0", Store.load("cdm_cheque_purch", 11L).getString("chequestatus"));
        assertEquals("[只能对已作废状态票据进行反作废。, 只能反作废未填开的票据。]", messages(result).toString());
    }
}
