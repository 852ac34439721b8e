/*
 * Saves a pledge application and records draft locks for it. For each bill it sends one request to
 * the draft lock service with two kinds of items. Lock items cover the drafts on the bill's
 * current entries. Release items cover drafts that are on the stored copy of the bill but are no
 * longer on its entries. process first builds these requests in getLockAndReleaseInfo and calls
 * lock. If any result failed, the whole save is rejected. Otherwise the log id returned for each
 * draft is written into the billlogid of the entry that refers to it.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PledgeApplySaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PledgeApplySaveService.class);

    @Override
    public List<String> getSelector() {
        // Adds the entry fields used below: draftbill and billamt give the drafts and amounts to
        // lock, billlogid is both read as the existing log and written back, and billno becomes
        // the business bill number of the lock request.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("entrys" + "." + "billamt");
        selector.add("entrys" + "." + "billlogid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(dataEntities);
        // Each request mixes lock and release items for one bill, so a single call both takes new
        // drafts and gives up removed ones.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
        // An empty result means there are no log ids to write back, so the entries are left as
        // they are.
        if (EmptyUtil.isEmpty(lockResultList)) {
            return;
        }
        List<LockResult> failLockResultList =
                lockResultList.stream().filter(e -> (!e.isSuccess())).collect(Collectors.toList());
        // A single failed result rejects the save of every bill in the batch, so entries never
        // receive log ids from a partly applied lock.
        if (EmptyUtil.isNoEmpty(failLockResultList)) {
            throw new KDBizException(
                    ResManager.loadKDString("占用更新日志失败。", "PledgeApplySaveService_0", "tmc-cdm-business"));
        }
        // Results are keyed by source bill id, which getLockAndReleaseInfo sets to the bill's own
        // id, so each bill below finds its own result.
        Map<Long, LockResult> tradeIdAndDyMap =
                lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
        for (DynamicObject data : dataEntities) {
            long payBillId = data.getLong("id");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                // A bill for which the service returned no result keeps its entries' billlogid
                // unchanged.
                if (EmptyUtil.isEmpty(lockResult)) {
                    continue;
                }
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                boolean success = lockResult.isSuccess();
                Long billLogId = billIdLogIdMap.get(draftBillId);
                // The log id is written only when the service returned one for this entry's draft;
                // other entries keep the billlogid they already had.
                if (EmptyUtil.isNoEmpty(billLogId) && success) {
                    entry.set("billlogid", billLogId);
                }
            }
        }
    }

    /**
     * 获取占用和释放日志信息
     *
     * @param dataEntities 交易单据
     * @return List<DraftLockInfo>
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        // 1.锁定数据
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        // The entity type name of the first bill is used as the source bill type for the whole
        // batch, so the batch must be non-empty and of one type.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet =
                Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Reloads the stored copies of the same bills so their entries can be compared with the
        // edited ones; a bill not yet in the database gets no map entry and so no release items.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap =
                    Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // Keeps entry order and repeats, so a draft on two entries yields two lock items.
            List<Long> lockDraftIds = entrys.stream()
                    .map(v -> v.getDynamicObject("draftbill").getLong("id"))
                    .collect(Collectors.toList());
            // The merge function keeps the first value: entries for draft 7 with amounts 100 and
            // 50 map draft 7 to 100, and both of its lock items carry 100.
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
                            o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
                            o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // An entry without a stored log id, such as a newly added line, is sent with log
                // id 0.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount =
                        draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                // Lock items carry the PROCESS status and no operate type, while release items
                // below carry the DELETE operate type, which is how the two kinds are told apart
                // in one list.
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);
            // 2.释放数据
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<Long> lockDraftIdsDB = entrysDB.stream()
                        .map(v -> v.getDynamicObject("draftbill").getLong("id"))
                        .collect(Collectors.toList());
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream()
                        .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
                                o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream()
                        .collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
                                o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // Only drafts dropped since the last save are released: stored drafts {1,2,3}
                    // and current drafts {2,3,4} give lock items for 2, 3 and 4 and a release item
                    // for 1.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount =
                                draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Release items are appended to the lock list, so one request carries both kinds
                // for the bill.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }
}
