/*
 * Links payable bills to pre-issued electronic bills in one of two ways. comfirmBill reloads both
 * sets and sorts each by amount, using the primary key as a tiebreak. It then pairs them by
 * position, requires equal amounts and stores each electronic bill's key in relatedelcbillid.
 * reletedCreate instead builds and saves one audited payable bill per electronic bill, with that
 * key already set. Both paths end in autoRelated, which runs the autorelatedprebill operation on
 * the payable bills and turns a failure into an error notification. Every failed check shows a tip
 * on the view and returns false.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 应付票据关联预出票（银行已出票、尚未关联应付票据的电票 cdm_electronic_pay_deal）：
 * 确认关联——按金额由小到大一一对应，应付票据记下所关联的电票后执行自动关联（autorelatedprebill）；
 * 关联生成——由预出票生成应付票据并关联
 */
public class RlatedPreBillHelper {

    /**
     * Entity number of the payable bill, used to load, create, number and run the auto-relate
     * operation.
     */
    private static final String PAYABLE = "cdm_payablebill";
    /**
     * Resource group passed to ResManager for every message text in this class.
     */
    private static final String SYSTEM_TYPE = "tmc-cdm-common";

    /**
     * 确认关联：应付票据与预出票按金额排序后一一对应，金额须相同
     *
     * @param paybills 待关联的应付票据
     * @param elebills 预出票
     * @param view     关联界面（提示信息）
     * @return 是否关联成功
     */
    public static boolean comfirmBill(DynamicObject[] paybills, DynamicObject[] elebills, IFormView view) {
        // Reloads by primary key with all fields (null select list) instead of using the passed
        // objects, so the operation later receives complete payable bills.
        List<DynamicObject> pays = sortByAmount(BusinessDataServiceHelper.load(PAYABLE, null,
                new QFilter[]{new QFilter("id", "in", ids(paybills))}));
        List<DynamicObject> eles = sortByAmount(BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,amount,billno",
                new QFilter[]{new QFilter("id", "in", ids(elebills))}));
        // Sizes are compared after loading, so ids with no record lower the count. Pairing by
        // position needs both lists to be the same length.
        if (pays.size() != eles.size()) {
            view.showTipNotification(ResManager.loadKDString("预出票张数与应付票据张数不符，不能确认关联。", "RlatedPreBillHelper_0", SYSTEM_TYPE));
            return false;
        }
        // Both lists are sorted the same way, so the i-th smallest payable meets the i-th smallest
        // electronic bill. For example, payables 100, 200 against electronic bills 200, 100 pair
        // as 100/100 and 200/200. Payables 100, 300 against 100, 200 fail on the second pair, and
        // no operation runs.
        for (int i = 0; i < pays.size(); i++) {
            BigDecimal payAmount = pays.get(i).getBigDecimal("amount");
            BigDecimal eleAmount = eles.get(i).getBigDecimal("amount");
            // compareTo ignores scale, so 100.00 matches 100. On the first mismatch the method
            // returns before autoRelated, and it saves nothing itself.
            if (payAmount.compareTo(eleAmount) != 0) {
                view.showTipNotification(String.format(ResManager.loadKDString("应付票据%1$s的金额%2$s没有金额相同的预出票，不能确认关联。",
                        "RlatedPreBillHelper_1", SYSTEM_TYPE), pays.get(i).getString("billno"), payAmount.stripTrailingZeros().toPlainString()));
                return false;
            }
            // Set only on the in-memory payable bill that autoRelated passes to the operation;
            // this method does not save it.
            pays.get(i).set("relatedelcbillid", eles.get(i).getPkValue());
        }
        return autoRelated(pays, view);
    }

    /**
     * 关联生成：每张预出票生成一张已审核的应付票据（票据类型为界面所选），并与之关联
     *
     * @param elebills      预出票
     * @param draftBillType 票据类型
     * @param view          关联界面（提示信息）
     * @return 是否生成并关联成功
     */
    public static boolean reletedCreate(DynamicObject[] elebills, DynamicObject draftBillType, IFormView view) {
        // A bill type is required because every created payable bill takes it.
        if (draftBillType == null) {
            view.showTipNotification(ResManager.loadKDString("请选择票据类型。", "RlatedPreBillHelper_2", SYSTEM_TYPE));
            return false;
        }
        List<DynamicObject> created = new ArrayList<>();
        // Loaded with all fields because company, currency, dates and party texts are copied. Ids
        // that match no record produce no bill.
        for (DynamicObject ele : BusinessDataServiceHelper.load("cdm_electronic_pay_deal", null,
                new QFilter[]{new QFilter("id", "in", ids(elebills))})) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PAYABLE);
            // The new bill is written with audited, registered and hand-registered values by a
            // plain save.
            bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            bill.set("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
            bill.set("source", SourceEnum.HANDREGISTER.getValue());
            bill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            bill.set("company", ele.getDynamicObject("company"));
            // The electronic bill's company is both the owning and the drawing company.
            bill.set("drawercompany", ele.getDynamicObject("company"));
            bill.set("currency", ele.getDynamicObject("currency"));
            bill.set("draftbilltype", draftBillType);
            bill.set("amount", ele.getBigDecimal("amount"));
            bill.set("issuedate", ele.getDate("issueticketdate"));
            // The business date is set to the issue date.
            bill.set("bizdate", ele.getDate("issueticketdate"));
            bill.set("draftbillexpiredate", ele.getDate("exchangebillexpiredate"));
            bill.set("drawername", ele.getString("issueticketertext"));
            bill.set("payeetype", PayeeTypeEnum.OTHER.getValue());
            bill.set("receivername", ele.getString("collectionertext"));
            bill.set("relatedelcbillid", ele.getPkValue());
            // The number is generated after all fields are set, so a code rule that reads bill
            // fields sees their values.
            bill.set("billno", CodeRuleHelper.generateNumber(PAYABLE, bill, null, null));
            // Each bill is saved on its own inside the loop, before the operation runs on the
            // whole list.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            created.add(bill);
        }
        // Empty when no electronic bill was found, including when elebills is null or empty.
        if (created.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有预出票数据，无法关联生成。", "RlatedPreBillHelper_3", SYSTEM_TYPE));
            return false;
        }
        return autoRelated(created, view);
    }

    /**
     * Runs autorelatedprebill on all given payable bills as one batch.
     */
    private static boolean autoRelated(List<DynamicObject> pays, IFormView view) {
        OperationResult result = TmcOperateServiceHelper.execOperate("autorelatedprebill", PAYABLE,
                pays.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            // Concatenates every error and validation message with no separator. If the result
            // carries no messages, a general failure text is shown instead.
            StringBuilder message = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append(info.getMessage());
            }
            view.showErrorNotification(message.length() > 0 ? message.toString()
                    : ResManager.loadKDString("关联预出票失败。", "RlatedPreBillHelper_4", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /**
     * Collects primary keys for an "in" filter; a null array gives an empty list.
     */
    private static List<Object> ids(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>();
        if (bills != null) {
            for (DynamicObject bill : bills) {
                ids.add(bill.getPkValue());
            }
        }
        return ids;
    }

    /**
     * Sorts a copy by amount, then by the key's text, so equal amounts get the same repeatable
     * order on both sides. Because the tiebreak compares text, two 100 bills with keys 12 and 3
     * sort as 12 before 3.
     */
    private static List<DynamicObject> sortByAmount(DynamicObject[] bills) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(bills));
        list.sort(Comparator.comparing((DynamicObject b) -> b.getBigDecimal("amount")).thenComparing(b -> String.valueOf(b.getPkValue())));
        return list;
    }
}
