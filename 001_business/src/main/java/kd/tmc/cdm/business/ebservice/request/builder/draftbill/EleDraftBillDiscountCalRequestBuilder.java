/*
 * Supplies the discount trial calculation request: a fixed sub business type, with account,
 * currency and body all read from the data source.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电票贴现试算的银企请求
 */
public class EleDraftBillDiscountCalRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public EleDraftBillDiscountCalRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getSubBizType() {
        // This value is fixed, unlike the operation builders, which take the sub type from the
        // data source.
        return "note_discount_calculate";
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
        // The body is whatever discount request the data source builds from its bills.
        return dataSource.getDiscountCalRequest();
    }
}
