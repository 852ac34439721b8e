// Replacement for the surety (deposit) product's service suretyService (tmc/fbd), called through
// DispatchServiceHelper: the interest a deposit (fbd_suretybill) earns on an amount repaid out of it, from the
// deposit's interest date (intdate, else its bizdate) to the repayment's end date at its annual rate
// (interestrate, percent) on a 360-day year; a deposit whose revenueway is norevenue earns none.
package kd.tmc.fbd.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;

public class SuretyService {
    private static final BigDecimal YEAR_DAYS = new BigDecimal("36000");

    /** The interest of each repayment, by its deposit's id. */
    public Map<Long, BigDecimal> calIntForCdm(List<SuretyEntryIntInfo> repayments) {
        Map<Long, BigDecimal> interests = new LinkedHashMap<>();
        for (SuretyEntryIntInfo repayment : repayments) {
            DynamicObject deposit = Store.load("fbd_suretybill", repayment.getSuretyBillId());
            if (deposit == null) {
                continue;
            }
            BigDecimal interest = BigDecimal.ZERO;
            Date start = deposit.getDate("intdate") != null ? deposit.getDate("intdate") : deposit.getDate("bizdate");
            if (!"norevenue".equals(deposit.getString("revenueway")) && start != null && repayment.getEndDate() != null
                    && repayment.getRepayAmt() != null) {
                long days = Math.max(0, DateUtils.getDiffDays(start, repayment.getEndDate()) - 1);
                interest = repayment.getRepayAmt().multiply(deposit.getBigDecimal("interestrate"))
                        .multiply(BigDecimal.valueOf(days)).divide(YEAR_DAYS, 2, RoundingMode.HALF_UP);
            }
            interests.put(repayment.getSuretyBillId(), interest);
        }
        return interests;
    }
}
