/*
 * Validates receivable bills at submit time by adding errors to each entity rather than throwing,
 * so one bill can collect several messages. The license is checked once per call. Each bill is
 * then checked for its link to a source collection bill, its sub-bill range, quantity and amount,
 * its amount against the source bill, its promise and expiry dates, and a bank account if it is
 * electronic. Other registered receivable bills with the same draft number are then loaded. Unless
 * the company parameter excludes "rec", these matches are reported as duplicates, and
 * isRepeatDraftBillNo decides whether two split sub-bill ranges overlap.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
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
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收票据提交操作校验器
 *
 */
public class ReceivableBillSubmitValidator extends AbstractTmcBizOppValidator {
    private static Log logger = LogFactory.getLog(ReceivableBillSubmitValidator.class);

    /**
     * Lists the fields validate reads from each bill so they are loaded with the data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>(24);
        fields.add("company");
        fields.add("receivername");
        fields.add("delivername");
        fields.add("drawername");
        fields.add("acceptno");
        fields.add("receiveraccount");
        fields.add("draftbilltype");
        fields.add("sourcebillid");
        fields.add("bankaccount");
        fields.add("endorseentry");
        fields.add("draftbillno");
        fields.add("sourcedraft");
        fields.add("drawerbank");
        fields.add("accepterbebank");
        fields.add("amount");
        fields.add("supperbillamount");
        fields.add("issplit");
        fields.add("amount");
        fields.add("subbillstartflag");
        fields.add("subbillendflag");
        fields.add("subbillrange");
        fields.add("casamount");
        fields.add("currency");
        fields.add("issuepromiserdate");
        fields.add("acceptpromiserdate");
        fields.add("issuedate");
        fields.add("draftbillexpiredate");
        fields.add("issueticketexpiredate");
        fields.add("promiseexpiredate");
        fields.add("draftbillexpiredate");
        fields.add("isfromequalspilt");
        fields.add("isequalbill");
        fields.add("subbillquantity");
        fields.add("supperbillid");
        return fields;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("ReceivableBillSubmitValidator validate is start that");
        CdmBizResource cdmBizResource = new CdmBizResource();
        logger.info("use appid=0=GV6L3QZ3D+ check limits");
        // On a failed license check the error goes only to the first entity, and validation of
        // every bill still continues afterwards.
        Boolean hasLicense = LicenseServiceHelper.checkLicenseModules("0=GV6L3QZ3D+").getHasLicense();
        if (!hasLicense) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("没有票据管理的许可，无法进行操作。",
                        "CdmBizResource_107_6", "tmc-cdm-common", new Object[0]));
        }
        // The cdm app id is resolved once and reused inside the loop to read the parameter for
        // each bill's own company.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = (DynamicObject) dataEntity.getDataEntity();
            // 应用参数“ignorejudgere”包含应收票据（rec）时，不做重复票判断
            String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08",
                        receivableBillDO.getLong("company.id"), "ignorejudgere");
            // Duplicate checks stay on unless the parameter is non-empty and contains "rec". An
            // empty value or one without "rec" keeps needJudgeRep true.
            boolean needJudgeRep = true;
            if ((EmptyUtil.isEmpty((Object) ignorejudgereArr)) || (!ignorejudgereArr.contains("rec"))) {
                needJudgeRep = true;
            } else {
                needJudgeRep = false;
            }
            long supperbillid = receivableBillDO.getLong("supperbillid");
            long sourcebillid = receivableBillDO.getLong("sourcebillid");
            // Only bills pushed from a cas_recbill carry a positive sourcebillid. For those, the
            // receivable bill already generated from that source is looked up.
            if (EmptyUtil.isNoEmpty(sourcebillid) && sourcebillid > 0) {
                DynamicObject tBill = TmcBotpHelper.getTargetBill("cas_recbill", receivableBillDO.get("sourcebillid"), "cdm_receivablebill");
                logger.info("supperbillid:" + supperbillid + ",sourcebillid:" + receivableBillDO.get("sourcebillid") + ",tBill:" + SerializationUtils.toJsonString(tBill));
                // A bill with an empty supperbillid must be the only receivable bill generated
                // from its source. If the looked-up target has a different primary key, the source
                // is already used.
                if (EmptyUtil.isEmpty(supperbillid) && tBill != null && !tBill.getPkValue().equals(receivableBillDO.getPkValue())) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getTipRecDrafts());
                }
            }
            boolean split = receivableBillDO.getBoolean("issplit");
            // The split checks below apply only to sub-bills. supperbillamount is the parent bill
            // amount and amount is this sub-bill's share.
            if (split) {
                BigDecimal amount = receivableBillDO.getBigDecimal("supperbillamount");
                BigDecimal subAmount = receivableBillDO.getBigDecimal("amount");
                long subStartFlag = receivableBillDO.getLong("subbillstartflag");
                long subEndFlag = receivableBillDO.getLong("subbillendflag");
                // A start or end flag of 0 means the sub-bill range was never filled in. The
                // quantity and amount checks below still run with that 0.
                if (0L == subStartFlag) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSubStartFlagWrong());
                }
                if (0L == subEndFlag) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSubEndFlagWrong());
                }
                // The sub-amount is compared with the parent amount only when the parent amount is
                // positive. A zero or negative parent amount skips this check.
                if (BigDecimal.ZERO.compareTo(amount) < 0 && (amount.compareTo(subAmount) < 0)) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSubAmountWrong());
                }
                // 校验子票包张数
                long subbillquantity = receivableBillDO.getLong("subbillquantity");
                // The range is inclusive. For example, flags 1 and 100 give 100 - 1 + 1 = 100
                // sub-bills, and subbillquantity must equal that.
                long newSubbillquantity = subEndFlag - subStartFlag + 1L;
                if (subbillquantity != newSubbillquantity) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。",
                            "CdmBizResource_107_6_2", "tmc-cdm-common", new Object[0]));
                }
                // 校验金额
                BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
                // Each sub-bill unit counts as 0.01, so 100 units must give amount 1.00. compareTo
                // ignores scale, so 1 and 1.00 both pass.
                if (subAmount.compareTo(newAmount) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。",
                            "CdmBizResource_107_6_1", "tmc-cdm-common", new Object[0]));
                }
            }
            BigDecimal amount = receivableBillDO.getBigDecimal("amount");
            String sourceStr = receivableBillDO.getString("source");
            // Bills sourced from cas must match the actual received amount of the source
            // collection bill. Here sourcebillid is parsed from its string form.
            if ("cas".equalsIgnoreCase(sourceStr)) {
                int amtprecision = receivableBillDO.getDynamicObject("currency").getInt("amtprecision");
                DynamicObject[] recBills = TmcDataServiceHelper.load("cas_recbill", "id,actrecamt",
                        new QFilter[] { new QFilter("id", "=", Long.valueOf(receivableBillDO.getString("sourcebillid"))) });
                if (recBills.length > 0) {
                    // The source amount is cut down, not rounded, to the currency precision. With
                    // precision 2, 100.129 becomes 100.12, and the bill amount must equal that
                    // exactly.
                    BigDecimal actrecamt = recBills[0].getBigDecimal("actrecamt").setScale(amtprecision, RoundingMode.DOWN);
                    if (actrecamt.compareTo(amount) != 0) {
                        // The message template is filled with the truncated source amount so the
                        // user sees the expected value.
                        String message = String.format(cdmBizResource.getCasSubAmountWrong(), actrecamt);
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }
            Object issuePromiseDate = receivableBillDO.get("issuepromiserdate");
            Object accPromiseDate = receivableBillDO.get("acceptpromiserdate");
            Date issueDate = receivableBillDO.getDate("issuedate");
            Date draftBillExpireDate = receivableBillDO.getDate("draftbillexpiredate");
            Object issueTicketExpireDate = receivableBillDO.get("issueticketexpiredate");
            Object promiseExpireDate = receivableBillDO.get("promiseexpiredate");
            // Each promise date, when set, must fall within the issue date and the draft expiry
            // date. A promise date before issuance or after expiry is an error.
            if (issuePromiseDate != null && (issueDate.after((Date) issuePromiseDate) || draftBillExpireDate.before((Date) issuePromiseDate))) {
                this.addMessage(dataEntity, cdmBizResource.getIssuePromiseDateCheck(), ErrorLevel.Error);
            }
            if (accPromiseDate != null && (issueDate.after((Date) accPromiseDate) || draftBillExpireDate.before((Date) accPromiseDate))) {
                this.addMessage(dataEntity, cdmBizResource.getAcceptPromiseDateCheck(), ErrorLevel.Error);
            }
            // The two grade expiry dates are only checked against the issue date: they may not be
            // earlier than it.
            if (issueTicketExpireDate != null && issueDate.after((Date) issueTicketExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getIssueGradeExpireDateCheck(), ErrorLevel.Error);
            }
            if (promiseExpireDate != null && issueDate.after((Date) promiseExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getPromiseGradeExpireDateCheck(), ErrorLevel.Error);
            }
            DynamicObject company = receivableBillDO.getDynamicObject("company");
            String companyName = "";
            if (company != null) {
                companyName = company.getString("name");
            }
            String receivername = receivableBillDO.getString("receivername");
            String delivername = receivableBillDO.getString("delivername");
            String drawername = receivableBillDO.getString("drawername");
            DynamicObject draftbilltypeDO = receivableBillDO.getDynamicObject("draftbilltype");
            // Bill types with the electronic medium must carry a bank account. The check compares
            // the type's billmedium value with the enum value.
            if (Objects.equals(draftbilltypeDO.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())
                        && Objects.isNull(receivableBillDO.get("bankaccount"))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getBankAccountCheck());
            }

            // 读取单据类型上的结算方式
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // Only BUSINESS and BANK settlement types allow split sub-bills. This flag picks which
            // duplicate rule applies below.
            boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
            //子票区间
            String subBillRange = receivableBillDO.getString("subbillrange");
            //票号
            String draftBillNo = receivableBillDO.getString("draftbillno");
            DynamicObject drawerBankObj = receivableBillDO.getDynamicObject("drawerbank");

            // Without a drawer bank, every duplicate-number check below is skipped for this bill
            // and the loop moves to the next one.
            if (EmptyUtil.isEmpty(drawerBankObj)) {
                continue;
            }
            // Candidate duplicates share the draft number. BUSINESS and BANK types are searched
            // together, while any other type is matched only with itself.
            QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype)
                        || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
                String[] types = new String[] { SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue() };
                filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
            } else {
                filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
            }

            // Only registered bills count, excluding billstatus "H", this bill itself and bills of
            // another receive/pay type.
            filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            filters.and(new QFilter("billstatus", "!=", "H"));
            filters.and(new QFilter("id", "!=", receivableBillDO.getPkValue()));
            filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            Long sourceDraft = receivableBillDO.getLong("sourcedraft");
            // The bill this one was drafted from is also excluded so it is not reported as its own
            // duplicate.
            if (EmptyUtil.isNoEmpty(sourceDraft)) {
                filters.and(new QFilter("id", "!=", receivableBillDO.get("sourcedraft")));
            }

            // Only the fields needed for the split and drawer bank comparisons below are loaded
            // for the matches.
            DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,issplit,drawerbank,subbillrange",
                        new QFilter[] { filters });
            //判断重复票据
            if (!isSupportSplit && bills.length > 0 && needJudgeRep) {
                logger.info("bills size is:" + bills.length);
                this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
            }
            //单据类型支持拆分，当前票据不是拆分子票，但已存在同票号票据，提交失败
            if (needJudgeRep && isSupportSplit && !split && bills.length > 0) {
                logger.info("isSupportSplit bills size is:" + bills.length);
                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
            }
            
            boolean isExistNoSplit = false;
              //当前单据为拆分子票，但是存在不是拆分子票数据，提交失败
            for (DynamicObject dynamicObject : bills) {
                // A single whole (non-split) bill with the same number is enough to block a split
                // sub-bill. The loop stops at the first such bill.
                boolean isSplitDb = dynamicObject.getBoolean("issplit");
                if (!isSplitDb) {
                    isExistNoSplit = true;
                    break;
                }
            }
            
            if (needJudgeRep && isSupportSplit && split && isExistNoSplit) {
                logger.info("isExistNoSplit bills");
                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
            }

            // The range is stored as "start-end", for example "1-100". Only the first two parts
            // around the dash are used.
            if (needJudgeRep  && isSupportSplit && split && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                for (DynamicObject bill : bills) {

                    // The current drawer bank's financial organisation record supplies its bank
                    // category. When none exists, the bank number prefix is compared instead.
                    DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                                new QFilter[] { new QFilter("bebank", "=", drawerBankObj.getPkValue()) });

                    String subBillRangeFrombase = bill.getString("subbillrange");
                    // The overlap result is combined below with a same-bank test. Overlapping
                    // ranges from a different drawer bank are not duplicates.
                    boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                    logger.info("isSameSubBillRange is:" + isSameSubBillRange);

                    // 无金融机构信息时按行号前三位比较出票行
                    if (finOrgInfoBills.length == 0) {
                        // For example, number "ABC1234" gives prefix "ABC", and a number shorter
                        // than three characters is used whole. The match's drawer bank number must
                        // start with it.
                        String number = drawerBankObj.getString("number");
                        number = number.substring(0, Math.min(number.length(), 3));
                        DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                        if (null != billdrawerbank && null != billdrawerbank.getString("number")
                                    && billdrawerbank.getString("number").startsWith(number)
                                    && isSameSubBillRange) {
                            this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                            continue;
                        }
                    } else {
                        DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
                        // Bills from an equal split skip the bank category comparison, so
                        // overlapping ranges are not reported for them here.
                        boolean isEqualBill = receivableBillDO.getBoolean("isfromequalspilt") && receivableBillDO.getBoolean("isequalbill");
                        if (!EmptyUtil.isEmpty(bankCate) && !isEqualBill) {
                            Long id = bankCate.getLong("id");
                            DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank");
                            if (drawerBankDo != null) {
                                // The match's drawer bank is looked up the same way. Only its
                                // first financial organisation record's category is compared.
                                DynamicObject[] finOrgInfoBillDos = BusinessDataServiceHelper.load("bd_finorginfo",
                                            "id,bank_cate", new QFilter[] { new QFilter("bebank", "=", drawerBankDo.getPkValue()) });
                                DynamicObject bankCateDo = null;
                                if (finOrgInfoBillDos != null && finOrgInfoBillDos.length > 0) {
                                    bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
                                }

                                if (bankCateDo != null) {
                                    Long idDo = bankCateDo.getLong("id");
                                    // A duplicate needs the same bank category id and an
                                    // overlapping range. Each overlapping match adds its own
                                    // error.
                                    if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
                                        logger.info("idDo is:" + id);
                                        this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        logger.info("ReceivableBillSubmitValidator validate is end");
    }

    /**
     * Returns false when the stored range is empty or has no dash. Otherwise the stored
     * "start-end" is parsed and tested for overlap with the given inclusive range.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            // 判断两个子票区间是否有重叠
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            // The three cases are: the new start lies inside, the new end lies inside, or the new
            // range covers the stored one. For example, 1-100 against "50-150" overlaps, but
            // against "101-200" it does not.
            boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb)
                        || (endFlag >= startFlagDb && endFlag <= endFlagDb)
                        || (startFlag <= startFlagDb && endFlag >= endFlagDb);
            return isRepeat;
        }
        return false;
    }
}
