// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.service.IEBService: one request to the
// electronic-banking gateway, run by an IEBServiceExecutor: validate, beforeRequest, getRequestBuilder, the call to
// getServiceUrl, then handleResultBody with the answer's body, or handleEBException when the bank answers with an
// error, or rollback when the call or the handling fails. getEBResult is what the execution returns.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {

    /** False stops the request: the result holds why. */
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    String getServiceUrl();

    BankLogInfo getBankLogInfo();

    void handleResultBody(String resultBody);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void rollback(String errMsg, Exception e);

    T getEBResult();
}
