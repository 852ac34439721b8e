package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 * 电票银企请求报文的数据源：由一批电票组装各业务的请求报文体
 */
public interface IEleDraftBillRequestDataSource {

    /** 操作结果同步的请求报文 */
    DraftBillSyncRequestBody getSyncRequestBody();

    /** 直连账号 */
    String getAcctNo();

    /** 直连账户名称 */
    String getAcctName();

    /** 币种编码 */
    String getCurrency();

    /** 收票方操作的请求报文 */
    DraftBillOpRequestBody getReceivableOpRequest();

    /** 出票方操作的请求报文 */
    DraftPayBillOpRequestBody getPayableOpRequest();

    /** 贴现试算的请求报文 */
    DraftBillDiscountCalRequestBody getDiscountCalRequest();

    /** 报文的业务子类型 */
    String getSubBizTypeOp();
}
