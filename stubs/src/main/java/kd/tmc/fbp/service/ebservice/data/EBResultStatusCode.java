// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.data.EBResultStatusCode: the
// outcome of an electronic-banking request.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
