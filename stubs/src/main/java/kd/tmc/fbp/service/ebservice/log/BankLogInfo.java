// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.log.BankLogInfo: what a bank request is
// logged under (business number, company, account) and, once sent, the request, the answer and the service address.
package kd.tmc.fbp.service.ebservice.log;

public class BankLogInfo {
    private String bizNo;
    private Long companyId;
    private String acctNo;
    private String serviceUrl;
    private String request;
    private String response;

    public BankLogInfo() {
    }

    public BankLogInfo(String bizNo, Long companyId, String acctNo) {
        this.bizNo = bizNo;
        this.companyId = companyId;
        this.acctNo = acctNo;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "bank log " + bizNo + " company " + companyId + " account " + acctNo + " " + serviceUrl;
    }
}
