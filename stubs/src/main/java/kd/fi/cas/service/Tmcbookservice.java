// Replacement for the cashier product's (cas) tmcbookservice, called through
// DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "book", json): books each journal
// entry of the JSON list (sourceBillType, sourceBillId, sourceBillNo, orgId, accountBankId, currencyId, amount,
// bookDate, direction pay/receive) as a bank journal bill (cas_bankjournal), once per source bill.
package kd.fi.cas.service;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Tmcbookservice {

    /** The number of entries booked (an entry already booked for its source bill is not booked again). */
    public int book(String journals) {
        JSONArray list = JSON.parseArray(journals);
        int booked = 0;
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject j = list.getJSONObject(i);
            if (QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{new QFilter("sourcebilltype", "=", j.getString("sourceBillType")),
                new QFilter("sourcebillid", "=", j.getLongValue("sourceBillId"))})) {
                continue;
            }
            BigDecimal amount = j.getBigDecimal("amount") == null ? BigDecimal.ZERO : j.getBigDecimal("amount");
            boolean pay = "pay".equals(j.getString("direction"));
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
            journal.set("sourcebilltype", j.getString("sourceBillType"));
            journal.set("sourcebillid", j.getLongValue("sourceBillId"));
            journal.set("sourcebillnumber", j.getString("sourceBillNo"));
            journal.set("org", j.getLong("orgId"));
            journal.set("accountbank", j.getLong("accountBankId"));
            journal.set("currency", j.getLong("currencyId"));
            journal.set("bookdate", j.getDate("bookDate"));
            journal.set("debitamount", pay ? BigDecimal.ZERO : amount);
            journal.set("creditamount", pay ? amount : BigDecimal.ZERO);
            journal.set("description", j.getString("description"));
            SaveServiceHelper.save(new DynamicObject[]{journal});
            booked++;
        }
        return booked;
    }
}
