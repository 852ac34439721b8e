package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

/**
 * 票据业务处理单金额计算
 */
public class TradeBillAmountHelper {

    /** 新一代票据的子票包以0.01元为一张子票 */
    private static final BigDecimal SUB_BILL_UNIT = new BigDecimal("0.01");

    /**
     * 重算业务处理单的合计金额与票据张数：交易失败的票据不计入
     *
     * @param tradeBill 业务处理单（含 entrys.billamt、entrys.transtatus）
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        BigDecimal amount = BigDecimal.ZERO;
        int count = 0;
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entrys) {
            if (DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                continue;
            }
            amount = amount.add(entry.getBigDecimal("billamt"));
            count++;
        }
        tradeBill.set("amount", amount);
        tradeBill.set("draftcount", count);
    }

    /**
     * 拆分第一个子票包：子票区间的后段，即票据金额扣除第二个子票包后剩余的部分
     *
     * @param draftBill      被拆分的票据（subbillstartflag、subbillendflag、amount、standardbillamount）
     * @param subtractAmount 第二个子票包的金额（为0时第二个子票包取一张子票）
     */
    public static Map<String, Object> addFisrtSplitEntry(DynamicObject draftBill, BigDecimal subtractAmount) {
        long secondQuantity = secondQuantity(draftBill, subtractAmount);
        long start = draftBill.getLong("subbillstartflag") + secondQuantity;
        long end = draftBill.getLong("subbillendflag");
        long quantity = end - start + 1;
        return getSubDataMap(end, start, quantity, start + "-" + end, unit(draftBill));
    }

    /**
     * 拆分第二个子票包：子票区间的前段，金额为 subtractAmount
     *
     * @param draftBill      被拆分的票据
     * @param subtractAmount 第二个子票包的金额（为0时取一张子票）
     */
    public static Map<String, Object> addSecondSplitEntry(DynamicObject draftBill, BigDecimal subtractAmount) {
        long quantity = secondQuantity(draftBill, subtractAmount);
        long start = draftBill.getLong("subbillstartflag");
        long end = start + quantity - 1;
        return getSubDataMap(end, start, quantity, start + "-" + end, unit(draftBill));
    }

    /**
     * 子票包数据
     *
     * @param subBillEndFlag      子票区间结束标识
     * @param subBillStartFlag    子票区间起始标识
     * @param subBillQuantity     子票张数
     * @param subBillRange        子票区间
     * @param standardBillAmount  每张子票金额
     */
    public static Map<String, Object> getSubDataMap(long subBillEndFlag, long subBillStartFlag, long subBillQuantity,
                                                    String subBillRange, BigDecimal standardBillAmount) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("subbillendflag", subBillEndFlag);
        map.put("subbillstartflag", subBillStartFlag);
        map.put("subbillquantity", subBillQuantity);
        map.put("subbillsrange", subBillRange);
        map.put("subbillamount", standardBillAmount.multiply(BigDecimal.valueOf(subBillQuantity)).setScale(2, RoundingMode.HALF_UP));
        return map;
    }

    /** 每张子票的金额：票据的标准金额，未设置时为0.01元 */
    private static BigDecimal unit(DynamicObject draftBill) {
        BigDecimal standard = draftBill.getBigDecimal("standardbillamount");
        return standard.signum() > 0 ? standard : SUB_BILL_UNIT;
    }

    private static long secondQuantity(DynamicObject draftBill, BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) {
            return 1L;
        }
        return amount.divide(unit(draftBill), 0, RoundingMode.DOWN).longValue();
    }

    /**
     * 业务处理单所选票据的票面金额合计（allbillsamount），交易金额（amount）可以只是票面的一部分
     *
     * @param tradeBill 业务处理单（含 entrys.draftbill）
     */
    public static void setAllBillAmount(DynamicObject tradeBill) {
        BigDecimal all = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft != null) {
                all = all.add(draft.getBigDecimal("amount"));
            }
        }
        tradeBill.set("allbillsamount", all);
    }
}
