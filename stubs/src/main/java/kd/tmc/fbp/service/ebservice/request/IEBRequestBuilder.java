// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder: builds one
// request to the electronic-banking gateway. The executor sends {"header": {"subBizType", "acctNo", "currency"},
// "body": getBody()} as JSON.
package kd.tmc.fbp.service.ebservice.request;

public interface IEBRequestBuilder {

    /** The operation asked of the bank, e.g. note_sign_in, remit_register, query, sync. */
    String getSubBizType();

    /** The direct-connect account the request is made for. */
    String getAcctNo();

    /** The currency code of the account, when the request needs one. */
    default String getCurrency() {
        return "";
    }

    /** The request body (a message bean, sent as JSON). */
    Object getBody();
}
