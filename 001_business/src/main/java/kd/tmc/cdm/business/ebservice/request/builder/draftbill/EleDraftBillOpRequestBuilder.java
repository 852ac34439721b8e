/*
 * Supplies a receiver-side draft operation request, with every field, including the sub business
 * type, taken from the data source, so the operation held there decides the message.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 收票方电票操作（签收、拒收、背书、贴现、质押、提示付款、撤销等）的银企请求
 */
public class EleDraftBillOpRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public EleDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getSubBizType() {
        // The sub type is not fixed here, so one builder serves every receiver operation.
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
        // Uses the receivable operation body, the counterpart of getPayableOpRequest in the drawer
        // builder.
        return dataSource.getReceivableOpRequest();
    }
}
