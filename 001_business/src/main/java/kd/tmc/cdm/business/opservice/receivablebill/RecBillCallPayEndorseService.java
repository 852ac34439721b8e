/*
 * For each receivable bill that is registered and in bill status C, this finds a payment bill in
 * the same organization (status J) that lists the same draft number and amount. It then checks
 * that payment bill as a whole before running the "pushdrafttrade" operation on it with
 * auto-allocation enabled. A payment bill lists its drafts either in the cas_draftinfo entries or,
 * when those are empty, in draftbill entries that point to draft records through fbasedataid.
 * process() does the per-bill filtering and the push, and getCorrectPayBIll() does the matching.
 * Every failure is only logged, and nothing is rethrown to the caller.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 已登记且已审核的收票单匹配同组织下已审核的付款单，并由付款单下推业务处理单
 */
public class RecBillCallPayEndorseService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RecBillCallPayEndorseService.class);

    /**
     * Extends the parent's field list; process() reads company, draftbillno, draftbillstatus,
     * billstatus and availableamount from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("sourcebillid");
        sic.add("company");
        sic.add("draftbillstatus");
        sic.add("draftbillno");
        sic.add("billstatus");
        sic.add("draftbilltype");
        sic.add("source");
        sic.add("amount");
        sic.add("availableamount");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("RecBillCallPayEndorseService is start");
        // This try wraps the whole loop, so an exception on one bill ends processing of every
        // remaining bill in the batch, and that exception is only logged.
        try {
            // 1 判断收票单票据状态是否为已登记  2-获取该票所在组织下已审核的付款单
            // 3-根据数据判断该收票单是否在该付款单内
            for (DynamicObject dataEntity : dynamicObjects) {
                String draftbillno = dataEntity.getString("draftbillno");
                String draftbillstatus = dataEntity.getString("draftbillstatus");
                String billstatus = dataEntity.getString("billstatus");
                BigDecimal availableamount = dataEntity.getBigDecimal("availableamount");
                logger.info("RecBillCallPayEndorseService  draftbillno is:" + draftbillno + ",and id is:" + dataEntity.getLong("id") + ",availableamount is:" + availableamount);
                // The company must be set. A missing company throws here, and the outer catch then
                // ends the batch.
                Long companyId = dataEntity.getDynamicObject("company").getLong("id");
                // Only registered bills in status C go on; billstatus is compared without regard
                // to case.
                if ("registered".equals(draftbillstatus) && "C".equalsIgnoreCase(billstatus)) {
                    QFilter qFilterOrg = new QFilter("org", "=", companyId);
                    // 付款单已审核
                    QFilter qFilterBillStatus = new QFilter("billstatus", "=", "J");
                    // Loads every audited payment bill of the bill's company, with the entry
                    // collections that getCorrectPayBIll reads.
                    DynamicObject[] casPaybills = BusinessDataServiceHelper.load("cas_paybill",
                            "cas_draftinfo,transamount,draftbillinfo,billno,draftbill,id,org", new QFilter[]{qFilterOrg, qFilterBillStatus});
                    if (EmptyUtil.isNoEmpty(casPaybills)) {
                        // 获取付款单
                        Long payBillId = getCorrectPayBIll(availableamount, draftbillno, casPaybills);
                        if (EmptyUtil.isNoEmpty(payBillId)) {
                            OperateOption operateOption = OperateOption.create();
                            // The auto-allocation flag is handed to the push operation as an
                            // option variable.
                            operateOption.setVariableValue("autoallocation", "true");
                            OperationResult result = null;
                            try {
                                // 执行付款单下推业务处理单
                                result = OperateServiceHelper.execOperate("pushdrafttrade", "cas_paybill", new Object[]{payBillId}, operateOption);
                            } catch (Exception e) {
                                logger.error("付款单下推业务处理单失败。", e);
                            }
                            // An unsuccessful result is only logged, and the bill is not retried.
                            if (result != null && !result.isSuccess()) {
                                logger.error("付款单下推业务处理单失败。");
                            }
                        } else {
                            logger.info("can not get CorrectPayBIll");
                        }
                    } else {
                        logger.info("can not find casPaybills");
                    }
                } else {
                    logger.info("draftbill is not correct");
                }
            }
        } catch (Exception e) {
            logger.error("has exception:", e);
        }
    }

    /**
     * 获取付款单
     */
    private Long getCorrectPayBIll(BigDecimal availableamount, String draftbillno, DynamicObject[] casPaybills) {
        // 匹配付款单下票据信息
        for (DynamicObject casPaybill : casPaybills) {
            // cas_draftinfo takes precedence: the draftbill entries are read only when
            // cas_draftinfo is empty. The first loop looks for a candidate, and the block after it
            // checks that candidate's full draft list.
            DynamicObjectCollection cas_draftinfos = casPaybill.getDynamicObjectCollection("cas_draftinfo");
            DynamicObjectCollection draftbills = casPaybill.getDynamicObjectCollection("draftbill");
            DynamicObject payBillDy = null;
            if (EmptyUtil.isNoEmpty(cas_draftinfos)) {
                for (DynamicObject cas_draftinfo : cas_draftinfos) {
                    BigDecimal transamount = cas_draftinfo.getBigDecimal("transamount");
                    String draftBillnoCas = cas_draftinfo.getDynamicObject("draftbillinfo").getString("draftbillno");
                    // Amounts are compared with compareTo, so 100.00 and 100 match. The bill's
                    // available amount must equal this entry's transfer amount.
                    if (availableamount.compareTo(transamount) == 0 && draftbillno.equals(draftBillnoCas)) {
                        logger.info("recIds is:" + casPaybill.getString("billno"));
                        payBillDy = casPaybill;
                        break;
                    }
                }
            } else {
                // 正常的付款单单据体为票据
                for (DynamicObject draftbill : draftbills) {
                    // Entries with no linked draft record are skipped rather than failing the
                    // scan.
                    DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                    if(null == fbasedataid){
                        continue;
                    }
                    String billno = fbasedataid.getString("draftbillno");
                    String rptypeStr = fbasedataid.getString("rptype");
                    BigDecimal availableamountPay = fbasedataid.getBigDecimal("availableamount");
                    // This branch also requires the linked draft to be of type receivebill and
                    // compares against the draft's own available amount.
                    if (draftbillno.equals(billno) && "receivebill".equals(rptypeStr) && availableamount.compareTo(availableamountPay) == 0) {
                        logger.info("recIds is:" + casPaybill.getString("billno"));
                        payBillDy = casPaybill;
                        break;
                    }
                }
            }
            // A candidate was found, so every other draft on the same payment bill must also be
            // backed by matching receivable bills.
            if (null != payBillDy) {
                int payEntryBillSize = 0;
                long payOrgId = payBillDy.getDynamicObject("org").getLong("id");
                Set<String> billNosSet = new HashSet<>(8);
                Set<BigDecimal> billAmountSet = new HashSet<>(8);
                Map<String, List<BigDecimal>> draftDraftBillnoAndAmountMap = new HashMap<>(8);
                // 根据票据所在组织，判断收票单据是否在付款单对应的集合内
                if (EmptyUtil.isNoEmpty(cas_draftinfos)) {
                    // Only drafts owned by a company other than the payment organization are
                    // checked. If there are none, the method returns null at once and does not
                    // look at the remaining payment bills.
                    List<DynamicObject> needChangeDraftsList = cas_draftinfos.stream().filter(o -> payOrgId != o.getDynamicObject("draftbillinfo").getDynamicObject("company").getLong("id")).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(needChangeDraftsList)) {
                        return null;
                    }
                    // The count includes entries that repeat a draft number, so the
                    // receivable-bill side must supply at least as many rows.
                    payEntryBillSize = needChangeDraftsList.size();
                    for (DynamicObject cas_draftinfo : needChangeDraftsList) {
                        BigDecimal transamount = cas_draftinfo.getBigDecimal("transamount");
                        String draftBillno = cas_draftinfo.getDynamicObject("draftbillinfo").getString("draftbillno");
                        billNosSet.add(draftBillno);
                        billAmountSet.add(transamount);
                        // Amounts are grouped by draft number, with repeats kept. For example,
                        // entries (A, 100) and (A, 50) give A → [100, 50].
                        if (!draftDraftBillnoAndAmountMap.containsKey(draftBillno)) {
                            List<BigDecimal> list = new ArrayList<>();
                            list.add(transamount);
                            draftDraftBillnoAndAmountMap.put(draftBillno, list);
                        } else {
                            draftDraftBillnoAndAmountMap.get(draftBillno).add(transamount);
                        }
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(draftbills)) {
                        List<DynamicObject> needChangeDraftsList = draftbills.stream().filter(o -> payOrgId != o.getDynamicObject("fbasedataid").getDynamicObject("company").getLong("id")).collect(Collectors.toList());
                        if (EmptyUtil.isEmpty(needChangeDraftsList)) {
                            return null;
                        }
                        payEntryBillSize = needChangeDraftsList.size();
                        for (DynamicObject draftbill : needChangeDraftsList) {
                            DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                            String billno = fbasedataid.getString("draftbillno");
                            // In this branch the expected amount is the draft's amount field, not
                            // its available amount as in the first loop.
                            BigDecimal amount = fbasedataid.getBigDecimal("amount");
                            billNosSet.add(billno);
                            billAmountSet.add(amount);
                            if (!draftDraftBillnoAndAmountMap.containsKey(billno)) {
                                List<BigDecimal> list = new ArrayList<>();
                                list.add(amount);
                                draftDraftBillnoAndAmountMap.put(billno, list);
                            } else {
                                draftDraftBillnoAndAmountMap.get(billno).add(amount);
                            }
                        }
                    }
                }
                logger.info("billno is:" + SerializationUtils.toJsonString(billNosSet));
                // 判断收票单在付款单内的相关字段
                // C-审核,registered-已登记
                QFilter qFilterCompany = new QFilter("company", "=", casPaybill.getDynamicObject("org").getPkValue());
                QFilter qFilterBillno = new QFilter("draftbillno", "in", billNosSet);
                QFilter qFilterStatus = new QFilter("billstatus", "=", "C");
                QFilter qFilterRptype = new QFilter("rptype", "=", "receivebill");
                QFilter qFilterDraftBIllStatus = new QFilter("draftbillstatus", "=", "registered");
                QFilter qFilterAmount = new QFilter("availableamount", "in", billAmountSet);
                DynamicObject[] recIds = BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,draftbillno,availableamount", new QFilter[]{qFilterCompany, qFilterBillno, qFilterStatus, qFilterRptype, qFilterDraftBIllStatus, qFilterAmount});
                // There must be at least as many matching receivable bills as checked payment
                // entries; otherwise the next payment bill is tried.
                if (EmptyUtil.isNoEmpty(recIds) && recIds.length >= payEntryBillSize) {
                    Map<String, List<BigDecimal>> billnoAndAmountDbMap = new HashMap<>(8);
                    // 票号重复的情况处理
                    for (DynamicObject recId : recIds) {
                        BigDecimal amount = recId.getBigDecimal("availableamount");
                        String draftbillnoStr = recId.getString("draftbillno");
                        if (!billnoAndAmountDbMap.containsKey(draftbillnoStr)) {
                            List<BigDecimal> list = new ArrayList<>();
                            list.add(amount);
                            billnoAndAmountDbMap.put(draftbillnoStr, list);
                        } else {
                            // 票号可以重复
                            billnoAndAmountDbMap.get(draftbillnoStr).add(amount);
                        }
                    }
                    // 数据库中可用的票号
                    Set<String> draftbillnoSet = billnoAndAmountDbMap.keySet();
                    List<BigDecimal> bigDecimalList = new ArrayList<>(8);
                    for (Map.Entry<String, List<BigDecimal>> entry : billnoAndAmountDbMap.entrySet()) {
                        List<BigDecimal> value = entry.getValue();
                        bigDecimalList.addAll(value);
                    }
                    // The query must cover every distinct draft number and, counting repeats,
                    // every checked entry; bigDecimalList holds one amount per returned row.
                    if (draftbillnoSet.size() >= billNosSet.size() && bigDecimalList.size() >= payEntryBillSize) {
                        boolean isNeedBreak = false;
                        long payBillId = payBillDy.getLong("id");
                        for (Map.Entry<String, List<BigDecimal>> entry : draftDraftBillnoAndAmountMap.entrySet()) {
                            String payKey = entry.getKey();
                            List<BigDecimal> payValue = entry.getValue();
                            // 比对所有的票号和金额是否一致
                            List<BigDecimal> amountValueDb = billnoAndAmountDbMap.get(payKey);
                            logger.info("recIds payKey is:" + payKey + ",payValue is:" + SerializationUtils.toJsonString(payValue) + ",amountValueDb is:" + SerializationUtils.toJsonString(amountValueDb));
                            // For each draft number, the stored amounts must contain every
                            // expected amount. The count test also covers repeats: expected [100,
                            // 100] with stored [100] passes containsAll but counts 1 < 2 and
                            // fails, while stored [100, 100] counts 2 and passes.
                            if (EmptyUtil.isEmpty(amountValueDb) || !amountValueDb.containsAll(payValue) || amountValueDb.stream().filter(payValue::contains).count() < payValue.size()) {
                                isNeedBreak = true;
                                break;
                            }
                        }
                        // Every draft number matched, so this payment bill is returned and later
                        // payment bills are not examined.
                        if (!isNeedBreak) {
                            // 两组数据一致。可以下推审核
                            return payBillId;
                        } else {
                            // A mismatch on any draft number rejects this payment bill, and the
                            // scan moves to the next one.
                            logger.info("payBillId will contiune:" + payBillId);
                            continue;
                        }
                    } else {
                        logger.info("draftbillnoSet not equals billNosSet and draftbillnoSet is:" + SerializationUtils.toJsonString(draftbillnoSet));
                        // Too few distinct numbers or rows were found for this payment bill, so
                        // the next one is tried.
                        continue;
                    }
                } else {
                    logger.info("recIds is null");
                    // No usable receivable bills were found for this payment bill's drafts.
                    continue;
                }
            }
        }
        // Reached when no payment bill matches the draft or passes the whole-bill check.
        logger.info("casPaybill is null:" + draftbillno);
        return null;
    }
}
