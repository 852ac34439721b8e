/*
 * Applies an audited bill change, where drafts swapped out of a trade bill are replaced by
 * swapped-in drafts, to the stored trade bills, their draft logs and the drafts themselves.
 * process finds each change bill's trade bill by the tradebillno field. It then rewrites that
 * trade bill's entries, soft-deletes the swapped-out drafts' log records while releasing the
 * amounts they held through the draft lock service, and sets the swapped-out drafts back to a
 * successful transaction status with direct SQL. afterProcess may then submit e-bills for the
 * rewritten trade bills. The operation variable changeBillWay drives both phases: when it is "1",
 * swapped-in rows inherit the old transaction status and no e-bill submission happens.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 换票数据同步
 */
public class TradeBillChangeAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillChangeAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("billoldelestatus");
        selector.add("oldstatus");
        selector.add("transtatus");
        selector.add("b_draftbill");
        selector.add("b_billlogid");
        selector.add("b_billamt");
        selector.add("b_billoldelestatus");
        selector.add("b_oldstatus");
        selector.add("b_transtatus");
        selector.add("id");
        selector.add("tradetype");
        selector.add("tradebillno");
        selector.add("b_tradeentryid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //根据交易编号，查询交易单，进行封装数据
        Object[] tradeNos = Arrays.stream(dataEntities).map(e -> e.getString("tradebillno")).toArray();
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        // The first query fetches only the ids of trade bills whose billno is among the trade
        // numbers; this second load fetches the complete trade bills, entries included, by those
        // ids.
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws IllegalStateException if two loaded trade bills share a billno.
        Map<String,DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap(e -> e.getString("billno"), Function.identity()));
        //替换交易单分录
        replaceTradeBillEntry(dataEntities, tradeNoToTradeBillMap);
        //更新被换票据的日志单信息
        updateBillLogInfo(dataEntities);
        //更新被换票据的交易状态
        updateDraftBillTranStatus(dataEntities);
    }

    /**
     * submitEle reloads the trade bills from storage, so it works on the entries already saved by
     * replaceTradeBillEntry during process.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        //按系统参数自动提交电票
        submitEle(dataEntities);
    }

    /*
    * 更新被换票据的日志单信息。即释放被换票据的占用金额
    * */
    private void updateBillLogInfo(DynamicObject[] dataEntities) {
        // Log ids of all swapped-out entries across every change bill are gathered first, so the
        // logs can be loaded in a single call.
        List<Object> logIdList = new ArrayList<>(10);
        Arrays.stream(dataEntities).forEach((changeBill)->{
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            logIdList.addAll(beChangeEntries.stream().map((b)->b.getLong("b_billlogid")).collect(Collectors.toList()));
        });
        DynamicObject[] beChangeLogList = TmcDataServiceHelper.load(logIdList.toArray(),EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        Map<Long,DynamicObject> idToLogMap = Arrays.stream(beChangeLogList).collect(Collectors.toMap((e)->e.getLong("id"),(e)->e));
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        Set<DynamicObject> beChangeLogUpdateSet = new HashSet<>(8);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // A swapped-out entry whose log was actually loaded is picked to supply the header of
            // this change bill's lock request; when none was loaded the result is 0 and the whole
            // change bill is skipped, so none of its logs is flagged deleted either.
            long anyLogId = beChangeEntries.stream().filter((e)-> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid")))).map((e)->e.getLong("b_billlogid")).findAny().orElse(0L);
            if (EmptyUtil.isEmpty(anyLogId)){
                continue;
            }
            String tradeType = changeBill.getString("tradetype");
            DynamicObject anyLog = idToLogMap.get(anyLogId);
            // Source bill id, source bill type and business bill number come from that one log and
            // are used for every entry of this change bill.
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(anyLog.getLong("sourcebillid"));
            draftLockInfo.setSourceBillType(anyLog.getString("sourcebilltype"));
            draftLockInfo.setBizBillNo(anyLog.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);
            for (DynamicObject entry : beChangeEntries) {
                DynamicObject beChangeLog = idToLogMap.get(entry.getLong("b_billlogid"));
                if (EmptyUtil.isEmpty(beChangeLog)) {
                    continue;
                }
                // Every loaded log is flagged deleted, whether or not its amount is released; the
                // set keeps a log object only once.
                beChangeLog.set("deleteflag", true);
                beChangeLogUpdateSet.add(beChangeLog);
                //释放占用
                if (needToReleaseAmount(beChangeLog)){
                    DraftAmountLockSubInfo releaseSubInfo = new DraftAmountLockSubInfo();
                    releaseSubInfo.setBillId(beChangeLog.getLong("draftid"));
                    releaseSubInfo.setBillLogId(beChangeLog.getLong("id"));
                    releaseSubInfo.setDealAmount(beChangeLog.getBigDecimal("dealamount"));
                    releaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                    releaseSubInfo.setBillTrade(tradeType);
                    subInfoList.add(releaseSubInfo);
                }
            }
            // A change bill whose logs need no release adds no lock request, though its logs are
            // still flagged deleted.
            if (EmptyUtil.isNoEmpty(subInfoList)) {
                draftLockInfo.setLockSubInfoList(subInfoList);
                lockInfoList.add(draftLockInfo);
            }
        }
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            // One lock call covers all change bills. checkResult throws on any failure before the
            // update below, so the deleted flags are not written when a release fails.
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
            checkResult(lockResultList);
        }
        if (EmptyUtil.isNoEmpty(beChangeLogUpdateSet)){
            SaveServiceHelper.update(beChangeLogUpdateSet.toArray(new DynamicObject[0]));
        }
    }

    /*
    * 将被换票据的交易状态恢复为交易成功
    * */
    private void updateDraftBillTranStatus(DynamicObject[] dataEntities){
        List<Long> beChangeBillIds = new ArrayList<>(10);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            beChangeEntries.forEach((beChangeEntry)->beChangeBillIds.add(beChangeEntry.getDynamicObject("b_draftbill").getLong("id")));
        }
        // The swapped-out draft ids are placed directly in the IN list, and only the status value
        // is bound as a parameter.
        String sql = "update t_cdm_draftbill_f set fdraftbilltranstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(beChangeBillIds) + ")";
        int result = DB.update(DBRouteConst.TMC, sql, new Object[]{DraftTranStatusEnum.SUCCESS.getValue()});
        // Each id is expected to update one row; for example, 3 ids with only 2 rows updated throw
        // the exception below.
        if (result < beChangeBillIds.size()){
            throw new KDBizException(ResManager.loadKDString("恢复被换票据的交易状态为交易成功时失败。", "TradeBillChangeAuditService_0",
                    "tmc-cdm-business", new Object[0]));
        }
    }

    private boolean needToReleaseAmount(DynamicObject beChangeLog) {
        // Because && binds tighter than ||, a log in PROCESS status is always released, while a
        // log in FAIL status is released only when issplit is false; for example, FAIL with
        // issplit true keeps its amount held.
        return StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.PROCESS.getValue()) || StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.FAIL.getValue()) && !beChangeLog.getBoolean("issplit");
    }

    /*
     * 将换入票据的交易分录覆盖到交易单上
     * 换入票据的交易状态: 根据操作变量 changeBillWay 确定
     * */
    private void replaceTradeBillEntry(DynamicObject[] dataEntities,Map<String,DynamicObject> tradeNoToTradeBillMap){
        List<DynamicObject> tradeBillList = new ArrayList<>(8);
        // changeBillWay "1" marks automatic bill changing; submitEle checks the same value and
        // skips submission in that case.
        boolean autoChangeBill = "1".equals(getOperationVariable().get("changeBillWay"));
        Arrays.stream(dataEntities).forEach((changeBill)-> {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            //删除原交易分录中的被换票据行：（可能会一对多）
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            List<Long> beChangeBillIds = beChangeEntries.stream().map((beChangeEntry)->beChangeEntry.getDynamicObject("b_draftbill").getLong("id")).collect(Collectors.toList());
            // If several removed rows match, the status of the last one in entry order is kept; it
            // stays empty when no row matches.
            String tranStatus = "";
            for (DynamicObject entry : entries) {
                if (beChangeBillIds.contains(entry.getDynamicObject("draftbill").getLong("id"))) {
                    tranStatus = entry.getString("transtatus");
                }
            }
            // Every row whose draft appears among the swapped-out drafts is removed, so one change
            // bill can drop several rows.
            entries.removeIf((e)->beChangeBillIds.contains(e.getDynamicObject("draftbill").getLong("id")));
            //将换入票据行追加到交易单：
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            for (DynamicObject haveChangeEntry : haveChangeEntries) {
                DynamicObject newEntry = entries.addNew();
                newEntry.set("draftbill",haveChangeEntry.getDynamicObject("draftbill"));
                newEntry.set("billamt",haveChangeEntry.getBigDecimal("billamt"));
                newEntry.set("billoldelestatus",haveChangeEntry.getString("billoldelestatus"));
                newEntry.set("oldstatus",haveChangeEntry.getString("oldstatus"));
                newEntry.set("transtatus",haveChangeEntry.getString("transtatus"));
                // changeflag marks the appended row as coming from a bill change.
                newEntry.set("billlogid",haveChangeEntry.getString("billlogid"));
                newEntry.set("changeflag",true);
                if (autoChangeBill){
                    // In automatic mode the copied transtatus is overwritten with the status of
                    // the removed row, so the new draft continues the old row's transaction state.
                    newEntry.set("transtatus",tranStatus);
                }
                BigDecimal amount = newEntry.getDynamicObject("draftbill").getBigDecimal("amount");
                BigDecimal billAmount = newEntry.getBigDecimal("billamt");
                // Flagged when the draft's face amount exceeds the amount used on this trade; for
                // example, amount 100000 with billamt 60000 sets isneedsplit, while equal amounts
                // leave it unset.
                if (amount.compareTo(billAmount) > 0){
                    //标记，待后面拆分票据
                    newEntry.set("isneedsplit",true);
                }
            }
            if (!autoChangeBill){
                // In manual mode electag is reset to "0"; submitEle applies the same reset later
                // to trade bills whose submission fails.
                tradeBill.set("electag", "0");
            }
            tradeBillList.add(tradeBill);
        });
        // All trade bills are saved together after every change bill has been applied.
        TmcDataServiceHelper.save(tradeBillList.toArray(new DynamicObject[0]));
    }

    /**
     * 校验占用返回结果，存在失败时抛出异常；
     */
    private void checkResult(List<LockResult> lockResultList) {
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            // Only results that carry a source bill id count; a failed result without one is
            // ignored.
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }

    private void submitEle(DynamicObject[] dataEntities) {
        if ("1".equals(getOperationVariable().get("changeBillWay"))) {
            return;
        }
        //根据系统参数：换票业务自动提交电票，获取到自动提交电票的单据列表
        DynamicObject[] dataList = getAutoSubmitEleDataListByCdmParameter(dataEntities);
        logger.info("【票据背书业务换票】换票完新票自动提交电票，需要提交电票的换票单数量: {}", EmptyUtil.isEmpty(dataList) ? 0 : dataList.length);
        if (EmptyUtil.isEmpty(dataList)) {
            return;
        }
        //根据交易编号，查询交易单
        Object[] tradeNos = Arrays.stream(dataList).map(e -> e.getString("tradebillno")).toArray();
        // This uses the same two-step load as process, first the ids by billno and then the
        // complete trade bills by id.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));

        //然后过滤出是否需要提交电票
        List<DynamicObject> submitEleList = Arrays.stream(draftTradeBillList).filter((tradeBill) -> isSubmitEle(tradeBill.getString("draftbilltranstatus"))).collect(Collectors.toList());
        logger.info("【票据背书业务换票】换票完新票自动提交电票，origin length: {}， need submit length: {}", EmptyUtil.isEmpty(draftTradeBillList) ? 0 : draftTradeBillList.length, EmptyUtil.isEmpty(submitEleList) ? 0 : submitEleList.size());
        Object[] draftTradeBillIds = submitEleList.stream().map(DataEntityBase::getPkValue).toArray();
        logger.info("【票据背书业务换票】换票完新票自动提交电票，draftTradeBillIds = {}", Arrays.toString(draftTradeBillIds));
        OperateOption opOption = OperateOption.create();
        // submitEleSource tells the submitele operation that the call comes from a trade bill
        // change.
        opOption.setVariableValue("submitEleSource", "tradeChangeBill");
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("submitele", "cdm_drafttradebill", submitEleList.toArray(new DynamicObject[0]), opOption);
        logger.info("【票据背书业务换票】换票完新票提交电票结果：isSuccess：{}，isNeedSign：{}", operationResult.isSuccess(), operationResult.isNeedSign());
        if (!operationResult.isSuccess()) {
            List<Object> successIdList = operationResult.getSuccessPkIds();
            // Failed ids are the submitted ids missing from the success list, or all of them when
            // that list is empty; for example, submitted 1, 2 and 3 with success 2 gives failed
            // ids 1 and 3.
            Object[] errorIds = EmptyUtil.isNoEmpty(successIdList) ? Arrays.stream(draftTradeBillIds).filter((id) -> !successIdList.contains(id)).toArray() : draftTradeBillIds;
            DynamicObject[] tradeBills = TmcDataServiceHelper.load(errorIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            // Failed trade bills are reloaded and their electag reset to "0" before the exception
            // below is thrown.
            Arrays.stream(tradeBills).forEach((tradeBill) ->tradeBill.set("electag", "0"));
            TmcDataServiceHelper.save(tradeBills);
            List<IOperateInfo> errorMsgList = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo iOperateInfo : errorMsgList) {
                // Each error is appended as its pk value, a full-width comma and the message, with
                // no separator between consecutive errors.
                sb.append(iOperateInfo.getPkValue()).append("，");
                sb.append(iOperateInfo.getMessage());
            }
            // Without a signing requirement the combined error text is raised; when signing is
            // needed, a fixed message tells the user to submit the e-bill manually or turn off the
            // parameter.
            if (!operationResult.isNeedSign()) {
                logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {},不成功数量的错误信息 = {}", operationResult.getSuccessPkIds().size(), sb.toString());
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{sb.toString()});
            }
            throw new KDBizException(ResManager.loadKDString("由于配置了加签、验签，换票后自动提交电票失败，请在业务处理单上手动提交电票或者关闭“换票自动提交电票”系统参数。", "TradeBillChangeAuditService_1", "tmc-cdm-business", new Object[0]));
        }
        logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {}", operationResult.getSuccessPkIds().size());
    }

    /*
    * 换票需要自动提交电票的交易状态：FAILING、HANDLEING、PORSUCCESS
    * */
    private boolean isSubmitEle(String tranStatus) {
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) || StringUtils.equals(DraftTranStatusEnum.HANDLEING.getValue(), tranStatus) || StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    private DynamicObject[] getAutoSubmitEleDataListByCdmParameter(DynamicObject[] dataEntities) {
        // 需要检查系统参数的组织集合
        Set<Object> companySet = Arrays.stream(dataEntities).filter((changeBill) -> EmptyUtil.isNoEmpty(changeBill.getDynamicObject("company"))).map((changeBill) -> changeBill.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
        // 按照组织 -> key 存储检查结果, value 是否可以提交电票
        Map<Object, Boolean> autoSubmitEleMap = new HashMap<>(8);
        companySet.forEach((companyId) -> {
            // The company pk is converted through its string form to a long before the parameter
            // lookup.
            Boolean b = autoSubmitEleMap.put(companyId, DraftHelper.getCdmParameterBoolean(Long.parseLong(companyId.toString()), "changebilltosubmitele"));
        });
        return Arrays.stream(dataEntities).filter((changeBill) -> {
            DynamicObject company = changeBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                return false;
            }
            // A company missing from the map counts as false, so its change bills are not
            // submitted.
            return (Boolean) autoSubmitEleMap.getOrDefault(company.getPkValue(), false);
        }).toArray(DynamicObject[]::new);
    }
}
