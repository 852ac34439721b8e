/*
 * Validates a batch of draft trade bills before they are submitted for electronic draft
 * processing, and records each failure as an error message on the bill that failed. It first loads
 * the receivable bills behind every entry and aborts the whole batch with an exception if one
 * draft appears twice. It then asks TradeBillHelper to lock the drafts and gives an error to every
 * bill whose drafts could not be locked. Each remaining bill goes through in-process, occupancy,
 * trade-type, parameter, status, source, medium, account and discount checks, and some early
 * failures skip the checks that follow. A finally block adds the draft ids locked in the run to
 * the list given to the constructor, so the caller receives them even when validation throws.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <h3>业务提交电票服务校验器</h3>
 */
public class TradeBilSubmitEleValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(TradeBilSubmitEleValidator.class);
    /**
     * The empty list created here is replaced in the constructor by the caller's list, which then
     * receives the locked draft ids. The caller owns that list, and it must accept addAll.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);
    /**
     * Passed as the bill-type argument to TradeBillHelper.lockByBillId when the drafts of the
     * batch are locked.
     */
    public static final String BILLTYPE = "draw";
    /**
     * Keeps a reference to the caller's list rather than a copy, so the ids that validate adds are
     * visible to the caller.
     */
    public TradeBilSubmitEleValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public List<String> getSelector() {
        // Adds to the inherited selector list the header and entry fields that validate reads,
        // such as the entry drafts and change flags, transaction status, accounts, discount switch
        // and rate.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("entrys.draftbill");
        selector.add("entrys.changeflag");
        selector.add("billstatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("company");
        selector.add("tradetype");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("isrepay");
        selector.add("isrejectrefund");
        selector.add("drafttype");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("changeflag");
        selector.add("rate");
        return selector;
    }

    /**
     * Messages added through addErrorMessage do not stop the loop, so one bill can collect several
     * messages. The duplicate-draft check is the only check in this method that throws.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        logger.info("提交电票校验准备开始执行。");
        // Starts empty, so the finally block has nothing to give back if an exception is thrown
        // before locking, for example by the duplicate-draft check.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        // Collects the primary keys of every non-null draft across all entries of all bills, so
        // the receivable bills are loaded in one call instead of one per entry.
        try {
            //查询应收票据对象信息
            final Object[] draftIdArr = Arrays.stream(dataEntities)
                    .map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"))
                    .flatMap(Collection::stream)
                    .map(o -> o.getDynamicObject("draftbill"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .toArray();
            // Keyed by the loaded bill's primary key. Later lookups use the entry draft's id, so a
            // draft whose receivable bill was not loaded has no entry here.
            Map<Object, DynamicObject> draftIdToReceivableBillMap = new HashMap<>();
            // Skips the load when no entry has a draft, which leaves the map empty.
            if (draftIdArr.length > 0) {
                final DynamicObject[] receivableBillArr = TmcDataServiceHelper.load(draftIdArr,
                        EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                for (DynamicObject receivableBill : receivableBillArr) {
                    draftIdToReceivableBillMap.put(receivableBill.getPkValue(), receivableBill);
                }
            }

            //校验同一批次的业务处理单中不能包含同一张票据
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            // Gathers the data object of every bill so that the lock call below runs once for the
            // whole batch.
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    if (draftbill == null) {
                        continue;
                    }
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // The id set spans the whole batch, so a draft repeated within one bill or
                    // across two bills throws at once. For example, bill A with drafts 1 and 2 and
                    // bill B with draft 2 fails on B, and the message carries B's billno and draft
                    // 2's billno. This ends the validation before any lock is taken.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]), billno, draftBillno)
                        );
                    }
                    draftAllBillIdSet.add(draftBillId);
                }
            }
            // Locks the drafts of all bills in one call. The result map is read under two keys:
            // the draft ids that were locked, and the ids of trade bills whose drafts could not be
            // locked.
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
            //加锁成功的票据id
            succLockSet = resultMap.get("succLockSet");
            //加锁失败、暂不能处理的业务处理单id
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");

            // Shared across bills and emptied on every path that leaves a bill's checks. A
            // non-empty set means the current bill failed the in-process check and must skip the
            // trade-type and later checks.
            Set<String> needSkpiSet = new HashSet<>(8);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String draftTradeBillId = data.getString("id");
                // Ids are compared as strings, to match the string set returned by the lock call.
                // A bill found here gets only this message and no further checks.
                if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business"));

                } else {
                    final String tradeType = data.getString("tradetype");
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                    // Once any entry of the bill has changeflag set, this stays true for the later
                    // entries and for the transaction status check further down.
                    boolean haveChangeBill = false;
                    Set<Long> draftBillIdSet = new HashSet<>(8);
                    for (DynamicObject entry : entrys) {
                        DynamicObject draftbill = entry.getDynamicObject("draftbill");
                        if (draftbill == null) {
                            continue;
                        }
                        long draftBillId = draftbill.getLong("id");
                        draftBillIdSet.add(draftBillId);
                        //校验是否有正在处理的单据
                        DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                        final String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        String draftBillno = draftbill.getString("billno");

                        final Boolean changeflag = entry.getBoolean("changeflag");
                        if (changeflag) {
                            haveChangeBill = true;
                        }
                        final boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                        // An in-process draft is reported only if no changeflag has been seen in
                        // this entry or an earlier one. Entries [flagged, in-process] pass, but
                        // [in-process, flagged] report the first entry.
                        if (isHandling && !haveChangeBill) {
                            //电票处理中
                            addErrorMessage(
                                    dataEntity,
                                    String.format(ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能提交电票", "TradeBillDrawBillValidator_0_1_1", "tmc-cdm-business"), draftBillno)
                            );
                            // Marks the bill so that the trade-type and later checks are skipped
                            // after the occupancy query.
                            needSkpiSet.add(draftTradeBillId);
                        }
                    }
                    //校验票据是否被其他电票处理中的业务处理单占用
                    if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
                        // Finds other trade bills that reference any of this bill's drafts and
                        // have the literal transaction status handleing. Only the billno of the
                        // first match is reported.
                        final QFilter qFilterDraft = new QFilter("entrys.draftbill", "in", draftBillIdSet);
                        final QFilter qFilterStatus = new QFilter("draftbilltranstatus", "=", "handleing");
                        final long billId = data.getLong("id");
                        // Excludes this bill by id, so its own handleing status does not count as
                        // occupancy.
                        final QFilter qFilterId = new QFilter("id", "!=", billId);
                        final DynamicObject[] drafttrades = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,billno,draftbilltranstatus", new QFilter[]{qFilterDraft, qFilterStatus, qFilterId});
                        if (EmptyUtil.isNoEmpty(drafttrades)) {
                            logger.info("is handleing tradebill:" + drafttrades[0].getLong("id"));
                            addErrorMessage(
                                    dataEntity,
                                    String.format(ResManager.loadKDString("业务处理单中的票据已被其他电票处理中的业务处理单 %s 使用，不能提交电票", "TradeBillDrawBillValidator_0_1_5", "tmc-cdm-business"), drafttrades[0].getString("billno"))
                            );
                            // Clears the skip marker before continuing, so the next bill starts
                            // with an empty set.
                            needSkpiSet.clear();
                            continue;
                        }
                    }
                    // A bill marked in the entry loop stops here with only its in-process
                    // messages, and the set is cleared for the next bill.
                    if (EmptyUtil.isNoEmpty(needSkpiSet)) {
                        needSkpiSet.clear();
                    } else {
                        // Refund and payinterest are matched as literal strings, and the other
                        // rejected types through DraftTradeTypeEnum values. Every comparison
                        // ignores case. A rejected type gets one message and skips all remaining
                        // checks.
                        if ("refund".equalsIgnoreCase(tradeType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("票据退票不是电票业务，不能提交电票", "TradeBilSubmitEleValidator_5_1", "tmc-cdm-business"));
                        } else if ("payinterest".equalsIgnoreCase(tradeType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("买方付息不能提交电票", "TradeBilSubmitEleValidator_8", "tmc-cdm-business"));
                        } else {
                            if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("票据拆分不支持提交电票。", "TradeBilSubmitEleValidator_16", "tmc-cdm-business"));
                            } else if (DraftTradeTypeEnum.PAYOFF.getValue().equalsIgnoreCase(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("票据解付不支持提交电票。", "TradeBilSubmitEleValidator_17", "tmc-cdm-business"));
                            } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equalsIgnoreCase(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("票据托管不支持提交电票。", "TradeBilSubmitEleValidator_18", "tmc-cdm-business"));
                            } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equalsIgnoreCase(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("托管取回不支持提交电票。", "TradeBilSubmitEleValidator_19", "tmc-cdm-business"));
                            } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equalsIgnoreCase(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("质押解除不支持提交电票。", "TradeBilSubmitEleValidator_20", "tmc-cdm-business"));
                            } else {
                                // Reads the cdm app's iselectronicbill parameter for the bill's
                                // company. A false value adds an error, but the checks still
                                // continue.
                                DynamicObject company = data.getDynamicObject("company");
                                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                                boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "iselectronicbill");
                                if (!isElectronicBill) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。", "TradeBilSubmitEleValidator_5", "tmc-cdm-business"));
                                }
                                String billStatus = data.getString("billstatus");
                                //是否已提交电票
                                boolean elecTag = data.getBoolean("electag");
                                // A bill already submitted gets only this message. The status,
                                // source, transaction status and entry checks below run only when
                                // electag is false.
                                if (elecTag) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("已经提交电票，不允许再次提交。", "TradeBilSubmitEleValidator_4", "tmc-cdm-business"));
                                } else {
                                    // Only bill status C passes. Any other status adds an error
                                    // but does not stop the checks that follow.
                                    if (!"C".equals(billStatus)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才允许提交电票。", "TradeBilSubmitEleValidator_0", "tmc-cdm-business"));
                                    }
                                    //校验是否是电票收账的应收票据
                                    final DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                                    // Maps each entry's draft to its loaded receivable bill and
                                    // keeps the non-zero sourcebillid values. An entry drops out
                                    // if it has no draft, no loaded receivable bill, or
                                    // sourcebillid 0.
                                    final Object[] sourceBillIdArr = entryList.stream()
                                            .map(o -> o.getDynamicObject("draftbill"))
                                            .filter(Objects::nonNull)
                                            .map(DataEntityBase::getPkValue)
                                            .map(draftIdToReceivableBillMap::get)
                                            .filter(Objects::nonNull)
                                            .map(o -> o.getLong("sourcebillid"))
                                            .filter(o -> o != 0)
                                            .toArray();
                                    // Every entry must supply a source id. For example, three
                                    // entries where one receivable bill has sourcebillid 0 give
                                    // length 2, not 3, so the bill fails without a query.
                                    boolean isAllEleBill = sourceBillIdArr.length == entryList.size();
                                    if (isAllEleBill) {
                                        // Counts the cdm_electronicbill records whose ids are
                                        // among the source ids, and this count must also equal the
                                        // entry count. Two receivable bills that share one source
                                        // id count only once and fail.
                                        final int eleBillCnt = TmcDataServiceHelper.count("cdm_electronicbill", new QFilter[]{new QFilter("id", "in", sourceBillIdArr)});
                                        isAllEleBill = (eleBillCnt == entryList.size());
                                    }
                                    if (!isAllEleBill) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("存在非电票签收的应收票据，不允许提交电票。", "TradeBilSubmitEleValidator_6", "tmc-cdm-business"));
                                    }
                                    // A null status is treated as empty, and empty passes both
                                    // branches below.
                                    String draftTranStatus = data.get("draftbilltranstatus") == null ? "" : data.getString("draftbilltranstatus");
                                    // With a changed draft, the allowed statuses are empty,
                                    // FAILING, PORSUCCESS and HANDLEING. Without one, only empty
                                    // and FAILING are allowed.
                                    if (haveChangeBill) {
                                        if (!(StringUtils.isEmpty(draftTranStatus)) && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue()) && !draftTranStatus.equals(DraftTranStatusEnum.PORSUCCESS.getValue()) && !draftTranStatus.equals(DraftTranStatusEnum.HANDLEING.getValue())) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败或部分成功或电票处理中才可以提交电票。", "TradeBilSubmitEleValidator_21", "tmc-cdm-business"));
                                        }
                                    }else{
                                        //校验票据交易状态
                                        if (!(StringUtils.isEmpty(draftTranStatus)) && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败才可以提交电票。", "TradeBilSubmitEleValidator_1", "tmc-cdm-business"));
                                        }
                                    }
                                    DynamicObjectCollection tradeEntryCol = data.getDynamicObjectCollection("entrys");
                                    //是否未选择票据
                                    if (tradeEntryCol.size() == 1 && (null == tradeEntryCol.get(0).getDynamicObject("draftbill"))) {
                                        // Shown only when the bill has exactly one entry and that
                                        // entry has no draft. With several entries, entries
                                        // without a draft are simply skipped in the loop.
                                        addErrorMessage(dataEntity, ResManager.loadKDString("请选择票据。", "TradeBilSubmitEleValidator_7", "tmc-cdm-business"));
                                    } else {
                                        for (DynamicObject tradeEntry : tradeEntryCol) {
                                            DynamicObject draftBill = tradeEntry.getDynamicObject("draftbill");
                                            if (draftBill == null) {
                                                continue;
                                            }
                                            DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
                                            // Reloads the draft's bill type from cdm_billtype to
                                            // read billmedium. Each non-electric draft adds its
                                            // own message, so a bill with two paper drafts gets
                                            // the message twice.
                                            DynamicObject draftBillTypeDb = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
                                            String billMedium = (String) draftBillTypeDb.get("billmedium");
                                            if (!Objects.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())) {
                                                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理的票据中存在纸票，不能提交电票。", "TradeBilSubmitEleValidator_2", "tmc-cdm-business"));
                                            }
                                            //校验付款账号是否在电票直连设置维护
                                            DynamicObject bankAcct = draftBill.getDynamicObject("bankaccount");
                                            // A draft without a bank account is filtered on id 0,
                                            // and an account with a null key is filtered on null.
                                            // The draft passes only when some cdm_electicdirconset
                                            // record has this account as defaultaccount.
                                            final Long drawerAccountId = bankAcct == null ? Long.valueOf(0L) : Optional.ofNullable(bankAcct.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);
                                            final QFilter qFilter = new QFilter("defaultaccount.id", "=", drawerAccountId);
                                            final DynamicObject[] eleConSet = BusinessDataServiceHelper.load("cdm_electicdirconset", "id", new QFilter[]{qFilter});
                                            if (ArrayUtils.isEmpty(eleConSet)) {
                                                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票处理的票据必须在电票直连设置内维护默认票据账号。", "TradeBilSubmitEleValidator_3", "tmc-cdm-business"));
                                            }
                                        }
                                        //贴现
                                        if ("discount".equals(tradeType)) {
                                            // A discount bill with more than one entry needs
                                            // iseditdiscountentry switched on.
                                            boolean iseditdiscountentry = data.getBoolean("iseditdiscountentry");
                                            DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
                                            if (EmptyUtil.isNoEmpty(entry)) {
                                                if (entry.size() > 1) {
                                                    if (!iseditdiscountentry) {
                                                        addErrorMessage(dataEntity, ResManager.loadKDString("贴现业务提交电票,当票据数量大于1时需要打开编辑贴现利息明细开关。", "TradeBilSubmitEleValidator_3_1", "tmc-cdm-business"));
                                                    }
                                                }
                                            }
                                            BigDecimal discountRate = data.getBigDecimal("rate");
                                            // Only a rate equal to zero is rejected here.
                                            // compareTo is used, so a value such as 0.00 also
                                            // counts as zero.
                                            if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                                                addErrorMessage(dataEntity, ResManager.loadKDString("贴现业务提交电票,贴现利率必须大于0", "TradeBilSubmitEleValidator_22", "tmc-cdm-business"));
                                            }
                                            // The receiving body must have a bebank. If it also
                                            // has a bank_cate whose number is BC-0030, the
                                            // other_code of that bebank, loaded from bd_bebank,
                                            // must not be empty. The category number is read
                                            // straight from the receiving body's bank_cate.
                                            DynamicObject reBody = data.getDynamicObject("recbody");
                                            if (!ObjectUtils.isEmpty(reBody)) {
                                                //校验银行类别是否为光大银行并且行名行号是否维护了银行账号开户行及受理机构的机构号
                                                DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
                                                DynamicObject bebankDyn = reBody.getDynamicObject("bebank");
                                                if (EmptyUtil.isEmpty(bebankDyn)) {
                                                    addErrorMessage(dataEntity, ResManager.loadKDString("受理机构的银行类别或行名行号为空,请维护。", "TradeBilSubmitEleValidator_12", "tmc-cdm-business"));
                                                } else {
                                                    if (EmptyUtil.isNoEmpty(bank_cate)) {
                                                        String number = bank_cate.getString("number");
                                                        Long beBankId = bebankDyn.getLong("id");
                                                        DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                                        String otherCode = beBank.getString("other_code");
                                                        if ("BC-0030".equals(number) && (StringUtil.isEmpty(otherCode))) {
                                                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "tmc-cdm-business"));
                                                        }
                                                    }
                                                }
                                            }
                                            // The same rule is applied to the bill's own bank
                                            // account through the account's bank, loaded from
                                            // bd_finorginfo. That bank must have a bebank, and the
                                            // category number is loaded from bd_bankcgsetting
                                            // before the BC-0030 and other_code check. A missing
                                            // category is only logged.
                                            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
                                            if (!ObjectUtils.isEmpty(bankAccount)) {
                                                Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                                                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                                                DynamicObject bebankDynAcc = bank.getDynamicObject("bebank");
                                                if (EmptyUtil.isEmpty(bebankDynAcc)) {
                                                    addErrorMessage(dataEntity, ResManager.loadKDString("银行账户的开户行的行名行号为空,请维护。", "TradeBilSubmitEleValidator_13", "tmc-cdm-business"));
                                                } else {
                                                    Long beBankId = bebankDynAcc.getLong("id");
                                                    DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                                    String otherCode = beBank.getString("other_code");
                                                    DynamicObject bank_cate = bank.getDynamicObject("bank_cate");
                                                    if (EmptyUtil.isNoEmpty(bank_cate)) {
                                                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(Long.valueOf(bank_cate.getLong("id")), "bd_bankcgsetting");
                                                        String number = bankCat.getString("number");
                                                        if ("BC-0030".equals(number) && (StringUtil.isEmpty(otherCode))) {
                                                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "tmc-cdm-business"));
                                                        }
                                                    } else {
                                                        logger.info("bank_cate is null");
                                                    }
                                                }
                                            }
                                        }
                                        // The isrepay and isrejectrefund flags are checked only
                                        // when the bill got past the missing-draft check above,
                                        // and each flag adds its own message.
                                        boolean isRepay = data.getBoolean("isrepay");
                                        if (isRepay) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("已失败重付的单据不能提交电票", "TradeBilSubmitEleValidator_14", "tmc-cdm-business"));
                                        }
                                        boolean isRejectRefund = data.getBoolean("isrejectrefund");
                                        if (isRejectRefund) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("已拒收退票的业务处理不能提交电票", "TradeBilSubmitEleValidator_15", "tmc-cdm-business"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached once every bill has been checked, because the error messages added above do
            // not throw.
            logger.info("提交电票校验执行完成。");
        } catch (Exception e) {
            // Any exception, including the duplicate-draft KDBizException, is logged and rethrown
            // unchanged after the finally block runs.
            logger.error("TradeBilSubmitEleValidator has error", e);
            throw e;
        }finally {
            // Runs on both success and failure, so the drafts locked in this call reach the
            // caller's list. Nothing is added when locking never ran or locked nothing.
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                successLockDraftIdList.addAll(succLockSet);
            }
        }
    }
}
