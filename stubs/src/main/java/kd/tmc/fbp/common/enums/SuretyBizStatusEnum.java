// Replacement for the treasury base library's kd.tmc.fbp.common.enums.SuretyBizStatusEnum: the business
// status of a surety (deposit) bill; surety_ing: registered, nothing deposited yet.
package kd.tmc.fbp.common.enums;

public enum SuretyBizStatusEnum {
    SURETY_ING("surety_ing");

    private final String value;

    SuretyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
