/*
 * Creates an electronic receipt record for each bill split off an original by an equal split that
 * has none yet, by cloning the record linked to its parent bill. process filters the incoming
 * bills and locks their ids under one mutex key. It then groups them by parent and maps each
 * parent to its electronic record through the parent's sourcebillid. Finally it clones, adjusts
 * and links the records, saving them before the bills. Lock failures and any exception are
 * collected into one message that is thrown after the locks are released.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电票接单生成差额的承兑汇票时，需要重新生成新的电子票据
 *
 */
public class ReceivableBillGenEleBillsService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceivableBillGenEleBillsService.class);

    @Override
    public List<String> getSelector() {
        // Of these fields, process reads id, billno, amount, subbillrange, supperbillid,
        // sourcebillid, isfromequalspilt, isequalbill and euqaldifferetype, and writes
        // sourcebillid back.
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("draftbilltype");
        selector.add("draftbilltranstatus");
        selector.add("draftbillstatus");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("isfromequalspilt");
        selector.add("isequalbill");
        selector.add("euqaldifferetype");
        selector.add("sourcebillid");
        selector.add("subbillrange");
        selector.add("supperbillid");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("start to deal EleRecDeals");
        // 处理新生成的票据，找到对应的原票据的电子票据，在原票据对应的电子票据的基础上，生成新的电子票据，给新的票据建立新的联系
        List<DynamicObject> willGenEleBIlls = Arrays.stream(dynamicObjects).filter(x -> EmptyUtil.isNoEmpty(x.getLong("supperbillid"))
                && EmptyUtil.isEmpty(x.getLong("sourcebillid"))
                && x.getBoolean("isfromequalspilt")
                && (!x.getBoolean("isequalbill") || (x.getBoolean("isequalbill")) && "pledge".equals(x.getString("euqaldifferetype"))))
                .collect(Collectors.toList());

        // The filter above keeps bills that have a parent id and an empty sourcebillid, come from
        // an equal split, and are either not difference bills or are pledge difference bills.
        // Handled bills get sourcebillid set below, so a rerun filters them out. An empty result
        // returns before any lock is requested.
        if (EmptyUtil.isEmpty(willGenEleBIlls)) {
            logger.info("willGenEleBIlls is empty");
            return;
        }
        //bill id and bill no
        Map<String, String> idAndBillnoMap = willGenEleBIlls.stream().collect(Collectors.toMap(e1 -> e1.getString("id"),
                e1 -> e1.getString("billno")));

        // Lock failures and exception messages are both joined here with semicolons, so one
        // KDBizException can report them after the locks are released.
        StringJoiner errorMsg = new StringJoiner(";");
        // 加锁成功与失败的 id
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // 需要加锁的 id 集合
        List<String> idsList = willGenEleBIlls.stream().map(e1 -> e1.getString("id")).collect(Collectors.toList());
        // 对待处理的票据加锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idsList, "cdm_receivablebill", "equalgenelebills");
        // The lock request happens before try. Only granted ids go into requestIds, and finally
        // releases exactly that list, so ids that failed to lock are not released here.
        try {
            //区分加锁成功与失败的 id
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // 锁定失败的报错
            if (requestFailIds.size() > 0) {
                for (String requestFailId : requestFailIds) {
                    String billno = idAndBillnoMap.get(requestFailId);
                    errorMsg.add(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试。", "ReceivableBillGenEleBillsService_0", "tmc-cdm-business", billno));
                }
            }

            // 加锁成功的，来生成新的差额部分的电子票据
            if (requestIds.size() > 0) {
                // 新增新的电子票据,给新的差额的承兑汇票生成电子票据
                // 按新的票据的父票id分组
                Map<Long, List<DynamicObject>> supperIdAndBillIdMap = willGenEleBIlls
                        .stream()
                        .collect(Collectors.groupingBy(o -> o.getLong("supperbillid")));

                // Parents are loaded for their sourcebillid, which is the id of the parent's
                // electronic record.
                Set<Long> supperIds = supperIdAndBillIdMap.keySet();
                QFilter qFilterId = new QFilter("id", "in", supperIds);
                //supper draft bills
                DynamicObject[] supperRecBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,sourcebillid,amount", new QFilter[]{qFilterId});
                // id map
                Map<Long, Long> supperIdAndEleBillIdMap = Arrays.stream(supperRecBills).
                        collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1.getLong("sourcebillid")));

                // Several parents may point at the same electronic record, so their children are
                // merged under that record's id: the first group's list is stored and later groups
                // are appended to it. Parents with an empty sourcebillid are dropped, and their
                // children get no new record.
                Map<Long, List<DynamicObject>> sourceIdAndBillDyMap = new HashMap<>();

                for (Map.Entry<Long, List<DynamicObject>> entry : supperIdAndBillIdMap.entrySet()) {
                    Long supperId = entry.getKey();
                    List<DynamicObject> bill = entry.getValue();
                    //查询原始票据对应的电子票据
                    Long eleBillId = supperIdAndEleBillIdMap.get(supperId);
                    if (EmptyUtil.isNoEmpty(eleBillId)) {
                        if (sourceIdAndBillDyMap.containsKey(eleBillId)) {
                            sourceIdAndBillDyMap.get(eleBillId).addAll(bill);
                        } else {
                            sourceIdAndBillDyMap.put(eleBillId, bill);
                        }
                    }
                }

                Set<Long> sourceIdSet = sourceIdAndBillDyMap.keySet();
                // Electronic records are loaded by primary key with the cdm_electronic_rec_deal
                // type; if none load, nothing is saved.
                DynamicObjectType eleBillType = EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal");
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(), eleBillType);
                // write new bills
                // update new bills
                if (EmptyUtil.isNoEmpty(eleRecDeals)) {
                    //new elerecdeals
                    Set<DynamicObject> newEleRecDeals = new HashSet<>();
                    // ReceivableBill setSources
                    Set<DynamicObject> recBillSet = new HashSet<>();
                    for (DynamicObject eleRecDeal : eleRecDeals) {
                        //原始原票对应的电子票据区解析
                        long eleRecDealId = eleRecDeal.getLong("id");
                        // 新生成的票据对应的原始原票的所有信息,复制票据，需要保证金额为 0
                        List<DynamicObject> recBills = sourceIdAndBillDyMap.get(eleRecDealId);
                        // 关联到的票据
                        for (DynamicObject recBill : recBills) {
                            // 新生成的票据的id
                            long recBIllId = recBill.getLong("id");
                            // Pledge difference bills are the one case where the new record keeps
                            // a local amount.
                            boolean isPledgeEqualBill = recBill.getBoolean("isequalbill") && "pledge".equals(recBill.getString("euqaldifferetype"));
                            long eleSourceId = eleRecDeal.getLong("sourceid");
                            // When the electronic record already names this child as its source,
                            // the child is skipped and no clone is made.
                            if (recBIllId == eleSourceId) {
                                // 说明执行过了，新的票据已经重新生成了
                                logger.info("ele bill:" + eleRecDealId + "has match this bill:" + recBIllId);
                                continue;
                            }
                            // 复制票据
                            DynamicObject newEleBill = (DynamicObject) OrmUtils.clone(eleRecDeal, eleRecDeal.getDataEntityType(), true, true);
                            //重新赋值id
                            long eleBillId = DB.genGlobalLongId();
                            newEleBill.set("id", eleBillId);
                            // Example: a 300 child of a 1000 parent gives a record with amount 300
                            // and locamt 0, or locamt 300 when it is a pledge difference bill.
                            newEleBill.set("amount", recBill.getBigDecimal("amount"));
                            newEleBill.set("locamt", 0);
                            // 是质押，需要金额
                            if (isPledgeEqualBill) {
                                logger.info("is isPledgeEqualBill" + recBill.getLong("id"));
                                newEleBill.set("locamt", recBill.getBigDecimal("amount"));
                            }
                            // 设置成新的
                            newEleBill.set("sourceid", recBIllId);
                            // sourceid, sourcenumber and subrange point the new record at the
                            // child bill. Just below, the child's sourcebillid is set to the new
                            // id, which links both ways and keeps the child out of the filter on
                            // later runs.
                            newEleBill.set("sourcenumber", recBill.getString("billno"));
                            newEleBill.set("subrange", recBill.getString("subbillrange"));
                            newEleRecDeals.add(newEleBill);
                            // set ReceivableBills id
                            recBill.set("sourcebillid", eleBillId);
                            recBillSet.add(recBill);
                        }
                    }
                    logger.info("will save new EleRecDeals:" + newEleRecDeals.size());
                    if (EmptyUtil.isNoEmpty(newEleRecDeals)) {
                        // New records are saved before the bills that reference them. Both saves
                        // are skipped when every child was already matched.
                        TmcDataServiceHelper.save(newEleRecDeals.toArray(new DynamicObject[0]));
                        TmcDataServiceHelper.save(recBillSet.toArray(new DynamicObject[0]));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the block becomes one generic message. The exception itself is only
            // logged, and finally still releases the granted locks.
            logger.error("to get lock Exception is:", e);
            //处理发生异常
            errorMsg.add(ResManager.loadKDString("生成差额电票异常", "ReceivableBillGenEleBillsService_1", "tmc-cdm-business"));
        } finally {
            //释放加锁成功的 id
            MutexServiceHelper.batchRelease(requestIds, "cdm_receivablebill", "equalgenelebills");
        }

        // The error is raised only after the locks are released, and it combines every failed bill
        // number with any exception message.
        if (errorMsg.length() > 0) {
            logger.info("equalgenelebills eror is:" + errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }


    }


}
