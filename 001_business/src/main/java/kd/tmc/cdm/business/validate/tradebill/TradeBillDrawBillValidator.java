/*
 * Validates a batch of trade bills before they are confirmed complete, locks their drafts, and
 * reports the drafts it locked. A first pass collects every draft id across all entries and throws
 * if one draft appears twice in the batch. The stored transaction status of those drafts is then
 * loaded, and TradeBillHelper.lockByBillId is called once for the whole batch. A second pass adds
 * per-bill errors: bills the helper reports as not to be handled, electronic drafts still being
 * handled, and then checks on audit state, repay, payoff amounts, reject refund and transaction
 * status. Whatever happens, the ids that were locked are appended to the list the caller passed
 * in.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Desc: 业务处理单确认完成校验
 *
 */
public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(TradeBillDrawBillValidator.class);
    /**
     * Passed as the operation type to lockByBillId.
     */
    public static final String BILLTYPE = "draw";
    /**
     * Replaced by the caller's list in the constructor, so the ids added in the finally block are
     * visible to the caller.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    public TradeBillDrawBillValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public List<String> getSelector() {
        // Adds the header and entry fields that validate reads.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("isrejectrefund");
        selector.add("billstatus");
        selector.add("deposit");
        selector.add("depositdeduct");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("deductamount");
        selector.add("tradetype");
        selector.add("amount");
        selector.add("billno");
        selector.add("isrepay");
        selector.add("drafttype");
        selector.add("isequalsplit");
        return selector;
    }

    /**
     * Only a duplicate draft throws and stops the batch; every other check records an error
     * through addErrorMessage and moves on.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Both sets start empty so the finally block works even if an exception occurs before
        // locking.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        try {
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            for(ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);
                // 业务处理单号
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    // 票据编号
                    String draftBillno = draftbill.getString("billno");
                    // For example, if bill A and bill B both have an entry for draft 100, the
                    // throw happens while reading B and names B's billno and the draft's billno.
                    // No lock has been taken yet at that point.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        // 业务处理单确认完成时不能包含同一张票据。
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]), billno, draftBillno));
                    }
                    draftAllBillIdSet.add(draftBillId);
                }
            }
            // 获取票据信息
            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            // Loads only id and draftbilltranstatus, so the later handling check uses the stored
            // status rather than the copy on the entry.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus",
                    new QFilter[]{new QFilter("id", "in", draftAllBillIdSet)});
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }


            // 针对于需要处理的票据进行加锁操作
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]),BILLTYPE);
            // Assigned right after locking so that the finally block can report the locked ids
            // even if a later step throws.
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
            // 剔除没加锁成功的和需要跳过的
            Set<String> needSkpiSet = new HashSet<>(8);
            for(ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();

                String billno = data.getString("billno");
                String draftTradeBillId = data.getString("id");
                // Compared as a string because the helper returns string ids.
                if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                    continue;
                }


                DynamicObject drafttype = data.getDynamicObject("drafttype");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {

                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");

                    // billmedium comes from the bill's draft type, so the value is the same for
                    // every entry of one bill.
                    String billmedium = drafttype.getString("billmedium");

                    // Only billmedium "2" has its draft status checked here. Other media skip this
                    // check.
                    if ("2".equals(billmedium)) {

                        DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        // 票据编号
                        String draftBillno = draftbill.getString("billno");

                        // Each draft being handled adds its own message, so a bill with two such
                        // drafts gets two errors.
                        boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);


                        if(isHandling){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能提交确认完成。", "TradeBillDrawBillValidator_0_1_4", "tmc-cdm-business"), draftBillno));
                            needSkpiSet.add(draftTradeBillId);
                        }
                    }
                }

                //如果是有需要跳过的数据，则跳过该数据的操作
                if (EmptyUtil.isNoEmpty(needSkpiSet)) {
                    needSkpiSet.clear();
                    continue;
                }



                // Read here but used only in the non-electag branch below.
                String draftTradeBillTranStatus = data.getString("draftbilltranstatus");
                // 只有单据状态为已审核才可以确认完成
                String billStatus = data.getString("billstatus");

                // 已失败重付的业务处理不能操作确认完成
                boolean isrepay = data.getBoolean("isrepay");
                // These checks add up and do not skip each other, so one bill can collect several
                // errors.
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) ) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以确认完成", "TradeBillDrawBillValidator_6", "tmc-cdm-business"));
                }
                if(isrepay) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已失败重付的业务处理不能操作确认完成", "TradeBillDrawBillValidator_0_2", "tmc-cdm-business"));
                }


                // 解付时，合计金额不能小于所选的划扣保证金与抵扣保证金金额之和
                if ("payoff".equalsIgnoreCase(data.getString("tradetype"))) {
                    boolean depositdeduct = data.getBoolean("depositdeduct");
                    boolean deposit = data.getBoolean("deposit");

                    BigDecimal totalAmount = BigDecimal.ZERO;
                    if(depositdeduct) {
                        BigDecimal deductamount = data.getBigDecimal("deductamount");
                        totalAmount = totalAmount.add(deductamount);
                    }
                    if(deposit) {
                        BigDecimal depositamount = data.getBigDecimal("depositamount");
                        totalAmount = totalAmount.add(depositamount);
                    }

                    BigDecimal amount = data.getBigDecimal("amount");
                    if(totalAmount.compareTo(amount) > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和", "TradeBillDrawBillValidator_0_1", "tmc-cdm-business"));
                    }
                }

                // 已拒收退票的业务处理不能操作确认完成
                boolean isRejectRefund = data.getBoolean("isrejectrefund");
                if (isRejectRefund) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已拒收退票的业务处理不能操作确认完成", "TradeBillDrawBillValidator_2", "tmc-cdm-business"));
                }
                // 选取分录时只判断分录上的交易状态，否则判断主单的交易状态
                if(data.getBoolean("electag")){
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entryList) {
                        String tranStatus = entry.getString("transtatus");
                        if(EmptyUtil.isEmpty(tranStatus) ||
                                DraftTranStatusEnum.PENDING.getValue().equals(tranStatus) ||
                                DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)
                        ){
                            addErrorMessage(dataEntity, ResManager.loadKDString("存在处理中的分录, 不允许确认完成", "TradeBillDrawBillValidator_1", "tmc-cdm-business"));
                            break;
                        }
                    }
                }else {
                    // Without electag, an empty header status or FAILING passes. Any other status
                    // adds the error.
                    if (!StringUtils.isEmpty(draftTradeBillTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTradeBillTranStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_0","tmc-cdm-business"));
                    }
                }

            }
        } catch (Exception e) {
            // The exception is logged and rethrown, and the finally block still runs.
            logger.error("TradeBillDrawBillValidator has error" ,e);
            throw e;
        }finally {
            // Locked ids are handed to the caller whether validation passed, added errors or
            // threw.
            if(EmptyUtil.isNoEmpty(succLockSet)){
                logger.info("will add succLockSet");
                successLockDraftIdList.addAll(succLockSet);
            }
        }
    }
}
