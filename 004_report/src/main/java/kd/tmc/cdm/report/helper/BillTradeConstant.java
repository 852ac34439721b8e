/*
 * Gathers string keys and codes for bill trade reports: filter field names, the choice values
 * those filters take, entity names, and the field-name arrays that lay out receivable, payable and
 * bill-pool rows. The *_key arrays list the date and trade columns for each side. fieldArr_rec,
 * fieldArr_pay and fieldArr_pool list output fields, pairing each oriamount field with a repamount
 * field of the same suffix. Several codes share one short value, so a value alone does not show
 * which filter it came from.
 */
package kd.tmc.cdm.report.helper;

public class BillTradeConstant {

    /** 通用 */
    public static final String ENABLE                       = "enable";
    /**
     * Name of the entry entity. ID and COMPANY below are plain field names, while the e_-prefixed
     * pair are separate keys.
     */
    public static final String ENTRY_ENTITY                 = "entryentity";
    public static final String ID                           = "id";
    public static final String COMPANY                      = "company";
    public static final String E_COMPANY                    = "e_company";
    public static final String E_COMPANY_CODE               = "e_companycode";
    /** 查询条件 */
    public static final String FILTER_BILLTRADEPOOL         = "filter_billtradepool";
    public static final String FILTER_COMPANY               = "filter_company";
    /**
     * The key ends in uppercase ID, so lookups must match that exact case.
     */
    public static final String FILTER_COMPANY_ID            = "filter_company_ID";
    public static final String FILTER_DATATYPE              = "filter_datatype";
    public static final String FILTER_BILLTYPE              = "filter_billtype";
    public static final String FILTER_BILLTYPEBASE          = "filter_billtypebase";
    public static final String FILTER_CURRENCY              = "filter_currency";
    /**
     * Despite its name this holds filter_rangequeryway. The plain filter_queryway key is
     * FILTER_QUERY_TYPE below, whose two choice values are org and orgview.
     */
    public static final String FILTER_QUERYWAY              = "filter_rangequeryway";
    public static final String FILTER_STARTDATE             = "filter_startdate";
    public static final String FILTER_ENDDATE               = "filter_enddate";
    public static final String FILTER_STARTPERIOD           = "filter_startperiod";
    public static final String FILTER_ENDPERIOD             = "filter_endperiod";
    public static final String FILTER_EXRATETABLE           = "filter_exratetable";
    public static final String FILTER_REPORTCURRENCY        = "filter_reportcurrency";
    public static final String FILTER_CURRENCYUNIT          = "filter_currencyunit";
    public static final String FILTER_QUERY_TYPE            = "filter_queryway";
    public static final String FILTER_COMPANY_VIEW          = "filter_orgview";
    /**
     * Values matched against the FILTER_QUERY_TYPE choice. orgview goes with the
     * FILTER_COMPANY_VIEW key.
     */
    public static final String FILTER_QUERY_TYPE_ORG        = "org";
    public static final String FILTER_QUERY_TYPE_ORG_VIEW   = "orgview";
    public static final String FILTER_CURRENCIES            = "filter_currencies";
    public static final String FILTER_BANK                  = "filter_bank";
    public static final String FILTER_ACCOUNT_BANK          = "filter_accountbank";
    public static final String FILTER_DATE_RANGES           = "filter_dateranges";
    /**
     * Start and end keys for FILTER_DATE_RANGES, formed from its key plus _startdate and _enddate.
     */
    public static final String FILTER_DATE_RANGES_START_DATE= "filter_dateranges_startdate";
    public static final String FILTER_DATE_RANGES_END_DATE  = "filter_dateranges_enddate";
    public static final String FILTER_BILL_MEDIUM           = "filter_billmedium";
    public static final String FILTER_ISEMPTY               = "filter_isempty";
    /**
     * The key strings are filter_acceptertyp_fi and filter_acceptertyp_bank, which differ from the
     * constant names. Use the constants rather than retyping the strings.
     */
    public static final String FILTER_ACCEPTERTYPE_FI       = "filter_acceptertyp_fi";
    public static final String FILTER_ACCEPTERTYPE_BANK     = "filter_acceptertyp_bank";
    /** 查询条件(取值) */
    public static final String FILTER_ALL                   = "all";
    /**
     * FILTER_FINANCE and FILTER_BANK_A both equal A, and FILTER_NOT_FINANCE and FILTER_NOT_BANK_B
     * both equal B. Which meaning applies depends on the filter key that was read.
     */
    public static final String FILTER_FINANCE               = "A";
    public static final String FILTER_NOT_FINANCE           = "B";
    public static final String FILTER_BANK_A                = "A";
    public static final String FILTER_NOT_BANK_B            = "B";
    public static final String FILTER_ACCEPTER_FI           = "filter_accepter_fi";
    public static final String FILTER_ACCEPTER_BANK         = "filter_accepter_bank";
    public static final String FILTER_ACCEPTERNAME          = "filter_acceptername";
    public static final String FILTER_BILLSTATUS_A          = "filter_billstatus_a";
    public static final String FILTER_BILLSTATUS_B          = "filter_billstatus_b";
    public static final String FILTER_EXPIREDDATE           = "filter_expireddate";
    public static final String FILTER_WARNRANGES            = "filter_warnranges";
    /**
     * Range choice codes listed beside FILTER_WARNRANGES. FILTER_WARNDAYS is a separate key, not
     * one of these codes.
     */
    public static final String FILTER_EMPTY                 = "empty";
    public static final String FILTER_WEEK                  = "week";
    public static final String FILTER_ONEMONTH              = "onemonth";
    public static final String FILTER_THREEMONTH            = "threemonth";
    public static final String FILTER_CUSTOM                = "custom";
    public static final String FILTER_WARNDAYS              = "filter_warndays";
    public static final String FILTER_SETTLEMENTTYPE        = "filter_settlementtype";
    public static final String FILTER_EXPIREDBILLS          = "filter_expiredbills";
    public static final String FILTER_DRAFTBILLNO           = "filter_draftbillno";
    /**
     * Receivable key columns: enddate and startdate first, then eight trade kinds. The trailing
     * comma before the brace adds no element, so the array has ten entries.
     */
    public static final String[] fieldArr_rec_key = new String[] { "enddate", "startdate", "recbill", "endorse", "discount", "collect", "pledge", "rlspledge", "billenterpool",
                                                               "billoutpool", };
    /**
     * The payable and pool key arrays each hold four entries: the same enddate and startdate pair,
     * followed by two trade kinds.
     */
    public static final String[] fieldArr_pay_key = new String[] { "enddate", "startdate", "billing", "payoff" };
    public static final String[] fieldArr_pool_key = new String[] { "enddate", "startdate", "billenterpool", "billoutpool" };
    /**
     * Receivable output fields, 26 entries. Six company, type, currency and amount fields come
     * first, then oriamount/repamount pairs for enddate and the eight trade kinds, then two
     * currency-name fields. The pool kinds appear here as enterpool and outpool, not as
     * billenterpool and billoutpool as in the key array. Startdate has no pair.
     */
    public static final String[] fieldArr_rec = new String[] { "companyname", "billtype", "orginalcurrency", "reportcurrency", "originalamount", "reportamount", "oriamountenddate",
                                                             "repamountenddate",
                                                             "oriamountrecbill", "repamountrecbill", "oriamountendorse", "repamountendorse", "oriamountdiscount", "repamountdiscount",
                                                             "oriamountcollect", "repamountcollect",
                                                             "oriamountpledge", "repamountpledge", "oriamountrlspledge", "repamountrlspledge", "oriamountenterpool", "repamountenterpool",
                                                             "oriamountoutpool", "repamountoutpool",
                                                             "reportcurrencyname", "currencyname", };
    /**
     * Payable output fields, 14 entries: the same six leading fields and enddate pair, then pairs
     * for billing and payoff, then the two currency-name fields.
     */
    public static final String[] fieldArr_pay = new String[] { "companyname", "billtype", "orginalcurrency", "reportcurrency", "originalamount", "reportamount", "oriamountenddate",
                                                             "repamountenddate",
                                                             "oriamountbilling", "repamountbilling", "oriamountpayoff", "repamountpayoff", "reportcurrencyname", "currencyname" };
    /**
     * Pool output fields, 15 entries. The layout matches fieldArr_pay but uses enterpool and
     * outpool pairs and adds billpoolname before the currency names.
     */
    public static final String[] fieldArr_pool = new String[] { "companyname", "billtype", "orginalcurrency", "reportcurrency", "originalamount", "reportamount", "oriamountenddate",
                                                              "repamountenddate",
                                                              "oriamountenterpool", "repamountenterpool", "oriamountoutpool", "repamountoutpool", "billpoolname", "reportcurrencyname",
                                                              "currencyname", };
    /**
     * Two extra receivable keys for expired bills: an amount field and a report field, both tied
     * to ispayinterest.
     */
    public static final String[] fieldArr_expired_rec_key = new String[] { "ispayinterest_amount", "report_ispayinterest" };

    /**
     * Data-type codes A, B and C for receivable, payable and pool. A and B repeat the values of
     * the finance and bank filter codes above.
     */
    public static final String RECEIVE_BILL                 = "A"; // 应收款
    public static final String PAY_BILL                     = "B"; // 应付款
    public static final String BILL_POOL                    = "C"; // 票据池
    /**
     * Entity numbers: the bill pool and three report forms.
     */
    public static final String CDM_BILL_POOL                = "cdm_billpool";
    public static final String CDM_REPORT_BILLTRADE         = "cdm_report_billstrade";
    public static final String CDM_REPORT_BILLTRADE_QING    = "cdm_report_billtrade_qing";
    public static final String CDM_REPORT_BILLPOOLTRADE     = "cdm_report_billpooltrade";
    /**
     * Six grouping paths: company, bill type and currency, each given as the reference field
     * followed by its .name path.
     */
    private static final String[] GROUP_FIELD0 = { "company", "company.name", "draftbilltype", "draftbilltype.name",
                                                   "currency", "currency.name" };
}
