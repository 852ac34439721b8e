/*
 * Checks payable draft bills before submission and records every failed rule as an error on the
 * bill instead of stopping at the first one. validate first checks the module license once, then
 * for each bill reads the company's "ignorejudgere" parameter and runs checks in a fixed order:
 * credit limit, sub-bill package, bank numbers, amount against the source bill, cheque book
 * currency, duplicate draft numbers, the source payment bill, other downstream payable bills, the
 * invoicing application rule, the maximum amount and cheque status. Duplicate detection matches on
 * the drawer bank category through getBankProperty, or falls back to isExist's bank-number prefix.
 * isRepeatDraftBillNo tests whether two "start-end" sub-bill ranges overlap.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据提交校验器
 */
public class PayableBillSubmitValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(PayableBillSubmitValidator.class);

    /**
     * Lists the fields the platform loads before validate runs; several names appear twice, and
     * the sub-bill, bank-number and amount fields here are the ones validate and its helpers read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>(16);
        selectors.add("basedraftbillno");
        selectors.add("sourcebillid");
        selectors.add("receiver");
        selectors.add("draftbillno");
        selectors.add("source");
        selectors.add("draftbilltype");
        selectors.add("draweraccount");
        selectors.add("drawerbankno");
        selectors.add("amount");
        selectors.add("drawercompany");
        //拆分子票包相关字段
        selectors.add("subbillrange");
        selectors.add("issplit");
        selectors.add("subbillendflag");
        selectors.add("subbillstartflag");
        selectors.add("amount");
        selectors.add("supperbillamount");
        selectors.add("drawerbankno");
        selectors.add("draftbillno");
        selectors.add("casamount");
        selectors.add("receiverbankno");
        selectors.add("accepterbankno");
        selectors.add("accepteraccount");
        selectors.add("receivername");
        selectors.add("payeetype");
        selectors.add("receiveraccount");
        selectors.add("billno");
        selectors.add("paybilltype");
        selectors.add("creditlimit");
        selectors.add("guaranteeinfoentry");
        selectors.add("entry_surety");
        selectors.add("billpoolinfoentry");
        selectors.add("subbillendflag");
        selectors.add("subbillstartflag");
        selectors.add("subbillquantity");
        return selectors;
    }

    /**
     * Validates each submitted bill in turn; checks never return early, so one bill can collect
     * several error messages.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        logger.info("use appid=0=GV6L3QZ3D+ check limits");
        // The license check runs once per call, before the loop, so a missing license gives a
        // single message; the bills are still validated afterwards.
        Boolean hasLicense = LicenseServiceHelper.checkLicenseModules("0=GV6L3QZ3D+").getHasLicense();
        if(!hasLicense){
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("没有票据管理的许可，无法进行操作。","CdmBizResource_107_6","tmc-cdm-common",new Object[0])
            );
        }
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // The per-company "ignorejudgere" parameter switches off duplicate draft-number
            // checks: a value such as "pay,rec" contains "pay", so needJudgeRep is false; an empty
            // value keeps the checks on.
            String ignorejudgereArr = (String)SystemParamServiceHelper.getAppParameter(appId,"08",data.getLong("company.id"),"ignorejudgere");
            boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");

            DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
            DynamicObject bankCate = getBankProperty(drawerAccount,"bank_cate");//开户银行类别
            String draftBillNo = data.getString("draftbillno");//票号
            String subBillRange = data.getString("subbillrange");//子票包范围
            boolean issplit = data.getBoolean("issplit");//是否拆分子票包
            String paybillType = data.getString("paybilltype");
            DynamicObject headdraftbilltype = data.getDynamicObject("draftbilltype");
            // Cheques and promissory notes are exempt from the credit-limit requirement below, so
            // the flag is set before that check.
            boolean isChekOrPromissory = false;
            if (EmptyUtil.isNoEmpty(headdraftbilltype)){
                String settlementType =  headdraftbilltype.getString("settlementtype");
                if(settlementType!= null &&(settlementType.equals(SettleMentTypeEnum.PROMISSORY.getValue()) || settlementType.equals(SettleMentTypeEnum.CHECK.getValue()))){
                    isChekOrPromissory = true;
                }
            }
            // 校验使用额度的,若没有额度信息则提示错误
            if(paybillType != null && paybillType.contains("credit")){
                DynamicObject creditlimitDy = data.getDynamicObject("creditlimit");
				if (EmptyUtil.isEmpty(creditlimitDy) && !isChekOrPromissory) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getExistCredit());
                }
            }
            //多子票包校验
            validateSubBill(dataEntity,data);

            //票据类型/结算方式信息
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            // From here on the draft type is required; a bill without one throws instead of
            // collecting a message.
            String settlementType = draftBillType.getString("settlementtype");
            if(StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) ||
                    StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())){
                //银行承兑汇票/商业承兑汇票
                businessOrBankValidate(dataEntity, data, cdmBizResource);
            }
            // 汇票金额与应付申请金额校验
            String sourceStr = data.getString("source");
            BigDecimal subAmount = data.getBigDecimal("amount");
            // For bills created from a payable application, the application amount is cut to the
            // currency's precision before comparison, e.g. 100.005 with precision 2 becomes 100.00
            // and must equal the bill amount; compareTo ignores scale, so 100.00 equals 100.
            if (StringUtils.equals(sourceStr, SourceEnum.APPLY.getValue())){
                long sourceId = data.getLong("sourcebillid");
                DynamicObject[] applyDyn = TmcDataServiceHelper.load("cdm_payablebill_apply", "amount",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceId))});
                if(EmptyUtil.isNoEmpty(applyDyn)){
                    int amtprecision = data.getDynamicObject("currency").getInt("amtprecision");
                    // RoundingMode.DOWN truncates rather than rounds, so 100.009 also becomes
                    // 100.00.
                    BigDecimal applyDataAmount = applyDyn[0].getBigDecimal("amount").setScale(amtprecision, RoundingMode.DOWN);
                    if(applyDataAmount.compareTo(subAmount) != 0){
                        String message = String.format(cdmBizResource.getApplyAmountWrong(), applyDataAmount);
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }
            // For bills from a cash payment bill, the bill amount must equal the payment bill's
            // actual paid amount, truncated to the currency precision in the same way.
            if("cas".equalsIgnoreCase(sourceStr)){
                //汇票金额与付款单付款金额校验
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill","id,actpayamt",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(data.getString("sourcebillid")))});
                if(payBills.length > 0){
                    int amtprecision = data.getDynamicObject("currency").getInt("amtprecision");
                    BigDecimal actpayamt = payBills[0].getBigDecimal("actpayamt").setScale(amtprecision, RoundingMode.DOWN);
                    if(subAmount.compareTo(actpayamt) != 0){
                        String message = String.format(cdmBizResource.getSubPayAmountWrong(), actpayamt);
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }
            //本票时，校验付款票据币种与支票簿币种是否一致
            DynamicObject currency = data.getDynamicObject("currency");
            // For promissory notes, the cheque book is looked up by company, draft type, drawer
            // account and the referenced cheque number; only when one is found and it has a
            // currency is the currency name compared with the bill's.
            if(StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)){
                DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");//支票编号
                if(!EmptyUtil.isEmpty(basedraftbillno)){
                    DynamicObject company = data.getDynamicObject("company");
                    QFilter orgIdFilter = new QFilter("org.id", "=", company.getPkValue());
                    QFilter billtypeIdFilter = new QFilter("billtype.id", "=", draftBillType.getPkValue());
                    QFilter accountbankIdFilter = new QFilter("accountbank.id", "=", drawerAccount.getPkValue());
                    QFilter billnoFilter = new QFilter("billno", "=", basedraftbillno.getString("billno"));
                    DynamicObject[] chequePurchBills = TmcDataServiceHelper.load("cdm_cheque_book", "id,currency",
                            new QFilter[]{orgIdFilter, billtypeIdFilter, accountbankIdFilter, billnoFilter});
                    if(!EmptyUtil.isEmpty(chequePurchBills)){
                        DynamicObject chequeCurrency = chequePurchBills[0].getDynamicObject("currency");
                        if(!EmptyUtil.isEmpty(chequeCurrency) && !StringUtils.equals(currency.getString("name"), chequeCurrency.getString("name"))){
                            //币种不一致
                            this.addErrorMessage(dataEntity, cdmBizResource.getCurrencyNotEqual());
                        }
                    }
                }
            }
            // Only business and bank acceptance drafts can be split into sub-bill packages, so
            // only they get range-based duplicate checks.
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            // An empty draft number is an error unless the draft type's bill medium is "2";
            // duplicate checks run only when a number is present.
            if (StringUtils.isEmpty(draftBillNo)){
                //票据介质为2时不需要票号
                if (!data.getDynamicObject("draftbilltype").getString("billmedium").equalsIgnoreCase("2"))
                    this.addErrorMessage(dataEntity, cdmBizResource.getMustInputDraftBillNo());
            } else {
                // With a known bank category, duplicates are searched among other registered
                // pay-type bills with the same number and bank category whose billstatus is not
                // "H"; without one, isExist does a looser bank-number match.
                if(!Objects.isNull(bankCate)){
                    //同一开户银行类别，且结算方式一样，则同一票号不重复
                    QFilter settlementTypeFilter = null;
                    if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
                        // Business and bank acceptance drafts share one number space, so either
                        // settlement type counts as a match for the other.
                        settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                    }else {
                        settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
                    }
                    QFilter bankFilter = new QFilter("draweraccount.bank.bank_cate.id", "=", bankCate.getPkValue());
                    QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
                    QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                    QFilter draftStatusFilter = new QFilter("billstatus","!=","H");
                    QFilter exceptFilter = new QFilter("id", "!=", data.getPkValue());
                    QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
                    DynamicObject[] payableBills = TmcDataServiceHelper.load(data.getDataEntityType().getName(), "id,issplit,subbillrange", new QFilter[]{settlementTypeFilter, bankFilter, draftBillNoFilter, exceptFilter,draftBillStatusFilter,payBillFilter,draftStatusFilter});
                    // needJudgeRep 为 true 时才判重
                    if (needJudgeRep && !isSupportSplit && payableBills.length > 0) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    if (needJudgeRep && (isSupportSplit && !issplit) && payableBills.length > 0) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    // A split bill clashes with any existing unsplit bill with the same number,
                    // since the unsplit bill covers the whole draft.
                    boolean isExistNoSplit = false;
                    for (DynamicObject dynamicObject:payableBills){
                        boolean isSplitDb = dynamicObject.getBoolean("issplit");
                        if(!isSplitDb){
                            isExistNoSplit =true;
                            break;
                        }
                    }
                    if(needJudgeRep && (isSupportSplit && (issplit && isExistNoSplit)) ){
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    // Split bills with a "start-end" range, e.g. "1-100", clash with each stored
                    // range that overlaps it; one message is added per overlapping bill.
                    if(needJudgeRep && (isSupportSplit && (issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")))){
                        Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                        Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                        for (DynamicObject payableBill : payableBills) {
                            String subBillRangeDb = payableBill.getString("subbillrange");
                            if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)){
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                        }
                    }
                }else {
                    if(needJudgeRep && isExist(drawerAccount,data)){
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                }
            }

            //来源付款单是否已经付款
            if(!EmptyUtil.isEmpty(data.getString("sourcebillid"))){
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill","id,billstatus",new QFilter[]{new QFilter("id","=",Long.valueOf(data.getString("sourcebillid")))});
                if(payBills.length > 0) {
                    List<Long> ids = new ArrayList<>(payBills.length);
                    for (DynamicObject payBill : payBills) {
                        //未付款的付款单
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(payBill.getLong("id"));
                        }
                    }
                    if (ids.size() > 0) {
                        OperateOption create = OperateOption.create();
                        try {
                            //付款校验
                            TmcOperateServiceHelper.execOperate("pay_validate", "cas_paybill", ids.toArray(), create);

                        } catch (Exception e) {
                            //校验失败时提示异常信息
                            this.addErrorMessage(dataEntity, e.getMessage());
                        }
                    }
                }
            }
            // Finds every payable bill generated from the same source payment bill; any one other
            // than this bill whose billstatus is not "H" blocks submission, and one message is
            // enough, hence the break.
            Long[] ids = TmcBotpHelper.getTargetBillIds("cas_paybill", data.get("sourcebillid"), "cdm_payablebill");
            if(ids!=null && ids.length>0){
                DynamicObject[] drafs = BusinessDataServiceHelper.load(ids,
                        EntityMetadataCache.getDataEntityType("cdm_payablebill"));
                for(DynamicObject draf : drafs){
                    if(!data.getPkValue().equals(draf.getPkValue()) && !"H".equals(draf.getString("billstatus"))){
                        this.addErrorMessage(dataEntity, cdmBizResource.getTipPayDraft());
                        break;
                    }
                }
            }

            DynamicObject draftbilltype = (DynamicObject) data.get("draftbilltype");
            BigDecimal maxamount = draftbilltype.getBigDecimal("maxamount");//票据最大金额
            BigDecimal amount = data.getBigDecimal("amount");//本单金额
            String source = data.getString("source");//单据来源
            // 手工登记时，校验是否需先完成开票申请
            long orgId = ObjectUtils.isEmpty(data.getDynamicObject("drawercompany"))?RequestContext.get().getOrgId():data.getDynamicObject("drawercompany").getLong("id");
            // Hand-registered bills are rejected when DraftHelper says this organization and
            // settlement type require an invoicing application first.
            if (StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())) {
                String settlementtype = draftbilltype.getString("settlementtype");
                boolean isNeedContorl = DraftHelper.isNeedContorlApply(orgId, settlementtype);
                if (isNeedContorl) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请先完成开票申请。", "PayableBillSubmitValidator_0", "tmc-cdm-business", new Object[0]));
                }
            }
            // The amount may equal the draft type's maximum amount but not exceed it.
            if (amount.compareTo(maxamount) > 0) {
                this.addErrorMessage(dataEntity, cdmBizResource.getAmount());
            }
            Object companyId = null;
            //有收款人但无收款人名称时，重新加载本单取收款企业
            if (EmptyUtil.isNoEmpty( data.getDynamicObject("receiver") )
                    &&  EmptyUtil.isEmpty( data.get("receivername") )){
                DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
                companyId = PayableBillHelp.getCompanyIdByRec(dyObj);
            }else {
                companyId = PayableBillHelp.getCompanyIdByRec(data);
            }
            // 支票状态校验，支票关联单据为本单时跳过
            DynamicObject DraftBillno = data.getDynamicObject("basedraftbillno");
            // The cheque status check is skipped when the cheque record's related bill is this
            // bill, because the cheque is already tied to it; continue moves straight to the next
            // bill since this is the last check.
            if (DraftBillno != null) {
                DynamicObject[] cheques = TmcDataServiceHelper.load("cdm_cheque_purch", "id,chequestatus,relatebillid", new QFilter[]{
                        new QFilter("id", "=", DraftBillno.getPkValue())});
				if (cheques.length > 0) {
                    DynamicObject cheque = cheques[0];
                    if (cheque != null && cheque.get("relatebillid").equals(data.getPkValue())) {
                        continue;
                    }
                }
                // ChequeHelper is asked whether the cheque has status "0"; if not, the error
                // message includes the cheque number.
                if (null != DraftBillno && ! ChequeHelper.checkChequeStatus(DraftBillno.getPkValue(), "0")) {
                    this.addErrorMessage(dataEntity,String.format(cdmBizResource.getPbBillnof7Check(),DraftBillno.get("billno")));
                }
            }
        }
    }

    /**
     * Fallback duplicate check used when the drawer account's bank has no bank category; returns
     * true as soon as any duplicate rule matches.
     */
    private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {
        DynamicObject bebank = getBankProperty(drawerAccount,"bebank");//所属银行
        String drawerBankno = data.getString("drawerbankno");//出票人开户行行号
        String subBillRange = data.getString("subbillrange");
        boolean issplit = data.getBoolean("issplit");
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number = "";
        // Uses the number of the bank's "bebank" record if present, otherwise the drawer bank
        // number; with neither, the bill is treated as a duplicate.
        if (Objects.isNull(bebank)){
            if(Objects.isNull(drawerBankno)){
                return true;
            }
            number = drawerBankno;
        }else {
            number = bebank.getString("number");
        }
        //根据银行编号的前3位进行判断
        String substring = number.substring(0, Math.min(3, number.length()));
        QFilter settlementTypeFilter = null;
        if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
        }else {
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus","!=","H");
        QFilter exceptFilter = new QFilter("id", "!=", data.getPkValue());
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        // Unlike the category-based query, this query does not filter by bank, so the unsplit
        // cases below match on draft number and settlement type alone.
        DynamicObject[] payableBills = TmcDataServiceHelper.load(data.getDataEntityType().getName(), "id,issplit,subbillrange,draweraccount", new QFilter[]{settlementTypeFilter, draftBillNoFilter, exceptFilter,draftBillStatusFilter,payBillFilter,draftStatusFilter});
        if (!isSupportSplit && payableBills.length > 0) {
            return true;
        }
        if ((isSupportSplit && !issplit) && payableBills.length > 0) {
            return true;
        }
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject:payableBills){
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if(!isSplitDb){
                isExistNoSplit =true;
                break;
            }
        }
        if((isSupportSplit && (issplit && isExistNoSplit)) ){
            return true;
        }

        // Bank prefix matching applies only to overlapping sub-bill ranges: an existing bill
        // counts only if its bebank number starts with this bill's prefix and its range overlaps.
        if((isSupportSplit && (issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")))){
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for (DynamicObject dynamicObject : payableBills) {
                DynamicObject drawerAccountFromDB = dynamicObject.getDynamicObject("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                DynamicObject bebankFromDB = getBankProperty(drawerAccountFromDB, "bebank");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                if((Objects.nonNull(bebankFromDB) && bebankFromDB.getString("number").startsWith(substring)) && isSameSubBillRange){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断当前单据的子票包范围，和数据库中存量数据的子票包范围，是否有交叉
     * @return true：有交叉
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb,long startFlag,long endFlag){
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb) || (endFlag >= startFlagDb && endFlag <= endFlagDb) || (startFlag <= startFlagDb && endFlag >= endFlagDb);
            return isRepeat;
        }
        return false;
    }
    /**
     * Returns the named property of the drawer account's bank, or null when the account or its
     * bank is missing; the bank is loaded again by primary key, and the property is read from the
     * loaded record.
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {
        DynamicObject prop = null;//开户银行上的指定属性
        if ( Objects.isNull(drawerAccount) ){
            return null;
        }
        DynamicObject bank = drawerAccount.getDynamicObject("bank");
        if (Objects.nonNull(bank)) {
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName());
            prop = bank.getDynamicObject(propName);
        }
        return prop;
    }

    /**
     * Runs only for split bills. The start/end and amount checks form an else-if chain, so only
     * the first failure among them is reported; the quantity and amount-per-range checks always
     * run after it.
     */
    private void validateSubBill(ExtendedDataEntity dataEntity, DynamicObject bill) {

        Boolean isSplit = bill.getBoolean("issplit");
        if (isSplit) {
            long subbillstartflag = bill.getLong("subbillstartflag");
            long subbillendflag = bill.getLong("subbillendflag");
            BigDecimal amount = bill.getBigDecimal("supperbillamount");
            BigDecimal subBillAmount = bill.getBigDecimal("amount");
            if(subbillstartflag<1){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识的值需大于等于1",
                        "SubBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
            }else if(subbillendflag <1){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包结束标识的值需大于等于1",
                        "SubBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
            }
            else if (subbillstartflag > subbillendflag) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识必须小于等于子票包结束标识",
                        "SubBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
            }else if (BigDecimal.ZERO.compareTo(amount) < 0 && subBillAmount.compareTo(amount) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包金额不能超过母票金额", "SubBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
            }

            long subbillquantity = bill.getLong("subbillquantity");
            // The range is inclusive: start 1 and end 500 give 500 packages, which must equal
            // subbillquantity.
            long newSubbillquantity = subbillendflag - subbillstartflag + 1;
            if(subbillquantity != newSubbillquantity){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。",
                        "CdmBizResource_107_6_2", "tmc-cdm-common", new Object[0]));
            }

            // Each package counts as 0.01 of amount, so 500 packages need an amount of exactly
            // 5.00; compareTo ignores scale, so 5.0 also passes.
            BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
            if(subBillAmount.compareTo(newAmount) != 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。",
                        "CdmBizResource_107_6_1", "tmc-cdm-common", new Object[0]));
            }
        }
    }

    /**
     * For business and bank acceptance drafts, the drawer, receiver and acceptor bank numbers are
     * all required, and each missing one adds its own message.
     */
    private void businessOrBankValidate(ExtendedDataEntity dataEntity, DynamicObject data, CdmBizResource cdmBizResource) {
        String drawerBankNo = data.getString("drawerbankno");
        String receiverBankNo = data.getString("receiverbankno");
        String accepterBankNo = data.getString("accepterbankno");
        String accepterAccount = data.getString("accepteraccount");
        if (StringUtils.isEmpty(drawerBankNo)){
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputDrawerBankNo());
        }
        if (StringUtils.isEmpty(receiverBankNo)){
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputReceiverBankNo());
        }
        if (StringUtils.isEmpty(accepterBankNo)){
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterBankNo());
        }
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String billMedium = draftBillType.getString("billmedium");
        // The acceptor account is required only when the draft type's bill medium is the
        // electronic one.
        if(BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && StringUtils.isEmpty(accepterAccount)){
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterAccount());
        }
    }
}
