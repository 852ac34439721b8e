/*
 * Turns a map of trade bill IDs, each holding pairs of replaced draft ID to replacement draft ID,
 * into one draft-change record per trade bill, then saves, submits and audits those records in a
 * single transaction. The IDs from all trade bills are gathered first so that receivable drafts
 * and trade bills load in a few bulk queries. Each trade bill's entries are then matched against
 * the loaded drafts. Each matched entry yields one replaced row and one replacement row, and the
 * header gets summed amounts and counts. isSplitAndEleBill decides which electronic-status field
 * is snapshotted for each draft.
 */
package kd.tmc.cdm.business.service.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务处理单自动换票、生成换票记录单
 */
public class TradeChangeBillHelper {

    private static final Log LOGGER = LogFactory.getLog(TradeChangeBillHelper.class);

    /**
     * The outer key is a trade bill pk. The inner key is the pk of a draft that appears in that
     * bill's "entrys.draftbill", and the inner value is the pk of its replacement draft. Throws
     * KDBizException on an empty map or when no trade bill loads. Throws TmcBizException when
     * save, submit or audit fails.
     */
    public static void tradeAutoChangeBill(Map<Object,Map<Object,Object>> dataMap) throws KDBizException {
        if (dataMap == null || dataMap.size() == 0) {
            // 入参Map为空
            LOGGER.error("[业务处理单自动换票，生成换票记录单]入参校验失败，票据集合为空。");
            throw new KDBizException(ResManager.loadKDString("入参校验失败，票据集合为空。", "TradeChangeBillService_0",
                    "tmc-cdm-business", new Object[0]));
        }
        // 被换票据ID和待换票据ID集合
        Set<Object> beChangeDraftIdSet = new HashSet<>(8);
        Set<Object> toChangeDraftIdSet = new HashSet<>(8);
        // Replaced and replacement IDs are merged across every trade bill. This means the
        // receivable drafts load in two queries instead of one query per entry.
        dataMap.values().forEach(map -> {
            beChangeDraftIdSet.addAll(map.keySet());
            toChangeDraftIdSet.addAll(new HashSet<>(map.values()));
        });
        // 查询被换票据对象
        DynamicObject[] beChangeDraftBills = TmcDataServiceHelper.load(beChangeDraftIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        // Drafts are keyed by pk so entries can look them up by ID. IDs that did not load are
        // simply absent, and their entries are skipped later.
        Map<Object, DynamicObject> beChangeDraftIdAndDyMap = Arrays.stream(beChangeDraftBills)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));

        // 查询待换票据对象
        DynamicObject[] toChangeDraftBills = TmcDataServiceHelper.load(toChangeDraftIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        Map<Object, DynamicObject> toChangeDraftIdAndDyMap = Arrays.stream(toChangeDraftBills)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));

        // 查询业务处理单数据
        Object[] tradeIds = dataMap.keySet().toArray();
        DynamicObject[] tradeBills = TmcDataServiceHelper.load(tradeIds,
                EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Only a completely empty result aborts. If some IDs load and others don't, the missing
        // trade bills are just not processed.
        if (EmptyUtil.isEmpty(tradeBills)) {
            LOGGER.error("[业务处理单自动换票，生成换票记录单]业务处理单查询结果为空，业务id集合：{}", tradeIds);
            throw new KDBizException(
                    ResManager.loadKDString("业务处理单查询结果为空，业务id集合：{0}", "TradeChangeBillService_1",
                            "tmc-cdm-business", new Object[] { Arrays.toString(tradeIds) }));
        }

        // 获取换票记录单实体对象
        MainEntityType targetDataEntityType =
                MetadataServiceHelper.getDataEntityType("cdm_draftbillchange");
        LOGGER.info("[业务处理单自动换票，生成换票记录单]业务处理单数量：{}，id数量：{}", tradeBills.length, tradeIds.length);
        // 存放所有业务单最终生成的换票记录单结果
        Set<DynamicObject> changeBillResultSet = new HashSet<>(8);
        Arrays.stream(tradeBills).forEach(tradeBill -> {
            // 遍历每张业务处理单，生成1张换票记录单
            Object tradeId = tradeBill.getPkValue();
            Map<Object, Object> draftIdMap = dataMap.get(tradeId);
            LOGGER.info("[业务处理单自动换票，生成换票记录单]开始处理业务单：{}，被换票据id和待换票据id集合：{}", tradeId, draftIdMap);
            // 获取业务处理单分录
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            Set<Map<String, DynamicObject>> changBillDataSet = new HashSet<>(8);
            entries.forEach(entry -> {
                DynamicObject entryDraftBill = entry.getDynamicObject("draftbill");
                Object entryDraftBillId = entryDraftBill.getPkValue();
                LOGGER.info("[业务处理单自动换票，生成换票记录单]开始处理业务单分录：{}，分录票据id：{}", entry.getPkValue(), entryDraftBillId);
                // 获取每一行分录的被换票据
                DynamicObject beChangeDraftBill = beChangeDraftIdAndDyMap.get(entryDraftBillId);
                // 获取每一行分录的已换票据
                DynamicObject toChangeDraftBill =
                        toChangeDraftIdAndDyMap.get(draftIdMap.get(entryDraftBillId));
                // The double negation means the entry is skipped when either draft is missing, so
                // every kept pair has both sides loaded.
                if (!EmptyUtil.isNoEmpty(beChangeDraftBill) || !EmptyUtil.isNoEmpty(toChangeDraftBill)) {
                    // 如果被换票据或已换票据不存在，则跳过该分录
                    return;
                }
                // Pairs are collected first so that a change record is created only when at least
                // one entry matched.
                Map<String, DynamicObject> changeBillDataMap = new HashMap<>();
                changeBillDataMap.put("tradeEntry", entry);
                changeBillDataMap.put("beChangeDraftBill", beChangeDraftBill);
                changeBillDataMap.put("toChangeDraftBill", toChangeDraftBill);
                changBillDataSet.add(changeBillDataMap);
            });
            // A trade bill with no matching entries produces no change record at all.
            if (changBillDataSet.size() > 0) {
                // 构建新的换票记录单对象
                LOGGER.info("[业务处理单自动换票，生成换票记录单]开始处理换票记录单，业务单：{}，即将产生的换票记录单数量：{}", tradeId,
                        changBillDataSet.size());
                // The header copies trade type, bill number, company, draft type and currency from
                // the trade bill. sourcebillid links the record back to the trade bill.
                DynamicObject changeBill = new DynamicObject(targetDataEntityType);
                changeBill.set("tradetype" , tradeBill.get("tradetype"));
                changeBill.set("tradebillno", tradeBill.get("billno"));
                changeBill.set("company", tradeBill.get("company"));
                changeBill.set("drafttype", tradeBill.get("drafttype"));
                changeBill.set("currency", tradeBill.get("currency"));
                changeBill.set("sourcebillid", tradeBill.getPkValue());
                // bizdate is the current time. The record starts at status "A" before the save,
                // submit and audit chain below moves it on.
                changeBill.set("bizdate", new Date());
                changeBill.set("billstatus", "A");
                changeBill.set("reason", ResManager.loadKDString("自动换票生成换票记录单。",
                        "TradeChangeBillHelper_0", "tmc-cdm-business", new Object[0]));
                DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
                DynamicObjectCollection toChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
                changBillDataSet.forEach(data -> {
                    DynamicObject tradeEntry = data.get("tradeEntry");
                    DynamicObject beChangeDraftBill = data.get("beChangeDraftBill");
                    DynamicObject toChangeDraftBill = data.get("toChangeDraftBill");
                    // 被换票据分录赋值
                    DynamicObject newBeChangeEntry = beChangeEntries.addNew();
                    newBeChangeEntry.set("b_draftbill", beChangeDraftBill);
                    // The replaced amount comes from the trade entry's billamt, while
                    // b_billamountfield keeps the draft's own amount. These can differ, for
                    // example when only part of a split draft is traded.
                    newBeChangeEntry.set("b_billamt", tradeEntry.get("billamt"));
                    newBeChangeEntry.set("b_billamountfield", beChangeDraftBill.get("amount"));
                    newBeChangeEntry.set("b_subbillrangefield",
                            beChangeDraftBill.getString("subbillrange"));
                    newBeChangeEntry.set("b_subbillquantityfield",
                            beChangeDraftBill.getLong("subbillquantity"));
                    newBeChangeEntry.set("b_subbillstartflagfield",
                            beChangeDraftBill.getLong("subbillstartflag"));
                    newBeChangeEntry.set("b_subbillendflagfield",
                            beChangeDraftBill.getLong("subbillendflag"));
                    // The current draft status and electronic status are snapshotted as "old"
                    // values on the row.
                    newBeChangeEntry.set("b_oldstatus", beChangeDraftBill.getString("draftbillstatus"));
                    // For split electronic drafts the status is read from eledraftstatusnew.
                    // Otherwise it is read from eledraftstatus.
                    boolean isSplitAndEleBill = isSplitAndEleBill(tradeBill, beChangeDraftBill);
                    String billEleOldStatus = isSplitAndEleBill
                            ? beChangeDraftBill.getString("eledraftstatusnew")
                            : beChangeDraftBill.getString("eledraftstatus");
                    newBeChangeEntry.set("b_billoldelestatus", billEleOldStatus);
                    // billlogid and the trade entry pk tie this row back to the originating trade
                    // entry.
                    newBeChangeEntry.set("b_billlogid", tradeEntry.get("billlogid"));
                    newBeChangeEntry.set("b_tradeentryid", tradeEntry.getPkValue());
                    // 已换票据分录赋值
                    DynamicObject newToChangeEntry = toChangeEntries.addNew();
                    newToChangeEntry.set("draftbill", toChangeDraftBill);
                    // On the replacement side both billamt and billamountfield take the
                    // replacement draft's full amount.
                    newToChangeEntry.set("billamt", toChangeDraftBill.get("amount"));
                    newToChangeEntry.set("billamountfield", toChangeDraftBill.get("amount"));
                    newToChangeEntry.set("subbillrangefield",
                            toChangeDraftBill.getString("subbillrange"));
                    newToChangeEntry.set("subbillquantityfield",
                            toChangeDraftBill.getLong("subbillquantity"));
                    newToChangeEntry.set("subbillstartflagfield",
                            toChangeDraftBill.getLong("subbillstartflag"));
                    newToChangeEntry.set("subbillendflagfield",
                            toChangeDraftBill.getLong("subbillendflag"));
                    newToChangeEntry.set("oldstatus", toChangeDraftBill.getString("draftbillstatus"));
                    // The check is rerun for the replacement draft, because its issplit flag may
                    // differ from the replaced draft's.
                    isSplitAndEleBill = isSplitAndEleBill(tradeBill, toChangeDraftBill);
                    billEleOldStatus = isSplitAndEleBill ?
                            toChangeDraftBill.getString("eledraftstatusnew") :
                            toChangeDraftBill.getString("eledraftstatus");
                    newToChangeEntry.set("billoldelestatus", billEleOldStatus);
                });
                // 计算换票记录单主表金额、张数
                BigDecimal amount = beChangeEntries.stream().filter(
                        o -> EmptyUtil.isNoEmpty(o.getDynamicObject("b_draftbill")))
                        .map(o -> o.getBigDecimal("b_billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                int count = beChangeEntries.stream()
                        .filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("b_draftbill"))).toArray().length;
                // The same amount and count go into both the have-changed and the be-changed
                // totals. So the header sides are always equal, even if the replacement drafts'
                // amounts sum differently.
                changeBill.set("havechangeamount", amount);
                changeBill.set("bechangeamount", amount);
                changeBill.set("havechangecount", count);
                changeBill.set("bechangecount", count);
                changeBillResultSet.add(changeBill);
            }
        });
        LOGGER.info("[业务处理单自动换票，生成换票记录单]开始调用换票记录单保存、提交和审核操作，需处理条数：{}", changeBillResultSet.size());
        // With no change records built, the method returns without opening a transaction.
        if (changeBillResultSet.size() > 0) {
            DynamicObject[] dataEntities = changeBillResultSet.toArray(new DynamicObject[0]);
            boolean successFlag = false;
            OperateOption option = OperateOption.create();
            // 标记换票方式：1
            option.setVariableValue("changeBillWay", "1");
            // TX.required joins an existing transaction or starts one. All three operations
            // therefore commit or roll back together.
            try (TXHandle tx = TX.required()) {
                try {
                    OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("save",
                            "cdm_draftbillchange", dataEntities, option);
                    // Each stage acts only on the pks that the previous stage reported as
                    // successful. A later stage runs only if the earlier one reported overall
                    // success.
                    if (operationResult.isSuccess()) {
                        operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit",
                                "cdm_draftbillchange", operationResult.getSuccessPkIds().toArray(), option);
                        if (operationResult.isSuccess()) {
                            operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("audit",
                                    "cdm_draftbillchange", operationResult.getSuccessPkIds().toArray(), option);
                            successFlag = operationResult.isSuccess();
                        }
                    }
                    // On failure, operationResult holds the result of the stage that failed, so
                    // the decoded errors describe that stage.
                    if (!successFlag) {
                        String errorMsg = TmcOperateServiceHelper.decodeMultiErrorMsg(operationResult);
                        LOGGER.error("[业务处理单自动换票，生成换票记录单]调用换票记录单保存/提交/审核失败，成功记录：{}，不成功的错误信息：{}", operationResult.getSuccessPkIds(),
                                TmcOperateServiceHelper.decodeMultiErrorMsg(operationResult));
                        throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{errorMsg});
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Returns true only when the draft is flagged issplit and the trade bill's draft type has a
     * billmedium equal to the ELECTRIC enum value. A missing draft type gives false. The medium is
     * read from the trade bill's draft type, not from the draft itself.
     */
    private static boolean isSplitAndEleBill(DynamicObject tradeBill, DynamicObject draftBill) {
        DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
        return draftBill.getBoolean("issplit") && EmptyUtil.isNoEmpty(draftType) && StringUtils.equals(draftType.getString("billmedium"), BillMediumEnum.ELECTRIC.getValue());
    }
}
