/*
 * Audits guarantee registration bills for drafts. A guarantee bill confirms its credit-limit
 * occupancy and marks its drafts as guaranteed. Any other bill type returns credit to the
 * guarantee bills its drafts were registered under and clears the drafts' guarantee fields.
 * process first loads every referenced draft in one query and, for release bills, the referenced
 * guarantee bills; it then changes the drafts in memory and saves them together at the end. Each
 * successful credit confirmation or return is recorded in instance lists, and handlerException
 * walks those lists to undo the credit operations.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class GuaranteeAuditService extends AbstractTmcBizOppService {
    private static Log LOGGER = LogFactory.getLog(GuaranteeAuditService.class);
    private static final String LOG_PREFIX = "[GuaranteeAudit]";
    /**
     * Draft fields loaded by process; every guarantee field it sets or clears on a draft is in
     * this list, along with id.
     */
    private static final String SELECT_PROPERTIES =
			   "id,guarantflag,guarantbizdate,guaranttype,guarantortext,guarantcreditlimitorg,guarantcreditlimit,guarantcreditcurrency,guarantcreditamount,unguarantbizdate,guaranteeid";
    /**
     * Guarantee bills whose occupancy confirmation succeeded; cancelCreditLimitList releases each
     * of them during exception handling.
     */
    private List<DynamicObject> cancelCreditLimitList = new ArrayList<>(10);// 确认占用授信成功的单据
    /**
     * Pairs of release bill and the guarantee bill that credit was returned to, one per successful
     * return, so cancelReturnCreditLimitList can reverse each return.
     */
    private List<Pair<DynamicObject,DynamicObject>> cancelReturnCreditLimitList = new ArrayList<>(10);// 返还授信成功的单据

    @Override
    public List<String> getSelector() {
        // Adds to the parent selection the bill fields read here or passed, with the whole bill,
        // to the credit helper calls, so they are loaded on the bills handed to process.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("company");
        selector.add("currency");
        selector.add("creditlimitorg");
        selector.add("creditlimit");
        selector.add("credittype");

        selector.add("drafttype");
        selector.add("name");
        selector.add("credittotalamount");
        selector.add("bizdate");
        selector.add("billentries");
        selector.add("draftbill");
        selector.add("guaranteetype");
        selector.add("biztype");
        selector.add("guarantor");
        selector.add("guarantortext");
        selector.add("creditcurrency");
        selector.add("discountorg");
        selector.add("creditamount");
        selector.add("guaranteeid");
        selector.add("entrycreditamount");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 票据减少相应确认占用授信操作
        // 拿到所有票据信息
        Set<Object> draftIdSet = new HashSet<>(8);
        // Collects draft ids from the entries of all bills of both types, so a draft shared by
        // several bills is queried only once.
        Arrays.stream(dataEntities).forEach(dataEntity -> draftIdSet.addAll(dataEntity.getDynamicObjectCollection("billentries").stream()
                .map(m -> m.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toSet())));
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", SELECT_PROPERTIES,
                new QFilter[]{new QFilter("id", "in", draftIdSet)});
        // Indexes the loaded drafts by primary key, keeping the first on a duplicate key; an entry
        // whose draft did not load gets null here and is skipped below.
        Map<Object, DynamicObject> idAndDraftMap = Arrays.stream(drafts).collect(Collectors
                .toMap(DataEntityBase::getPkValue, draft -> draft, (first, second) -> first, HashMap::new));
        // 获取撤销保证金留存类型单据的引用保证金登记单
        Map<Object, DynamicObject> draftIdAndGuaranteeBillMap = getUnGuaranteeDraftReleaseLimitGuaranteeBill(dataEntities);
        // A set, so a draft touched by more than one bill in the batch is added once, carrying the
        // values set by the last bill processed.
        Set<DynamicObject> updateDraftSet = new HashSet<>(8);// 需要更新的票据
        for (DynamicObject data : dataEntities) {
            // 区分业务类型
            if (StringUtils.equals(data.getString("biztype"), GuaranteeTradeTypeEnum.GUARANTEE.getValue())) {
                LOGGER.info(LOG_PREFIX + "处理保贴登记审核");
                // A bill without a credit limit skips both the credit confirmation and the draft
                // updates.
                if (!EmptyUtil.isEmpty(data.getDynamicObject("creditlimit"))) {
                    try {
                        // Confirms the bill's credit occupancy as of its business date; a failed
                        // result is logged with the bill number and raised as TmcBizException.
                        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, null, false, data.getDate("bizdate"));
                        if(!creditLimitInfo.isSuccess()){
                            LOGGER.error(LOG_PREFIX + "保贴登记，确认占用授信失败：{}，单据编号：{}", creditLimitInfo.getMessage(), data.getString("billno"));
                            throw new TmcBizException(TmcErrorCode.COMMON, creditLimitInfo.getMessage());
                        }
                        // The bill is added only after a successful result, so compensation never
                        // cancels an occupancy that was not confirmed.
                        cancelCreditLimitList.add(data);
                    } catch (TmcBizException ignored) {

                    }
                    // 更新对应票据为可用票据
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
                    // Each entry's draft is marked guaranteed and copies this bill's guarantee
                    // data; the amount comes from the entry, so drafts on one bill may carry
                    // different amounts.
                    for (DynamicObject e : entries) {
                        DynamicObject draft = e.getDynamicObject("draftbill");
                        DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                        if(EmptyUtil.isEmpty(dbDraft)){
                            LOGGER.error(LOG_PREFIX + "根据分录票据id查询票据信息异常，票据id：{}", draft.getPkValue());
                            continue;
                        }
                        dbDraft.set("guarantflag", "1");
                        dbDraft.set("guarantbizdate", data.getDate("bizdate"));
                        dbDraft.set("guaranttype", data.getString("guaranteetype"));
                        String guarantorText;
                        String guaranteeType = data.getString("guaranteetype");
                        // With the OTHER guarantor type the free-text guarantor is used; otherwise
                        // the linked guarantor's name, or null when none is set.
                        if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue())) {
                            guarantorText = data.getString("guarantortext");
                        } else {
                            DynamicObject guarantor = data.getDynamicObject("guarantor");
                            guarantorText = EmptyUtil.isNoEmpty(guarantor) ? guarantor.getString("name") : null;
                        }
                        dbDraft.set("guarantortext", guarantorText);
                        // Stores the display names of the discount organization and the credit
                        // limit, and the currency as its primary key.
                        dbDraft.set("guarantcreditlimitorg", data.getDynamicObject("discountorg").get("name"));
                        dbDraft.set("guarantcreditlimit", data.getDynamicObject("creditlimit").get("name"));
                        dbDraft.set("guarantcreditcurrency", data.getDynamicObject("creditcurrency").getPkValue());
                        dbDraft.set("guarantcreditamount", e.getBigDecimal("creditamount"));
                        // Links the draft back to this bill and clears any release date left by an
                        // earlier release.
                        dbDraft.set("guaranteeid", data.getPkValue());
                        dbDraft.set("unguarantbizdate", null);
                        updateDraftSet.add(dbDraft);
                    }
                }

            } else {
                LOGGER.info(LOG_PREFIX + "处理解除保贴登记审核");
                DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
                // 按照guaranteeId归集金额
                Map<Object, Pair<BigDecimal, DynamicObject>> guaranteeIdAndDyMap = new HashMap<>();
                for (DynamicObject e : entries) {
                    BigDecimal creditAmount = e.getBigDecimal("entrycreditamount");
                    DynamicObject srcBill = draftIdAndGuaranteeBillMap.get(e.getDynamicObject("draftbill").getPkValue());
                    // An entry whose draft has no loaded guarantee bill adds no amount, and its
                    // draft is left unchanged.
                    if (EmptyUtil.isEmpty(srcBill)) {
                        LOGGER.error(LOG_PREFIX + "解除保贴登记，根据票据id获取保贴登记单失败，票据id：{}", e.getDynamicObject("draftbill").getPkValue());
                        continue;
                    }
                    // A missing entry amount counts as zero.
                    creditAmount = EmptyUtil.isNoEmpty(creditAmount) ? creditAmount : BigDecimal.ZERO;
                    Pair<BigDecimal, DynamicObject> pair;
                    if(guaranteeIdAndDyMap.containsKey(srcBill.getPkValue())){
                        Pair<BigDecimal, DynamicObject> oldPair = guaranteeIdAndDyMap.get(srcBill.getPkValue());
                        pair = Pair.of(oldPair.getLeft().add(creditAmount), srcBill);
                    }else {
                        pair = Pair.of(creditAmount, srcBill);
                    }
                    guaranteeIdAndDyMap.put(srcBill.getPkValue(), pair);
                    // 更新对应票据为不可用票据
                    DynamicObject draft = e.getDynamicObject("draftbill");
                    DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                    // A draft that failed to load still counts toward the returned amount; only
                    // its reset is skipped.
                    if(EmptyUtil.isEmpty(dbDraft)){
                        continue;
                    }
                    // Clears every guarantee field and records this bill's business date as the
                    // release date.
                    dbDraft.set("guarantflag", "0");
                    dbDraft.set("guarantbizdate", null);
                    dbDraft.set("guaranttype", null);
                    dbDraft.set("guarantortext", null);
                    dbDraft.set("guarantcreditlimitorg", null);
                    dbDraft.set("guarantcreditlimit", null);
                    dbDraft.set("guarantcreditcurrency", null);
                    dbDraft.set("guarantcreditamount", null);
                    dbDraft.set("guaranteeid", null);
                    dbDraft.set("unguarantbizdate", data.getDate("bizdate"));
                    updateDraftSet.add(dbDraft);
                }
                guaranteeIdAndDyMap.forEach((guaranteeId,pair) -> {
                    // Returns the summed amount to each guarantee bill as of this bill's business
                    // date, passing this bill's id as the returning bill.
                    ReturnCreditLimitInfo returnCreditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(data, pair.getRight(),
                            false, pair.getLeft(), (Long) data.getPkValue(),
                            false, data.getDate("bizdate"));
                    if (!returnCreditLimitInfo.isSuccess()) {
                        LOGGER.error(LOG_PREFIX + "解除保贴登记，返还授信额度失败：{}，授信单据id：{}，返还单据id：{}，返回金额：{}",
                                returnCreditLimitInfo.getMessage(),
                                returnCreditLimitInfo.getBizBillId(),
                                returnCreditLimitInfo.getReturnBillId(),
                                returnCreditLimitInfo.getReturnAmt());
                        // Thrown out of the lambda and out of process, so the returns already made
                        // stay listed for compensation and the draft save below is not reached.
                        throw new TmcBizException(TmcErrorCode.COMMON, returnCreditLimitInfo.getMessage());
                    }
                    // Added only after a successful return.
                    cancelReturnCreditLimitList.add(Pair.of(data,pair.getRight()));// 返回授信成功的单据 ，用于异常补偿
                });

            }
        }
        // One save for the drafts changed by every bill in the batch; it runs only when no
        // exception has left the loop.
        TmcDataServiceHelper.save(updateDraftSet.toArray(new DynamicObject[0]));
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // The parent handling runs first, then the credit compensations in the order
        // confirmations, then returns.
        super.handlerException(dataEntities);
        // 确认占用授信成功的单据，取消占用进行补偿
        cancelCreditLimitList();

        // 返还授信异常，进行补偿
        cancelReturnCreditLimitList();

    }

    private void cancelCreditLimitList(){
        if (EmptyUtil.isNoEmpty(cancelCreditLimitList)){
            // Cancels the occupancy of each confirmed bill; a failed cancellation is only logged,
            // and the remaining bills are still processed.
            cancelCreditLimitList.forEach(data -> {
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(data, null, false);
                boolean result = creditLimitInfo.isSuccess();
                if(!result){
                    LOGGER.error(LOG_PREFIX + "保贴登记，确认占用授信成功后由于异常进行补偿，取消占用（授信释放），错误信息：{}，单据编号：{}", creditLimitInfo.getMessage(), data.getString("billno"));
                }
            });
        }
    }

    private void cancelReturnCreditLimitList(){
        if (EmptyUtil.isNoEmpty(cancelReturnCreditLimitList)){
            cancelReturnCreditLimitList.forEach(pair ->{
                // Reverses each recorded return, passing the release bill, its guarantee bill and
                // the release bill's id as a Long; failures are only logged.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(pair.getLeft(), pair.getRight(),false,null, (Long) pair.getLeft().getPkValue());
                boolean result = creditLimitInfo.isSuccess();
                if(!result){
                    LOGGER.error(LOG_PREFIX + "解除保贴登记，授信返还后由于异常进行补偿，取消授信返还，错误信息：{}，单据编号：{}", creditLimitInfo.getMessage(), pair.getLeft().getString("billno"));
                }
            });
        }
    }

    /**
     * 找出撤销保证金留存类型单据的引用保证金登记单
     */
    private Map<Object, DynamicObject> getUnGuaranteeDraftReleaseLimitGuaranteeBill(DynamicObject[] dataEntities){
        // Result maps each draft id to the guarantee bill it is being released from.
        Map<Object, DynamicObject> draftIdAndGuaranteeBillMap = new HashMap<>(8);
        Map<Object, Object> draftIdAndGuaranteeIdMap = new HashMap<>(8);

        // Only bills of the UN_GUARANTEE type are read; each entry maps its draft id to the
        // entry's guaranteeid, and a later entry for the same draft overwrites an earlier one.
        Arrays.stream(dataEntities)
                .filter(data -> StringUtils.equals(data.getString("biztype"), GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()))
                .forEach(data ->
                        data.getDynamicObjectCollection("billentries").forEach(e ->
                                draftIdAndGuaranteeIdMap.put(e.getDynamicObject("draftbill").getPkValue(), e.getLong("guaranteeid"))));
        // With no release entries there is nothing to look up, so no query runs and the empty map
        // is returned.
        if(EmptyUtil.isEmpty(draftIdAndGuaranteeIdMap)){
            return draftIdAndGuaranteeBillMap;
        }
        Set<Object> guaranteeIdSet = new HashSet<>(draftIdAndGuaranteeIdMap.values());
        // Loads the distinct guarantee bills in one call, using the cdm_guarantee_discount entity
        // type.
        DynamicObject[] guaranteeBills = TmcDataServiceHelper.load(guaranteeIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cdm_guarantee_discount"));

        if(EmptyUtil.isNoEmpty(guaranteeBills)){
            Map<Object, DynamicObject> dataMap = Arrays.stream(guaranteeBills)
                    .collect(Collectors.toMap(DynamicObject::getPkValue, bill->bill));

            // Each draft maps to its loaded guarantee bill, or to null when that id did not load,
            // which process treats as missing; if nothing loaded, the map stays empty.
            draftIdAndGuaranteeIdMap.forEach((draftId,guaranteeId) ->
                draftIdAndGuaranteeBillMap.put(draftId, dataMap.get(guaranteeId))
            );
        }
        return draftIdAndGuaranteeBillMap;
    }

}
