/*
 * Supplies the request that syncs drawer operation results, with a fixed sub business type and the
 * account and body read from the data source.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 出票方电票操作结果同步（按交易批次号查询结果）的银企请求
 */
public class ElePayDraftBillSyncRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public ElePayDraftBillSyncRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getSubBizType() {
        return "note_payable_sync";
    }

    @Override
    public String getAcctNo() {
        return dataSource.getAcctNo();
    }

    @Override
    public Object getBody() {
        // Unlike the other draft builders, this one does not give a currency.
        return dataSource.getSyncRequestBody();
    }
}
