// Replacement for the treasury base library's kd.tmc.fbp.common.constant.RpcResultStatusCode: the outcome of a
// service call made for another product.
package kd.tmc.fbp.common.constant;

public enum RpcResultStatusCode {
    SUCCESS, ERROR
}
