/*
 * Supplies a drawer-side draft operation request, with the sub business type, account, currency
 * and payable operation body all read from the data source.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 出票方电票操作（出票登记、提示承兑、提示收票、撤回、撤票）的银企请求
 */
public class ElePayDraftBillOpRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public ElePayDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getSubBizType() {
        // As in the receiver builder, the sub type is not fixed here, so the operation held by the
        // data source decides the message.
        return dataSource.getSubBizTypeOp();
    }

    @Override
    public String getAcctNo() {
        return dataSource.getAcctNo();
    }

    @Override
    public String getCurrency() {
        return dataSource.getCurrency();
    }

    @Override
    public Object getBody() {
        return dataSource.getPayableOpRequest();
    }
}
