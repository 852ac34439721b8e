/*
 * Undoes what a saved bill change application holds when it is deleted. process first resets the
 * change flag on the trade bill entries named in the be-changed entries. It then loads the draft
 * bill logs referenced by the have-changed entries and asks the draft lock service to release
 * them, building one lock request per application. Any unsuccessful result that carries a source
 * bill id aborts the delete with a business exception.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillChangeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据变更服务类（删除单据）
 */
public class TradeBillChangeDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so that the entry collections and every field read below
        // are loaded on the entities handed to process. These fields are the entry log ids,
        // amounts, trade entry ids and trade type.
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        //被变更表体-票据id
        selector.add("b_draftbill");
        //被变更表体-票据日志id
        selector.add("b_billlogid");
        //被变更表体-发生金额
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
        // 更新收付款单处理单已被变更标志
        updateTradeBillEntry(dataEntities);
        // 释放已变更票据日志占用
        updateBillLogInfo(dataEntities);
    }

    /**
     * 更新收付款处理单已被变更标识
     * @param dataEntities
     */
    private void updateTradeBillEntry(DynamicObject[] dataEntities) {
        // 更新分录状态为“否”
        Set<Long> tradeHaveChangeEntryIds = new HashSet<>(20);
        // The Set merges entries from several applications that point at the same trade bill
        // entry, so each id is sent once.
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            beChangeEntries.forEach(entry -> tradeHaveChangeEntryIds.add(entry.getLong("b_tradeentryid")));
        });

        // 申请单单据状态初始化“0”，“1”为已申请变更，将状态为“1”改为“0”。
        TradeBillChangeHelper.changBillUpdateIsChangeFlag(tradeHaveChangeEntryIds, new Object[]{"0",
            "1"});
    }

    /**
     * 更新票据日志已变更记录
     * @param dataEntities
     */
    private void updateBillLogInfo(DynamicObject[] dataEntities) {
        //　获取已变更日志id
        List<Object> logIdList = new ArrayList<>(10);
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            // Log ids from every application go into one list so all logs are fetched in a single
            // load. Entries whose log cannot be loaded are simply absent from the result.
            logIdList.addAll(haveChangeEntries.stream().map(b -> b.getLong("billlogid")).collect(Collectors.toList()));
        });
        DynamicObject[] haveChangeLogList  = TmcDataServiceHelper.load(logIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        // Keyed by log id. The lookups below use this map to tell which entry logs were actually
        // found.
        Map<Long, DynamicObject> idToLogMap = Arrays.stream(haveChangeLogList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // 组装票据锁信息
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        // 删除的时候需要对票据变更申请单已变更相同票据的日志进行释放
        for (DynamicObject changeBill : dataEntities) {
            String tradeType = changeBill.getString("tradetype");
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            // Takes the log id of any have-changed entry whose log was loaded, with 0 as the
            // fallback when none was. That log supplies the source bill id, type and number for
            // the whole request, so all entries of one application are released under one header.
            long anyLogId = Long.valueOf(haveChangeEntries.stream()
                .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("billlogid"))))
                .map(e -> e.getLong("billlogid"))
                .findAny().orElse(0L).toString());
            // An application whose anyLogId counts as empty contributes no request.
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
            // 声明明细
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);
            for (DynamicObject entry : haveChangeEntries) {
                // Entries whose log was not loaded are skipped, so the release covers only logs
                // found by the load above.
                DynamicObject haveChangeLog = idToLogMap.get(entry.getLong("billlogid"));
                // 当前票据日志必须存在
                if (EmptyUtil.isEmpty(haveChangeLog)) {
                    continue;
                }
                DraftAmountLockSubInfo lockSubInfo = new DraftAmountLockSubInfo();
                lockSubInfo.setBillId(haveChangeLog.getLong("draftid"));
                lockSubInfo.setBillLogId(haveChangeLog.getLong("id"));
                lockSubInfo.setDealAmount(haveChangeLog.getBigDecimal("dealamount"));
                // Each sub-entry carries the log's own id, draft id and recorded deal amount,
                // marked DELETE, which is how the release is expressed to the lock service.
                lockSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                lockSubInfo.setBillTrade(tradeType);
                subInfoList.add(lockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(subInfoList);
            lockInfoList.add(draftLockInfo);
        }
        // 更新
        if (!EmptyUtil.isNoEmpty(lockInfoList)) {
            // When no application produced a request there is nothing to release, and the lock
            // service is not called.
            return;
        }
        //　释放
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
        // 校验结果
        checkResult(lockResultList);
    }

    /**
     * 校验处理结果
     * @param lockResultList
     */
    private void checkResult(List<LockResult> lockResultList) {
        // An empty result list passes without any check.
        if (!EmptyUtil.isNoEmpty(lockResultList)) {
            return;
        }
        // 检查处理结果，存在失败结果时抛出异常
        List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess())
            .collect(Collectors.toList());
        // Only results that carry a source bill id and are marked unsuccessful count as failures.
        // A single failure throws and fails the whole delete.
        if (EmptyUtil.isNoEmpty(failLockResultList)) {
            throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business", new Object[0]));
        }
    }
}
