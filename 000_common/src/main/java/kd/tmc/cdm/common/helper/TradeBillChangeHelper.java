/*
 * Two helpers for bill exchange on trade bill entries. One tests whether an entry has already
 * traded successfully; the other updates the exchange flag of entries only where it still holds an
 * expected value.
 */
package kd.tmc.cdm.common.helper;

import java.util.Collection;

import kd.bos.db.DB;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * 换票相关的业务处理单方法
 */
public class TradeBillChangeHelper {

    /**
     * 分录的交易状态已成功的票据不再提交电票
     */
    public static boolean notSubmitEleBill(String tranStatus) {
        // The constant is compared first, so a null status returns false.
        return DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus);
    }

    /**
     * 更新业务处理单分录的换票标志（ischange）：只有原值为 values[1] 的分录改为 values[0]，返回更新的分录数，
     * 少于分录数说明部分分录已不是原值（如已在换票中）
     *
     * @param tradeEntryIds 业务处理单分录id
     * @param values        {新值, 原值}
     */
    public static int changBillUpdateIsChangeFlag(Collection<Long> tradeEntryIds, Object[] values) {
        // Null or empty ids return 0 without running SQL.
        if (tradeEntryIds == null || tradeEntryIds.isEmpty()) {
            return 0;
        }
        // values[0] is written only where fischange equals values[1], so entries already changed
        // are neither touched nor counted.
        String sql = "update t_cdm_drafttradebill_e set fischange = ? where fischange = ? and fentryid in ("
                + TmcBusinessBaseHelper.idListToString(tradeEntryIds) + ")";
        return DB.update(DBRouteConst.TMC, sql, values);
    }
}
