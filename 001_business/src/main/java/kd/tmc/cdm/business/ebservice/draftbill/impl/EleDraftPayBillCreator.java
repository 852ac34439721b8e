/*
 * Turns bank-side draft query results (DraftBillInfo) into new pay-type draft bill DynamicObjects,
 * which are returned to the caller without being saved here. Both public createDraftBill methods
 * pick an entity type and hand each record to genDynamicObject. genDynamicObject copies and
 * normalises the bank fields, branches on the new-ECDS flag for status and unique code, and fills
 * gaps by querying bank accounts, currencies and direct-connect settings. A single instance is
 * shared through getInstance, and the class keeps no per-call state in fields.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * Creator for payment-side drafts; every bill it builds gets rptype PAYBILL and opstatus INIT, and
 * it relies on RequestContext for the creator and modifier.
 */
public class EleDraftPayBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    private static final Log logger = LogFactory.getLog(EleDraftPayBillCreator.class);

    /**
     * Batch path: builds one bill per query record on the cdm_electronic_pay_deal entity; a null
     * or empty input yields an immutable empty list rather than the pre-sized one.
     */
    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
        List<DynamicObject> draftBillList = new ArrayList<>(queryDataList == null ? 0 : queryDataList.size());
        if (!CollectionUtils.isEmpty(queryDataList)) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal");
            for (DraftBillInfo info : queryDataList) {
                draftBillList.add(genDynamicObject(draftBillEntityType, info, connectNo, status, bizSubType));
            }
            if (draftBillList.size() > 0) {
                return draftBillList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Single-record path uses the cdm_electronicbill entity and passes an empty bizSubType, so
     * querydrafttype is never set here; null input returns null.
     */
    @Override
    public DynamicObject createDraftBill(DraftBillInfo queryData, String conectNo, String status) {
        if (queryData != null) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronicbill");
            return genDynamicObject(draftBillEntityType, queryData, conectNo, status, "");
        }
        return null;
    }


    private DynamicObject genDynamicObject(MainEntityType draftBillEntityType, DraftBillInfo info, String connectNo, String status, String bizSubType) {
        logger.info("EleDraftPayBillCreator connectNo = {},status = {},bizSubType = {}", connectNo, status, bizSubType);
        // The primary key comes from DB.genLongId on the entity alias, so each generated bill has
        // a fresh id before any save.
        long pkId = DB.genLongId(draftBillEntityType.getAlias());
        DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
        // Case-insensitive match; only the preregister sub-type marks querydrafttype, otherwise
        // the field keeps its default.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(bizSubType)) {
            draftBill.set("querydrafttype", EleDraftExistCatEnum.PREREGISTER.getValue());
        }
        // New-ECDS records keep notestatus and a sub-range based unique code; all others use
        // ticketstatus and the plain note number.
        if (EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
            // Unknown status codes are stored as received instead of being dropped.
            EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
            draftBill.set("notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
            newEleInterfaceFields(draftBill, info);
            // Only an exact "0" stays "0"; any other value, including null, becomes "1".
            draftBill.set("grdbag", "0".equals(info.getGrdBag()) ? "0" : "1");
            // Fills a default range only if newEleInterfaceFields left subrange empty, an amount
            // exists and grdbag is true. Example: amount "1234.50" gives 123450.00,
            // stripTrailingZeros gives 1.2345E+5, toPlainString gives "123450", so subrange is
            // "1-123450".
            if (StringUtils.isEmpty(draftBill.getString("subrange")) && StringUtils.isNotEmpty(info.getAmount()) && draftBill.getBoolean("grdbag")) {
                draftBill.set("subrange", String.join("-", "1", String.valueOf(new BigDecimal(info.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString())));
            }
            // A comma after position 0 in the sub-range makes the code noteNo + "-" + converted
            // range, so one note split into ranges yields distinct codes; otherwise it is the bare
            // note number.
            draftBill.set("uniquecode", info.getSubRange().indexOf(",") > 0 ? info.getNoteNo() + "-" + EleDraftHelper.tranSubRangeStyle(info.getSubRange()) : info.getNoteNo());
        } else {
            // Legacy records map the bank value to the local ticket status, keeping the raw value
            // when no mapping exists.
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
            draftBill.set("ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
            draftBill.set("uniquecode", info.getNoteNo());
        }
        // Set in both branches so the originally received range and amount stay available after
        // later changes.
        draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(info.getSubRange()));
        draftBill.set("initamount", info.getAmount());
        draftBill.set("tradecontractno", info.getContractNo());
        draftBill.set("conectno", connectNo);
        draftBill.set("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
        // Fixed starting values for a bank-sourced bill: not returned, status C, current user as
        // creator and modifier.
        draftBill.set("backflag", "0");
        draftBill.set("billstatus", "C");
        draftBill.set("modifytime", new Date());
        draftBill.set("createtime", new Date());
        draftBill.set("creator", RequestContext.get().getCurrUserId());
        draftBill.set("modifier", RequestContext.get().getCurrUserId());
        draftBill.set("billno", info.getNoteNo());
        draftBill.set("amount", info.getAmount());
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        draftBill.set("drafttype", info.getDraftType());

        // connectNo acts as the account number: it is stored as text and used to find the bank
        // account by its number; with no match, company, applicant and account stay unset.
        draftBill.set("applicantacctext", connectNo);
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name", new QFilter[]{new QFilter("number", "=", connectNo)});
        if (accountBank.length > 0) {
            draftBill.set("company", accountBank[0].getDynamicObject("company"));
            draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
            draftBill.set("draftaccount", accountBank[0]);
            // The direct-connect setting whose default account is this account supplies the
            // connection channel id.
            DynamicObject electDirectConnect= BusinessDataServiceHelper.loadSingle("cdm_electicdirconset","id,directconnchannel,defaultaccount",
                    new QFilter[]{new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue())});
            if(!ObjectUtils.isEmpty(electDirectConnect)){
                draftBill.set("connchannel", electDirectConnect.getDynamicObject("directconnchannel").getPkValue());
            }
        }
        draftBill.set("applicantbanknotext", info.getApplicantBankCnaps());
        draftBill.set("bizdate", new Date());
        draftBill.set("bizcode", info.getBusinessCode());
        draftBill.set("bankconsultno", info.getBankRefKey());
        draftBill.set("bankrefdate", info.getBankRefDate());
        draftBill.set("customerconsultno", info.getCoustomerRefKey());
        draftBill.set("customeropstatus", info.getCoustomerStutus());

        // Currency is resolved by its code to both the reference id and its display name; an
        // unknown code leaves both empty.
        DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id,name",
                new QFilter[]{new QFilter("number", "=", info.getCurrency())});
        if (currency.length > 0) {
            draftBill.set("currency", currency[0].getPkValue());
            draftBill.set("currencytext", currency[0].getString("name"));
        }
        new DynamicObject();
        // Dates pass through DateFormatUtil.FormatDate before storage; the promise date below
        // reuses the issue date.
        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(info.getIssueDate()));
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
        // Exact "EM01" stores "0", any other value or null stores "1".
        draftBill.set("istransfer", "EM01".equals(info.getTransferFlag()) ? "0" : "1");
        draftBill.set("invoicenumber", info.getInvoiceNumer());
        draftBill.set("contractnumber", info.getContractNumber());
        // These flags are normalised so that only an exact "1" counts as set and everything else,
        // null included, becomes "0".
        draftBill.set("keepflag", "1".equals(info.getKeepFlag()) ? "1" : "0");
        draftBill.set("autoaccept", "1".equals(info.getAutoAccept()) ? "1" : "0");
        draftBill.set("autoreceive", "1".equals(info.getAutoReceive()) ? "1" : "0");
        draftBill.set("explain", info.getExplain());
        draftBill.set("remark", info.getRemark());
        draftBill.set("pretypeflag", "1".equals(info.getPreTypeFlag()) ? "1" : "0");
        draftBill.set("indorsename", info.getIndorseName());
        draftBill.set("discountrate", info.getDisCountRate());
        draftBill.set("loanamount", info.getLoanAmount());

        draftBill.set("issueticketertext", info.getDrawerAccName());
        draftBill.set("issueticketbanktext", info.getDrawerBankName());
        draftBill.set("issueticketbankno", info.getDrawerCnapsCode());
        draftBill.set("issueticketacctext", info.getDrawerAccNo());
        //出票人行号带出
        if(StringUtils.isEmpty(draftBill.getString("issueticketbankno"))){
            // When the bank gave no drawer CNAPS code, it is taken from the union_number of the
            // bank linked to the drawer's account, if that account exists locally.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", info.getDrawerAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject drawerbank = drawerAccountBank[0].getDynamicObject("bank");
                if(!ObjectUtils.isEmpty(drawerbank)){
                    String unionNumber = drawerbank.getString("union_number");
                    draftBill.set("issueticketbankno", unionNumber);
                }
            }
        }
        //出票人开户行名称带出
        if(StringUtils.isEmpty(draftBill.getString("issueticketbanktext"))) {
            // Same account lookup as above, repeated for the bank name; a missing bebank stores an
            // empty string, which stops this field from being looked up again.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", info.getDrawerAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject drawerbank = drawerAccountBank[0].getDynamicObject("bank");
                if(!ObjectUtils.isEmpty(drawerbank)){
                    DynamicObject bebankobject = drawerbank.getDynamicObject("bebank");
                    String bankName =bebankobject==null?"":bebankobject.getString("name");
                    draftBill.set("issueticketbanktext", bankName);
                }
            }
        }

        draftBill.set("promiseracctext", info.getAcceptorAccNo());
        draftBill.set("promisertext", info.getAcceptorAccName());
        draftBill.set("promiserbanktext", info.getAcceptorBankName());
        draftBill.set("promiserbankno", info.getAcceptorCnapsCode());

        draftBill.set("collectionacctext", info.getPayeeAccNo());
        draftBill.set("collectionertext", info.getPayeeAccName());
        draftBill.set("collectionbanktext", info.getPayeeBankName());
        draftBill.set("collectionbankno", info.getPayeeCnapsCode());

        //收款人开户行名称带出
        if(StringUtils.isEmpty(draftBill.getString("collectionbanktext"))) {
            // Payee bank name is filled the same way, keyed on the payee account number.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", info.getPayeeAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject drawerbank = drawerAccountBank[0].getDynamicObject("bank");
                if(!ObjectUtils.isEmpty(drawerbank)){
                    DynamicObject bebankobject = drawerbank.getDynamicObject("bebank");
                    String bankName =bebankobject==null?"":bebankobject.getString("name");
                    draftBill.set("collectionbanktext", bankName);
                }
            }
        }


        draftBill.set("holderaccno", info.getHolderAccNo());
        draftBill.set("holderbankname", info.getHolderBankName());
        draftBill.set("holdercnapscode", info.getHolderCnapsCode());

        draftBill.set("applicantbanktext", info.getApplicantBankName());

        // Localised drawer promise and acceptance texts ("please accept, pay unconditionally at
        // maturity" and "accepted, pay unconditionally at maturity") with the Chinese text as
        // default.
        draftBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
        draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business", new Object[0]));
        draftBill.set("promisedate", DateFormatUtil.FormatDate(info.getIssueDate()));
        // Copies whatever preholdername holds at this point, so on the legacy path, where nothing
        // here sets it, the counterparty name stays empty.
        draftBill.set("oppaccname", draftBill.getString("preholdername"));
        logger.info("EleDraftPayBillCreator sideInfos:PreHolderName=" + draftBill.get("preholdername"));
        // Marks the bill as bank-sourced, separating it from manually entered drafts.
        draftBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
        draftBill.set("explain", info.getExplain());
        draftBill.set("remark", info.getRemark());

        return draftBill;
    }

    //单例模式
    private EleDraftPayBillCreator() {
    }

    /**
     * Lazily created shared instance, written only inside the class lock.
     */
    private static EleDraftPayBillCreator instance;

    /**
     * Every call takes the class lock, so concurrent first calls create only one instance.
     */
    public static EleDraftPayBillCreator getInstance() {
        synchronized (EleDraftPayBillCreator.class) {
            if (instance == null) {
                instance = new EleDraftPayBillCreator();
            }
        }
        return instance;
    }
}
