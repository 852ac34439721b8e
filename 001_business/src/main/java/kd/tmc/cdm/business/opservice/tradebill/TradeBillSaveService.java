/*
 * Handles the save operation for draft trade bills. It keeps each bill's draft occupation logs in
 * step with its entries and fills derived display and bank fields. process first sets aside
 * repay-generated bills whose split logs failed and re-adds their logs. It then handles
 * reject-refund-generated bills, locks and releases drafts for the bills picked by
 * LockDraftHelper.getNotChangeTradeBills, and transfers occupations built by getChangeLockInfo;
 * checkResultAndFillLog writes the returned log ids back onto the entries. Every bill then gets
 * its names, bank data, total amount and receive/pay type, while beforeCommit and afterProcess
 * write results back to drafts and cash payment bills.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class TradeBillSaveService extends AbstractTmcBizOppService {

    /**
     * Shared static logger that traces the first bill number, the bank data found by the endorse
     * and pledge lookups, and the payment call in genPurPay.
     */
    private static Log logger = LogFactory.getLog(TradeBillSaveService.class);


    @Override
    public List<String> getSelector() {
        // Adds to the parent's list every field that the methods below read or set on the bills,
        // so a new field access here usually needs a matching entry.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("oldstatus");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("source");
        selector.add("allocbillentryid");
        selector.add("pledgeebase");
        selector.add("bizdate");
        selector.add("bizfinishdate");
        selector.add("tradetype");
        selector.add("bankacct");
        selector.add("bank");
        selector.add("bankcode");
        selector.add("pledgeetype");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        //实付贴现利息
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        //公司已付利息
        selector.add("payinterestamount");
        //公司收到利息
        selector.add("discount_interest");

        selector.add("allbillsamount");
        // billlogid and billamt are entry fields: the occupation log id that checkResultAndFillLog
        // writes back, and the per-draft traded amount used as the locked or released amount.
        selector.add("billlogid");
        selector.add("billamt");
        // Flags read by isNeedReCallAddLog and isRejectRefundAddLog to pick bills that need
        // special log handling before the normal lock path.
        selector.add("isrepaygen");
        selector.add("isrejectrefundgen");
        selector.add("billno");
        selector.add("rptype");
        return selector;
    }

    /**
     * The order matters. Repay-generated bills with failed split logs are removed first, so their
     * occupation is re-added instead of locked again. Only the remaining array goes through
     * reject-refund handling, lock/release and change transfer, while the field-filling loop
     * covers every bill passed in. Any failed lock result throws KDBizException and stops the
     * save.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads dataEntities[0], so the method expects at least one bill.
        logger.info("TradeBillSaveService is start:" + dataEntities[0].getString("billno"));
        //reCallAddLog
        DynamicObject[] noReCallAddDataEntities = isNeedReCallAddLog(dataEntities);

        //isRejectRefund
        isRejectRefundAddLog(noReCallAddDataEntities);

        //lockAndRelease
        List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(noReCallAddDataEntities);
        // For these bills, new or changed draft entries are locked and removed entries released in
        // one lock call. Their log ids are written back with isChange false, so no sourcebillid
        // fallback applies.
        if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
            List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(notChangeTradeBillS.toArray(new DynamicObject[0]));
            if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
                List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
                //check
                checkResultAndFillLog(noReCallAddDataEntities, lockResultList, false);
            }
        }
        //change
        if (EmptyUtil.isNoEmpty(noReCallAddDataEntities)) {
            // Lock info for this step comes from LockDraftHelper.getChangeLockInfo and goes
            // through transfer rather than lock. isChange true lets checkResultAndFillLog match
            // results recorded under a bill's sourcebillid.
            List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(noReCallAddDataEntities);
            if (EmptyUtil.isNoEmpty(changeLockInfoList)) {
                List<LockResult> changeLockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
                //check
                checkResultAndFillLog(noReCallAddDataEntities, changeLockResultList, true);
            }
        }


        // Runs over the full input, including bills sent down the re-add path, because these
        // fields depend only on the bill itself.
        for (DynamicObject data : dataEntities) {
            DynamicObject recBody = data.getDynamicObject("recbody");
            if (EmptyUtil.isNoEmpty(recBody))
                data.set("recbodyname", recBody.getString("name"));
            String payeeTypeText = data.getString("payeetypetext");
            // The endorsee text is copied from the linked base-data name only when the payee type
            // is not other. For other, the typed text stays as entered.
            if (!("other".equals(payeeTypeText))) {
                DynamicObject beendorsor = data.getDynamicObject("beendorsor");
                if (EmptyUtil.isNoEmpty(beendorsor)) {
                    data.set("beendorsortext", beendorsor.getString("name"));
                }
            }
            //设置被背书人开户行及账号
            setBeendorsorBankAndNo(data);
            //设置质权人开户行及账号
            setPledgeeBankAndNo(data);

            TradeBillAmountHelper.setAllBillAmount(data);

            // 收付类型为空时取首张票据的收付类型
            String rpType = data.getString("rptype");
            if (EmptyUtil.isEmpty(rpType)) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(entrys)) {
                    // Only the first entry's draft is consulted. If that entry has no draft,
                    // rptype stays empty.
                    DynamicObject draftBill = entrys.get(0).getDynamicObject("draftbill");
                    if (!EmptyUtil.isEmpty(draftBill)) {
                        data.set("rptype", draftBill.getString("rptype"));
                    }
                }

            }
        }


    }

    /**
     * Validates a batch of lock or transfer results, then copies each draft's new log id into the
     * matching entry of the given bills. An empty or null result list does nothing.
     */
    private void checkResultAndFillLog(DynamicObject[] noReCallAddDataEntities, List<LockResult> lockResultList, boolean isChange) {
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            //failLockResultList
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            //check
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillSaveService_0", "tmc-cdm-business",
                        new Object[0]));
            }
            //fillLogId
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (DynamicObject data : noReCallAddDataEntities) {
                long payBillId = data.getLong("id");
                Long sourcebillId = data.getLong("sourcebillid");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    // The result is looked up first by the bill's own id (payBillId is that id
                    // despite its name).
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                    // Only for transfer results, a bill with no result under its own id falls back
                    // to its sourcebillid. For example, change bill 200 with sourcebillid 100
                    // picks up the result keyed 100.
                    if (EmptyUtil.isEmpty(lockResult) && EmptyUtil.isNoEmpty(sourcebillId) && isChange) {
                        lockResult = tradeIdAndDyMap.get(sourcebillId);
                    }
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // A draft that is missing from the result's map, or whose result did not
                        // succeed, keeps its current billlogid.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("billlogid", billLogId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the input. isrepaygen bills whose entry logs include at least one failed split log
     * get their logs re-added via LockDraftHelper.reCallAddLog and are left out of the result.
     * Every other bill, including flagged ones without such a log, is returned for normal locking.
     * Example: bills 1 and 2 flagged, only bill 1 has a failed split log, bill 3 unflagged;
     * reCallAddLog runs for 1, and bills 2 and 3 come back.
     */
    private DynamicObject[] isNeedReCallAddLog(DynamicObject[] dataEntities) {
        List<Long> isRePayGenIds = new ArrayList<>();
        Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrepaygen")).forEach(v -> isRePayGenIds.add(v.getLong("id")));
        // <id,数据包>
        HashMap<Long, DynamicObject> rePayGentradeBillMap = Arrays.stream(dataEntities).filter(v -> isRePayGenIds.contains(v.getLong("id")))
                .collect(Collectors.toMap(v -> v.getLong("id"), o1 -> o1, (o1, o2) -> o1, HashMap::new));
        Iterator<Map.Entry<Long, DynamicObject>> iterator = rePayGentradeBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            DynamicObject data = entry.getValue();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            Set<Long> billLogIdSet = entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());
            // 根据占用日志id 判断是否有失败的拆分日志
            DynamicObject[] billLogIdArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,issplit,draftid", new QFilter[]{new QFilter("id", "in", billLogIdSet),new QFilter("bizstatus", "=", "fail"),new QFilter("issplit", "=", "1")});
            // This bill has no failed split log among its entries' logs. Dropping it from both the
            // map and the id list makes the final filter return it for the normal path.
            if (EmptyUtil.isEmpty(billLogIdArr)) {
                iterator.remove();
                // getKey() returns a Long, so List.remove(Object) removes that value, not an
                // element by index.
                isRePayGenIds.remove(entry.getKey());
            }
        }
        // <id,数据包>，对符合拆分条件的做详细判断
        if (EmptyUtil.isNoEmpty(rePayGentradeBillMap) && rePayGentradeBillMap.size() > 0) {
            // These bills are excluded from the returned array, so none of the later lock,
            // transfer or log-filling steps in process touch them.
            for (Map.Entry<Long, DynamicObject> entry : rePayGentradeBillMap.entrySet()) {
                // 加回日志
                LockDraftHelper.reCallAddLog(entry.getValue());
            }
        }
        // 剩下的为需要走正常占用的包
        List<DynamicObject> isNoRePayGenList = Arrays.stream(dataEntities).filter(v -> !isRePayGenIds.contains(v.getLong("id"))).collect(Collectors.toList());
        DynamicObject[] noReCallAddDataEntities = isNoRePayGenList.toArray(new DynamicObject[0]);
        return noReCallAddDataEntities;
    }

    /**
     * Handles bills generated by a reject refund, or every bill when the operation variable
     * rejectRefund is true. For each, it first releases a leftover occupation on the parent draft
     * in the source trade bill, then locks the bill's own drafts and writes back the new log ids.
     * Bills are locked one at a time, so a failure in a later bill throws after earlier bills were
     * already locked.
     */
    private void isRejectRefundAddLog(DynamicObject[] dataEntities){
        // 操作变量rejectRefund为true时，全部单据都按退票生成处理
        boolean rejectRefund = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("rejectRefund", "false"));

        List<Long> isRejectRefundGenIds = new ArrayList<>();

        // A bill can be added twice when both the flag and rejectRefund hold. The contains checks
        // and the toMap merge below make the duplicate harmless.
        Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrejectrefundgen")).forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));

        if (rejectRefund) {
            Arrays.stream(dataEntities).forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));
        }

        // <id,数据包>
        HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities).filter(v -> isRejectRefundGenIds.contains(v.getLong("id")))
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));

        // Source trade bills are loaded once for all selected bills and indexed by id, so the
        // per-bill source lookup below is a map hit.
        Set<Long> sourceBillIdSet = Arrays.stream(dataEntities).filter(v -> isRejectRefundGenIds.contains(v.getLong("id"))).map(x -> x.getLong("sourcebillid")).collect(Collectors.toSet());
        // 加载来源交易单据
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load((Object[]) sourceBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        HashMap<Long, DynamicObject> draftTradeBillsMap = Arrays.stream(draftTradeBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        for (Map.Entry<Long, DynamicObject> entry : refundGenTradeBillMap.entrySet()) {
            DynamicObject refundGenTradeBill = entry.getValue();
            Long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
            DynamicObjectCollection entrys = refundGenTradeBill.getDynamicObjectCollection("entrys");
            // The entry drafts are reloaded as cdm_draftbillf7 to read equaltradebillid and
            // supperbillid for each draft.
            Set<Long> draftIdSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // 加载分录中的票据
            DynamicObject[] drafts = TmcDataServiceHelper.load((Object[]) draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            for (DynamicObject draft : drafts) {
                Long equalTradeBillId = draft.getLong("equaltradebillid");
                Long supperBillId = draft.getLong("supperbillid");
                // This lookup does not depend on the draft, so every draft of the bill is checked
                // against the same source bill.
                DynamicObject draftTradeBill = draftTradeBillsMap.get(sourceBillId);
                // Skipped when the bill has no positive sourcebillid or its source bill did not
                // load.
                if (EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId > 0 && EmptyUtil.isNoEmpty(draftTradeBill)) {
                    Set<Long> supperDraftIdSet = draftTradeBill.getDynamicObjectCollection("entrys").stream().map(x -> x.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    // 来源单据分录中 票据id -> 占用日志id
                    Map<Long, Long> draftIdAndBillLogIdMap = draftTradeBill.getDynamicObjectCollection("entrys").stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid")));
                    Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
                    DynamicObject[] draftLogArr = new DynamicObject[0];
                    // Only a positive log id is queried, and only a log with a non-zero
                    // newchildlogid matches. Otherwise draftLogArr stays empty and no release
                    // happens.
                    if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0) {
                        QFilter idQf = new QFilter("id", "=", billLogId);
                        QFilter newChildLogIdQf = new QFilter("newchildlogid", "!=", 0);
                        draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid,splitedsubbillid,newchildlogid", new QFilter[]{idQf, newChildLogIdQf});
                    }
                    // 票据关联的交易单据即来源单据，且父票据的占用日志未成功时，先完成释放
                    if (Objects.equals(sourceBillId, equalTradeBillId) && supperDraftIdSet.contains(supperBillId) && EmptyUtil.isNoEmpty(draftLogArr) && !StringUtils.equals(draftLogArr[0].getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {
                        // The release covers only the parent draft's sub-info in the source bill,
                        // marked COMPLETE. Its lock result is not checked.
                        List<DraftLockInfo> releaseInfoList = getReleaseInfo(draftTradeBill, supperBillId);
                        DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                    }
                }
            }
            // The refund bill then gets a lock-and-release pass built from its current entries and
            // its stored copy, like the normal path.
            List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(new DynamicObject[]{refundGenTradeBill});
            if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
                List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
                checkResultAndFillLog(new DynamicObject[]{refundGenTradeBill}, lockResultList, false);
            }
        }
    }

    /**
     * Builds one DraftLockInfo for tradeBill holding a single sub-info for draftBillId, with that
     * entry's billamt and billlogid. Both levels use COMPLETE with the ENDORSE log type, whatever
     * the bill's trade type. If draftBillId is not among the entries, the sub-info list is empty.
     * A missing amount or log id defaults to zero.
     */
    private List<DraftLockInfo> getReleaseInfo(DynamicObject tradeBill, Long draftBillId) {
        String tradeBillType = tradeBill.getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        long tradeBillId = tradeBill.getLong("id");
        String billno = tradeBill.getString("billno");
        draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
        draftLockInfo.setSourceBillType(tradeBillType);
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setBizBillNo(billno);
        draftLockInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
        // 交易金额
        HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
        HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
        List<DraftAmountLockSubInfo> releaseSubInfoList;
        releaseSubInfoList = new ArrayList<>(8);
        for (Long lockDraftId : lockDraftIds) {
            if (Objects.equals(draftBillId, lockDraftId)) {
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                Long draftLogId = (draftIdLogIdMap.get(lockDraftId)) == null ?
                        Long.valueOf(0) : draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = (draftIdDealAmountMap.get(lockDraftId)) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
        }
        draftLockInfo.setLockSubInfoList(releaseSubInfoList);
        releaseInfoList.add(draftLockInfo);
        return releaseInfoList;
    }

    /**
     * 组装加占用及释放占用信息
     *
     * @param dataEntities 交易单据
     * @return 占用信息列表
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        // Builds at most one DraftLockInfo per bill. Release sub-infos (DELETE) come first, for
        // drafts in the stored copy but no longer in the entries. Lock sub-infos (PROCESS) follow,
        // for current drafts whose amount changed or that have no stored log. Example: stored
        // A=100 with a log and B=50, current A=100 and C=30: B is released for 50, C locked for
        // 30, A skipped. A bill with an empty list is left out.
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // The first bill's type names the source bill type and drives the reload for all bills, so
        // the array must be non-empty and hold bills of a single type.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr;
        sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Reloads each bill as stored. A bill never saved has no stored copy, so it gets no
        // release entries and every current draft counts as changed.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            Long sourcebillId = data.getLong("sourcebillid");
            String source = data.getString("source");
            List<Long> casDraftIdList = new ArrayList<>(8);
            boolean isFromCas = false;
            // For bills sourced from cas with a source bill, the drafts linked on that cash
            // payment bill are collected so they are not locked again here.
            if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                isFromCas = true;
                DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{new QFilter("id", "=", sourcebillId)});
                if (EmptyUtil.isNoEmpty(paybills)) {
                    // Draft values on the payment bill without base data are skipped.
                    casDraftIdList = paybills[0].getDynamicObjectCollection("draftbill").stream().filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null).map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                }
            }
            DraftLockInfo draftLockInfo = new DraftLockInfo();

            long tradeBillId = data.getLong("id");
            String tradeType = data.getString("tradetype");
            String billNoStr = data.getString("billno");

            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());


            // 交易金额
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));


            // 数据库DB
            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(8);
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                // DB数据
                draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = (draftIdLogIdMapDB.get(lockDraftIdDB)) == null ?
                                Long.valueOf(0) : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = (draftIdDealAmountMapDB.get(lockDraftIdDB)) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(tradeType);
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Appends to the list DraftLockInfo already holds, which puts releases before
                // locks in the sub-info order.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                // 来源为cas，付款单据关联的票据，不进行加占用日志
                if (isFromCas && casDraftIdList.contains(lockDraftId)) {
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = (draftIdLogIdMap.get(lockDraftId)) == null ?
                        Long.valueOf(0) : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = (draftIdDealAmountMap.get(lockDraftId)) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                // Null when the draft is new to the bill, which forces a lock.
                BigDecimal transAmountDb = draftIdDealAmountMapDB.get(lockDraftId);
                // 金额未发生变化，且占用日志Id已经存在时，无需操作占用
                boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
                Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
                boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
                if (isTransAmountEquals && hasBillLogId) {
                    continue;
                }
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                // Lock sub-infos carry the bill's trade type and PROCESS status, while the release
                // sub-infos above carry DELETE.
                draftAmountLockSubInfo.setBillTrade(tradeType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                lockAndReleaseInfoList.add(draftLockInfo);
            }
        }
        return lockAndReleaseInfoList;
    }

    /**
     * 设置被背书人开户行及账号
     *
     * @param data 交易单据
     */
    private void setBeendorsorBankAndNo(DynamicObject data) {
        // Acts only on endorse trade bills that have an endorsee and a bank account. Supplier or
        // customer endorsees qualify only if BaseDataHelper.getInternalOrg finds an internal org
        // for them. Org endorsees qualify whenever the endorse, endorsee and account conditions
        // hold. Any other payee type leaves the bank fields untouched.
        String payeeTypeText = data.getString("payeetypetext");
        String tradeType = data.getString("tradetype");
        DynamicObject obj = data.getDynamicObject("beendorsor");
        String bankAcct = data.getString("bankacct");
        if (tradeType.equals(DraftTradeTypeEnum.ENDORSE.getValue()) && !EmptyUtil.isEmpty(obj) && !EmptyUtil.isEmpty(bankAcct)) {
            if (payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")) {
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
                if (internalOrg != null) {
                    // The first account maintenance record with the same bank account number
                    // supplies bank, from billbank's bebank, and bankcode, from billbankname.
                    // bankcode is set even when billbank is empty.
                    QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAcct);
                    DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance","id,bank,billbank,billbankname",new QFilter[]{accountNumberFilter});
                    if (!EmptyUtil.isEmpty(accountmaintenances)) {
                        if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                            data.set("bank", accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank"));
                        }
                        data.set("bankcode", accountmaintenances[0].getString("billbankname"));
                        logger.info("TradeBillSaveService tradeType == endorse,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                    }
                }
            } else if(payeeTypeText.equals("bos_org")) {
                // Same lookup as the supplier/customer branch, without the internal-org check.
                QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAcct);
                DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance","id,bank,billbank,billbankname",new QFilter[]{accountNumberFilter});
                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                    if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                        data.set("bank", accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank"));
                    }
                    data.set("bankcode", accountmaintenances[0].getString("billbankname"));
                    logger.info("TradeBillSaveService tradeType == endorse,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                }
            }
        }
    }

    /**
     * 设置质权人开户行及账号
     * @param data 交易单据
     */
    private void setPledgeeBankAndNo(DynamicObject data) {
        // Acts only on pledge trade bills with an org pledgee. The pledgee company's first
        // bd_accountbanks record gives the account number, its account maintenance record gives
        // the open bank, and that bank's union_number fills pledgeeopenbanknumber. With no bank
        // account or no maintenance record, the pledgee bank fields are left unchanged.
        Object pledgeeType = data.getString("pledgeetype");
        String tradeType = data.getString("tradetype");
        DynamicObject pledgeeBase = data.getDynamicObject("pledgeebase");
        if (tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue()) && !EmptyUtil.isEmpty(pledgeeBase) && pledgeeType.equals("bos_org")) {
            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks","bankaccountnumber,bank"
                    ,new QFilter[]{new QFilter("company","in",pledgeeBase.getPkValue())});
            if (!EmptyUtil.isEmpty(bankAccts)) {
                QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccts[0].getString("bankaccountnumber"));
                DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance","id,bank,billbank,billbankname",new QFilter[]{accountNumberFilter});
                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                    if(!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                        DynamicObject bebankDy = accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank");
                        // Set even when bebank is empty, which clears any earlier value; the union
                        // number is looked up only for a non-empty bank.
                        data.set("pledgeeopenbank",bebankDy);
                        if (EmptyUtil.isNoEmpty(bebankDy)) {
                            DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank","id,number,union_number",new QFilter[]{new QFilter("id", "=", bebankDy.getLong("id"))});
                            if (EmptyUtil.isNoEmpty(bd_bebankArr)) {
                                String union_number = bd_bebankArr[0].getString("union_number");
                                data.set("pledgeeopenbanknumber",union_number);
                            }
                        }
                    }
                    logger.info("TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ："+accountmaintenances[0].getDynamicObject("billbank")+",billbankname is :" +accountmaintenances[0].getString("billbankname"));
                }
            }
        }
    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        // 来自票据排程时，回写票据信息
        Map<String, String> variables = getOperationVariable();
        if ("Y".equals(variables.get("fromdraftschedule"))) {
            Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
            for (DynamicObject draft : draftArr) {
                // 关联的交易单据
                DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
                // 票据状态
                String tradeType = tradeBill.getString("tradetype");
                String draftStatus = DraftBillStatusEnum.getValue(tradeType);
                draft.set("draftbillstatus", draftStatus);
                // 被背书人
                String beendorsor = tradeBill.getString("beendorsortext");
                if (!EmptyUtil.isEmpty(beendorsor)) {
                    draft.set("beendorsor", beendorsor);
                }
                // 受益人
                String recBodyName = tradeBill.getString("recbodyname");
                if (EmptyUtil.isNotBlank(recBodyName)) {
                    draft.set("recbody", recBodyName);
                }
                // 用途
                draft.set("use",tradeBill.get("description"));
            }
            TmcDataServiceHelper.save(draftArr);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject data : dataEntities) {
            String src = data.getString("source");
            // 查看付款是否回写出票
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // Read for every bill, including bills that are not from cas, and cast straight to
            // boolean.
            boolean isSucWriteBack = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", data.getLong("company.id"),"issucwriteback");
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid"))&&"cas".equals(src)) {
                // 不回写时执行付款单付款，否则回写付款单状态
                if(!isSucWriteBack){
                    // Passes the trade bill's id as draftbillno and its bizdate as the finish
                    // date.
                    genPurPay(data.getString("sourcebillid"), data.getString("id"), data.getDate("bizdate"));
                }else{
                    CasWriteBackHelper.writePayStatus(data.getString("sourcebillid"), PayBillStatusEnum.DRAFTING.getValue());
                }
            }
        }
    }

    /**
     * Runs the pay operation on the cash payment bill with id sourceBillId unless its status is
     * already PAYED. This happens inside a new transaction opened by TX.requiresNew and closed by
     * try-with-resources. sourceBillId must parse as a long, since Long.valueOf throws
     * NumberFormatException otherwise.
     */
    public void genPurPay(String sourceBillId, String draftbillno, Date bizOverDate) {
        logger.info("genPurPay is sourceBillId:" + sourceBillId + ",draftbillno:" + draftbillno + ",bizOverDate:" + bizOverDate);
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList(payBills.length);
                for (DynamicObject payBill : payBills) {
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus")))
                        ids.add(payBill.getLong("id"));
                }
                if (ids.size() > 0){
                    logger.info("genPurPay is start to call pay:");
                    OperateOption create = OperateOption.create();
                    // The same value goes into both the draftbillno and endorse variables.
                    // fromdraw=y and bizFinishDate, formatted yyyy-MM-dd, are sent along with it.
                    create.setVariableValue("draftbillno", draftbillno);
                    create.setVariableValue("endorse", draftbillno);
                    create.setVariableValue("fromdraw", "y");
                    create.setVariableValue("bizFinishDate", DateUtils.formatString(bizOverDate, "yyyy-MM-dd"));
                    TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
                }
            }
        }
    }
}
