// Part of the host stand-in (kd.bos): the launcher's "ebank" step, a call of the product's electronic-banking facade
// (EBServiceFacadeFactory.getBankService(), as the e-draft lists and tasks make it) on the electronic drafts
// (cdm_electronicbill) whose properties equal the given values, e.g. the e-drafts made by an earlier step:
//   {"ebank": "draftBillOp", "op": "notesignin", "where": {"billno": "6...", "rptype": "receivebill"}}
//   {"ebank": "draftPayBillSync", "where": {"sourcenumber": "PB-001"}}
// METHOD is draftBillOp or draftPayBillOp (with "op", the operation key), draftBillSync, draftPayBillSync or
// queryDraftBillByIds. Prints the ids chosen and each result the facade gives back (bill, status, message).
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class EbankStep {
    private static final String FACTORY = "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory";

    private EbankStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String method = step.getString("ebank");
        String op = step.getString("op");
        List<Long> ids = new ArrayList<>();
        JSONObject where = step.getJSONObject("where");
        for (DynamicObject bill : Store.all("cdm_electronicbill")) {
            boolean match = true;
            for (Map.Entry<String, Object> e : (where == null ? new JSONObject() : where).entrySet()) {
                QFilter filter = new QFilter(e.getKey(), "=", e.getValue() instanceof Integer ? ((Integer) e.getValue()).longValue() : e.getValue());
                match &= filter.test(bill, new java.util.HashMap<>());
            }
            if (match) {
                ids.add(bill.getLong("id"));
            }
        }
        String label = "ebank " + method + (op == null ? "" : " " + op) + " " + ids;
        try {
            Object facade = Class.forName(FACTORY).getMethod("getBankService").invoke(null);
            Object results = op == null
                    ? facade.getClass().getMethod(method, List.class).invoke(facade, ids)
                    : facade.getClass().getMethod(method, String.class, List.class).invoke(facade, op, ids);
            out.println(label + ":");
            for (Object result : (List<?>) results) {
                Object status = result.getClass().getMethod("getStatusCode").invoke(result);
                Object message = result.getClass().getMethod("getErrMsg").invoke(result);
                out.println("  bill " + result.getClass().getMethod("getBillId").invoke(result) + ": " + status
                        + (message == null || "".equals(message) ? "" : " " + message));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            out.println(label + ": threw " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such facade call: " + step, e);
        }
    }
}
