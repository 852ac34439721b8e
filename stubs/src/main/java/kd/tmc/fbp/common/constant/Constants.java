// Replacement for the treasury base library's kd.tmc.fbp.common.constant.Constants: shared numbers.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
