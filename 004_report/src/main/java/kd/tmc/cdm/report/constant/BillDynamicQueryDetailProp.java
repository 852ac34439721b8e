/*
 * Holds the string keys, value lists and select-field strings used to build a detail query over
 * draft bills. Filter keys name the query conditions. The two rptype values split rows into
 * receivable and payable bills. Each side has its own status list, trade-type list and select
 * string. Amount columns are linked to report columns through a one-entry map that is filled when
 * the class initializes.
 */
package kd.tmc.cdm.report.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

public class BillDynamicQueryDetailProp {
    public static final String FILTER_QUERYENDDATE = "filter_queryenddate";
    public static final String FILTER_QUERYWAY = "filter_queryway";
    public static final String FILTER_ORG = "filter_org";
    public static final String FILTER_ORGVIEW = "filter_orgview";
    public static final String FILTER_RPTYPE = "filter_rptype";
    public static final String FILTER_BILLTYPE = "filter_billtype";
    public static final String FILTER_BILLTYPEBASE = "filter_billtypebase";
    public static final String FILTER_CURRENCY = "filter_currency";
    /**
     * The range filter pairs with the start and end keys below, which name its two date bounds.
     */
    public static final String FILTER_BIZDATE_RANGE = "filter_bizdaterange";
    public static final String BIZDATE_START_DATE = "bizdate_startdate";
    public static final String BIZDATE_END_DATE = "bizdate_enddate";
    public static final String FILTER_STATDIM = "filter_statdim";
    public static final String FILTER_EXRATETABLE = "filter_exratetable";
    public static final String FILTER_REPORTCURRENCY = "filter_reportcurrency";
    public static final String FILTER_STATUNIT = "filter_statunit";
    public static final String FILTER_STATPLEDGE = "filter_statpledge";
    /**
     * reportamount and reportcurrency are the report-side counterparts of the amount field.
     * AMOUNT_MAPPING_MAP links amount to reportamount.
     */
    public static final String REPORT_AMOUNT = "reportamount";
    public static final String REPORT_CURRENCY = "reportcurrency";
    public static final String AMOUNT = "amount";
    /**
     * Matches the alias given to originalsubbillamount in both select strings, so a lookup by this
     * key finds that column.
     */
    public static final String ORIGINAL_SUB_BILL_AMOUNT = "originalsubbillamount";
    /**
     * Status values are read through DraftBillStatusEnum.getValue() when the class loads.
     * Arrays.asList gives a fixed-size list, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public static final List<String> PAY_BILL_STAT_STATUS = Arrays.asList(DraftBillStatusEnum.REGISTERED.getValue(),
                                                                          DraftBillStatusEnum.PAYOFFED.getValue());
    /**
     * Seven statuses for receivables. Of these, only REGISTERED also appears in the payable list.
     */
    public static final List<String> RECEIVE_BILL_STAT_STATUS = Arrays.asList(DraftBillStatusEnum.REGISTERED.getValue(),
                                                                              DraftBillStatusEnum.COLLOCATED.getValue(),
                                                                              DraftBillStatusEnum.ENDORSED.getValue(),
                                                                              DraftBillStatusEnum.COLLECTED.getValue(),
                                                                              DraftBillStatusEnum.DISCOUNTED.getValue(),
                                                                              DraftBillStatusEnum.PLEDGED.getValue(),
                                                                              DraftBillStatusEnum.SPLITED.getValue());
    /**
     * Collections.singletonList yields an immutable list holding only the PAYOFF value.
     */
    public static final List<String> PAY_BILL_TRADE_TYPE = Collections.singletonList(DraftTradeTypeEnum.PAYOFF.getValue());
    /**
     * Four trade types for receivables, none of which overlaps the payable side's PAYOFF.
     */
    public static final List<String> RECEIVE_BILL_TRADE_TYPE = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),
                                                                             DraftTradeTypeEnum.COLLECT.getValue(),
                                                                             DraftTradeTypeEnum.DISCOUNT.getValue(),
                                                                             DraftTradeTypeEnum.PLEDGE.getValue());
    /**
     * Values of the rptype field that tell receivable rows from payable ones. Both select strings
     * read rptype.
     */
    public static final String RPTYPE_RECEIVE_BILL = "receivebill";
    public static final String RPTYPE_PAY_BILL = "paybill";
    public static final String ENTRY_BILL_NO = "billno";
    public static final String ENTRY_RP_TYPE = "rptype";
    /**
     * Comma-separated select list for receivable bills. Dotted paths such as company.name pull a
     * field of the referenced record. The "x as x" aliases pin amount, originalsubbillamount,
     * lockedamount and availableamount to their plain names. It also reads pool and lock fields
     * such as billpool, poollockorg, lockbilltime and lockbilluser, and claimnoticebillno, none of
     * which the payable list has.
     */
    public static final String RECEIVE_BILL_SQL_SELECT_FIELD = "id,company,company.name,rptype,claimnoticebillno,billno,billstatus,"
                                                               + "bizdate,draftbilltype,draftbilltype.name,draftbillstatus,bizfinishdate,"
                                                               + "draftbilltranstatus,eledraftstatus,eledraftstatusnew,elccirculatestatus,"
                                                               + "electag,draftbillno,issuedate,acceptdate,amount as amount,currency,currency.name,"
                                                               + "description,draftbillexpiredate,drawername,draweraccountname,drawerbank,"
                                                               + "drawerbank.name as drawerbankname,drawerbankno,receivername,receiveraccount,"
                                                               + "receiverbank,receiverbank.name,receiverbankno,acceptername,accepteraccount,isrefund,"
                                                               + "accepterbank.name as accepterbankname,refunddesc,accepterbankno,ispayinterest,"
                                                               + "istransfer,acceptno,source,delivername,recbody,beendorsor,use,creator,creator.name,"
                                                               + "billpool,billpool.name,poollockorg,poollockorg.name,createtime,modifier,modifier.name,"
                                                               + "modifytime,isvoucher,vouchernum,lockbilltime,predictunlocktime,lockbilluser,"
                                                               + "lockbilluser.name,returnnotetag,subbillquantity,subbillrange,issplit,billidentitycode,"
                                                               + "originalsubbillrang,originalsubbillamount as originalsubbillamount,sourcebillid,"
                                                               + "sourcebilltype,lockedamount as lockedamount,isendorsepay,locksourcebilltype,"
                                                               + "availableamount as availableamount,locksourcebillid,billpool.number,poollockstatus,"
                                                               + "isequalbill,supperbillid,equaltradebillid";
    /**
     * Select list for payable bills. It reads drawerbankname and accepterbankname as own fields
     * rather than through a bank reference. It omits delivername, sourcebilltype and the pool and
     * lock-user fields, so code shared by both sides cannot expect those columns here.
     */
    public static final String PAY_BILL_SQL_SELECT_FIELD = "id,company,company.name,rptype,billno,billstatus,bizdate,draftbilltype,"
                                                           + "draftbilltype.name,draftbillstatus,bizfinishdate,draftbilltranstatus,"
                                                           + "eledraftstatus,eledraftstatusnew,elccirculatestatus,electag,draftbillno,issuedate,"
                                                           + "acceptdate,amount as amount,currency,currency.name,description,draftbillexpiredate,"
                                                           + "drawername,draweraccountname,drawerbankname,drawerbankno,receivername,receiveraccount,"
                                                           + "receiverbank,receiverbank.name,receiverbankno,acceptername,accepteraccount,isrefund,"
                                                           + "accepterbankname,refunddesc,accepterbankno,ispayinterest,istransfer,acceptno,source,"
                                                           + "recbody,beendorsor,use,creator,creator.name,createtime,modifier,modifier.name,"
                                                           + "modifytime,isvoucher,vouchernum,subbillquantity,subbillrange,issplit,billidentitycode,"
                                                           + "originalsubbillrang,originalsubbillamount as originalsubbillamount,sourcebillid,"
                                                           + "lockedamount as lockedamount,isendorsepay,locksourcebilltype,"
                                                           + "availableamount as availableamount,locksourcebillid,isequalbill,supperbillid,"
                                                           + "equaltradebillid";
    /**
     * The static block below fills this map with one entry, amount to reportamount, at class
     * initialization. As a plain HashMap it can still be changed, and any change is seen by every
     * user of the class.
     */
    public static final Map<String, String> AMOUNT_MAPPING_MAP = new HashMap<>();

    static {
        AMOUNT_MAPPING_MAP.put(AMOUNT, REPORT_AMOUNT);
    }
}
