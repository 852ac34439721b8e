// Replacement for the treasury base library's kd.tmc.fbp.common.helper.CreditLimitServiceHelper and the
// credit management product (cfm) behind it, on the store. A credit limit (cfm_creditlimit: number, totalamt,
// usedamt, preuseamt, avlamt = totalamt - usedamt - preuseamt, enddate) is occupied by use records
// (cfm_credituse: creditlimit, sourcebillid / sourcebilltype / sourcebillno = the occupying bill,
// srcbillid / srcbilltype = its upstream bill, bizamt, creditratio, realamt = bizamt x creditratio / 100,
// preoccupy, remainpreamt = pre-occupation not yet taken over, status save -> confirm, confirmdate).
// autoUseCreditLimit writes the record, confirmCreditLimit books it on the limit: as a pre-occupation, or
// as a use that takes over what the upstream bill pre-occupied on the same limit.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {
    private static final String LIMIT = "cfm_creditlimit";
    private static final String USE = "cfm_credituse";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Writes the use record the bean describes (not yet booked on the limit). */
    public static CreditLimitInfo autoUseCreditLimit(CreditLimitUseBean bean) {
        DynamicObject limit = findLimit(bean.getCreditLimitId(), bean.getCreditLimitNo());
        if (limit == null) {
            return new CreditLimitInfo(false, "授信额度[" + bean.getCreditLimitNo() + "]不存在。");
        }
        BigDecimal ratio = bean.getCreditRatio() == null ? HUNDRED : bean.getCreditRatio();
        BigDecimal bizAmt = bean.getBizAmt() == null ? BigDecimal.ZERO : bean.getBizAmt();
        BigDecimal realAmt = bizAmt.multiply(ratio).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        if (bean.getMaxAmt() != null && bean.getMaxAmt().signum() > 0 && realAmt.compareTo(bean.getMaxAmt()) > 0) {
            realAmt = bean.getMaxAmt();
        }
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE);
        use.set("creditlimit", ref(LIMIT, limit.getPkValue()));
        use.set("sourcebillid", bean.getPkId());
        use.set("sourcebilltype", bean.getEntityName());
        use.set("sourcebillno", bean.getBillNo() == null ? billNo(bean.getEntityName(), bean.getPkId()) : bean.getBillNo());
        if (bean.getSourceBillId() != null && !bean.getSourceBillId().equals(bean.getPkId())) {
            use.set("srcbillid", bean.getSourceBillId());
            use.set("srcbilltype", bean.getSourceType());
        }
        use.set("org", bean.getOrgId() == null ? null : ref("bos_org", bean.getOrgId()));
        use.set("currency", bean.getCurrencyId() == null ? null : ref("bd_currency", bean.getCurrencyId()));
        use.set("credittype", bean.getCreditTypeId() == null ? null : ref("cfm_credittype", bean.getCreditTypeId()));
        use.set("finorgtype", bean.getCreditFinType());
        use.set("finorg", bean.getFinOrgId() == null || bean.getCreditFinType() == null ? null : ref(bean.getCreditFinType(), bean.getFinOrgId()));
        use.set("creditvariety", bean.getCreditVariety());
        use.set("creditratio", ratio);
        use.set("bizamt", bizAmt);
        use.set("realamt", realAmt);
        use.set("startdate", bean.getStartDate());
        use.set("enddate", bean.getEndDate());
        use.set("preoccupy", bean.isPreOccupy());
        use.set("status", "save");
        SaveServiceHelper.save(new DynamicObject[]{use});
        return new CreditLimitInfo(true, null);
    }

    /**
     * Books the bill's use record on its credit limit, on the given date. isPreOccupy: as a pre-occupation;
     * otherwise as a use, taking over first what srcBill (the upstream bill, may be null) pre-occupied on the
     * same limit. Refused when the bill has no use record, the limit has expired or its balance is short.
     */
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Date useDate) {
        String billNo = bill.getString("billno");
        DynamicObject use = getCreditUseBill((Long) bill.getPkValue(), bill.getDataEntityType().getName());
        if (use == null) {
            return new CreditLimitInfo(false, "单据[" + billNo + "]没有授信额度占用记录，不能确认占用。");
        }
        if ("confirm".equals(use.getString("status"))) {
            return new CreditLimitInfo(true, null);
        }
        DynamicObject limit = use.getDynamicObject("creditlimit");
        if (limit == null) {
            return new CreditLimitInfo(false, "单据[" + billNo + "]占用的授信额度不存在。");
        }
        String limitNo = limit.getString("number");
        Date end = limit.getDate("enddate");
        if (end != null && useDate != null && useDate.after(end)) {
            return new CreditLimitInfo(false, "授信额度[" + limitNo + "]已于" + new SimpleDateFormat("yyyy-MM-dd").format(end) + "到期。");
        }
        BigDecimal amount = use.getBigDecimal("realamt");
        DynamicObject srcUse = null;
        BigDecimal takeOver = BigDecimal.ZERO;
        if (!isPreOccupy && srcBill != null) {
            srcUse = getCreditUseBill((Long) srcBill.getPkValue(), srcBill.getDataEntityType().getName());
            if (srcUse != null && "confirm".equals(srcUse.getString("status")) && srcUse.getBoolean("preoccupy")
                    && srcUse.getLong("creditlimit") == limit.getLong("id")) {
                takeOver = srcUse.getBigDecimal("remainpreamt").min(amount);
            }
        }
        BigDecimal used = limit.getBigDecimal("usedamt");
        BigDecimal preUsed = limit.getBigDecimal("preuseamt");
        BigDecimal available = limit.getBigDecimal("totalamt").subtract(used).subtract(preUsed);
        if (amount.compareTo(available.add(takeOver)) > 0) {
            return new CreditLimitInfo(false, "授信额度[" + limitNo + "]可用余额不足：可用" + plain(available.add(takeOver))
                    + "，单据[" + billNo + "]需占用" + plain(amount) + "。");
        }
        if (isPreOccupy) {
            preUsed = preUsed.add(amount);
            use.set("remainpreamt", amount);
        } else {
            used = used.add(amount);
            preUsed = preUsed.subtract(takeOver);
        }
        limit.set("usedamt", used);
        limit.set("preuseamt", preUsed);
        limit.set("avlamt", limit.getBigDecimal("totalamt").subtract(used).subtract(preUsed));
        use.set("preoccupy", isPreOccupy);
        use.set("status", "confirm");
        use.set("confirmdate", useDate);
        if (takeOver.signum() > 0) {
            srcUse.set("remainpreamt", srcUse.getBigDecimal("remainpreamt").subtract(takeOver));
            SaveServiceHelper.save(new DynamicObject[]{srcUse});
        }
        SaveServiceHelper.save(new DynamicObject[]{limit, use});
        return new CreditLimitInfo(true, null);
    }

    /**
     * Takes the bill's booked use off its credit limit again (the record stays, to be booked anew): a use
     * frees its amount and gives back to srcBill's pre-occupation on the same limit what it took over; a
     * pre-occupation frees what is left of it. A bill with nothing booked has nothing to cancel.
     */
    public static CreditLimitInfo cancelCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy) {
        DynamicObject use = getCreditUseBill((Long) bill.getPkValue(), bill.getDataEntityType().getName());
        if (use == null || !"confirm".equals(use.getString("status"))) {
            return new CreditLimitInfo(true, null);
        }
        DynamicObject limit = use.getDynamicObject("creditlimit");
        if (limit == null) {
            return new CreditLimitInfo(false, "单据[" + bill.getString("billno") + "]占用的授信额度不存在。");
        }
        BigDecimal used = limit.getBigDecimal("usedamt");
        BigDecimal preUsed = limit.getBigDecimal("preuseamt");
        if (use.getBoolean("preoccupy")) {
            preUsed = preUsed.subtract(use.getBigDecimal("remainpreamt"));
            use.set("remainpreamt", BigDecimal.ZERO);
        } else {
            BigDecimal amount = use.getBigDecimal("realamt");
            used = used.subtract(amount);
            DynamicObject srcUse = srcBill == null ? null : getCreditUseBill((Long) srcBill.getPkValue(), srcBill.getDataEntityType().getName());
            if (srcUse != null && "confirm".equals(srcUse.getString("status")) && srcUse.getBoolean("preoccupy")
                    && srcUse.getLong("creditlimit") == limit.getLong("id")) {
                BigDecimal giveBack = srcUse.getBigDecimal("realamt").subtract(srcUse.getBigDecimal("remainpreamt")).min(amount).max(BigDecimal.ZERO);
                srcUse.set("remainpreamt", srcUse.getBigDecimal("remainpreamt").add(giveBack));
                preUsed = preUsed.add(giveBack);
                SaveServiceHelper.save(new DynamicObject[]{srcUse});
            }
        }
        limit.set("usedamt", used);
        limit.set("preuseamt", preUsed);
        limit.set("avlamt", limit.getBigDecimal("totalamt").subtract(used).subtract(preUsed));
        use.set("status", "save");
        use.set("confirmdate", null);
        SaveServiceHelper.save(new DynamicObject[]{limit, use});
        return new CreditLimitInfo(true, null);
    }

    /**
     * Gives back to the credit limit part of what srcBill's booked use occupies, for the returning bill
     * (returnBillId, an entity of bill): returnAmt of business amount (at the use's credit ratio), or all that is
     * left when isAll. Each return is a row of the use record's returnentry (returnbillid, returnbilltype,
     * returnamt, returndate). Refused when srcBill has no booked use or less is left than asked.
     */
    public static kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill,
            boolean isPreOccupy, BigDecimal returnAmt, Long returnBillId, boolean isAll, Date returnDate) {
        Long bizBillId = srcBill == null ? null : (Long) srcBill.getPkValue();
        DynamicObject use = srcBill == null ? null : getCreditUseBill(bizBillId, srcBill.getDataEntityType().getName());
        if (use == null || !"confirm".equals(use.getString("status")) || use.getBoolean("preoccupy") != isPreOccupy) {
            return new kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo(false, "单据[" + (srcBill == null ? "" : srcBill.getString("billno"))
                    + "]没有已确认的授信额度占用，不能返还。", bizBillId, returnBillId, BigDecimal.ZERO);
        }
        BigDecimal ratio = use.getBigDecimal("creditratio").signum() == 0 ? HUNDRED : use.getBigDecimal("creditratio");
        BigDecimal left = use.getBigDecimal("realamt").subtract(use.getBigDecimal("returnedamt"));
        BigDecimal amount = isAll || returnAmt == null ? left
                : returnAmt.multiply(ratio).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        if (amount.compareTo(left) > 0) {
            return new kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo(false, "单据[" + srcBill.getString("billno")
                    + "]可返还的授信额度不足：可返还" + plain(left) + "，需返还" + plain(amount) + "。", bizBillId, returnBillId, amount);
        }
        DynamicObject limit = use.getDynamicObject("creditlimit");
        if (isPreOccupy) {
            limit.set("preuseamt", limit.getBigDecimal("preuseamt").subtract(amount));
            use.set("remainpreamt", use.getBigDecimal("remainpreamt").subtract(amount));
        } else {
            limit.set("usedamt", limit.getBigDecimal("usedamt").subtract(amount));
        }
        limit.set("avlamt", limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("usedamt")).subtract(limit.getBigDecimal("preuseamt")));
        DynamicObject row = use.getDynamicObjectCollection("returnentry").addNew();
        row.set("returnbillid", returnBillId);
        row.set("returnbilltype", bill == null ? null : bill.getDataEntityType().getName());
        row.set("returnamt", amount);
        row.set("returndate", returnDate);
        use.set("returnedamt", use.getBigDecimal("returnedamt").add(amount));
        SaveServiceHelper.save(new DynamicObject[]{limit, use});
        return new kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo(true, null, bizBillId, returnBillId, amount);
    }

    /**
     * Takes back what the returning bill (returnBillId) gave back of srcBill's use: the limit is occupied again.
     * A bill that returned nothing has nothing to cancel. The amount, when given, is not more than is taken back.
     */
    public static CreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy,
            BigDecimal amount, Long returnBillId) {
        DynamicObject use = srcBill == null ? null : getCreditUseBill((Long) srcBill.getPkValue(), srcBill.getDataEntityType().getName());
        if (use == null) {
            return new CreditLimitInfo(true, null);
        }
        BigDecimal back = BigDecimal.ZERO;
        kd.bos.dataentity.entity.DynamicObjectCollection rows = use.getDynamicObjectCollection("returnentry");
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getLong("returnbillid") == (returnBillId == null ? 0L : returnBillId)) {
                back = back.add(rows.get(i).getBigDecimal("returnamt"));
                rows.remove(i);
            }
        }
        if (back.signum() == 0) {
            return new CreditLimitInfo(true, null);
        }
        DynamicObject limit = use.getDynamicObject("creditlimit");
        if (use.getBoolean("preoccupy")) {
            limit.set("preuseamt", limit.getBigDecimal("preuseamt").add(back));
            use.set("remainpreamt", use.getBigDecimal("remainpreamt").add(back));
        } else {
            limit.set("usedamt", limit.getBigDecimal("usedamt").add(back));
        }
        limit.set("avlamt", limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("usedamt")).subtract(limit.getBigDecimal("preuseamt")));
        use.set("returnedamt", use.getBigDecimal("returnedamt").subtract(back));
        SaveServiceHelper.save(new DynamicObject[]{limit, use});
        return new CreditLimitInfo(true, null);
    }

    /**
     * The bill's business amount occupying its credit limit changes to bizAmt: its use record takes the new amount
     * (at its credit ratio) and, when booked as isPreOccupy says, the limit is occupied by the difference (a rise
     * is refused when the limit's balance is short). A bill with no use record has nothing to change.
     */
    public static CreditLimitInfo updateCreditLimitUse(String entityName, Long billId, BigDecimal bizAmt, boolean isPreOccupy) {
        DynamicObject use = getCreditUseBill(billId, entityName);
        if (use == null) {
            return new CreditLimitInfo(true, null);
        }
        BigDecimal ratio = use.getBigDecimal("creditratio").signum() == 0 ? HUNDRED : use.getBigDecimal("creditratio");
        BigDecimal realAmt = (bizAmt == null ? BigDecimal.ZERO : bizAmt).multiply(ratio).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        BigDecimal diff = realAmt.subtract(use.getBigDecimal("realamt"));
        DynamicObject limit = use.getDynamicObject("creditlimit");
        boolean booked = "confirm".equals(use.getString("status")) && use.getBoolean("preoccupy") == isPreOccupy && limit != null;
        if (booked) {
            BigDecimal available = limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("usedamt")).subtract(limit.getBigDecimal("preuseamt"));
            if (diff.compareTo(available) > 0) {
                return new CreditLimitInfo(false, "授信额度[" + limit.getString("number") + "]可用余额不足：可用" + plain(available)
                        + "，需增加占用" + plain(diff) + "。");
            }
            if (isPreOccupy) {
                limit.set("preuseamt", limit.getBigDecimal("preuseamt").add(diff));
                use.set("remainpreamt", use.getBigDecimal("remainpreamt").add(diff).max(BigDecimal.ZERO));
            } else {
                limit.set("usedamt", limit.getBigDecimal("usedamt").add(diff));
            }
            limit.set("avlamt", limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("usedamt")).subtract(limit.getBigDecimal("preuseamt")));
            SaveServiceHelper.save(new DynamicObject[]{limit});
        }
        use.set("bizamt", bizAmt);
        use.set("realamt", realAmt);
        SaveServiceHelper.save(new DynamicObject[]{use});
        return new CreditLimitInfo(true, null);
    }

    /** The use record the bill wrote, or null. */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        return BusinessDataServiceHelper.loadSingle(USE, "id", new QFilter[]{
            new QFilter("sourcebillid", "=", billId).and("sourcebilltype", "=", entityName)});
    }

    private static DynamicObject findLimit(Long id, String number) {
        if (id != null && id != 0L) {
            DynamicObject limit = BusinessDataServiceHelper.loadSingle(id, LIMIT);
            if (limit != null) {
                return limit;
            }
        }
        return number == null ? null : BusinessDataServiceHelper.loadSingle(LIMIT, "id", new QFilter[]{new QFilter("number", "=", number)});
    }

    private static String billNo(String entityName, Long id) {
        DynamicObject bill = entityName == null || id == null ? null : BusinessDataServiceHelper.loadSingle(id, entityName);
        return bill == null ? "" : bill.getString("billno");
    }

    private static DynamicObject ref(String entityName, Object id) {
        return new DynamicObject(new DynamicObjectType(entityName), id);
    }

    private static String plain(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
