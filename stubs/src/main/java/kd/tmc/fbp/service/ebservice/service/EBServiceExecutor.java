// Replacement for the treasury base library's electronic-banking service executor (the IEBServiceExecutor the
// product's factory hands out): runs one request to the electronic-banking gateway. validate (false: stop),
// beforeRequest, the request built as {"header": {"subBizType", "acctNo", "currency"}, "body": ...} and sent as JSON
// text to the service address, then the answer {"header": {"code", "message"}, "body": ...}: code 0000 hands the
// body's text to handleResultBody, another code goes to handleEBException; a failure while building, sending or
// handling the answer goes to rollback with its message. Which gateway answers is the setting eb.gateway
// (kd.bos.host.Meta, default: the bank replacement of this machine, DraftBankGateway).
package kd.tmc.fbp.service.ebservice.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Meta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.bank.DraftBankGateway;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public class EBServiceExecutor implements IEBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);
    public static final String SUCCESS_CODE = "0000";

    @Override
    public <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        BankLogInfo log;
        String request;
        String answer;
        try {
            log = service.getBankLogInfo();
            service.beforeRequest();
            IEBRequestBuilder builder = service.getRequestBuilder();
            JSONObject header = new JSONObject(true);
            header.put("subBizType", builder.getSubBizType());
            header.put("acctNo", builder.getAcctNo());
            header.put("currency", builder.getCurrency());
            JSONObject envelope = new JSONObject(true);
            envelope.put("header", header);
            envelope.put("body", builder.getBody());
            request = JSON.toJSONString(envelope, SerializerFeature.DisableCircularReferenceDetect);
            answer = send(service.getServiceUrl(), request);
        } catch (RuntimeException e) {
            logger.error("EBServiceExecutor request failed: " + service.getServiceUrl(), e);
            service.rollback(e.getMessage() == null ? e.toString() : e.getMessage(), e);
            return service.getEBResult();
        }
        if (log != null) {
            log.setServiceUrl(service.getServiceUrl());
            log.setRequest(request);
            log.setResponse(answer);
            logger.info(log + " request " + request + " answer " + answer);
        }
        JSONObject response = JSON.parseObject(answer);
        JSONObject head = response.getJSONObject("header");
        String body = response.getString("body");
        if (head == null || !SUCCESS_CODE.equals(head.getString("code"))) {
            String message = head == null ? "no answer header" : head.getString("message");
            service.handleEBException(body, message, null);
            return service.getEBResult();
        }
        try {
            service.handleResultBody(body);
        } catch (RuntimeException e) {
            logger.error("EBServiceExecutor handling the answer failed: " + service.getServiceUrl(), e);
            service.rollback(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        return service.getEBResult();
    }

    /** Sends the request to the gateway the setting eb.gateway names (a class with handle(url, json)). */
    private static String send(String serviceUrl, String request) {
        String gateway = Meta.get("eb.gateway");
        if (gateway == null || gateway.trim().isEmpty() || DraftBankGateway.class.getName().equals(gateway.trim())) {
            return DraftBankGateway.handle(serviceUrl, request);
        }
        try {
            return (String) Class.forName(gateway.trim()).getMethod("handle", String.class, String.class).invoke(null, serviceUrl, request);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the electronic-banking gateway " + gateway + " cannot be reached", e);
        }
    }
}
