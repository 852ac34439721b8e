/*
 * Submits trade bills to the electronic bill channel and rolls back the ones that fail. In
 * process, each trade bill's drafts are marked as handling and electronic, and the linked
 * electronic receipt records get backflag "0". The head and each entry that needs submission are
 * also marked as handling, and each such entry is flagged as needing a split unless it takes up
 * the whole remaining draft amount. In afterProcess, ElcManagerImpl sends each bill. If every
 * entry fails, the head is reset and errors go into operationResult, and the drafts behind every
 * failed result are reset. onReturnOperation releases the draft mutex locks handed to the
 * constructor and then empties that list.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillChangeHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @describe 提交电票
 */
public class TradeBillSubmitEleService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillSubmitEleService.class);
    /**
     * Draft ids locked before this operation. The constructor replaces the initial empty list with
     * the caller's list, so the clear in onReturnOperation also empties the caller's list.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);
    /**
     * Passed to MutexServiceHelper.batchRelease as the lock type, together with the
     * "tmc-cdm-business" app id.
     */
    public static final String BILLTYPE = "draw";//用于释放锁的标记

    @Override
    public List<String> getSelector() {
        // Extends the parent's list with head, entry and discount-entry fields so they are loaded
        // before process and afterProcess read or write them.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("transtatus");
        selector.add("bizdate");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("bankacct");
        selector.add("bankcode");
        selector.add("bank");
        selector.add("rate");
        selector.add("discount_days");
        selector.add("interestday");
        selector.add("pledgeetype");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("pledgeenddate");
        selector.add("pledgeetypebase");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("description");
        selector.add("busicontractno");
        selector.add("remarks");
        selector.add("ispaybyagree");
        selector.add("agreerate");
        selector.add("isonlinecalc");
        selector.add("billamt");
        selector.add("currency");
        selector.add("draftbill");
        selector.add("isneedsplit");
        selector.add("isrepaygen");
        selector.add("billlogid");

        selector.add("discountentry");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("recbodyname");
        selector.add("dis_selectbillid");
        selector.add("discountentry.dis_interest");
        selector.add("discountentry.dis_owninterest_bank");
        selector.add("discountentry.dis_discamt");
        selector.add("discount_interest");
        selector.add("owndiscountinterest");

        selector.add("entrys.transtatus");
        selector.add("settleway");
        selector.add("cleartype");
        selector.add("discamt");
        selector.add("payeetypetext");
        selector.add("oppaccname");

        return selector;
    }

    public TradeBillSubmitEleService(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillSubmitEleService.process dataEntities billNos that:" + Arrays.toString(Arrays.stream(dataEntities).map(o -> o.getString("billno")).toArray()));

        for (DynamicObject data : dataEntities) {

            LockDraftHelper.reCallAddLog(data);
            // 查询草稿
            DynamicObject[] receivableBillArr = TradeBillHelper.getDraftArrByTradeBillArr2(new DynamicObject[]{data});
            // Maps each draft's primary key to the entry that references it. The merge function
            // keeps the first entry when two entries point at the same draft, so toMap does not
            // throw on a duplicate key.
            Map<Object, DynamicObject> billIdToBillDyMap = (Map)data.getDynamicObjectCollection("entrys").stream()
                    .collect(Collectors.toMap(e -> ((DynamicObject)e.get("draftbill")).getPkValue(), dy -> dy, (m1, m2) -> m1));
            for (DynamicObject receivableBill : receivableBillArr) {
                DynamicObject entry = billIdToBillDyMap.get(receivableBill.getPkValue());
                // A draft is marked as handling when no entry maps to it, or when its entry's
                // status needs submission. A null entry short-circuits the test, so getString is
                // never called on null.
                if (!EmptyUtil.isNoEmpty(entry) || !TradeBillChangeHelper.notSubmitEleBill(entry.getString("transtatus"))) {
                    receivableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
                    receivableBill.set("electag", "1");
                }
            }
            logger.info("TradeBillSubmitEleService.process receivableBillArr length:" + receivableBillArr.length);
            // Saves the drafts before the linked electronic records are loaded and changed.
            SaveServiceHelper.save(receivableBillArr);

            // Keeps only positive sourcebillid values. Empty or zero sources are skipped, so no
            // electronic record is loaded for them.
            Object[] electBillIds = Arrays.stream(receivableBillArr)
                    .filter(e -> !ObjectUtils.isEmpty(e.get("sourcebillid")) && (e.getLong("sourcebillid") > 0L))
                    .map(e -> e.getLong("sourcebillid")).toArray();
            if (electBillIds.length > 0) {
                DynamicObject[] electBillArray = TmcDataServiceHelper.load(electBillIds, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                for (DynamicObject dynamicObject : electBillArray) {
                    dynamicObject.set("backflag", "0");
                }
                SaveServiceHelper.save(electBillArray);
                logger.info("TradeBillSubmitEleService.process clean empty electBillIds:" + Arrays.toString(Arrays.stream(electBillArray).map(DataEntityBase::getPkValue).toArray()));
            }

            // These head changes, and the entry changes below, are kept in memory and saved for
            // all bills together after the loop.
            data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            data.set("electag", "1");

            // 是否需要拆单
            DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                // 无需提交电票的分录跳过
                if (TradeBillChangeHelper.notSubmitEleBill(entry.getString("transtatus"))) {
                    // Entries that need no submission keep their status and isneedsplit value
                    // unchanged.
                    continue;
                }
                entry.set("transtatus", DraftTranStatusEnum.HANDLEING.getValue());

                // 查询交易单对应的草稿
                DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});

                Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

                DynamicObject draft = (DynamicObject) entry.get("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);

                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");

                BigDecimal billamt = entry.getBigDecimal("billamt");
                // 源子票
                boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;

                // 源子票，仍然保持非拆单
                if (isRemainBill) {
                    entry.set("isneedsplit", false);
                    continue;
                }

                // 其它场景，均为拆单
                entry.set("isneedsplit", true);
            }
        }
        // Persists the head and entry updates for every trade bill in one save.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("提交电票afterProcess执行。");
        super.afterProcess(dataEntities);

        // Any exception is logged and then rethrown unchanged.
        try {
            List<NoteResult> rollbackNotes = new ArrayList<>(4);
            for (DynamicObject data : dataEntities) {
                // 草稿回写处理
                DynamicObjectCollection dynamicObjects = data.getDynamicObjectCollection("entrys");
                ElcManagerImpl elcManager = new ElcManagerImpl();
                List<NoteResult> noteResults = elcManager.draftTradeBillToEleRecBill(data);
                // Any result whose status code name is not SUCCESS counts as a failure that needs
                // rollback.
                List<NoteResult> rollbackList = noteResults.stream().filter(o -> !o.getStatusCode().name().equals("SUCCESS")).collect(Collectors.toList());

                // 票据全部失败，票据表头全回滚
                if (dynamicObjects.size() == rollbackList.size()) {
                    rollbackHead(data);
                    // 若显示错误信息，怎置空此参数
                    operationResult.setSuccessPkIds(Collections.emptyList());
                    operationResult.setSuccess(false);
                    List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(rollbackList.size());
                    for (NoteResult noteResult : rollbackList) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                        operateErrorInfoList.add(operateErrorInfo);
                    }
                    operationResult.setAllErrorInfo(operateErrorInfoList);
                }
                // Failures are collected from every trade bill, whether it failed fully or partly,
                // so their drafts are reset in one batch.
                rollbackNotes.addAll(rollbackList);
            }
            //回滚草稿表表体
            QFilter qFilter = new QFilter("id", "in",
                    rollbackNotes.stream().map(NoteResult::getBillId).collect(Collectors.toList()));
            DynamicObject[] electBills = TmcDataServiceHelper.load("cdm_electronicbill", "id,sourceid", new QFilter[]{qFilter});
            Object[] draftBillIds = Arrays.stream(electBills).filter(o -> !ObjectUtils.isEmpty(o.get("sourceid")))
                    .map(o -> o.get("sourceid")).toArray();

            // When nothing failed, or no failed bill has a source, no draft load happens.
            if (draftBillIds.length > 0) {
                rollbackEntity(draftBillIds);
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        logger.info("提交电票afterProcess执行完成。");
    }

    /**
     * Undoes the head and entry marks set in process: the draft status is cleared, electag becomes
     * "0" and every entry's transtatus is cleared. It saves at once, separately from the save in
     * process. A null or empty bill is ignored.
     */
    private static void rollbackHead(DynamicObject data) {
        if (ObjectUtils.isEmpty(data)) {
            return;
        }
        // 草稿办结状态
        data.set("draftbilltranstatus", "");
        // 电票标识置灰
        data.set("electag", "0");
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            // 交易状态
            entry.set("transtatus", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * Loads the given ids as cdm_draftbillf7 records, clears their draft transaction status, sets
     * electag to "0" and saves them. An empty id array returns before any load.
     */
    private static void rollbackEntity(Object[] pkValues) {
        if (ArrayUtils.isEmpty(pkValues)) {
            return;
        }
        DynamicObject[] draftArr = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        for (DynamicObject dynamicObject : draftArr) {
            // 草稿交易状态置空
            dynamicObject.set("draftbilltranstatus", "");
            // 电票状态置空
            dynamicObject.set("electag", "0");
        }
        SaveServiceHelper.save(draftArr);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        logger.info("TradeBillSubmitEleService onReturnOperation start");
        if (EmptyUtil.isEmpty(this.successLockDraftIdList)) {
            logger.info("TradeBillSubmitEleService successLockDraftIdList is null");
            return;
        }
        try {
            // 处理完释放锁
            logger.info("release lock：" + JSON.toJSONString(this.successLockDraftIdList));
            // Returns a release flag for each id, which is only logged here.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(this.successLockDraftIdList, "tmc-cdm-business", BILLTYPE);
            logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release lock error is:", e1);
            // Any release error is logged and rethrown as a KDBizException with the localized
            // ReceivErrorCode_31 message.
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business"));
        } finally {
            // Runs on success and on failure, so a later call finds the list empty and returns
            // early without releasing again.
            this.successLockDraftIdList.clear();
        }
    }
}
