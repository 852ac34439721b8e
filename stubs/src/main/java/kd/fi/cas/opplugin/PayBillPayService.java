// Replacement for the cashier product's (cas) pay bill payment (operations pay and cancelpay of cas_paybill):
// pay marks the bill paid (D) on the option's bizFinishDate (yyyy-MM-dd, else today), its drafts (draftbill) left as
// they are; cancelpay takes a paid bill back to audited (C).
package kd.fi.cas.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayBillPayService extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(DynamicObject[] payBills) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject payBill : payBills) {
            if ("pay".equals(getOperateKey())) {
                payBill.set("billstatus", "D");
                payBill.set("paydate", payDate(getOption().getVariableValue("bizFinishDate", "")));
                changed.add(payBill);
            } else if ("cancelpay".equals(getOperateKey()) && "D".equals(payBill.getString("billstatus"))) {
                payBill.set("billstatus", "C");
                payBill.set("paydate", null);
                changed.add(payBill);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static Date payDate(String text) {
        if (text == null || text.isEmpty()) {
            return new Date();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
