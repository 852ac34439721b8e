/*
 * Checks trade bills that move drafts. For each entity it first requires every entry to carry a
 * draft bill. It then runs checks shared by all trade types: one company, one currency, and, for
 * hand-entered bills, no draft held by another open trade bill. It also runs checks tied to the
 * trade type: payoff deposits and deductions, refund links to payment bills, bill-split amounts,
 * interest-payment union numbers, poundage and discount amounts. getSelector names the fields that
 * validate reads. Most failures are added per entity with addErrorMessage, so one entity can
 * report several problems; a missing draft throws instead.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

public class TradeBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's field list the header, entry, subentry and depositentry fields that
     * validate reads from each trade bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("source");
        selector.add("tradetype");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsor");
        selector.add("tradetype");
        selector.add("bankacct");
        selector.add("deposit");
        selector.add("depositaccount");
        selector.add("depositamount");
        selector.add("pledgeenddate");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("amount");
        selector.add("amount");
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        selector.add("payinterestamount");
        selector.add("discount_interest");
        selector.add("rptype");
        selector.add("poundage");
        selector.add("discamt");
        selector.add("bankacct");
        selector.add("isequalsplit");
        selector.add("billamt");
        selector.add("billlogid");
        selector.add("isrejectrefundgen");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("deducttype");
        selector.add("depositentry.dinterestamount");
        return selector;
    }

    /**
     * Each entity runs through every check in turn, and failures accumulate as messages. The only
     * exception is the missing-draft guard, whose throw ends validation of the entities left in
     * the array.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = (DynamicObject) data.getDataEntity();
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            String tradeType = tradeBill.getString("tradetype");
            DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
            String rpType = tradeBill.getString("rptype");
            // 添加空值校验
            if (EmptyUtil.isEmpty(entrys) || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
                // Throwing here stops the whole batch rather than flagging one entity. Every later
                // lambda calls getDynamicObject("draftbill") on each entry and reads fields from
                // it without its own null check, so those lambdas rely on this guard having
                // passed.
                throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
            }
            // Collecting accepter names into a set counts distinct values. For example, entries
            // with accepters A, A and B give a set of size 2, so a payoff bill mixing them gets an
            // error.
            Set<String> accepterNameSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("acceptername")).collect(Collectors.toSet());
            if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue()) && accepterNameSet.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipAccepterNameDiff());
            }

            // A payoff with a deposit also needs a single drawer account name across all of its
            // drafts, using the same distinct-count approach as the accepter check.
            if (tradeBill.getBoolean("deposit") && Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())) {
                Set<String> draweracctSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("draweraccountname")).collect(Collectors.toSet());
                if (draweracctSet.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getDrawerAcctDiff());
                }
            }

            Set<Object> companyIds = new HashSet<>();
            // Gathers each draft's company primary key. Drafts from companies 1 and 2 yield a set
            // of size 2 and an error.
            entrys.stream().filter(o1 -> !EmptyUtil.isEmpty(o1.getDynamicObject("draftbill"))).forEach(v -> companyIds.add(v.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()));
            if (companyIds.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
            }

            // Payoff rules apply only when the matching checkbox is ticked. A deposit needs an
            // account and an amount in the range (0, amount]. A deduction needs a positive
            // deductamount.
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                if (tradeBill.getBoolean("deposit")) {
                    if (Objects.isNull(tradeBill.get("depositaccount"))) {
                        addErrorMessage(data, cdmBizResource.getDepositAccountNonNull());
                    }

                    // With a header amount of 1000, a deposit of 0 fails the first test and 1200
                    // fails the second, while 1000 passes both because the comparison is strictly
                    // greater than.
                    BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
                    if (depositAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanZero());
                    }

                    if (depositAmount.compareTo(tradeBill.getBigDecimal("amount")) > 0) {
                        addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanAmount());
                    }
                }

                if (tradeBill.getBoolean("depositdeduct")) {
                    BigDecimal deductamount = tradeBill.getBigDecimal("deductamount");
                    if (deductamount.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(data, cdmBizResource.getDeductAmountThanZero());
                    }
                }

            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                // 查看汇票有没有关联的支付单
                Set<Long> paybillIds = new HashSet<>(0);
                // For each draft id, DraftHelper looks up linked cas_paybill ids. When a draft has
                // none and rpType is "paybill", an error is added for that draft, so two unlinked
                // drafts produce two messages. A blank rpType skips this test.
                entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
                    List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    if (tBillIds.size() < 1 && EmptyUtil.isNoEmpty(rpType)) {
                        if (rpType.equals("paybill")) {
                            addErrorMessage(data, cdmBizResource.getNoReFund());
                        }
                    }
                    paybillIds.addAll(tBillIds);
                });

                // Several drafts refunded together must share one payment bill. Two drafts linked
                // to payment bills 7 and 8 give a set of size 2 and an error. A single-entry bill
                // is exempt even if its draft links to several payment bills.
                if (entrys.size() > 1 && paybillIds.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getSamePayBill());
                }
                // 收款单退票不支持批量
                if (entrys.size() > 1 && "receivebill".equals(rpType)) {
                    addErrorMessage(data, cdmBizResource.getNobatchReFund());
                }
            } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                // 票据分割校验
                DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
                // This reads the same entrys collection as above. Only the first entry's draft is
                // used for the split checks below.
                DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
                // 罗列多个目前计算仅用多个中的1个
                DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");
                long draftId = draftDy.getLong("id");
                // 重新读取数据库中的数据
                DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7", String.join(",", "id", "standardbillamount", "subbillrange", "amount", "availableamount", "subbillendflag", "subbillstartflag", "subbillquantity", "supperbillamount"), new QFilter[] {new QFilter("id", "=", draftId)});
                // The subentry amounts must add up exactly to the stored draft amount. With a
                // draft of 1000, subentries of 600 and 400 pass, while 600 and 300 fail. compareTo
                // ignores scale, so 1000.00 matches 1000.
                BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");
                // 子单合计校验
                BigDecimal subAmountAll = new BigDecimal(BigInteger.ZERO);
                for (DynamicObject subEntry : subentrys) {
                    subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
                }
                if (selectSubAmount.compareTo(subAmountAll) != 0) {
                    addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
                }
                // 对等分割校验
                boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                // An equal split needs exactly two subentries, and the second subentry's amount
                // must equal the first entry's billamt. With billamt 500, subentries of 500 and
                // 500 pass here and also satisfy the total check against a 1000 draft.
                if (isEqualSplit) {
                    if (EmptyUtil.isEmpty(subentrys) || subentrys.size() != 2) {
                        addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
                    } else {
                        BigDecimal splitAmount = subentrys.get(1).getBigDecimal("e_subbillamount");
                        BigDecimal billAmount = selectEntrys.get(0).getBigDecimal("billamt");
                        if (billAmount.compareTo(splitAmount) != 0) {
                            addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
                        }
                    }
                }

            }

            // 校验币种一致性
            Set<Object> currencyIds = new HashSet<Object>();
            // The currency check works like the company check: two distinct currency primary keys
            // across the drafts add an error.
            entrys.stream().filter(o1 -> !EmptyUtil.isEmpty(o1.getDynamicObject("draftbill"))).forEach(v -> {
                currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue());
            });
            if (currencyIds.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
            }

            // 校验受理机构和银行账户开户行的行名行号及联行号
            if (tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())) {
                DynamicObject bankAccount = tradeBill.getDynamicObject("bankaccount");
                DynamicObject recbody = tradeBill.getDynamicObject("recbody");
                String recBodyUionNum = "";
                String bankAccUionNum = "";
                // 银行账户的开户行
                DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");
                // A set is used so both ids go into one load. If the two ids are equal, the set
                // holds one id and both map lookups below return the same row list.
                Set<Long> pkIds = new HashSet<>();
                pkIds.add(recbody.getLong("id"));
                pkIds.add(bankAccBebank.getLong("id"));
                List<Long> bebankIdList = new ArrayList<>(2);
                Map<Long, Long> dataToBebankMap = new HashMap<>(2);
                DynamicObject[] dyArr = BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank,union_number", new QFilter[] {new QFilter("id", "in", pkIds)});
                // Grouping by id turns the loaded array into a lookup keyed by the finorginfo id.
                // An id with no row gives a null list, and the matching branch below is skipped.
                Map<Long, List<DynamicObject>> map = Arrays.stream(dyArr).collect(Collectors.groupingBy(e -> e.getLong("id")));
                List<DynamicObject> recbodyList = map.get(recbody.getLong("id"));
                List<DynamicObject> bankAccList = map.get(bankAccBebank.getLong("id"));

                // A finorginfo row without a bebank adds its own message and leaves no entry in
                // dataToBebankMap. The union number for that side then stays empty and also
                // triggers the combined message further down.
                if (EmptyUtil.isNoEmpty(recbodyList)) {
                    // 对应的行名行号档案
                    DynamicObject recBebank = recbodyList.get(0).getDynamicObject("bebank");
                    if (EmptyUtil.isEmpty(recBebank)) {
                        addErrorMessage(data, ResManager.loadKDString("受理机构的行名行号不能为空，请维护。", "CdmBizResource_104_1", "tmc-cdm-common", new Object[0]));
                    } else {
                        Long recbebankId = recBebank.getLong("id");
                        bebankIdList.add(recbebankId);
                        dataToBebankMap.put(recbody.getLong("id"), recbebankId);
                    }
                }
                if (EmptyUtil.isNoEmpty(bankAccList)) {
                    DynamicObject accBebank = bankAccList.get(0).getDynamicObject("bebank");
                    if (EmptyUtil.isEmpty(accBebank)) {
                        addErrorMessage(data, ResManager.loadKDString("银行账户开户行的行名行号不能为空，请维护。", "CdmBizResource_104_2", "tmc-cdm-common", new Object[0]));
                    } else {
                        Long bebankId = accBebank.getLong("id");
                        bebankIdList.add(bebankId);
                        dataToBebankMap.put(bankAccBebank.getLong("id"), bebankId);
                    }
                }

                // Only bebank ids found above are loaded. When one is missing, dataToBebankMap.get
                // returns null and bebankMap.get(null) returns a null list, so the union number
                // for that side keeps its initial empty string.
                DynamicObject[] bebankArr = BusinessDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[] {new QFilter("id", "in", bebankIdList)});
                Map<Long, List<DynamicObject>> bebankMap = Arrays.stream(bebankArr).collect(Collectors.groupingBy(e -> e.getLong("id")));
                Long bankAccBebankId = dataToBebankMap.get(bankAccBebank.getLong("id"));
                Long recBebankId = dataToBebankMap.get(recbody.getLong("id"));
                List<DynamicObject> accbakbebankList = bebankMap.get(bankAccBebankId);
                List<DynamicObject> recbebankList = bebankMap.get(recBebankId);
                if (EmptyUtil.isNoEmpty(accbakbebankList)) {
                    bankAccUionNum = accbakbebankList.get(0).getString("union_number");
                }
                if (EmptyUtil.isNoEmpty(recbebankList)) {
                    recBodyUionNum = recbebankList.get(0).getString("union_number");
                }
                // 开户行与受理机构的联行号均不能为空
                if (EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum)) {
                    addErrorMessage(data, ResManager.loadKDString("受理机构或者银行账户开户行的联行号为空。", "CdmBizResource_105", "tmc-cdm-common", new Object[0]));
                }

                // The paid discount interest must be strictly positive for interest payment bills.
                BigDecimal discount_interest = tradeBill.getBigDecimal("discount_interest");
                if (discount_interest.compareTo(new BigDecimal(BigInteger.ZERO)) <= 0) {
                    addErrorMessage(data, ResManager.loadKDString("实付贴现利息金额只能大于零。", "CdmBizResource_168", "tmc-cdm-common", new Object[0]));
                }
            }

            // 校验手续费是否有效
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()) || tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue()) || tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {

                // The poundage check applies to discount, collect and payoff bills. It compares
                // poundage only when both poundage and the total amount are present, so a missing
                // value skips the check.
                BigDecimal poundage = tradeBill.getBigDecimal("poundage");
                BigDecimal amount = tradeBill.getBigDecimal("amount");
                if (poundage != null && amount != null) {
                    if (poundage.floatValue() > amount.floatValue()) {
                        addErrorMessage(data, ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-common", new Object[0]));
                    }

                }
            }

            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                // A discount bill with no discount receipt amount, or a zero or negative one, gets
                // an error.
                BigDecimal discamt = tradeBill.getBigDecimal("discamt");
                if (discamt == null || discamt.floatValue() <= 0) {
                    addErrorMessage(data, ResManager.loadKDString("贴现收款金额必须大于0。", "CdmBizResource_78", "tmc-cdm-common", new Object[0]));
                }
            }

            // 校验是否已被占用
            Set<Object> draftIds = new HashSet<Object>();
            // These draft primary keys drive the occupancy query. The filter repeats the earlier
            // guard, which already ensured every entry has a draft.
            entrys.stream().filter(p -> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill"))).forEach(v -> {
                draftIds.add(v.getDynamicObject("draftbill").getPkValue());
            });

            String source = tradeBill.getString("source");
            // The occupancy check runs only when source is exactly "hand"; other or blank sources
            // skip it.
            if (EmptyUtil.isNotBlank(source) && source.equals("hand")) {
                // Loads other trade bills, excluding this one by id, that contain any of these
                // drafts and whose billstatus is not "C" or "S". Each bill found contributes one
                // formatted message.
                DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno,entrys.draftbill",
                        new QFilter[] {new QFilter("entrys.draftbill", "in", draftIds.toArray(new Object[0])), new QFilter("id", "not in", tradeBill.getPkValue()),
                                new QFilter("billstatus", "not in", new String[] {"C", "S"})});
                if (!EmptyUtil.isEmpty(occDraftsBills)) {
                    List<String> errorMsgs = new ArrayList<>(occDraftsBills.length);
                    for (DynamicObject draft : occDraftsBills) {
                        DynamicObjectCollection draftBills = draft.getDynamicObjectCollection("entrys");
                        List<String> list = new ArrayList<>();
                        // A competing bill may hold drafts unrelated to this one, so only the
                        // overlapping draft numbers are listed. For example, drafts D1 and D2 both
                        // held by bill B001 are joined as "D1、D2" and formatted with "B001".
                        draftBills.stream().filter(o1 -> draftIds.contains(o1.getDynamicObject("draftbill").getPkValue())).forEach(v -> list.add(v.getDynamicObject("draftbill").getString("draftbillno")));
                        errorMsgs.add(String.format(cdmBizResource.getTipOccupyDraft(), StringUtils.join(list.toArray(), "、"), draft.getString("billno")));
                    }
                    // The messages from all competing bills are joined with commas into one error,
                    // so the entity reports occupancy once.
                    addErrorMessage(data, StringUtils.join(errorMsgs.toArray(), ","));
                }
            }
            if ("endorse".equals(tradeType)) {

                Object companyId = PayableBillHelp.getCompanyIdByBeen(tradeBill);

                if (EmptyUtil.isNoEmpty(companyId)) {
                    boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long) companyId, "isreceiveoppnote");
                    if (isReceiveOppNote) {
                        String bankAcct = tradeBill.getString("bankacct");
                        DynamicObject drafttypedata = BusinessDataServiceHelper.loadSingle(draftType.getLong("id"), "cdm_billtype");
                        // 票据介质
                        String billMedium = drafttypedata.getString("billmedium");
                        if (EmptyUtil.isEmpty(bankAcct) && "1".equals(billMedium)) {
                        }
                    }
                }
            }
        }
    }
}
