// Replacement for the treasury base library's kd.tmc.fbp.common.model.CreditLimitInfo: what the credit
// limit service answered (success, and the reason when it refused).
package kd.tmc.fbp.common.model;

public class CreditLimitInfo {
    private boolean success;
    private String message;

    public CreditLimitInfo() {
    }

    public CreditLimitInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return success ? "success" : "failed: " + message;
    }
}
