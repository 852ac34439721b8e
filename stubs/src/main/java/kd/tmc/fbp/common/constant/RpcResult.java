// Replacement for the treasury base library's kd.tmc.fbp.common.constant.RpcResult: the result of a service
// call made for another product (status and message), returned as JSON.
package kd.tmc.fbp.common.constant;

public class RpcResult {
    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
