/*
 * Keeps draft bill occupations in step with a bill change application when it is saved. For an
 * application not yet stored, it first flips the change flag of the referenced trade bill entries,
 * and it refuses the save if any entry is already under change. It then compares the current
 * have-changed entries with the stored copy of the same application. Drafts dropped since the last
 * save are released, new drafts or drafts whose amount changed are occupied again, and unchanged
 * drafts are left out. Each application's changes go to the draft lock service as one request, and
 * the returned log ids are written back onto the have-changed entries.
 */
package kd.tmc.cdm.business.opservice.tradebill;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillChangeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据变更服务类（保存单据）
 */
public class TradeBillChangeSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the entry collections and the fields read below, including the trade entry id used
        // for the flag update, to what the parent loads.
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        // 被变更表体-票据id
        selector.add("b_draftbill");
        // 被变更表体-票据日志id
        selector.add("b_billlogid");
        // 被变更表体-发生金额
        selector.add("b_billamt");
        /*
            id = 票据变更申请单id
         */
        selector.add("id");
        selector.add("tradetype");
        selector.add("tradebillno");
        //被变更表体-票据处理单表体id，用于更新已变更标志
        selector.add("b_tradeentryid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 被变更票据处理：新增单据时标记收付款处理单分录已变更
        processBeChangeBillLock(dataEntities);

        // 已变更票据日志增量更新：释放已移除的票据，占用新增或金额变化的票据
        processHaveChangeBillLockLogInfo(dataEntities);
    }

    /**
     * 被变更票据处理：新增单据时标记收付款处理单分录已变更，分录已在变更中时提示
     */
    private void processBeChangeBillLock(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(changeBill -> {
            Object id = changeBill.getPkValue();
            // The primary-key existence check limits the flag update to the first save. Re-saving
            // a stored application skips it, because its entries were already flagged when it was
            // first saved.
            boolean exist = TmcDataServiceHelper.exists(id, "cdm_draftbillchange");
            if (!exist) {
                DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
                Set<Long> tradeHaveChangeEntryIds = beChangeEntries.stream().map(entry -> entry.getLong("b_tradeentryid")).collect(Collectors.toSet());

                // 将状态为“0”改为“1”，更新数量不足说明部分分录已在变更中
                int count = TradeBillChangeHelper.changBillUpdateIsChangeFlag(tradeHaveChangeEntryIds, new Object[]{"1",
                    "0"});
                // The returned count is compared with the number of distinct entry ids. For
                // example, three ids with only two rows switched from "0" to "1" means one entry
                // was already flagged, so the save fails.
                if (count < tradeHaveChangeEntryIds.size()) {
                    throw new KDBizException(ResManager.loadKDString("所选票据正在换票，请完成换票后再操作。", "TradeBillChangeSaveCommon_1", "tmc-cdm-business", new Object[0]));
                }
            }
        });
    }

    /**
     * 票据变更日志更新
     * 1. 数据库中存在而当前已变更分录中不存在的票据需要释放
     * 2. 共同的票据对比发生金额，金额不一致或无日志编号时重新占用
     * 3. 新增的数据库不存在的一定要进行占用
     * 4. 有释放或占用，需要回写已变更分录日志编号
     */
    private void processHaveChangeBillLockLogInfo(DynamicObject[] dataEntities) {
        // 查询数据
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        // The entity type is read from the first entity, so at least one entity is expected. The
        // stored versions of all applications are then loaded by distinct id with that type.
        Object[] ids = Arrays.stream(dataEntities)
            .map(e -> e.getLong("id"))
            .distinct()
            .toArray();
        DynamicObject[] changeBillListDB = TmcDataServiceHelper.load(ids, dynamicObjectType);
        Map<Long, DynamicObject> changeBillMapDB = new HashMap<>(8);
        // An application that was never stored has no stored copy, so every draft on it is treated
        // as new below.
        if (EmptyUtil.isNoEmpty(changeBillListDB)) {
            changeBillMapDB = Arrays.stream(changeBillListDB).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        //　获取被变更票据日志id
        List<Object> logIdList = new ArrayList<>(10);
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            logIdList.addAll(beChangeEntries.stream().map(b -> b.getLong("b_billlogid")).collect(Collectors.toList()));
        });
        // 被变更票据日志加载
        DynamicObject[] beChangeLogList  = TmcDataServiceHelper.load(logIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        // Keyed by log id and built from the be-changed entries' logs. It supplies each request's
        // header and later locates that request's lock result.
        Map<Long, DynamicObject> idToLogMap = Arrays.stream(beChangeLogList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // 组装票据锁信息
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        for (DynamicObject data : dataEntities) {
            long changeBillId = data.getLong("id");
            // 交易类型
            String tradeType = data.getString("tradetype");
            DynamicObjectCollection beChangeEntries = data.getDynamicObjectCollection("bechange_entry");
            // Works the same way as in deletion, but over the be-changed entries: any entry whose
            // log was loaded supplies the header. When none was loaded the fallback is 0, and the
            // application is skipped with no release or occupation.
            long anyLogId = Long.valueOf(beChangeEntries.stream()
                .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid"))))
                .map(e -> e.getLong("b_billlogid"))
                .findAny().orElse(0L).toString());
            if (EmptyUtil.isEmpty(anyLogId)) {
                continue;
            }

            DynamicObject log = idToLogMap.get(anyLogId);

            // 声明票据锁信息
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(log.getLong("sourcebillid"));
            draftLockInfo.setSourceBillType(log.getString("sourcebilltype"));
            draftLockInfo.setBizBillNo(log.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);

            // 原票据换票变更申请单数据信息
            DynamicObject changeBillDB = changeBillMapDB.get(changeBillId);
            // Stored have-changed entries keyed by draft id. The map stays empty for a new
            // application, so the occupation loop treats each of its current drafts as new.
            Map<Long, Map<String, Object>> entriesMapDB = new HashMap<>(10);
            // 当前已变更分录日志信息
            DynamicObjectCollection haveChangeEntries = data.getDynamicObjectCollection("havechange_entry");
            // Draft ids of the current have-changed entries. A stored draft that is absent from
            // this list gets released.
            List<Long> currentHaveChangeBillIdList = haveChangeEntries.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(changeBillDB)) {
                DynamicObjectCollection entriesDB = changeBillDB.getDynamicObjectCollection("havechange_entry");
                // When two stored entries share a draft id, the merge function keeps the later
                // one.
                entriesMapDB = entriesDB.stream().collect(Collectors.toMap(key -> key.getDynamicObject("draftbill").getLong("id"), val -> {
                    Map<String, Object> valMap = new HashMap<>(8);
                    valMap.put("billamt", val.getBigDecimal("billamt"));
                    valMap.put("billlogid", val.getLong("billlogid"));
                    return valMap;
                }, (key1, key2) -> key2));

                // 释放
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(10);
                // Release example: stored drafts A and B, current drafts A and C. Only B gets a
                // DELETE sub-entry, carrying its stored log id and amount, or 0 and zero when
                // either is missing.
                entriesMapDB.forEach((key, val) -> {
                    if (!currentHaveChangeBillIdList.contains(key)) {
                        // key：票据id，val：已变更票据日志id和发生金额
                        DraftAmountLockSubInfo releaseSubInfo = new DraftAmountLockSubInfo();
                        releaseSubInfo.setBillId(key);
                        releaseSubInfo.setBillLogId((Long) val.getOrDefault("billlogid", 0L));
                        releaseSubInfo.setDealAmount((BigDecimal) val.getOrDefault("billamt", BigDecimal.ZERO));
                        releaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        releaseSubInfo.setBillTrade(tradeType);

                        releaseSubInfoList.add(releaseSubInfo);
                    }
                });
                subInfoList.addAll(releaseSubInfoList);
            }
            // 占用
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(10);
            for (DynamicObject haveChangeEntry : haveChangeEntries) {
                Long billId = haveChangeEntry.getDynamicObject("draftbill").getLong("id");
                Map<String, Object> dbMap = entriesMapDB.get(billId);
                BigDecimal dealAmount = haveChangeEntry.getBigDecimal("billamt");
                if (EmptyUtil.isNoEmpty(dbMap)) {
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal. A stored entry
                    // with amount 100 and log 55 is skipped when the current amount is 100. It is
                    // occupied again when the amount is 120, or when its stored log id is empty.
                    boolean isTransAmountEquals = ((BigDecimal) dbMap.getOrDefault("billamt", BigDecimal.ZERO)).compareTo(dealAmount) == 0;
                    boolean hasBillLogId = EmptyUtil.isNoEmpty((Long) dbMap.getOrDefault("billlogid", 0L));
                    if (isTransAmountEquals && hasBillLogId) {
                        continue;
                    }
                }
                // 新增或金额变化的票据重新占用
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(billId);
                // A new occupation starts with log id 0 and PROCESS status. The id actually
                // assigned is read back from the lock result afterwards.
                draftAmountLockSubInfo.setBillLogId(0L);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(tradeType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }

            // Releases come before occupations in the same sub-list, so one lock call covers the
            // whole application.
            subInfoList.addAll(lockSubInfoList);
            draftLockInfo.setLockSubInfoList(subInfoList);
            lockInfoList.add(draftLockInfo);
        }
        // 更新
        if (!EmptyUtil.isNoEmpty(lockInfoList)) {
            // No request was built, so the lock service is not called and the entries keep their
            // log ids.
            return;
        }
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
        // 校验结果
        checkResultAndFillLog(dataEntities, lockResultList, idToLogMap);
    }

    /**
     * 校验处理结果，并回写已变更分录日志编号
     * @param lockResultList
     * @param idToLogMap
     */
    private void checkResultAndFillLog(DynamicObject[] dataEntities, List<LockResult> lockResultList, Map<Long, DynamicObject> idToLogMap) {
        // When there are no results, there is no validation and no write-back.
        if (!EmptyUtil.isNoEmpty(lockResultList)) {
            return;
        }
        // Only results that carry a source bill id and are marked unsuccessful count as failures.
        // Any failure aborts the save.
        List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess())
            .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(failLockResultList)) {
            throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business", new Object[0]));
        }

        // Results are keyed by source bill id. Each application finds its result through the
        // source bill id of the header log chosen for it.
        Map<Long, LockResult> resultMap = lockResultList.stream()
            .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection beChangeEntries = data.getDynamicObjectCollection("bechange_entry");
            // The header log is picked the same way it was when the request was built, so that its
            // source bill id can be used to find the matching result.
            long anyLogId = Long.valueOf(beChangeEntries.stream()
                .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid"))))
                .map(e -> e.getLong("b_billlogid"))
                .findAny().orElse(0L).toString());
            if (EmptyUtil.isEmpty(anyLogId)) {
                continue;
            }

            DynamicObject log = idToLogMap.get(anyLogId);
            DynamicObjectCollection entries = data.getDynamicObjectCollection("havechange_entry");
            long sourceBillId = log.getLong("sourcebillid");
            entries.forEach(entry -> {
                Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                LockResult lockResult = resultMap.get(sourceBillId);
                if (EmptyUtil.isNoEmpty(lockResult)) {
                    Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                    boolean success = lockResult.isSuccess();
                    // The new log id is looked up by draft id. Entries whose draft has no log id
                    // in the result, or whose result is unsuccessful, keep the billlogid they
                    // already hold.
                    Long billLogId = billIdLogIdMap.get(draftBillId);
                    if (EmptyUtil.isNoEmpty(billLogId) && success ) {
                        // Writes onto the in-memory entry of the entity being saved.
                        entry.set("billlogid", billLogId);
                    }
                }
            });
        }
    }
}
