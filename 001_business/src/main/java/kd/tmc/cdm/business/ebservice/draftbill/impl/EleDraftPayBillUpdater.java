/*
 * Fills a draft-bill DynamicObject for an electronic pay (issue) draft from three kinds of bank
 * result: a query result, an instruction result and a sync result. Callers share one stateless
 * instance from getInstance, and each method only writes fields on the draftBill passed in; none
 * of them saves it. queryUpdate and syncUpdate both branch on the new-ECDS flag: the new branch
 * writes notestatus and interface sub-fields through newEleInterfaceFields, and the old branch
 * writes ticketstatus. queryUpdate also looks up account, direct-connect, currency and bank master
 * data to fill linked fields. In the new branch, syncUpdate sets uniquecode to billno, or, when
 * the sub-range has more than one segment (a comma after its first character), to billno joined by
 * "-" to the converted sub-range.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;

/**
 * @description 电子票据结果更新类-电票付票
 */
public class EleDraftPayBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, DraftPayBillNoteDetail, DraftPayBillSyncDetail> {

    private final static Log logger = LogFactory.getLog(EleDraftPayBillUpdater.class);

    /**
     * Lazily created shared instance, set only inside the synchronized block in getInstance.
     */
    private static EleDraftPayBillUpdater instance = null;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private EleDraftPayBillUpdater() {
    }

    public static EleDraftPayBillUpdater getInstance() {
        // The null check and creation sit under the class lock, so two threads calling at once
        // cannot both see null and build two instances.
        synchronized (EleDraftPayBillUpdater.class) {
            if (instance == null) {
                instance = new EleDraftPayBillUpdater();
            }
        }
        return instance;
    }

    /**
     * @description 更新票据查询结果
     */
    @Override
    public void queryUpdate(DynamicObject draftBill, DraftBillInfo queryData, String connectNo, String bizSubType) {
        //更新单据基本信息
        logger.info("EleDraftPayBillUpdater queryUpdate connectNo = {},bizSubType = {}", connectNo, bizSubType);
        // Each query resets opstatus to the INIT value, whatever operation state the bill held
        // before.
        draftBill.set("amount", queryData.getAmount());
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());

        draftBill.set("drafttype", queryData.getDraftType());//出票方式
        // A null or any other value of isNewECDS falls through to the old-interface branch,
        // because the NEW value is the receiver of equals.
        if (EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS())) {      //新版电子接口数据处理
            EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(queryData.getNoteStatus());
            // When the bank's status code matches no EleDraftNoteStatusEnum entry, the raw code is
            // stored, so notestatus may hold a value outside the enum.
            draftBill.set("notestatus", null == newNoteStatusEnum ? queryData.getNoteStatus() : newNoteStatusEnum.getValue());
            //更新单据接口子表信息
            newEleInterfaceFields(draftBill, queryData, null);

            //带料包
            draftBill.set("grdbag", "0".equals(queryData.getGrdBag()) ? "0" : "1");
            // A sub-range is derived only when none is stored yet, an amount is present and grdbag
            // reads as true; the amount is scaled by 100 and trimmed, e.g. amount "1000.50" gives
            // 100050.00, then "100050", so subrange becomes "1-100050".
            if (StringUtils.isEmpty(draftBill.getString("subrange")) && StringUtils.isNotEmpty(queryData.getAmount()) && draftBill.getBoolean("grdbag")) {
                draftBill.set("subrange", String.join("-", "1", String.valueOf(new BigDecimal(queryData.getAmount()).multiply(new BigDecimal("100"))
                        .stripTrailingZeros().toPlainString())));
            }
        } else {
            // The old interface maps the bank's code through getByEbValue to the internal ticket
            // status, keeping the raw code when nothing matches.
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(queryData.getNoteStatus());
            draftBill.set("ticketstatus", null == byEbValue ? queryData.getNoteStatus() : byEbValue.getValue());
        }
        //更新审计字段
        draftBill.set("modifytime", new Date());
        // Records the user of the current request as the last modifier.
        draftBill.set("modifier", RequestContext.get().getCurrUserId());

        //根据银行账号获取签约主键
        if (!StringUtil.isEmpty(connectNo)) {
            // An empty connectNo leaves the stored applicant account text unchanged.
            draftBill.set("applicantacctext", connectNo);
        }
        // The applicant account is looked up by number equal to connectNo; if several match, only
        // the first is used.
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name", new QFilter[]{new QFilter("number", "=", connectNo)});
        if (accountBank.length > 0) {
            // The applicant name is the name of the company that owns the matched account.
            draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
            draftBill.set("draftaccount", accountBank[0]);

            // Finds the direct-connect setting whose default account is this account; connchannel
            // is set only when such a setting exists.
            DynamicObject electDirectConnect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset", "id,directconnchannel,defaultaccount", new QFilter[]{new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue())});
            if (!ObjectUtils.isEmpty(electDirectConnect)) {
                draftBill.set("connchannel", electDirectConnect.getDynamicObject("directconnchannel").getPkValue());
            }
        }
        // The applicant bank CNAPS code is stored as plain text with no lookup against bank data.
        draftBill.set("applicantbanknotext", queryData.getApplicantBankCnaps());//TODO 根据联行号查询银行并匹配

        // bizdate is set to the current time on every query, not to a date from the bank.
        draftBill.set("bizdate", new Date());
        draftBill.set("bizcode", queryData.getBusinessCode());//业务流水号
        //查询返回流水号、状态、日期
        draftBill.set("bankconsultno", queryData.getBankRefKey());
        draftBill.set("bankrefdate", queryData.getBankRefDate());
        draftBill.set("customerconsultno", queryData.getCoustomerRefKey());
        draftBill.set("customeropstatus", queryData.getCoustomerStutus());

        //单据基本信息
        draftBill.set("customeropstatus", queryData.getCoustomerStutus());
        // Currency is matched by its number; with no match, the currency fields keep their
        // previous values.
        DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id,name", new QFilter[]{new QFilter("number", "=", queryData.getCurrency())});
        if (currency.length > 0) {
            draftBill.set("currency", currency[0].getPkValue());
            draftBill.set("currencytext", currency[0].getString("name"));
        }

        // Issue and due dates arrive from the bank and are converted through
        // DateFormatUtil.FormatDate before being stored.
        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(queryData.getIssueDate()));
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(queryData.getDueDate()));
        // Only "EM01" maps to "0"; any other transfer flag, null included, maps to "1".
        draftBill.set("istransfer", "EM01".equals(queryData.getTransferFlag()) ? "0" : "1");
        draftBill.set("invoicenumber", queryData.getInvoiceNumer());
        draftBill.set("contractnumber", queryData.getContractNumber());
        // These flags become "1" only for an exact "1" from the bank; null, empty or any other
        // value gives "0".
        draftBill.set("keepflag", "1".equals(queryData.getKeepFlag()) ? "1" : "0");
        draftBill.set("autoaccept", "1".equals(queryData.getAutoAccept()) ? "1" : "0");
        draftBill.set("autoreceive", "1".equals(queryData.getAutoReceive()) ? "1" : "0");
        draftBill.set("explain", queryData.getExplain());
        draftBill.set("remark", queryData.getRemark());
        draftBill.set("pretypeflag", "1".equals(queryData.getPreTypeFlag()) ? "1" : "0");
        draftBill.set("indorsename", queryData.getIndorseName());
        draftBill.set("discountrate", queryData.getDisCountRate());
        draftBill.set("loanamount", queryData.getLoanAmount());

        draftBill.set("issueticketacctext", queryData.getDrawerAccNo());
        draftBill.set("issueticketertext", queryData.getDrawerAccName());
        draftBill.set("issueticketbanktext", queryData.getDrawerBankName());
        // If the bank sends no drawer CNAPS code, the block below fills it from the union_number
        // of the bank linked to the drawer account.
        draftBill.set("issueticketbankno", queryData.getDrawerCnapsCode());
        //通过账号查询全联行号
        if (StringUtils.isEmpty(draftBill.getString("issueticketbankno"))) {
            // The drawer account is matched by bankaccountnumber; with no match or no linked bank,
            // issueticketbankno stays empty.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", queryData.getDrawerAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject bank = drawerAccountBank[0].getDynamicObject("bank");
                if (!ObjectUtils.isEmpty(bank)) {
                    String unionNumber = bank.getString("union_number");
                    draftBill.set("issueticketbankno", unionNumber);
                }
            }
        }
        // A missing drawer bank name is filled by a second account lookup, which reads the name of
        // the bank's bebank, or an empty string when bebank is null.
        if (StringUtils.isEmpty(draftBill.getString("issueticketbanktext"))) {
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", queryData.getDrawerAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject bank = drawerAccountBank[0].getDynamicObject("bank");
                if (!ObjectUtils.isEmpty(bank)) {
                    DynamicObject beBank = bank.getDynamicObject("bebank");
                    String bankName = beBank == null ? "" : beBank.getString("name");
                    draftBill.set("issueticketbanktext", bankName);
                }
            }
        }

        // Acceptor fields are copied straight from the query result, with no master-data fallback.
        draftBill.set("promiseracctext", queryData.getAcceptorAccNo());
        draftBill.set("promisertext", queryData.getAcceptorAccName());
        draftBill.set("promiserbanktext", queryData.getAcceptorBankName());
        draftBill.set("promiserbankno", queryData.getAcceptorCnapsCode());

        // Payee fields come from the query; below, only the bank name gets a fallback, and
        // collectionbankno does not.
        draftBill.set("collectionacctext", queryData.getPayeeAccNo());
        draftBill.set("collectionertext", queryData.getPayeeAccName());
        draftBill.set("collectionbanktext", queryData.getPayeeBankName());
        draftBill.set("collectionbankno", queryData.getPayeeCnapsCode());
        if (StringUtils.isEmpty(draftBill.getString("collectionbanktext"))) {
            // Same fallback as for the drawer, but keyed on the payee account number.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", queryData.getPayeeAccNo())});
            if (drawerAccountBank.length > 0) {
                DynamicObject bank = drawerAccountBank[0].getDynamicObject("bank");
                if (!ObjectUtils.isEmpty(bank)) {
                    DynamicObject beBank = bank.getDynamicObject("bebank");
                    String bankName = beBank == null ? "" : beBank.getString("name");
                    draftBill.set("collectionbanktext", bankName);
                }
            }
        }

        //查询过后，反显持有人信息数据
        draftBill.set("holderaccno", queryData.getHolderAccNo());
        draftBill.set("holderbankname", queryData.getHolderBankName());
        draftBill.set("holdercnapscode", queryData.getHolderCnapsCode());

        // The counterparty name comes from preholdername already on the bill, not from the query
        // result; syncUpdate instead writes the payee name here.
        draftBill.set("oppaccname", draftBill.getString("preholdername"));

        draftBill.set("explain", queryData.getExplain());
        draftBill.set("remark", queryData.getRemark());

        logger.info("EleDraftPayBillUpdater queryUpdate sideInfos:PreHolderName=" + draftBill.get("preholdername"));

    }

    /**
     * @description 更新票据指令结果
     */
    @Override
    public void operateUpdate(DynamicObject draftBill, DraftPayBillNoteDetail operateData) {
        // If either argument is null the method returns silently and the bill is left untouched.
        if (null != draftBill && null != operateData) {
            logger.info("EleDraftPayBillUpdater.operateUpdate is start");
            // Stores the transaction type from the instruction result as the operation code.
            draftBill.set("operationcode", operateData.getTranType());
            draftBill.set("detailseqid", operateData.getDetailSeqID());
            draftBill.set("detailbizno", operateData.getDetailBizNo());
            draftBill.set("ebseqid", operateData.getEbSeqID());
            draftBill.set("ebstatus", operateData.getEbStatus());
            draftBill.set("ebstatusmsg", operateData.getEbStatusMsg());
            draftBill.set("bankstatus", operateData.getBankStatus());
            draftBill.set("bankmsg", operateData.getBankMsg());
            draftBill.set("flowserialno", operateData.getFlowSerialNo());
            draftBill.set("rqstserialno", operateData.getRqstSerialNo());
            draftBill.set("rspserialno", operateData.getRspSerialNo());

            // The reserved fields of the result carry the attached file's id, name, path and
            // encryption value in this order.
            draftBill.set("fileid", operateData.getReserved1());
            draftBill.set("filename", operateData.getReserved2());
            draftBill.set("filepath", operateData.getReserved3());
            draftBill.set("fileencrypt", operateData.getReserveds());
            // Marks the bill's data as coming from the bank.
            draftBill.set("datasource", "bank");
        }

    }

    /**
     * @description 更新票据同步结果（查询变更结果，用于同步）
     */
    @Override
    public void syncUpdate(DynamicObject draftBill, DraftPayBillSyncDetail syncData) {
        // Like operateUpdate, a null bill or null sync data makes this a no-op.
        if (null != draftBill && null != syncData) {
            logger.info("EleDraftPayBillUpdater.syncUpdate is start");

            draftBill.set("oppaccname", syncData.getPayeeAccName());
            draftBill.set("explain", syncData.getDesc());
            draftBill.set("detailseqid", syncData.getDetailSeqID());
            draftBill.set("detailbizno", syncData.getDetailBizNo());

            draftBill.set("promiseracctext", syncData.getAcceptorAccNo());
            draftBill.set("promisertext", syncData.getAcceptorAccName());
            draftBill.set("promiserbankno", syncData.getAcceptorCnapsCode());
            draftBill.set("promiserbanktext", syncData.getAcceptorBankName());

            // billno is overwritten from the sync data before either branch, so the uniquecode
            // derived below uses the bank's bill number.
            draftBill.set("billno", syncData.getBillNo());
            draftBill.set("drafttype", syncData.getDraftType());
            draftBill.set("istransfer", "EM01".equals(syncData.getTransferFlag()) ? "0" : "1");

            draftBill.set("collectionacctext", syncData.getPayeeAccNo());
            draftBill.set("collectionertext", syncData.getPayeeAccName());
            draftBill.set("collectionbanktext", syncData.getPayeeBankName());

            draftBill.set("fileid", syncData.getReserved1());
            draftBill.set("filename", syncData.getReserved2());
            draftBill.set("filepath", syncData.getReserved3());
            draftBill.set("fileencrypt", syncData.getReserveds());

            logger.info("EB status is:" + syncData.getEbStatus());
            if (EleDraftIsNewECDS.NEW.getValue().equals(syncData.getIsNewECDS())) {      //新版电子接口数据处理
                EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(syncData.getNoteStatus());
                // The note status is written only when it matches the enum or is non-empty, so an
                // empty status from the bank keeps the stored value; queryUpdate has no such
                // check.
                if (null != newNoteStatusEnum || StringUtils.isNotEmpty(syncData.getNoteStatus())) {
                    draftBill.set("notestatus", null == newNoteStatusEnum ? syncData.getNoteStatus() : newNoteStatusEnum.getValue());
                }
                //新版接口字段处理
                newEleInterfaceFields(draftBill, null, syncData);
                // Runs after newEleInterfaceFields, so cirstatus is the value that call left; CS02
                // with TF0101 marks the bill as accepted and stamps the promise text and today's
                // date.
                if (EleDraftNoteStatusEnum.CS02.getValue().equals(draftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0101.getValue().equals(draftBill.getString("cirstatus"))) {
                    draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business"));
                    draftBill.set("promisedate", new Date());
                }
                // 子票区间含多段时，unique_code由原票据号码和子票区间拼接而成
                draftBill.set("uniquecode", syncData.getSubRange().indexOf(",") > 0 ?
                        String.join("-", draftBill.getString("billno"), EleDraftHelper.tranSubRangeStyle(syncData.getSubRange())) : draftBill.getString("billno"));
            } else {
                // Old interface: the status is mapped through getByEbValue, and the raw code is
                // kept when it is unknown.
                EleDraftBillStatusEnum noteStatusEnum = EleDraftBillStatusEnum.getByEbValue(syncData.getNoteStatus());
                draftBill.set("ticketstatus", null == noteStatusEnum ? syncData.getNoteStatus() : noteStatusEnum.getValue());
                // The acceptance promise text and date are stamped only when the mapped status is
                // ACCEPTANCESIGNED.
                if (EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue().equals(draftBill.getString("ticketstatus"))) {
                    draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business"));
                    draftBill.set("promisedate", new Date());
                }
                // Unlike the new branch, which always rewrites uniquecode, the old branch sets it
                // to billno only when it is still empty.
                if (StringUtils.isEmpty(draftBill.getString("uniquecode"))) {
                    draftBill.set("uniquecode", draftBill.getString("billno"));
                }
            }
            //初始子票区间
            if (StringUtils.isEmpty(draftBill.getString("initsubrange"))) {
                // The initial sub-range is written once, from the first sync that finds it empty,
                // and is never overwritten later.
                draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(syncData.getSubRange()));
            }
            //初始金额
            if (draftBill.getBigDecimal("initamount").compareTo(new BigDecimal("0")) == 0) {
                draftBill.set("initamount", syncData.getAmount());
            }

            // Bank and EB status fields and serial numbers are overwritten by every sync, so they
            // always reflect the latest result.
            draftBill.set("ebseqid", syncData.getEbSeqID());
            draftBill.set("ebstatus", syncData.getEbStatus());
            draftBill.set("ebstatusmsg", syncData.getEbStatusMsg());
            draftBill.set("bankstatus", syncData.getBankStatus());
            draftBill.set("bankmsg", syncData.getBankMsg());
            draftBill.set("flowserialno", syncData.getFlowSerialNo());
            draftBill.set("rqstserialno", syncData.getRqstSerialNo());
            draftBill.set("rspserialno", syncData.getRspSerialNo());
            //更新查询返回流水号
            draftBill.set("bankconsultno", syncData.getBankRefKey());
        }
    }
}
