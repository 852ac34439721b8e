/*
 * Finishes, cancels and splits the amount locks that a trade document holds on receivable drafts,
 * and creates or removes the equal-split sub drafts and their electronic draft records. confirm
 * runs inside TX.required. It passes FINISH lock lines to LockDraftHelper for entries whose draft
 * log is still in process, then calls split for the split-capable trade types, and also collects
 * sub drafts that earlier runs already split for this trade. split clones the parent receivable
 * bill and its electronic record into a sub bill and a sub record, marks the draft log as split,
 * and writes logs, parents and new records together after its loop. cancel passes CANCEL lock
 * lines, deletes the sub bill and sub record made by this trade, and returns that range and amount
 * to the parent electronic record. The draft log rows link an entry to its draft and, through
 * splitedsubbillid and newchildlogid, to an earlier split.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Each public method takes one DraftOperateInfo, which describes a trade document and its entries.
 * confirm returns one result per parent draft, cancel returns one result per entry, and split
 * returns one result per sub bill it creates.
 */
public class DraftOperateService implements IDraftOperateService{

    private static Log LOGGER = LogFactory.getLog(DraftOperateService.class);

    private IDraftLockService newLockService = DraftLockServiceFactory.getServiceImpl();

    /**
     * Trade types for which confirm calls split: endorse, discount, pledge and bill split. A
     * bill-split trade whose value matches the list entry exactly therefore qualifies whether or
     * not isequalsplit is set.
     */
    private static final List<String> ALLOWSPLITTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.BILLSPLIT.getValue());


    /**
     * Finishes the locks of entries whose draft log is still PROCESS, or of every entry with a log
     * when isRejectRefundGen is set, then splits them. It also gathers sub drafts already split
     * earlier for this trade. It returns at most one result per parent draft id. A thrown
     * exception marks the transaction for rollback and is rethrown.
     */
    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {

        LOGGER.info("DraftOperateService confirm is start that" + SerializationUtils.toJsonString(info));

        // Used later so that only sub bills whose equaltradebillid is this trade are reloaded.
        long tradeBillId = info.getTradeBillId();

        // When this id is set and formEleUpdate is true, only the entry for this one draft is
        // finished; the other entries are skipped.
        long draftBillId = info.getDraftBillIdFromEle();

        boolean formEleUpdate = info.isFormEleUpdate();

        boolean isRejectRefundGen = info.isRejectRefundGen();

        String tradeType = info.getTradetype();

        List<DraftOperateResultInfo> draftOperateResultInfoList = new ArrayList<>(8);

        // Final return list. It is filled from draftOperateResultInfoList, keeping the first
        // result per draft id.
        List<DraftOperateResultInfo> draftOperateSubInfoListDealRepeat = new ArrayList<>(8);

        // The lock update, the split saves and the loads all run inside TX.required, so the catch
        // block below can roll them back together.
        try(TXHandle tx = TX.required()){

            try {

                long sourceId = info.getTradeBillId();

                String sourceName = info.getDyTypename();

                List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();

                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);

                Set<Long> billLogIdSet = new HashSet<>(8);

                //锁票据金额的id（含拆分）
                Set<Long> needCallBillIdSet = new HashSet<>(8);

                // Holds sub bill ids from logs that were split before and are no longer PROCESS.
                // Those sub bills are reloaded below instead of being split again.
                Set<Long> draftIdSplitedSet = new HashSet<>(8);

                // One lock record covers the whole trade. Its sub list gets one FINISH line per
                // entry that qualifies.
                DraftLockInfo draftLockInfo = new DraftLockInfo();

                draftLockInfo.setSourceBillId(sourceId);

                draftLockInfo.setSourceBillType(sourceName);

                draftLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());

                draftLockInfo.setBizBillNo(info.getNumber());

                draftLockInfo.setBillTradeStatus(info.getTradetype());

                draftLockInfo.setBillTrade(info.getTradetype());


                //是否来自电票
                boolean isFromEle = EmptyUtil.isNoEmpty(draftBillId) && formEleUpdate;

                // All log ids are collected first so the logs load in a single query and can be
                // looked up by id in the loop below.
                for (DraftOperateSubInfo entry : entrys) {

                    long billlogid = entry.getBilllog();

                    billLogIdSet.add(billlogid);
                }

                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));

                //数据id与数据包映射
                Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(row -> row.getLong("id"), row -> row));

                //父票据id与日志映射
                Map<Long,DynamicObject> supperIdAndLogIdMap = new HashMap<>(8);

                // Sorts each entry that has a log into one of two groups. An entry whose log is
                // PROCESS (or any entry under isRejectRefundGen) goes to the FINISH lock and later
                // to split. Otherwise, if its log has issplit set, the entry's earlier sub bill is
                // fetched.
                for (DraftOperateSubInfo entry : entrys) {

                    long billlogid = entry.getBilllog();

                    long draftbillId = entry.getDraftbillId();

                    // Entries without a log id are skipped here, but they still get plain results
                    // in the result-building steps further down.
                    if (EmptyUtil.isNoEmpty(billlogid)){

                        DynamicObject draftBillLog = logIdAndDyMap.get(billlogid);

                        String bizstatus = draftBillLog.getString("bizstatus");

                        boolean issplit = draftBillLog.getBoolean("issplit");

                        //拆分子票据ID
                        long splitedsubbillid = draftBillLog.getLong("splitedsubbillid");

                        //驳回补生成时不判断bizstatus
                        if (LogBizStatusEnum.PROCESS.getValue().equals(bizstatus) || isRejectRefundGen){

                            // The entry's parent draft id. It is compared with the
                            // electronic-draft id so that a call for one electronic draft leaves
                            // the other entries untouched.
                            long draftBillid = entry.getDraftbillId();

                            //来自电票时只处理对应的那张票据
                            if (isFromEle && draftBillid != draftBillId){

                                LOGGER.info("DraftOperateService will continue isFromEle:" + isFromEle);

                                continue;
                            }

                            // Lock line carrying the entry's parent draft, its amount and its log
                            // id, with operate type FINISH.
                            DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();

                            draftAmountLockInfo.setBillId(draftBillid);

                            draftAmountLockInfo.setDealAmount(entry.getBillamt());

                            draftAmountLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());

                            draftAmountLockInfo.setBillLogId(billlogid);

                            draftAmountLockInfo.setBillTrade(info.getTradetype());

                            String draftStatus = entry.getDraftbilltranstatus();

                            // Regenerate is flagged only when both conditions hold: the call comes
                            // from the electronic draft, and the entry's draft transaction status
                            // is FAILING.
                            boolean isFailed = DraftTranStatusEnum.FAILING.getValue().equals(draftStatus);

                            //如果是电票创建过来的，且状态是失败中
                            if (isFromEle && isFailed)
                                draftAmountLockInfo.setReGenerate(true);

                            draftAmountLockInfos.add(draftAmountLockInfo);

                            // These ids become needDealDraftIdSet, which split uses to choose the
                            // entries to cut.
                            needCallBillIdSet.add(draftBillid);
                        }else {

                            LOGGER.info("DraftOperateService will continue:" + bizstatus + ",isRejectRefundGen:" + isRejectRefundGen);

                            // A non-PROCESS log with issplit set points at the sub bill made
                            // earlier. The parent draft id is mapped to that log so the log's deal
                            // amount and id can be attached to the result; a later entry for the
                            // same draft replaces an earlier one.
                            if (issplit) {
                                draftIdSplitedSet.add(splitedsubbillid);
                                supperIdAndLogIdMap.put(draftbillId, draftBillLog);
                            }
                        }
                    }
                }

                // If no entry qualified, no lock update and no split happen. Only earlier sub
                // bills and plain entry results are returned.
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos)) {

                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);

                    List<DraftLockInfo> draftLockInfoList = new ArrayList<>();

                    draftLockInfoList.add(draftLockInfo);

                    //先统一做父票据的锁定金额的处理，再判断是否需要拆分
                    LockDraftHelper.updateBills(draftLockInfoList, true);

                    boolean isequalsplit = info.getIsequalsplit();

                    boolean isSplitType = tradeType.equalsIgnoreCase(DraftTradeTypeEnum.BILLSPLIT.getValue());

                    //等额拆分或允许拆分的业务类型时进行拆分
                    if ((isSplitType && isequalsplit)
                            || ALLOWSPLITTYPES.contains(tradeType)) {

                        // split skips every entry whose parent draft is not in this set, so only
                        // the entries just finished are cut.
                        info.setNeedDealDraftIdSet(needCallBillIdSet);

                        LOGGER.info("DraftOperateService will split");

                        // Split results, one per new sub bill, go into the list first. They
                        // therefore win the later de-duplication by draft id.
                        List<DraftOperateResultInfo> billLogIdAndSubBillMap = split(info);

                        draftOperateResultInfoList.addAll(billLogIdAndSubBillMap);
                    }
                }


                // Handles entries that were already split in an earlier run: their sub bills are
                // reloaded rather than created again.
                if (EmptyUtil.isNoEmpty(draftIdSplitedSet)){

                    LOGGER.info("draftIdSplitedSet is：" + SerializationUtils.toJsonString(draftIdSplitedSet));

                    // The equaltradebillid filter keeps only sub bills created by this trade. A
                    // sub bill split off by another trade is ignored even if a log points at it.
                    DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                            "id",new QFilter[]{new QFilter("id","in",draftIdSplitedSet),
                        new QFilter("equaltradebillid","=",tradeBillId)});

                    if (EmptyUtil.isNoEmpty(subBills)){

                        Set<Long> draftBillIdSet = Arrays.stream(subBills)
                                .map(row -> row.getLong("id")).collect(Collectors.toSet());

                        // The first query returns ids only. This second load fetches the full
                        // objects by those ids so each result carries a complete sub bill.
                        DynamicObject[] subBillArr = BusinessDataServiceHelper.load(draftBillIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));

                        for (DynamicObject subBill : subBillArr) {

                            // The result is keyed by the parent draft. The parent's split log,
                            // when found, supplies the deal amount and log id.
                            long supperBillId = subBill.getLong("supperbillid");

                            DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();

                            draftOperateResultInfo.setDraftId(supperBillId);

                            draftOperateResultInfo.setSubBillDy(subBill);

                            DynamicObject billLogDy = supperIdAndLogIdMap.get(supperBillId);

                            // Without a matching log the result has no log id. The filter below
                            // then does not count this draft as handled and appends a plain result
                            // for it; de-duplication keeps this earlier result.
                            if (EmptyUtil.isNoEmpty(billLogDy)) {

                                draftOperateResultInfo.setDealAmount(billLogDy.getBigDecimal("dealamount"));

                                draftOperateResultInfo.setLogid(billLogDy.getLong("id"));
                            }

                            draftOperateResultInfoList.add(draftOperateResultInfo);
                        }
                    }
                }

                //用f7的票据信息替换子票据数据包
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {

                    //如果包含子票据，再修改子票据信息
                    Set<Long> suBillIdSet = draftOperateResultInfoList.stream().map(row -> row.getSubBillDy().getLong("id")).collect(Collectors.toSet());

                    // At this point every result holds a sub bill. The F7 rows are loaded by sub
                    // bill id but keyed by their supperbillid, so a lookup by the result's parent
                    // draft id finds its sub bill's F7 row. toMap throws if two loaded sub bills
                    // share a parent.
                    DynamicObject[] subBillF7DyArr = TmcDataServiceHelper.load(suBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));

                    Map<Long, DynamicObject> idAndDyMap = Arrays.stream(subBillF7DyArr).collect(Collectors.toMap(row -> row.getLong("supperbillid"), row -> row));

                    for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {

                        long draftId = draftOperateResultInfo.getDraftId();

                        DynamicObject recbillDy = idAndDyMap.get(draftId);

                        // When no F7 row matches, the full receivable-bill object stays as the sub
                        // bill.
                        if (EmptyUtil.isNoEmpty(recbillDy)) {

                            draftOperateResultInfo.setSubBillDy(recbillDy);
                        }
                    }
                }

                // The same entry list as entrys. It is used to add results for entries that
                // produced no sub bill.
                List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();

                // Entries whose draft already has a result with both a log id and a draft id are
                // left out. The rest are appended with draft id and log id only. Example: entries
                // for drafts 11 and 12, where only 11 got a sub bill, add a plain result for 12.
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)){

                    LOGGER.info("draftOperateResultInfoList is not null");

                    //只取logid和票据id都非空的数据
                    Set<Long> hasBillLogIdDradtIdSet = draftOperateResultInfoList.stream().filter(row -> EmptyUtil.isNoEmpty(row.getLogid()) && EmptyUtil.isNoEmpty(row.getDraftId()))
                            .map(DraftOperateResultInfo::getDraftId).collect(Collectors.toSet());

                    //过滤出未生成子票据的数据
                    List<DraftOperateSubInfo> onwayData = draftOperateSubInfoList.stream().filter(row -> !hasBillLogIdDradtIdSet.contains(row.getDraftbillId())).collect(Collectors.toList());

                    for (DraftOperateSubInfo draftOperateSubInfo : onwayData) {

                        DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();

                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());

                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());

                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }
                } else {

                    LOGGER.info("draftOperateResultInfoList is null");

                    //遍历流程表体，如果子票据不存在，则只需获取流程表体中父票据信息即可
                    for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {

                        DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();

                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());

                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());

                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }
                }

                //按父票据id去重
                Set<Long> draftIdSet = new HashSet<>(8);

                // Keeps the first result per draft id. Results were added as split results, then
                // earlier sub bills, then plain entries, so a sub-bill result always beats a plain
                // one for the same draft, and repeated entries for one draft give one result.
                for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {

                    long draftId = draftOperateResultInfo.getDraftId();

                    if (!draftIdSet.contains(draftId)) {

                        draftIdSet.add(draftId);

                        draftOperateSubInfoListDealRepeat.add(draftOperateResultInfo);
                    }
                }

            }catch (Exception ex){

                // The log keeps the stack trace. markRollback makes the enclosing transaction
                // discard the lock update and split writes, and the original exception reaches the
                // caller.
                LOGGER.error("DraftOperateService has error:", ex);
                tx.markRollback();
                throw ex;
            }
        }

        // Returned only after the transaction block has closed.
        return draftOperateSubInfoListDealRepeat;
    }

    /**
     * Reverses a trade. Every entry's lock goes to LockDraftHelper as CANCEL, and every entry gets
     * a result. Any sub bill this trade split off an entry's draft is deleted with its electronic
     * record, and the parent electronic record gets that range and amount back. Unlike confirm,
     * this method opens no transaction of its own.
     */
    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {

        LOGGER.info("DraftOperateService cancel is start" + SerializationUtils.toJsonString(info));

        List<DraftOperateResultInfo> draftOperateResultInfoList = new ArrayList<>(8);

        //取消时删除本业务拆分出的子票据及其电票，并恢复原电票的区间和金额
        long tradeBillId = info.getTradeBillId();

        // Holds only the one trade id, added once per entry. It exists because
        // getTradeBillIdAndSubBillMap takes a set.
        Set<Long> tradeBillIdSet = new HashSet<>(8);

        Set<Long> draftBillIdSet = new HashSet<>(8);

        Set<Long> eleBillIdSet = new HashSet<>(8);

        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();

        for (DraftOperateSubInfo entry : entrys) {

            long draftBillId = entry.getDraftbillId();

            long sourcebillid = entry.getSourcebillid();

            draftBillIdSet.add(draftBillId);

            // The entry's sourcebillid is treated as the parent draft's electronic record id,
            // which is loaded below.
            eleBillIdSet.add(sourcebillid);

            tradeBillIdSet.add(tradeBillId);
        }

        // Keys have the form tradeBillId + "_" + draftBillId, matching the key built in the delete
        // loop. The map stays empty when nothing is loaded.
        Map<String, DynamicObject> splittradebillidMap = new HashMap<>();

        Map<Long, DynamicObject> sourcebillIdAndEleMap = new HashMap<>();

        DynamicObject[] eleBillArr = null;

        // Any entry makes this set non-empty, because even a zero source id is added.
        if (eleBillIdSet.size() > 0) {

            //需要父票据id和该业务的id两个条件
            splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);

            // The records are keyed next by sourceid, the receivable bill each belongs to, so the
            // parent draft id finds its record. toMap throws if two loaded records share a
            // sourceid.
            eleBillArr = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid,amount,subrange,startno",
                    new QFilter[]{new QFilter("id", "in", eleBillIdSet)});

            sourcebillIdAndEleMap = Arrays.stream(eleBillArr).collect(Collectors.toMap(x -> x.getLong("sourceid"), x -> x));
        }

        String dyType = info.getDyTypename();

        // A set, so a parent record changed by several entries is saved once, with all of their
        // amounts added.
        Set<DynamicObject> saveEleBillIdSet = new HashSet<>();

        DraftLockInfo draftLockInfo = new DraftLockInfo();

        draftLockInfo.setSourceBillId(tradeBillId);

        draftLockInfo.setSourceBillType(dyType);

        draftLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());

        draftLockInfo.setBizBillNo(info.getNumber());

        draftLockInfo.setBillTrade(info.getTradetype());

        List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);

        // One CANCEL line per entry whatever its log status, unlike confirm, which takes only
        // PROCESS logs.
        for (DraftOperateSubInfo entry : entrys) {

            long billlogid = entry.getBilllog();

            DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();

            draftAmountLockInfo.setBillTrade(info.getTradetype());

            draftAmountLockInfo.setBillId(entry.getDraftbillId());

            draftAmountLockInfo.setDealAmount(entry.getBillamt());

            draftAmountLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());

            draftAmountLockInfo.setBillLogId(billlogid);

            draftAmountLockInfos.add(draftAmountLockInfo);
        }

        draftLockInfo.setLockSubInfoList(draftAmountLockInfos);

        List<DraftLockInfo> draftLockInfoList = new ArrayList<>();

        draftLockInfoList.add(draftLockInfo);

        LockDraftHelper.updateBills(draftLockInfoList,false);

        List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();

        // One result per entry, duplicates included. There is no de-duplication here, unlike in
        // confirm.
        for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {

            DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();

            long draftbillId = draftOperateSubInfo.getDraftbillId();

            long billlog = draftOperateSubInfo.getBilllog();

            draftOperateResultInfo.setDraftId(draftbillId);

            draftOperateResultInfo.setLogid(billlog);

            draftOperateResultInfoList.add(draftOperateResultInfo);
        }

        //删除子票据和子电票，更新原电票的子票据区间和票据金额
        for (DraftOperateSubInfo entry : entrys) {

            BigDecimal dealTradeAmount = entry.getBillamt();

            long draftBillId = entry.getDraftbillId();

            // Uses the same key format as the TradeBillHelper map. Only a sub bill split off this
            // draft by this trade is found.
            String keyStr = tradeBillId + "_" + draftBillId;

            DynamicObject subRec = splittradebillidMap.get(keyStr);

            if (EmptyUtil.isNoEmpty(subRec)) {

                // The sub bill's sourcebillid is its own electronic record, which is deleted right
                // after the sub bill.
                long sourceid = subRec.getLong("sourcebillid");
                //删除子票据及其电票
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_receivablebill")
                , new Object[]{subRec.getLong("id")});

                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal")
                        , new Object[]{sourceid});

                //更新电票区间
                DynamicObject eleBill = sourcebillIdAndEleMap.get(draftBillId);

                // When the parent has no loaded electronic record, the sub bill and its record are
                // still deleted; only the range and amount restore is skipped.
                if (null == eleBill) {
                    continue;
                }

                String subBillRange = eleBill.getString("subrange");

                long subbillEndflag = entry.getSubbillendflag();

                // Amount times 100 gives range units, for example 10.00 becomes 1000. longValue
                // drops any digits past two decimals.
                long changeNum = dealTradeAmount.multiply(new BigDecimal("100")).longValue();

                //修改原电票区间和金额
                String[] splitArr = subBillRange.split("-", -1);

                // The start moves back by changeNum and the end comes from the entry's
                // subbillendflag. Example: "3001-10000" with 20.00 returned starts at 1001, and an
                // amount of 70.00 becomes 90.00. Only the text before the first "-" is parsed.
                String newEleSubRange = (Long.parseLong(splitArr[0]) - changeNum) + "-" + subbillEndflag;

                BigDecimal newEleAmount = eleBill.getBigDecimal("amount").add(dealTradeAmount);

                eleBill.set("subrange", newEleSubRange);

                eleBill.set("amount", newEleAmount);

                saveEleBillIdSet.add(eleBill);
            }
        }

        // All touched parent records are saved in one call after the loop. With no sub bills
        // found, an empty array is passed.
        TmcDataServiceHelper.save(saveEleBillIdSet.toArray(new DynamicObject[0]));

        return draftOperateResultInfoList;
    }

    /**
     * Creates one sub receivable bill per qualifying entry, cut from the parent's range by the
     * log's deal amount, plus a cloned electronic record when the parent has one. It then marks
     * the log split. needDealDraftIdSet must be set, as confirm does. Writes happen after the loop
     * in this order: logs, changed parents, parent records, new sub bills, new records.
     */
    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo info) {

        LOGGER.info("dealSplitTrade is start");

        List<DraftOperateResultInfo> draftOperateResultInfos = new ArrayList<>(8);

        long draftId = info.getDraftBillIdFromEle();

        //业务id
        long tradeBillId = info.getTradeBillId();

        boolean isFromEle = info.isFormEleUpdate();

        //需要处理的票据id
        Set<Long> needCallBillIdSet = info.getNeedDealDraftIdSet();

        // Any nonzero electronic draft id limits the work to that one parent draft, even without
        // formEleUpdate. Together with isFromEle it also enables the change-bill choice.
        boolean isCallByEleByOneBill = draftId != 0L;

        //log和票据id的映射关系
        Map<Long, Long> billLogIdAndBillIdMap = new HashMap<>(8);

        String tradeBillno = info.getNumber();

        LOGGER.info("dealSplitTrade tradeBillno is start:" + tradeBillno);

        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();

        if (EmptyUtil.isEmpty(entrys)) {

            LOGGER.info("entrys is null");

            return draftOperateResultInfos;
        }

        // Builds a map from log id to parent draft id for entries in the set. A later entry with
        // the same log id replaces an earlier one.
        for (DraftOperateSubInfo entry : entrys) {

            Long billlogid = entry.getBilllog();

            long draftBillId = entry.getDraftbillId();

            if (!needCallBillIdSet.contains(draftBillId)){

                LOGGER.info("needCallBillIdSet contains not  draftBillId:" + draftBillId);

                continue;
            }

            billLogIdAndBillIdMap.put(billlogid, draftBillId);
        }

        Set<Long> billLogIdSet = billLogIdAndBillIdMap.keySet();

        // Logs of the filtered entries. If none load, nothing is split and an empty list is
        // returned.
        DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));

        //没有查询到日志，则不做拆分
        Map<Long, DynamicObject> supperLogIdAndDyMap = new HashMap<>(8);

        // getSubLogIdData maps each original log id to its child log, only for logs whose
        // newchildlogid is set.
        if (EmptyUtil.isNoEmpty(draftbillLogs)) {

            //取子日志，按原日志id映射
            supperLogIdAndDyMap = getSubLogIdData(draftbillLogs);

            // Parent draft ids of the filtered entries, loaded as full receivable bills.
            Object[] objects = billLogIdAndBillIdMap.values().toArray();

            Map<Long, DynamicObject> billLogIdAndLogDyMap = Arrays.stream(draftbillLogs)
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            DynamicObject[] recBills = BusinessDataServiceHelper.load(objects,
                    EntityMetadataCache.getDataEntityType("cdm_receivablebill"));

            if (EmptyUtil.isNoEmpty(recBills)) {
                // Two views of the same parents: bill id to electronic record id (sourcebillid),
                // and bill id to bill object.
                Map<Long, Long> recBillIdAndEleIdMap = Arrays.stream(recBills)
                        .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));

                Map<Long, DynamicObject> recBillIdMap = Arrays.stream(recBills)
                        .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

                Set<Long> sourceIdSet = new HashSet<>(recBillIdAndEleIdMap.values());

                // The parents' electronic records, keyed by sourceid back to the parent bill id. A
                // parent without a record gets a sub bill but no sub record.
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));

                Map<Long, DynamicObject> recbillIdAndEleMap = Arrays.stream(eleRecDeals)
                        .collect(Collectors.toMap(e -> e.getLong("sourceid"), e -> e));

                // These lists are filled in the loop and written only after it, so an exception in
                // a later entry leaves nothing saved by this method.
                List<DynamicObject> newSubRecBills = new ArrayList<>();

                List<DynamicObject> newRecBills = new ArrayList<>();

                List<DynamicObject> newSubEleBills = new ArrayList<>();

                List<DynamicObject> supperEleBills = new ArrayList<>();

                List<DynamicObject> billLogSets = new ArrayList<>();

                for (DraftOperateSubInfo entry : entrys) {

                    DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();

                    long billLogId = entry.getBilllog();

                    long supperRecBillId = entry.getDraftbillId();

                    if (!needCallBillIdSet.contains(supperRecBillId)){

                        continue;
                    }

                    LOGGER.info("billLogId:" + billLogId + ",supperRecBillId is:" + supperRecBillId  + ",draftId is:" + draftId + ",isCallByEleByOneBill:" + isCallByEleByOneBill);

                    // In single-draft mode only the entry for draftId continues.
                    if (isCallByEleByOneBill && draftId != supperRecBillId) {
                        continue;
                    }


                    String transtatus = entry.getTranstatus();

                    // Starts true, so a call not from the electronic side with an empty transtatus
                    // counts as success. Otherwise success requires transtatus to equal the
                    // SUCCESS value.
                    boolean isSuccessStatus = true;

                    if (isFromEle || EmptyUtil.isNoEmpty(transtatus))
                        isSuccessStatus = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);

                    // Normally the entry's own log. It is replaced by the child log in the case
                    // below.
                    DynamicObject draftbillLog = billLogIdAndLogDyMap.get(billLogId);

                    //如果原日志之前被成功拆分过，那么本次待处理的数据为子日志数据
                    DynamicObject subLogDy = supperLogIdAndDyMap.get(billLogId);

                    //存在子日志且非成功时，以子日志为基础数据，并将原日志改回处理中
                    if (EmptyUtil.isNoEmpty(subLogDy) && !isSuccessStatus){

                        // A failed retry of a draft split before works on the child log. Both logs
                        // lose issplit so the split runs again from the child, and the parent log
                        // goes back to PROCESS and is saved.
                        LOGGER.info("billLogId has sub logId:" + billLogId);

                        draftbillLog = subLogDy;

                        DynamicObject supperBillLog = billLogIdAndLogDyMap.get(billLogId);

                        supperBillLog.set("issplit",false);

                        draftbillLog.set("issplit",false);

                        supperBillLog.set("bizstatus",LogBizStatusEnum.PROCESS.getValue());

                        billLogSets.add(supperBillLog);
                    }


                    // On the path above issplit was just cleared, so that entry is split again.
                    // Otherwise a log that is already split is never split twice.
                    boolean issplit = draftbillLog.getBoolean("issplit");

                    boolean isneedsplit = entry.isIsneedsplit();

                    // The parent is looked up by the entry's draft id among the loaded receivable
                    // bills.
                    DynamicObject supperRecBill = recBillIdMap.get(supperRecBillId);

                    String draftbillTranstatus = supperRecBill.getString("draftbilltranstatus");

                    LOGGER.info("issplit is:" + issplit + ",isneedsplit is :" + isneedsplit + ",isSuccessStatus is:"
                    + isSuccessStatus + ",supperRecStatus:" + draftbillTranstatus);


                    //已拆分的，不再重复拆分
                    if (!issplit && isneedsplit) {

                        // fillSubBillInfo clones the parent and sizes the sub bill from the
                        // working log's dealamount.
                        DynamicObject subRecBill = fillSubBillInfo(info, isSuccessStatus, draftbillLog, supperRecBill);

                        LOGGER.info("subRecBill is:" + subRecBill.getLong("id"));

                        DynamicObject eleRecDeal = recbillIdAndEleMap.get(supperRecBillId);

                        if (EmptyUtil.isNoEmpty(eleRecDeal)) {

                            // The clone takes the sub bill's range and amount, and writes its own
                            // new id into subRecBill's sourcebillid. It must therefore run before
                            // the sub bill is saved.
                            DynamicObject newEleBill = fillSubEleBillInfo(isSuccessStatus, subRecBill, eleRecDeal);

                            //非电票来源时更新父电票区间和金额；电票来源时按是否更换电票处理
                            if (!isFromEle) {

                                // The parent record keeps the range from just after the sub bill's
                                // end up to the parent's end flag. Example: sub end 3000 and
                                // parent end 10000 give "3001-10000", which is 7000 units.
                                long eleBillNewStartFlag = subRecBill.getLong("subbillendflag") + 1;

                                long enFlag = supperRecBill.getLong("subbillendflag");

                                String eleBillNewRange = eleBillNewStartFlag + "-" + enFlag;

                                long quanlity = enFlag - eleBillNewStartFlag + 1;

                                // Each range unit is 0.01, the inverse of the ×100 used to size
                                // the sub bill, so 7000 units become 70.00.
                                BigDecimal eleRecDealAmount = new BigDecimal(quanlity).multiply(new BigDecimal("0.01"));

                                //更新父票据电票信息,修改电票区间和对应的金额
                                eleRecDeal.set("subrange", eleBillNewRange);
                                eleRecDeal.set("amount", eleRecDealAmount);
                            } else {

                                // On the electronic side the parent record's range and amount stay
                                // unchanged here. Only single-draft calls go on to the change-bill
                                // choice.
                                if (isCallByEleByOneBill) {

                                    boolean splitChangeBillNew = info.isIsneedchangebill();

                                    String ebStatusStr = info.getEbStatusStr();

                                    LOGGER.info("orgId splitChangeBill that" + splitChangeBillNew + ",draftId:" + draftId + ",ebStatusStr :" + ebStatusStr);

                                    //拆分票据时选择更换电票
                                    if (splitChangeBillNew) {
                                        //处理流水号、电票余额、票据id、票据金额
                                        fillInfoWhenChangeBill(eleRecDeal, newEleBill, subRecBill, supperRecBill, isSuccessStatus, ebStatusStr);

                                        // The parent bill is saved because the swap changed its
                                        // sourcebillid and cleared its electronic fields.
                                        newRecBills.add(supperRecBill);
                                    } else {

                                        //如果是票据拆分，不选择更换电票，则将子票据的电票流水置空
                                        newEleBill.set("batchseqid", null);
                                        newEleBill.set("prebatchseqid", null);
                                        newEleBill.set("tradetype", null);
                                        newEleBill.set("opstatus", null);
                                        newEleBill.set("ebstatus", null);
                                        newEleBill.set("bankmsg", null);
                                    }
                                }
                            }

                            // The parent record is queued for update in every branch, including
                            // when it was left unchanged.
                            newSubEleBills.add(newEleBill);

                            supperEleBills.add(eleRecDeal);
                        }

                        // These three amounts are read only for the log line below.
                        BigDecimal supperRecAvaiAmount = supperRecBill.getBigDecimal("availableamount");

                        BigDecimal supperRecLockAmount = supperRecBill.getBigDecimal("lockedamount");

                        BigDecimal supperRecUsedAmount = supperRecBill.getBigDecimal("usedamount");

                        LOGGER.info("supperRecBill is:" + supperRecBill.getLong("id")
                                + ",supperRecAvaiAmount is:" + supperRecAvaiAmount + ",supperRecLockAmount :" + supperRecLockAmount
                                + ",supperRecUsedAmount:" + supperRecUsedAmount);

                        newSubRecBills.add(subRecBill);

                        // Both this bizstatus and the one set after the else block are written.
                        // The later assignment, based only on isSuccessStatus, is the value that
                        // gets saved.
                        if (!isSuccessStatus && isFromEle) {
                            draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                        } else {
                            draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                        }

                        draftbillLog.set("issplit", true);

                        // splitedsubbillid lets a later confirm reload this sub bill instead of
                        // splitting again.
                        draftbillLog.set("splitedsubbillid", subRecBill.getLong("id"));

                        //绑定返回的数据包
                        draftOperateResultInfo.setSubBillDy(subRecBill);

                        draftOperateResultInfo.setDraftId(supperRecBill.getLong("id"));

                        draftOperateResultInfo.setLogid(draftbillLog.getLong("id"));

                        draftOperateResultInfo.setDealAmount(draftbillLog.getBigDecimal("dealamount"));

                        draftOperateResultInfos.add(draftOperateResultInfo);

                    } else {
                        LOGGER.info("will not gen sub bill");
                    }
                    // Runs for every processed entry, split or not. It stamps this trade on the
                    // log and sets its status from isSuccessStatus alone.
                    draftbillLog.set("updatebizbillid", tradeBillId);

                    if (isSuccessStatus) {

                        draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    } else {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                    }
                    billLogSets.add(draftbillLog);
                }

                // Logs, existing parents and parent records go through update. The new sub bills
                // and records, with freshly generated ids, go through save.
                if (EmptyUtil.isNoEmpty(billLogSets)) {
                    SaveServiceHelper.update(billLogSets.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("billLogSets is null");
                }

                if (EmptyUtil.isNoEmpty(newRecBills)) {
                    SaveServiceHelper.update(newRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newRecBills is null");
                }

                if (EmptyUtil.isNoEmpty(supperEleBills)) {
                    SaveServiceHelper.update(supperEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("supperEleBills is null");
                }

                if (EmptyUtil.isNoEmpty(newSubRecBills)) {
                    // Each sub bill carries the sourcebillid set by fillSubEleBillInfo when a
                    // record was cloned, and 0 otherwise.
                    SaveServiceHelper.save(newSubRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubRecBills is null");
                }

                if (EmptyUtil.isNoEmpty(newSubEleBills)) {

                    SaveServiceHelper.save(newSubEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubEleBills is null");
                }
            }
        }

        LOGGER.info("dealSplitTrade is end");

        // Contains only sub bills created in this call. Skipped or already-split entries add
        // nothing.
        return draftOperateResultInfos;
    }


    /**
     * Swaps identity between the parent's electronic record and the new clone. Afterwards the
     * clone's id serves the parent and the old record id holds the sub bill's range and amount.
     * Each receivable bill's sourcebillid and its record's sourceid then point at each other, and
     * the sub bill's transaction status follows ebStatusStr.
     */
    private void fillInfoWhenChangeBill(DynamicObject eleRecDeal, DynamicObject subEleRecDeal, DynamicObject subRecDeal, DynamicObject supperRecDeal, boolean isSuccessStatus,String ebStatusStr) {

        // All eight values of both records are read before any write, because each record is
        // overwritten with the other's values below.
        String supperEleSubRange = eleRecDeal.getString("subrange");

        BigDecimal supperEleAmount = eleRecDeal.getBigDecimal("amount");

        BigDecimal supperEleInitamount = eleRecDeal.getBigDecimal("initamount");

        BigDecimal supperEleLocalAmount = eleRecDeal.getBigDecimal("locamt");

        Long supperEleSourceId = eleRecDeal.getLong("sourceid");

        String supperEleSourcenumber = eleRecDeal.getString("sourcenumber");

        String supperEleUniquecode = eleRecDeal.getString("uniquecode");

        String supperEleInitsubrange = eleRecDeal.getString("initsubrange");

        String subEleSubRange = subEleRecDeal.getString("subrange");

        BigDecimal subEleAmount = subEleRecDeal.getBigDecimal("amount");

        BigDecimal subEleInitamount = subEleRecDeal.getBigDecimal("initamount");

        BigDecimal subEleLocalAmount = subEleRecDeal.getBigDecimal("locamt");

        Long subEleSourceId = subEleRecDeal.getLong("sourceid");

        String subEleSourcenumber = subEleRecDeal.getString("sourcenumber");

        String subEleUniquecode = subEleRecDeal.getString("uniquecode");

        String subEleInitsubrange = subEleRecDeal.getString("initsubrange");

        //子电票与父电票信息互换
        subEleRecDeal.set("subrange", supperEleSubRange);
        subEleRecDeal.set("amount", supperEleAmount);
        subEleRecDeal.set("initamount", supperEleInitamount);
        subEleRecDeal.set("locamt", supperEleLocalAmount);
        subEleRecDeal.set("sourceid", supperEleSourceId);
        subEleRecDeal.set("sourcenumber", supperEleSourcenumber);
        subEleRecDeal.set("uniquecode", supperEleUniquecode);
        subEleRecDeal.set("initsubrange", supperEleInitsubrange);
        // The record now holding the parent's original values gets BANK_SUCCESS, cleared trade and
        // batch fields, and HISTORYHOLD. The old record, now the sub's, gets HOLD.
        subEleRecDeal.set("ebstatus", "BANK_SUCCESS");
        subEleRecDeal.set("tradetype", null);
        subEleRecDeal.set("pretradetype", null);
        subEleRecDeal.set("prebatchseqid", null);
        subEleRecDeal.set("batchseqid", null);
        subEleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());


        eleRecDeal.set("subrange", subEleSubRange);
        eleRecDeal.set("amount", subEleAmount);
        eleRecDeal.set("initamount", subEleInitamount);
        eleRecDeal.set("locamt", subEleLocalAmount);
        eleRecDeal.set("sourceid", subEleSourceId);
        eleRecDeal.set("sourcenumber", subEleSourcenumber);
        eleRecDeal.set("uniquecode", subEleUniquecode);
        eleRecDeal.set("initsubrange", subEleInitsubrange);
        eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());

        //子票据和父票据信息修改
        subRecDeal.set("sourcebillid", eleRecDeal.getLong("id"));

        // Bank processing or "BANK_UNKNOWN" gives the sub bill "handleing". Any other value, null
        // included, gives "success". This replaces the status set in fillSubBillInfo.
        boolean isProcessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebStatusStr)
                || "BANK_UNKNOWN".equals(ebStatusStr);

        //银行处理中或未知时交易状态为处理中，否则为成功
        if (isProcessSplit){

            subRecDeal.set("draftbilltranstatus", "handleing");
        }else {
            subRecDeal.set("draftbilltranstatus", "success");
        }

        // The parent now points at the clone's id, which holds the parent's original values after
        // the swap.
        supperRecDeal.set("sourcebillid", subEleRecDeal.getLong("id"));

        //流通状态置为TF0301
        subEleRecDeal.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
        // The sub record gets the enum value while the parent bill gets the plain string "TF0301".
        supperRecDeal.set("elccirculatestatus", "TF0301");


        //清除父票据的电票标识、交易类型和银行状态
        supperRecDeal.set("electag", "0");
        supperRecDeal.set("tradetype", null);
        supperRecDeal.set("ebstatus", null);

        LOGGER.info("fillInfoWhenChangeBill that eleRecDeal id" + eleRecDeal.getLong("id")
         + ",supperEleSourceId:" + supperEleSourceId +  "subEleRecDeal：" + subEleRecDeal.getLong("id")
        + ",subEleSourceId is:" + subEleSourceId);
    }

    /**
     * Builds an unsaved sub bill from a clone of the parent, with a new id, a code-rule number and
     * the log's dealamount. Its range ends just before the parent's start flag. Example: parent
     * start 3001 and dealamount 20.00 give 2000 units, range "1001-3000" and identity code
     * draftbillno + "-1001-3000". Locked and used amounts are zero, and available equals the deal
     * amount.
     */
    public DynamicObject fillSubBillInfo(DraftOperateInfo tradebill, boolean isSuccessStatus, DynamicObject draftbillLog,
                                   DynamicObject supperRecBill) {

        DynamicObject subRecBill = (DynamicObject) OrmUtils.clone(supperRecBill,
                supperRecBill.getDataEntityType(), true, true);

        //获取单据编号
        String generateNumber = CodeRuleHelper.generateNumber("cdm_receivablebill", subRecBill, null, null);

        subRecBill.set("billno", generateNumber);

        // A new global id makes the clone a separate record rather than a copy of the parent row.
        // The number above was generated while the clone still held the parent's values.
        long subBillId = DB.genGlobalLongId();

        subRecBill.set("id", subBillId);

        long tadeBillId = tradebill.getTradeBillId();

        String dataTypeName = tradebill.getDyTypename();

        String tradeTypeStr = tradebill.getTradetype();

        BigDecimal dealAmount = draftbillLog.getBigDecimal("dealamount");

        // Multiplying by 100 converts the amount to range units. longValue drops digits beyond two
        // decimals.
        long quanlity = dealAmount.multiply(new BigDecimal("100")).longValue();

        subRecBill.set("amount", dealAmount);

        subRecBill.set("subbillquantity", quanlity);

        subRecBill.set("isequalbill", true);

        subRecBill.set("originalsubbillamount", dealAmount);

        //子票据区间取父票据起始值之前的部分
        long endFlag = supperRecBill.getLong("subbillstartflag");

        // The sub range ends one below the parent's start and spans quanlity units back from it.
        long subEndFlag = endFlag - 1L;

        long subRecBillStartFlag = endFlag - quanlity;

        subRecBill.set("subbillstartflag", subRecBillStartFlag);

        subRecBill.set("subbillendflag", subEndFlag);

        String subBillRange = subRecBillStartFlag + "-" + subEndFlag;

        subRecBill.set("originalsubbillrang", subBillRange);

        subRecBill.set("subbillrange", subBillRange);

        subRecBill.set("supperbillid", supperRecBill.getLong("id"));

        subRecBill.set("equaltradebillid", tadeBillId);

        subRecBill.set("equaltradebilltype", dataTypeName);

        String draftBillno = supperRecBill.getString("draftbillno");

        String billidentitycode = draftBillno + "-" + subBillRange;

        subRecBill.set("billidentitycode", billidentitycode);

        // Stays zero until fillSubEleBillInfo links a cloned electronic record.
        subRecBill.set("sourcebillid", 0L);

        subRecBill.set("source", "cdm");

        subRecBill.set("isfromequalspilt", true);

        // Replaces the document type name set above, so the trade type is the value kept.
        subRecBill.set("equaltradebilltype", tradeTypeStr);

        subRecBill.set("createtime", new Date());

        // On failure the clone keeps the parent's draftbillstatus.
        if (isSuccessStatus) {
            String billDealStatus = DraftHelper.tradeTypeStatus(tradeTypeStr);

            subRecBill.set("draftbillstatus", billDealStatus);
        }

        // In the change-bill case fillInfoWhenChangeBill overwrites this status.
        subRecBill.set("draftbilltranstatus", "success");

        subRecBill.set("lockedamount",BigDecimal.ZERO);

        subRecBill.set("usedamount",BigDecimal.ZERO);

        subRecBill.set("availableamount",dealAmount);

        return subRecBill;
    }

    /**
     * Clones the parent's electronic record for a sub bill and links the two both ways: the
     * record's sourceid is the sub bill id, and the sub bill's sourcebillid becomes the new record
     * id. Amount, local amount and initial amount all take the sub bill's amount, and subrange and
     * initsubrange take its range.
     */
    public DynamicObject fillSubEleBillInfo(boolean isSuccessStatus, DynamicObject subRecBill, DynamicObject eleRecDeal) {


        DynamicObject newEleBill = (DynamicObject) OrmUtils.clone(eleRecDeal,
                eleRecDeal.getDataEntityType(), true, true);


        String subBillCode = subRecBill.getString("billidentitycode");

        String subRange = subRecBill.getString("subbillrange");

        // The amount is read as a string and written into the amount, local amount and initial
        // amount fields.
        String subAmount = subRecBill.getString("amount");

        long eleBillId = DB.genGlobalLongId();

        newEleBill.set("id", eleBillId);

        newEleBill.set("amount", subAmount);

        newEleBill.set("usedamount",BigDecimal.ZERO);

        newEleBill.set("locamt", subAmount);

        newEleBill.set("sourceid", subRecBill.getLong("id"));

        subRecBill.set("sourcebillid", eleBillId);

        newEleBill.set("sourcenumber", subRecBill.getString("billno"));

        newEleBill.set("subrange", subRange);

        newEleBill.set("uniquecode", subBillCode);

        newEleBill.set("initsubrange", subRange);

        newEleBill.set("initamount", subAmount);

        newEleBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());

        newEleBill.set("createtime", new Date());

        // A successful transaction marks the record HISTORYHOLD; otherwise it is marked HOLD.
        if (isSuccessStatus){

            newEleBill.set("querydrafttype",EleDraftExistCatEnum.HISTORYHOLD.getValue());

        }else {

            newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
        }


        return newEleBill;
    }


    /**
     * Returns a map from original log id to child log for logs whose newchildlogid is set. It
     * loads all children in one query and keys them by their oldlogid. The map is empty when no
     * log has a child. toMap throws if two logs name children with the same oldlogid or if two
     * loaded children share one.
     */
    private Map<Long, DynamicObject> getSubLogIdData(DynamicObject[] draftbillLogs) {

        Map<Long, DynamicObject> supperLogIdAndDyMap = new HashMap<>();

        Map<Long, Long> logIdAndSubLogIdMap = Arrays.stream(draftbillLogs).filter(e -> EmptyUtil.isNoEmpty(e.getLong("newchildlogid")))
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("newchildlogid")));

        if (EmptyUtil.isNoEmpty(logIdAndSubLogIdMap)) {

            Set<Long> subLogIdSet = new HashSet<>(logIdAndSubLogIdMap.values());

            DynamicObject[] subLogs = BusinessDataServiceHelper.load(subLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));

            supperLogIdAndDyMap = Arrays.stream(subLogs).collect(Collectors.toMap(e -> e.getLong("oldlogid"), e -> e));
        }
        return supperLogIdAndDyMap;
    }
}
