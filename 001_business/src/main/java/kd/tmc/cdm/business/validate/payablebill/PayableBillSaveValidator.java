/*
 * Validates payable draft bills when they are saved, recording each problem with addErrorMessage
 * instead of stopping at the first one. validate checks the module license once, then works
 * through each bill in turn. For each bill it runs the sub-bill package checks and the fields
 * required for business and bank acceptances. It compares a promissory note's currency with the
 * matching cheque book and rejects duplicate draft bill numbers. It also runs the pay validation
 * operation on an unpaid source payment bill and checks the amount against the draft type's
 * maximum. Duplicate detection matches on the drawer bank's category when the bank has one, and
 * otherwise falls back to isExist, which matches on a bank number prefix. Both paths share
 * isRepeatDraftBillNo and getBankProperty.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Save validator for payable bills; every check adds its own error message, so one save can report
 * several failures for the same bill.
 */
public class PayableBillSaveValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(PayableBillSaveValidator.class);

    @Override
    public List<String> getSelector() {
        // Field keys this validator reads from the bill; the capacity of 16 only sizes the list at
        // the start, and the list grows past it as keys are added.
        List<String> selector = new ArrayList(16);
        selector.add("draweraccount");//付款人开户行
        selector.add("draftbillno");//票据号
        selector.add("subbillrange");//子票范围
        selector.add("receiver");//收款人名称
        selector.add("supperbillamount");//母票金额
        selector.add("sourcebillid");//源单据id
        selector.add("draftbilltype");//票据类型
        selector.add("amount");//金额
        selector.add("receiveraccount");//收款人账号
        selector.add("billno");//编码
        selector.add("payeetype");//收款人类型
        selector.add("drawerbankno");//出票银行行号
        selector.add("issplit");//是否分票拆单
        selector.add("paybilltype");//业务类型
        selector.add("creditlimit");//累计保证次数
        selector.add("guaranteeinfoentry");//保证信息
        selector.add("entry_surety");//担保人
        selector.add("billpoolinfoentry");//票池信息
        selector.add("subbillendflag");//子票包结束标识
        selector.add("subbillstartflag");//子票包开始标识
        selector.add("subbillquantity");//子票包数量
        selector.add("draweraccount");//付款人开户行
        return selector;
    }

    /**
     * Runs the license check once, then all per-bill checks in a fixed order; no check returns
     * early, so a bill collects every error that applies to it.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        // cdm应用id
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // 获取当前应用的许可
        logger.info("use appid=0=GV6L3QZ3D+ check limits");
        // The license result is checked once for the whole batch; when it is missing the error
        // goes on the first entity only, and the loop below still runs.
        Boolean hasLicense = LicenseServiceHelper.checkLicenseModules("0=GV6L3QZ3D+").getHasLicense();
        //没有许可
        if (!hasLicense){
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("没有票据管理的许可，无法进行操作。", "CdmBizResource_107_6", "tmc-cdm-common"));
        }
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // The parameter is read per bill from that bill's company, so bills from different
            // companies can get different duplicate rules.
            String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08", data.getLong("company.id"), "ignorejudgere");
            // Duplicate checks are skipped only when the parameter text contains "pay": a value of
            // "rec,pay" turns them off for this bill, while an empty value or "rec" keeps them on.
            boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");
            DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
            // Null when the drawer account or its bank is missing; this null decides which
            // duplicate path is taken further down.
            DynamicObject bankCate = getBankProperty(drawerAccount, "bank_cate");
            String draftBillNo = data.getString("draftbillno");
            String subBillRange = data.getString("subbillrange");
            boolean issplit = data.getBoolean("issplit");
            // Sub-bill package checks run first, and their errors sit alongside those from the
            // later checks.
            validateSubBill(dataEntity, data);
            // 业务承兑、银行承兑、商业承兑 必填校验
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            // The draft bill type must be set, because its settlement type drives every branch
            // below.
            String settlementType = draftBillType.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) ||
                    StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) ) {
                businessOrBankValidate(dataEntity, data, cdmBizResource);
            }

            DynamicObject currency = data.getDynamicObject("currency");
            // For promissory notes with a currency, the cheque book is looked up by company, bill
            // type, drawer account and base draft bill number.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)) {
                DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
                if (!EmptyUtil.isEmpty(basedraftbillno)) {
                    DynamicObject company = data.getDynamicObject("company");
                    QFilter orgIdFilter = new QFilter("org.id", QCP.equals, company.getPkValue());
                    QFilter billtypeIdFilter = new QFilter("billtype.id", QCP.equals, draftBillType.getPkValue());
                    QFilter accountbankIdFilter = new QFilter("accountbank.id", QCP.equals, drawerAccount.getPkValue());
                    QFilter billnoFilter = new QFilter("billno", QCP.equals, basedraftbillno.getString("billno"));
                    // Only the first matching cheque book is used, and currencies are compared by
                    // name, not by key.
                    DynamicObject[] chequePurchBills = TmcDataServiceHelper.load("cdm_cheque_book", "id,currency",
                            new QFilter[]{orgIdFilter, billtypeIdFilter, accountbankIdFilter, billnoFilter});
                    if (!EmptyUtil.isEmpty(chequePurchBills)) {
                        DynamicObject chequeCurrency = chequePurchBills[0].getDynamicObject("currency");
                        if (!EmptyUtil.isEmpty(chequeCurrency)) {
                            if (!StringUtils.equals(currency.getString("name"), chequeCurrency.getString("name"))) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getCurrencyNotEqual());
                            }
                        }
                    }
                }
            }
            data.getString("paybilltype");

            // Only business and bank acceptances allow split bills with sub-bill ranges; every
            // other settlement type allows no second bill with the same number.
            boolean isSupportSplit =
                    settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                    settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            if (StringUtils.isNotEmpty(draftBillNo)) {
                if (!Objects.isNull(bankCate)) {
                    //承兑属性，保存时校验 付款人银行类别+票据号+票据类型，不包含自身：当前单据未分票时存在重复单据即不允许保存；分票时存在非分票单据或子票范围存在交集即不允许保存
                    QFilter settlementTypeFilter = null;
                    if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                            settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                        // Business and bank acceptances are searched as one pool, so a business
                        // acceptance and a bank acceptance with the same number and bank category
                        // count as duplicates of each other.
                        settlementTypeFilter = new QFilter("draftbilltype.settlementtype", QCP.in, new String[]{
                                SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue()});
                    } else {
                        settlementTypeFilter = new QFilter("draftbilltype.settlementtype", QCP.equals, settlementType);
                    }
                    QFilter bankFilter = new QFilter("draweraccount.bank.bank_cate.id", QCP.equals, bankCate.getPkValue());
                    QFilter draftBillNoFilter = new QFilter("draftbillno", QCP.equals, data.getString("draftbillno"));
                    QFilter draftBillStatusFilter = new QFilter("draftbillstatus", QCP.equals, DraftBillStatusEnum.REGISTERED.getValue());
                    QFilter draftStatusFilter = new QFilter("billstatus", QCP.not_equals, "H");
                    QFilter exceptFilter = new QFilter("id", QCP.not_equals, data.getPkValue());//除开自己
                    QFilter payBillFilter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue());

                    // The query looks only at other bills of this entity in registered draft
                    // status, with the payable receive/pay type and bill status not "H", and it
                    // excludes the bill being saved through its own id.
                    DynamicObject[] payableBills = TmcDataServiceHelper.load(data.getDataEntityType().getName(), "id,issplit,subbillrange",
                            new QFilter[]{settlementTypeFilter, bankFilter, draftBillNoFilter, exceptFilter, draftBillStatusFilter, payBillFilter, draftStatusFilter});


                    //非业务承兑、银行承兑,如果保存时存在重复的单据，直接提示不允许保存。
                    if (needJudgeRep && !isSupportSplit && payableBills.length > 0) {
                        // Non-split settlement types: any other matching bill is a duplicate.
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }

                    //业务承兑、银行承兑 且此单据未勾选分票拆单,如果存在重复的单据，直接提示不允许保存
                    if (needJudgeRep && isSupportSplit && !issplit && payableBills.length > 0) {
                        // Split-capable type, but this bill is not split, so it may not share the
                        // number with anything.
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }

                    //当前保存时勾选了分票拆单 且存在 未勾选的单据
                    boolean isExistNoSplit = false;
                    // Finds whether any existing bill with this number is not split; an unsplit
                    // bill claims the whole number.
                    for (DynamicObject dynamicObject : payableBills) {
                        boolean isSplitDb = dynamicObject.getBoolean("issplit");
                        if (!isSplitDb) {
                            isExistNoSplit = true;
                            break;
                        }
                    }
                    if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
                        // A split bill cannot be added next to an unsplit bill with the same
                        // number.
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }

                    //业务承兑、银行承兑，此单据勾选了分票拆单,在数据库中找到票据号+票据类型+付款人银行类别相同的数据，比较子票范围,范围存在交集即不允许保存
                    if (needJudgeRep && isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                        // The range is "start-end"; for example "1-100" gives start 1 and end 100,
                        // and a part that is not a number throws NumberFormatException.
                        Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                        Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                        for (DynamicObject payableBill : payableBills) {
                            String subBillRangeDb = payableBill.getString("subbillrange");
                            // Each stored bill whose range overlaps adds its own error, so the
                            // same message can appear more than once.
                            if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                        }
                    }
                } else {
                    // With no bank category on the drawer bank, isExist decides duplicates by
                    // matching the bank number prefix instead.
                    if (needJudgeRep && isExist(drawerAccount, data)) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                }
            }

            // The source id is stored as text and converted with Long.valueOf before it is used as
            // the payment bill key.
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid"))) {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                        new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(data.getString("sourcebillid")))});
                if (payBills.length > 0) {
                    List<Long> ids = new ArrayList(payBills.length);
                    for (DynamicObject payBill : payBills) {
                        // Only source payment bills not yet in paid status go through pay
                        // validation.
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(Long.valueOf(payBill.getLong("id")));
                        }
                    }
                    if (ids.size() > 0) {
                        OperateOption create = OperateOption.create();

                        try {
                            // Any exception from the pay_validate operation becomes a save error
                            // carrying the exception's message.
                            TmcOperateServiceHelper.execOperate("pay_validate", "cas_paybill", ids.toArray(), create);
                        } catch (Exception e) {
                            this.addErrorMessage(dataEntity, e.getMessage());
                        }
                    }
                }
            }

            DynamicObject tBill = TmcBotpHelper.getTargetBill("cas_paybill", data.get("sourcebillid"), "cdm_payablebill");
            if (tBill != null && !tBill.getPkValue().equals(data.getPkValue())) {
            }
            DynamicObject draftbilltype = (DynamicObject) data.get("draftbilltype");
            BigDecimal maxamount = draftbilltype.getBigDecimal("maxamount");
            BigDecimal amount = data.getBigDecimal("amount");
            // The amount must not exceed the draft type's maximum; equal amounts pass, since only
            // compareTo greater than zero adds an error.
            if(amount.compareTo(maxamount)>0) {
                this.addErrorMessage(dataEntity, cdmBizResource.getAmount());
            }

        }
    }

    /**
     * Checks only bills marked as split; a bill that is not split passes with no checks.
     */
    private void validateSubBill(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // 分票拆单
        Boolean isSplit = bill.getBoolean("issplit");
        if(isSplit) {
            // 子票包标识
            long subbillstartflag = bill.getLong("subbillstartflag");
            long subbillendflag = bill.getLong("subbillendflag");
            // 若母票金额小于或等于0，说明未维护，则不进行校验
            BigDecimal amount = bill.getBigDecimal("supperbillamount");
            BigDecimal subBillAmount = bill.getBigDecimal("amount");
            // The four bound checks form an else-if chain, so only the first failing one is
            // reported; the quantity and amount checks below run regardless.
            if (subbillstartflag < 1) {
                this.addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包开始标识的值需大于等于1", "SubBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
            }else if (subbillendflag < 1) {
                this.addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包结束标识的值需大于等于1", "SubBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
            }else if (subbillstartflag > subbillendflag) {
                // 子票包开始标识
                this.addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包开始标识必须小于等于子票包结束标识", "SubBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
            }else if (BigDecimal.ZERO.compareTo(amount) < 0 && subBillAmount.compareTo(amount) > 0) {
                // This check applies only when the parent bill amount is positive; a zero or
                // negative parent amount is taken as not filled in.
                this.addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包金额不能超过母票金额", "SubBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
            }

            // 校验子票包结束子标识-开始子标识+1 = 子票包数量
            long subbillquantity = bill.getLong("subbillquantity");
            // Inclusive count of sub-bills: start 1 and end 100 give 100.
            long newSubbillquantity = subbillendflag - subbillstartflag + 1;
            if (subbillquantity != newSubbillquantity) {
                addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common"));

            }
            // 校验票据子票包数量*0.01 = 子票包金额
            BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
            // Each sub-bill is worth 0.01, so 100 sub-bills must total 1.00; compareTo ignores
            // scale, so 1 and 1.00 count as equal.
            if (subBillAmount.compareTo(newAmount) != 0) {
                // 子票包区间与子票包金额不匹配，请修改。
                addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common"));

            }
        }
    }

    /**
     * Returns true when the draft bill number counts as already used; this is the duplicate rule
     * for drawer banks that have no bank category.
     */
    private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {
        DynamicObject bebank = getBankProperty(drawerAccount, "bebank");
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        boolean issplit = data.getBoolean("issplit");
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                settlementType.equals(SettleMentTypeEnum.BANK.getValue());

        //如果为空则数据肯定已经存在
        String number = "";
        // The bank number comes from the drawer bank's bebank record, or from drawerbankno when
        // there is none; when both are missing the bill is treated as a duplicate straight away.
        if (Objects.isNull(bebank)) {
            if (Objects.isNull(drawerBankno)) {
                return true;
            } else {
                number = drawerBankno;
            }
        } else {
            number = bebank.getString("number");
        }
        // Keeps at most the first three characters, so "102100099996" gives "102" and a
        // two-character number is kept whole.
        String substring = number.substring(0, Math.min(3, number.length()));

        QFilter settlementTypeFilter = null;
        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", QCP.in, new String[]{
                    SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue()});
        } else {
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", QCP.equals, settlementType);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", QCP.equals, data.getString("draftbillno"));
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", QCP.equals, DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus", QCP.not_equals, "H");
        QFilter exceptFilter = new QFilter("id", QCP.not_equals, data.getPkValue());//除开自己
        QFilter payBillFilter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue());

        //不是 业务承兑和银行承兑 ,则全局存在重复数据 就不允许保存。
        DynamicObject[] payableBills = TmcDataServiceHelper.load(data.getDataEntityType().getName(), "id,issplit,subbillrange,draweraccount",
                new QFilter[]{settlementTypeFilter, draftBillNoFilter, exceptFilter, draftBillStatusFilter, payBillFilter,draftStatusFilter});

        //非业务承兑、银行承兑,如果保存时存在重复的单据，直接提示不允许保存。
        if (!isSupportSplit && payableBills.length > 0) {
            // Non-split settlement types: any other matching bill is a duplicate.
            return true;
        }

        //业务承兑、银行承兑 且此单据未勾选分票拆单,如果存在重复的单据，直接提示不允许保存
        if (isSupportSplit && !issplit && payableBills.length > 0) {
            // Split-capable type, but this bill is not split: any match is a duplicate.
            return true;
        }

        //当前保存时勾选了分票拆单 且存在 未勾选的单据
        boolean isExistNoSplit = false;
        // An existing unsplit bill blocks a new split bill with the same number.
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        if (isSupportSplit && issplit && isExistNoSplit) {
            return true;
        }

        //业务承兑、银行承兑，此单据勾选了分票拆单,在数据库中找到票据号+票据类型+付款人行号相同的数据，比较子票范围,范围存在交集即不允许保存
        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
            // Parses "start-end" the same way as the bank-category path.
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for (DynamicObject dynamicObject : payableBills) {
                DynamicObject drawerAccountFromDB = dynamicObject.getDynamicObject("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                DynamicObject bebankFromDB = getBankProperty(drawerAccountFromDB, "bebank");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                // A stored bill counts only when its own drawer bank has a bebank whose number
                // starts with the same prefix and its range overlaps; a stored bill without a
                // bebank never counts.
                if (Objects.nonNull(bebankFromDB) && bebankFromDB.getString("number").startsWith(substring) && isSameSubBillRange) {
                    return true;
                }
            }
        }

        return false;
    }

    // 校验子票范围是否有重叠的部分
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        // A stored range that is empty or has no dash cannot be compared, so it never blocks.
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
        boolean isRepeat =
            (startFlag >= startFlagDb && startFlag <= endFlagDb) ||
            (endFlag >= startFlagDb && endFlag <= endFlagDb) ||
            (startFlag <= startFlagDb && endFlag >= endFlagDb);
        return isRepeat;
    }

    /**
     * Reloads the bank record by its key and entity type name, then reads propName from the loaded
     * record; the result is null when the account or its bank is missing. Each call costs one
     * database load.
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {
        DynamicObject prop = null;
        if (Objects.isNull(drawerAccount)) {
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
     * Extra required fields for business and bank acceptances; both checks run, so both errors can
     * be reported together.
     */
    private void businessOrBankValidate(ExtendedDataEntity dataEntity, DynamicObject data, CdmBizResource cdmBizResource) {
        data.getString("drawerbankno");
        String receiverBankNo = data.getString("receiverbankno");
        data.getString("accepterbankno");
        String accepterAccount = data.getString("accepteraccount");
        // 业务承兑、银行承兑 收款人银行行号必录
        if (StringUtils.isEmpty(receiverBankNo)) {
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputReceiverBankNo());
        }
        //票据载体为电子时，承兑人账号必录
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String billMedium = draftBillType.getString("billmedium");
        // The accepter account is required only when the draft type's bill medium is electronic.
        if(BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && StringUtils.isEmpty(accepterAccount)) {
            this.addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterAccount());
        }
    }
}
