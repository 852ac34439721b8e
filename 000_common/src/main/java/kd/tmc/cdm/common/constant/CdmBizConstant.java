package kd.tmc.cdm.common.constant;

/**
 * 票据业务常量：票据大类（单据类型 bos_billtype）的预置id。应收票据、应付票据和开票申请按票据类型的结算方式
 * （银行承兑汇票、商业承兑汇票、支票、本票）取对应的单据类型；应付票据的电子银行/商业承兑汇票另有单据类型。
 */
public class CdmBizConstant {
    /** 应付票据-银行承兑汇票 */
    public static final Long PAYABLEBILL_BANK = 1001L;
    /** 应付票据-电子银行承兑汇票 */
    public static final Long PAYABLEBILL_BANK_ELECT = 1002L;
    /** 应付票据-商业承兑汇票 */
    public static final Long PAYABLEBILL_BUSINESS = 1003L;
    /** 应付票据-电子商业承兑汇票 */
    public static final Long PAYABLEBILL_BUSINESS_ELECT = 1004L;
    /** 应付票据-支票 */
    public static final Long PAYABLEBILL_CHECK = 1005L;
    /** 应付票据-本票 */
    public static final Long PAYABLEBILL_PROMISSORY = 1006L;
    /** 开票申请-银行承兑汇票 */
    public static final Long PAYABLE_APPLY_BANK = 1011L;
    /** 应收票据-银行承兑汇票 */
    public static final Long RECEIVABLEBILL_BANK = 1021L;
    /** 应收票据-商业承兑汇票 */
    public static final Long RECEIVABLEBILL_BUSINESS = 1022L;
    /** 应收票据-支票 */
    public static final Long RECEIVABLEBILL_CHECK = 1023L;
    /** 应收票据-本票 */
    public static final Long RECEIVABLEBILL_PROMISSORY = 1024L;
}
