/*
 * Wraps a caller-built query body and the query info into a bank query request; the sub business
 * type, account and currency all come from the query info. For the info sub type the constructor
 * writes into the caller's body, so that body is changed in place.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;

/**
 * 电票查询的银企请求：按直连账号查询待签收、持有或预出票的电票；查询票据信息时按电票的票号查询
 */
public class EleDraftBillQueryRequestBuilder implements IEBRequestBuilder {

    private final DraftBillQueryRequestBody body;

    private final EleDraftBillQueryInfo queryInfo;

    public EleDraftBillQueryRequestBuilder(DraftBillQueryRequestBody body, EleDraftBillQueryInfo queryInfo) {
        this.body = body;
        this.queryInfo = queryInfo;
        // The sub type comparison ignores case; a null sub type or a missing object leaves the
        // body's note number untouched.
        if (EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(queryInfo.getBizSubType()) && queryInfo.getObj() != null) {
            body.setNoteNo(queryInfo.getObj().getString("billno"));
        }
    }

    @Override
    public String getSubBizType() {
        // A sub type "X" becomes "note_query_X"; a null sub type gives just "note_query_".
        return "note_query_" + (queryInfo.getBizSubType() == null ? "" : queryInfo.getBizSubType());
    }

    @Override
    public String getAcctNo() {
        return queryInfo.getAcct();
    }

    @Override
    public String getCurrency() {
        return queryInfo.getCurrencyNumber() == null ? "" : queryInfo.getCurrencyNumber();
    }

    @Override
    public Object getBody() {
        return body;
    }
}
