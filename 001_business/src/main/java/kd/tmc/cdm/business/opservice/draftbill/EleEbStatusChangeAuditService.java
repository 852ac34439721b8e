/*
 * On audit of an operation-status change bill, copies each entry's target statuses onto the
 * electronic draft bill it references, saves the drafts, and sends drafts the bank reports as
 * processed (and, for non-pay sources, also failed ones) to the storage services. It then marks
 * the entries successful and writes the entry's finish date back to the related payable bill,
 * receivable bill or trade bill. All work happens in beforeProcess, which for each change bill
 * locks the referenced drafts, does the updates inside try, and releases the locks in finally.
 * processElectSourceBillData runs last because it depends on the sourceid links that storage sets
 * on the drafts.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 操作状态变更单审核反写方法扩展类
 */
public class EleEbStatusChangeAuditService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(EleEbStatusChangeAuditService.class);

    /**
     * Operation key for the mutex; the request and the release in beforeProcess must use this same
     * key and entity name or the locks are never freed.
     */
    private static final String OP_DRAFTSYNC = "draftSync";
    /**
     * Tag prepended to every log line in processElectSourceBillData so its messages can be
     * filtered together.
     */
    private static final String LOG_PREFIX = "[EleStatusChange]";

    /**
     * Fields loaded onto the change bill before beforeProcess runs; any header or entry field read
     * there, such as sourcetype, afterebstatus, bizfinishdate or billsourceid, must be listed
     * here.
     */
    @Override
    public List<String> getSelector() {

        List<String> selectors = new ArrayList<>();
        selectors.add("sourceid");
        selectors.add("sourcetype");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("entryentity.bankmsg");
        selectors.add("entryentity.tradetype");
        selectors.add("entryentity.ebstatus");
        selectors.add("entryentity.ticketstatus");
        selectors.add("entryentity.afterebstatus");
        selectors.add("entryentity.afterticketstatus");
        selectors.add("entryentity.operatestatus");
        selectors.add("entryentity.afternotestatus");
        selectors.add("entryentity.aftercirstatus");
        selectors.add("entryentity.bizfinishdate");
        selectors.add("entryentity.billsourceid");
        return selectors;
    }

    /**
     * Empty; the updates are made in beforeProcess instead.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    /**
     * Builds the entry map and id list outside try, so a failure there throws before any lock is
     * requested; the toMap keyed on billsourceid also throws if two entries reference the same
     * draft.
     */
    @Override
    public void beforeProcess(List<ExtendedDataEntity> dynamicObjects) throws KDException {
        // Each change bill gets its own lock, load, save and release; an exception on one bill
        // leaves the later bills in the array unprocessed.
        for(ExtendedDataEntity extendedDataEntity : dynamicObjects){
            //获取变更单对象
            DynamicObject data = extendedDataEntity.getDataEntity();
            //获取分录
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            //以分录上的源单id为键，分录行为值，组成map
            Map<Object, DynamicObject> sourceIdAndChangeElectBillMap = entries.stream()
                    .collect(Collectors.toMap(e -> e.get("billsourceid"), Function.identity()));
            //获取分录上的源单id列表
            List<String> sourceIdList = entries.stream()
                    .map(e -> e.getLong("billsourceid"))
                    .map(Object::toString)
                    .collect(Collectors.toList());
            //源单类型
            String sourceType = data.getString("sourcetype");

            //申请分布式锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(sourceIdList, "cdm_electronicbill", OP_DRAFTSYNC);
            // Receives one OperateErrorInfo per id whose lock request failed.
            List<OperateErrorInfo> errors = new ArrayList<>();
            // Holds only the ids that were actually locked; the finally block releases exactly
            // this list, so ids that were never locked are not released.
            List<String> requestIds  = MutexServiceHelper.getRequestResultList(sourceIdList, errors, request);

            try{
                //修改电票单据为所选的目标状态，以及修改后的银行信息返回
                if (sourceIdList.size() != requestIds.size()){
                    // Example: three source ids with one lock refused gives sizes 3 and 2, and the
                    // refused id is put into the message. The catch below logs this exception and
                    // replaces it with the generic audit error.
                    List<Object> errorIds = new ArrayList<>(10);
                    errors.forEach(error -> errorIds.add(error.getPkValue()));

                    throw new KDBizException(ResManager.loadKDString("操作状态变更单审核时申请分布锁失败，失败的电票id：%s",
                            "EleEbStatusChangeAuditService_2", "tmc-cdm-business", new Object[]{errorIds}));
                }

                // The entity type comes from the change bill's sourcetype header, so the same code
                // loads pay-side or receive-side drafts.
                DynamicObject[] electBillList = TmcDataServiceHelper.load(
                        sourceIdList.stream().map(Long::parseLong).toArray(), MetadataServiceHelper.getDataEntityType(sourceType));

                for (DynamicObject electBill : electBillList){
                    // Lookup requires the draft's primary key to equal the value stored in the
                    // entry's billsourceid, since the map was keyed on that raw value.
                    DynamicObject entryEntity = sourceIdAndChangeElectBillMap.get(electBill.getPkValue());

                    // A target status is copied only when the entry has one; an empty target
                    // leaves the draft's current value unchanged.
                    if (StringUtils.isNotEmpty(entryEntity.getString("afterebstatus"))) {
                        electBill.set("ebstatus",entryEntity.getString("afterebstatus"));
                    }

                    if (StringUtils.isNotEmpty(entryEntity.getString("afterticketstatus"))) {
                        electBill.set("ticketstatus",entryEntity.get("afterticketstatus"));
                    }

                    if (StringUtils.isNotEmpty(entryEntity.getString("afternotestatus"))) {
                        electBill.set("notestatus",entryEntity.get("afternotestatus"));
                    }

                    if (StringUtils.isNotEmpty(entryEntity.getString("aftercirstatus"))) {
                        electBill.set("cirstatus",entryEntity.get("aftercirstatus"));
                    }

                    // bankmsg is overwritten on every loaded draft, even when no target status was
                    // filled in.
                    electBill.set("bankmsg", ResManager.loadKDString("操作状态变更单修改",
                            "EleEbStatusChangeAuditService_1", "tmc-cdm-business"));


                }
                // Persists the new statuses before storage; the branch below decides using the
                // updated in-memory ebstatus.
                SaveServiceHelper.save(electBillList);
                // Pay-side drafts: only BANK_SUCCESS ones are stored, in one batch call whose
                // result is not read.
                if ("cdm_electronic_pay_deal".equals(sourceType)) {
                    // 筛选银行处理成功的电票
                    List<Long> successElectBillList = Arrays.stream(electBillList)
                            .filter(electBill -> EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus")))
                            .map(electBill -> Long.parseLong(electBill.getPkValue().toString()))
                            .collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(successElectBillList)) {
                        // 成功的电票入库
                        PayEleBillStorageService.storage(successElectBillList);
                    }
                }else {
                    // Receive-side drafts are handled one at a time: a success that is not a
                    // sign-in reject or cancel is split and then stored, a BANK_FAIL is stored
                    // without splitting, and any other status is left alone.
                    for(DynamicObject electBill : electBillList){
                        String ebStatus = electBill.getString("ebstatus");
                        String tradeType = electBill.getString("tradetype");
                        DynamicObject company = electBill.getDynamicObject("company");
                        // 签收拒绝或撤销的交易不拆分入库
                        if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
                                && !ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)
                                && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)){
                            // Splitting is done before storage, so storage sees the draft after
                            // the split.
                            EleDraftHelper.splitBill(electBill);// 拆分每一票据
                            // 电票入库
                            List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue()==null?0L:Long.parseLong(electBill.getPkValue().toString())), company);
                            // Only one id is passed, so only the first result is read; on success
                            // the draft is linked to the stored bill through sourceid and
                            // sourcenumber, which processElectSourceBillData later relies on.
                            if (EmptyUtil.isNoEmpty(results)) {
                                StorageResult storageResult = results.get(0);
                                if (storageResult.getSuccess()) {
                                    electBill.set("sourceid", storageResult.getBillId());
                                    electBill.set("sourcenumber", storageResult.getBillNo());
                                    // 签收交易默认为持有
                                    if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(electBill.getString("tradetype"))) {
                                        // Only the sign-in trade type gets the HOLD query
                                        // category; other successful trades keep their existing
                                        // value.
                                        electBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                    }
                                    // Saved per draft because the batch save above ran before
                                    // sourceid was set.
                                    SaveServiceHelper.update(new DynamicObject[]{electBill});
                                }
                            }
                        } else if (EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                            // A failed draft is stored and linked the same way but is neither
                            // split nor given a query category.
                            List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue()==null?0L:Long.parseLong(electBill.getPkValue().toString())), company);
                            if (EmptyUtil.isNoEmpty(results)) {
                                StorageResult storageResult = results.get(0);
                                if (storageResult.getSuccess()) {
                                    electBill.set("sourceid", storageResult.getBillId());
                                    electBill.set("sourcenumber", storageResult.getBillNo());
                                    SaveServiceHelper.update(new DynamicObject[]{electBill});
                                }
                            }
                        }
                    }
                }
                //回写单据操作状态为成功
                for (DynamicObject electBill : electBillList){
                    // Sets operatestatus in memory on the change bill's entries; this method
                    // writes the change bill to the database only in the catch block.
                    DynamicObject entryEntity = sourceIdAndChangeElectBillMap.get(electBill.getPkValue());
                    entryEntity.set("operatestatus","success");
                }
                // 电票成功后更新电子汇票源单信息
                processElectSourceBillData(sourceType, entries, electBillList);

            }
            catch (Exception e){
                // Any failure, including the lock failure above, is logged with its cause. The
                // change bill is then updated with whatever entry fields were already set, and a
                // generic exception ends the loop. Draft saves made earlier in try are not undone
                // here.
                LOGGER.error("操作状态变更单审核时写入电票异常。",e);
                SaveServiceHelper.update(new DynamicObject[]{data});
                throw new KDBizException(ResManager.loadKDString("操作状态变更单审核时写入电票异常。","EleEbStatusChangeAuditService_0", "tmc-cdm-business"));
            }
            finally {
                //释放分布式锁
                MutexServiceHelper.batchRelease(requestIds, "cdm_electronicbill", OP_DRAFTSYNC);
            }
        }
    }

    /**
     * 电票成功后更新电子汇票源单信息
     * @param sourceType 源单类型
     * @param entries 操作状态变更单分录
     * @param electBillList 已更新后的电票列表
     */
    private void processElectSourceBillData(String sourceType, DynamicObjectCollection entries, DynamicObject[] electBillList) {

        // Maps each draft id to its draft, keeping only drafts that storage or earlier data linked
        // to a bill through sourceid.
        Map<Long, DynamicObject> idAndElectBillMap = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));

        // The linked bill ids; they are the keys for loading payable or receivable bills, or the
        // filter for trade bills.
        List<Long> electBillSourceIdList = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .map(electBill -> electBill.getLong("sourceid"))
                .collect(Collectors.toList());

        LOGGER.info(LOG_PREFIX + "从数据库查询的电票信息列表大小（过滤电票源单id为空）：{}, 电票源单id：{}", electBillSourceIdList.size(), electBillSourceIdList);

        // The source type picks the target: pay deals update cdm_payablebill, sign deals update
        // cdm_receivablebill, rec deals update cdm_drafttradebill, and any other type updates
        // nothing.
        if ("cdm_electronic_pay_deal".equals(sourceType)) {
            // 处理应付票据
            DynamicObject[] payableBillArray = TmcDataServiceHelper.load(electBillSourceIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payablebill"));
            // Nothing linked was found, so there is nothing to write back.
            if (EmptyUtil.isEmpty(payableBillArray)) {
                return;
            }
            LOGGER.info(LOG_PREFIX + "应付票据列表大小：{}", payableBillArray.length);

            Map<Long, DynamicObject> idAndPayBillMap = Arrays.stream(payableBillArray)
                    .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));

            List<DynamicObject> updateResultList = new ArrayList<>(10);
            // Loops over every entry rather than the loaded drafts; only entries whose target bank
            // status is success and that carry a finish date qualify.
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    // getLong boxes the id as a Long so it matches the Long keys of
                    // idAndElectBillMap.
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    // Skips entries whose draft has no linked bill.
                    if (EmptyUtil.isEmpty(electBill)) {
                        continue;
                    }
                    // 更新应付签发日期
                    DynamicObject payableBill = idAndPayBillMap.get(electBill.getLong("sourceid"));
                    // Skips entries whose linked payable bill did not load.
                    if (EmptyUtil.isEmpty(payableBill)) {
                        continue;
                    }
                    // Example: entry billsourceid 1001 maps to draft 1001 with sourceid 5001, so
                    // payable bill 5001 gets the entry's finish date as issuedate.
                    payableBill.set("issuedate", bizFinishDate);
                    updateResultList.add(payableBill);
                }
            }
            // 保存应付签发日期变更
            if (EmptyUtil.isNoEmpty(updateResultList)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultList.size(),
                        updateResultList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // All changed payable bills are written in one update.
                SaveServiceHelper.update(updateResultList.toArray(new DynamicObject[0]));
            }
        } else if ("cdm_electronic_sign_deal".equals(sourceType)) {
            // 处理应收票据
            DynamicObject[] receivableBillArray = TmcDataServiceHelper.load(electBillSourceIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
            // No receivable bills were loaded for the linked ids, so the method ends.
            if (EmptyUtil.isEmpty(receivableBillArray)) {
                return;
            }
            LOGGER.info(LOG_PREFIX + "应收票据列表大小：{}", receivableBillArray.length);

            Map<Long, DynamicObject> idAndReceiveBillMap = Arrays.stream(receivableBillArray)
                    .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));

            List<DynamicObject> updateResultList = new ArrayList<>(10);
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                // Same qualifying test as the payable branch: target bank status success plus a
                // finish date.
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    if (EmptyUtil.isEmpty(electBill)) {
                        continue;
                    }
                    // 更新应收业务日期
                    DynamicObject receivableBill = idAndReceiveBillMap.get(electBill.getLong("sourceid"));
                    // Skips entries whose linked receivable bill did not load.
                    if (EmptyUtil.isEmpty(receivableBill)) {
                        continue;
                    }
                    // For receivables, the finish date goes into bizdate rather than issuedate.
                    receivableBill.set("bizdate", bizFinishDate);
                    updateResultList.add(receivableBill);
                }
            }
            // 保存应收业务日期变更
            if (EmptyUtil.isNoEmpty(updateResultList)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultList.size(),
                        updateResultList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // All changed receivable bills are written in one update.
                SaveServiceHelper.update(updateResultList.toArray(new DynamicObject[0]));
            }
        } else if ("cdm_electronic_rec_deal".equals(sourceType)) {
            // 处理业务处理单
            DynamicObject[] draftTradeBills  = TmcDataServiceHelper.load("cdm_drafttradebill",
                    "id,bizfinishdate,entrys,entrys.draftbill",
                    new QFilter[]{new QFilter("entrys.draftbill.id", "in", electBillSourceIdList)});
            // No trade bill has a row pointing at any linked id, so the method ends.
            if (EmptyUtil.isEmpty(draftTradeBills)) {
                return;
            }
            LOGGER.info(LOG_PREFIX + "业务处理单列表大小：{}", draftTradeBills.length);
            // A set, so a trade bill matched by several entries is added and updated only once.
            Set<DynamicObject> updateResultSet = new HashSet<>(10);
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    if (EmptyUtil.isEmpty(electBill)) {
                        continue;
                    }
                    // Here sourceid holds the id of the draft referenced by trade bill rows, which
                    // is compared with each row's draftbill id.
                    long eleBillSourceId = electBill.getLong("sourceid");
                    // Scans every trade bill and stops at its first matching row; a bill matched
                    // by two entries keeps the finish date of the later entry, for example entries
                    // dated day 1 then day 2 leave day 2.
                    for (DynamicObject tradeBill : draftTradeBills) {
                        boolean exist = false;
                        DynamicObjectCollection tradeBillEntries = tradeBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : tradeBillEntries) {
                            DynamicObject draft = entry.getDynamicObject("draftbill");
                            // Rows without a referenced draft are skipped.
                            if (EmptyUtil.isNoEmpty(draft) && eleBillSourceId == draft.getLong("id")) {
                                tradeBill.set("bizfinishdate", bizFinishDate);
                                exist = true;
                                break;
                            }
                        }
                        if (exist) {
                            updateResultSet.add(tradeBill);
                        }
                    }

                }
            }
            // 保存业务处理单完成日期变更
            if (EmptyUtil.isNoEmpty(updateResultSet)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultSet.size(),
                        updateResultSet.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // All changed trade bills are written in one update.
                SaveServiceHelper.update(updateResultSet.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Empty; nothing runs after the operation.
     */
    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {

    }

}
