/*
 * Lists the cheque entity's field names as one comma-separated string, in a form that can be
 * passed as the select list when querying or loading cheques.
 */
package kd.tmc.cdm.common.property;

/**
 * 支票（cdm_cheque_purch）的字段
 */
public class ChequeProp {

    /**
     * 一张支票的全部字段：购买批次信息（组织、购买人、开户行、账户、币种、票据类型、张数、编码规则、通配符、起始流水号、购买日期），
     * 支票自身的编号与状态，填写它的单据，作废信息和审计字段
     */
    public static String getSelectField() {
        return String.join(",", "id", "billno", "billstatus", "batchno", "chequestatus",
                "org", "purchase", "accountbank", "bank", "currency", "billtype", "amount",
                "coderule", "replacechar", "startno", "purchdate",
                "relatebillid", "relatebilltype", "relatebillnumber", "relateamount",
                "invalidmark", "invaliddate", "invaliduser",
                "creator", "createtime", "modifier", "modifytime");
    }
}
