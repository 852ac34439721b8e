/*
 * Takes the id of an electronic draft after a sync, query or operation and updates the draft trade
 * bill (cdm_drafttradebill) that references it. validateAndWriteBack finds one open electronic
 * trade bill whose entries hold the draft. It refuses when the header status is already success,
 * failing or porsuccess, and otherwise calls writeBack. writeBack copies the matching
 * cdm_electronic_rec_deal status onto the draft's entry, runs the draft operate service when the
 * sub-bill range changed (fillBillLogId stores the returned log ids), derives the header status
 * from all entries and marks trade logs failed through updateLogBizStatus. It then saves in a new
 * distributed transaction, optionally creating change bills and registering
 * StorageRecBillTxService.
 */
package kd.tmc.cdm.business.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.business.service.tradebill.TradeChangeBillHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票同步、查询及操作后反写更新票据业务处理单单据头票据交易状态
 * 
 */
public class ElcDraftBillWriteBackDraftBill{

    private static final Log logger = LogFactory.getLog(ElcDraftBillWriteBackDraftBill.class);
    /**
     * 校验&反写更新票据业务处理单票据交易状态
     * @param draftId 票据Id
     * @return issuccess校验成功or失败;message校验信息
     */
    public static Map<String,Object> validateAndWriteBack(Long draftId) {
        // Entry point: the returned map always carries issuccess and message, and only the default
        // branch of the switch below sets issuccess to true.
        logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack recBill draftId = {}",draftId);
        // Defaults are put first so that every early return carries both keys.
        Map<String, Object> resMap = new HashMap<>(4);
        try {
            resMap.put("issuccess",false);
            resMap.put("message","");
            // A bill matches when some entry references the draft and either that entry is not yet
            // failing or success, or the header is handleing. It must also have isrepay "0", a
            // billstatus other than S, and electag true.
            QFilter qFilter = new QFilter("entrys.draftbill.id", QCP.equals,draftId);
            // 分录交易状态不为失败或成功，或单据头票据交易状态为交易中
            qFilter.and(new QFilter("entrys.transtatus", QCP.not_in, new String[]{"failing", "success"}).or(new QFilter("draftbilltranstatus", QCP.equals, "handleing")));
            qFilter.and(new QFilter("isrepay", QCP.equals, "0")); // 否
            qFilter.and(new QFilter("billstatus", QCP.not_equals, "S"));
            qFilter.and(new QFilter("electag", QCP.equals, true)); // 电票
            // Only the id is loaded here; the match is used to find the primary key.
            DynamicObject draftTradeBill = BusinessDataServiceHelper.loadSingle("cdm_drafttradebill", "id", qFilter.toArray());
            if (draftTradeBill == null) {
                logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is not exist draftId = {}",draftId);
                resMap.put("issuccess", false);
                resMap.put("message", ResManager.loadKDString("没有符合条件的票据管理业务处理单", "ElcDraftBillWriteBackDraftBill_0", "tmc-cdm-business", new Object[0]));
                return resMap;
            }
            // Reloads the whole bill by primary key so that header fields and the entrys
            // collection with draftbill references are available to writeBack.
            draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBill.getPkValue(),EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            // 修改票据交易状态标识
            String draftBillTranStatus = draftTradeBill.getString("draftbilltranstatus");
            // Final header statuses are rejected with a message and no write. A switch on a null
            // string throws NullPointerException, which the catch below wraps.
            switch (draftBillTranStatus){
                case "success":// 如果票据交易状态为交易成功
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is success draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess", false);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态为交易成功，不允许再次修改", "ElcDraftBillWriteBackDraftBill_1", "tmc-cdm-business", new Object[0]));
                    break;
                case "failing":// 如果票据交易状态为交易失败
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is failing draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess", false);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态为交易失败，不允许再次修改", "ElcDraftBillWriteBackDraftBill_2", "tmc-cdm-business", new Object[0]));
                    break;
                case "porsuccess":// 如果票据交易状态为部分交易成功
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is porsuccess draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess", false);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态为部分成功，不允许再次修改", "ElcDraftBillWriteBackDraftBill_5", "tmc-cdm-business", new Object[0]));
                    break;
                // Any other header status, such as handleing, reaches writeBack. Because writeBack
                // throws on failure, issuccess true is only reported after it completes.
                default:
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack do method writeBack draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    writeBack(draftId,draftTradeBill);

                    resMap.put("issuccess", true);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态更新成功", "ElcDraftBillWriteBackDraftBill_3", "tmc-cdm-business", new Object[0]));
                    break;
            }
            return resMap;
        } catch (Exception e) {
            // Every failure, including the RuntimeException thrown by writeBack, is logged and
            // rethrown wrapped, so callers see an exception rather than a map.
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态校验异常", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Acts only when the header status is failing. For the entry of the given draft with a
     * positive billlogid, it sets the undeleted cdm_draftbill_log row to the FAIL business status.
     */
    private static void updateLogBizStatus(Long draftId,DynamicObject draftTradeBill){
        String draftBillTranStatus = draftTradeBill.getString("draftbilltranstatus");
        logger.info("updateLogBizStatus start..." + draftBillTranStatus);
        // Called by writeBack after the header status has been derived, so a header that has just
        // turned failing is covered.
        if (StringUtils.equals(draftBillTranStatus,"failing")){
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry: dynamicObjects) {
                DynamicObject draftBill = (DynamicObject)entry.get("draftbill");
                BigDecimal billAmt =  entry.getBigDecimal("billamt");
                DynamicObject receivableBill = TmcDataServiceHelper.loadSingle(draftBill.getPkValue(),"cdm_receivablebill");
                BigDecimal billAmountAvailable = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(receivableBill)) {
                    billAmountAvailable = receivableBill.getBigDecimal("amount");
                }
                boolean isAllTransfer = billAmt.compareTo(billAmountAvailable)==0;
                Long billLogId = entry.getLong("billlogid");
                // Entries of other drafts in the same bill are left alone, even when the whole
                // bill failed.
                if (Objects.equals(draftId,draftBill.getPkValue())) {
                    if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0L) {
                        QFilter qFilter = new QFilter("id",QCP.equals,billLogId);
                        // Restricts the lookup to log rows whose deleteflag is '0'; only the first
                        // row returned is used.
                        qFilter.and("deleteflag",QCP.equals,'0');
                        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log","id,bizstatus",qFilter.toArray());
                        if(!EmptyUtil.isEmpty(draftBillLogs)){
                            DynamicObject draftBillLog = draftBillLogs[0];
                            String bizstatus = draftBillLog.getString("bizstatus");
                            // Skips the save when the log is already FAIL, so a repeated
                            // write-back does not rewrite the row.
                            if (!LogBizStatusEnum.FAIL.getValue().equalsIgnoreCase(bizstatus)){
                                draftBillLog.set("bizstatus",LogBizStatusEnum.FAIL.getValue());
                                SaveServiceHelper.update(new DynamicObject[]{draftBillLog});
                            }
                            logger.info("updateLogBizStatus update log set fail status,draftId = {},billLogId = {}",draftId,billLogId);
                        }
                    }

                }
            }
        }

    }

    /**
     * Works on the in-memory bill loaded by validateAndWriteBack; nothing is persisted until the
     * save inside the distributed transaction near the end.
     */
    private static void writeBack(Long draftId,DynamicObject draftTradeBill) {
        try {
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            // Keyed by trade bill primary key; each value maps a parent draft id to the primary
            // key of the sub-bill created for it. It is filled only when a change bill is needed
            // and is consumed after the save.
            Map<Object,Map<Object,Object>> changeBillParamMap = new HashMap<>(8);
            for (DynamicObject entry: dynamicObjects) {
                DynamicObject draftBill =(DynamicObject)entry.get("draftbill");
                String transStatus = entry.getString("transtatus");
                // Only the entry whose draftbill is this draft gets a new status; other entries
                // keep theirs but still count when the header status is derived below.
                if (Objects.equals(draftId,draftBill.getPkValue())) {
                    // Finds the electronic record whose sourceid is this draft; when several rows
                    // come back, only the first is read.
                    QFilter findEleBillFilter = new QFilter("sourceid",  QCP.equals,draftId);
                    DynamicObjectCollection eleBill = QueryServiceHelper.query("cdm_electronic_rec_deal",
                            "id,ebstatus,subrange,cirstatus",
                            new QFilter[]{findEleBillFilter});
                    if (eleBill.size() > 0) {
                        // The bank status is mapped through getDraftBillTranStatus, so an unmapped
                        // status writes an empty string into the entry.
                        transStatus = getDraftBillTranStatus(eleBill.get(0).getString("ebstatus"));//根据电票状态设置票据交易状态
                        entry.set("transtatus",getDraftBillTranStatus(eleBill.get(0).getString("ebstatus")));//根据电票状态设置票据交易状态
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {},eleBillId = {},eleBillEbStatus = {}",draftId,draftTradeBill.getString("billno"),draftBill.getString("draftbilltranstatus"),entry.getString("transtatus"),eleBill.get(0).getLong("id"),eleBill.get(0).getString("ebstatus"));
                    }else {
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {} has not ele bill",draftId,draftTradeBill.getString("billno"),draftBill.getString("draftbilltranstatus"),entry.getString("transtatus"));
                        // Without an electronic record the entry is left unchanged and no split
                        // handling runs for it.
                        continue;
                    }
                    String eleSubRange=draftBill.getString("subbillrange");
                    String recBillSubRange=eleBill.get(0).getString("subrange");
                    logger.info("elebill or recbill subrange:"+"eleSubRange:"+eleSubRange+",recBillSubRange:"+recBillSubRange+", billId:"+draftId+",biltradenumber:"+draftTradeBill.getString("billno"));
                    // Compares the draft's subbillrange with the electronic record's subrange to
                    // decide whether the draft was split.
                    boolean isSameSubRange=Objects.equals(eleSubRange, recBillSubRange)?true:false;
                    // Example: "0" against null counts as unchanged, while "1-100" against "0"
                    // counts as changed and may trigger the split logic.
                    if (!isSameSubRange && isNonSplitSubRange(eleSubRange) && isNonSplitSubRange(recBillSubRange)) {
                        logger.info("elebill or recbill subrange is 0 or null:"+"eleSubRange:"+eleSubRange+",recBillSubRange:"+recBillSubRange);
                     // 0和null认为是同一种值
                        isSameSubRange = true;
                    }
                    String ebstatusStr = eleBill.get(0).getString("ebstatus");
                    // True for BANK_SUCCESS, BANK_FAIL, BANK_PROCESSING and the literal
                    // "BANK_UNKNOWN". BANK_EXCEPTION and EB_PROCESSING are excluded, so no split
                    // runs for them.
                    boolean isFinishEbstatus = (EbStatus.BANK_SUCCESS.getName().equals(ebstatusStr)
                    || EbStatus.BANK_FAIL.getName().equals(ebstatusStr))
                    || EbStatus.BANK_PROCESSING.getName().equals(ebstatusStr)
                    || "BANK_UNKNOWN".equals(ebstatusStr);//银行状态为成功、失败、处理中或未知时才进入处理
                    logger.info("isSameSubRange:"+isSameSubRange+",isFinishEbstatus:"+isFinishEbstatus);
                    // 子票区间发生变化
                    if(!isSameSubRange && isFinishEbstatus){
                        //拆分具体逻辑执行
                         // 拆分的转卖银业务
                        boolean isprocessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebstatusStr)|| "BANK_UNKNOWN".equals(ebstatusStr);
                        long orgId = draftTradeBill.getDynamicObject("company").getLong("id");
                        // Reads the splitchangebill parameter of the cdm application for the
                        // bill's company organisation.
                        boolean splitChangeBillParam = (boolean)SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(),"08", orgId,"splitchangebill");//拆分转卖应收
                        boolean isFinishSplit = EbStatus.BANK_SUCCESS.getName().equals(ebstatusStr)
                                || EbStatus.BANK_FAIL.getName().equals(ebstatusStr);
                        // Examples: BANK_SUCCESS with the parameter off gives false, BANK_FAIL
                        // with it on gives true, and BANK_PROCESSING or BANK_UNKNOWN gives true
                        // whatever the parameter says.
                        boolean isNeedChangeBill = (isFinishSplit && splitChangeBillParam) || isprocessSplit;
                        logger.info("isprocessSplit is:"+isprocessSplit+",splitChangeBillParam:"+splitChangeBillParam+",isFinishSplit:"+isFinishSplit+",isNeedChangeBill:"+isNeedChangeBill);
                        IDraftOperateService instance = IDraftOperateService.getInstance();
                        // The operate info is built from the bill and draft, then carries the
                        // change-bill flag and the raw bank status to confirm. Each returned
                        // result holds a draft id, an optional sub-bill and a log id.
                        DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(Boolean.TRUE, draftTradeBill, draftId, false);
                        draftOperateInfo.setIsneedchangebill(isNeedChangeBill);
                        draftOperateInfo.setEbStatusStr(ebstatusStr);
                        List<DraftOperateResultInfo> draftOperateResultInfoList = instance.confirm(draftOperateInfo);
                        logger.info("is empty draftOperateResultInfoList: + " + EmptyUtil.isNoEmpty(draftOperateResultInfoList));
                        // The log ids are stored both in the database and in this in-memory bill
                        // before the header save, so the later save does not write empty billlogid
                        // values.
                        fillBillLogId(draftTradeBill,draftOperateResultInfoList);
                        Object draftTradeBillId = draftTradeBill.getPkValue();
                        if (isNeedChangeBill && EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                            // getOrDefault followed by put merges results into any map already
                            // held for this trade bill instead of replacing it.
                            Map<Object, Object> draftIdMap = changeBillParamMap.getOrDefault(draftTradeBillId, new HashMap<>(8));
                            for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                                long supperDraftId = draftOperateResultInfo.getDraftId();
                                DynamicObject subBillDy = draftOperateResultInfo.getSubBillDy();
                                if (EmptyUtil.isNoEmpty(subBillDy)) {
                                    // Results without a sub-bill object are skipped, so only
                                    // drafts that actually produced a sub-bill reach
                                    // tradeAutoChangeBill.
                                    draftIdMap.put(supperDraftId, subBillDy.getPkValue());
                                }
                            }
                            changeBillParamMap.put(draftTradeBillId, draftIdMap);
                            logger.info("ElcDraftBillWriteBackDraftBill writeBack paramMap = {}",SerializationUtils.toJsonString(changeBillParamMap));
                        }
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},subBillRange = {},subRange = {}",draftId,draftTradeBill.getString("billno"),draftBill.getString("subbillrange"),eleBill.get(0).getString("subrange"));

                    }
                }
                logger.info("ElcDraftBillWriteBackDraftBill writeBack loop draftId = {},draftTradeBillNo = {},transStatus = {}",draftBill.getPkValue(),draftTradeBill.getString("billno"),transStatus);
            }
            // The header status is derived from all entries, not only this draft's. For example,
            // three failing entries give FAILING; two success and one failing give PORSUCCESS; any
            // handleing or empty entry leaves the header as it was.
            List<DynamicObject> failedList = dynamicObjects.stream().filter(o->DraftTranStatusEnum.FAILING.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            List<DynamicObject> successList = dynamicObjects.stream().filter(o -> DraftTranStatusEnum.SUCCESS.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            // The size greater than zero check keeps a bill with no entries from being marked
            // failing, since 0 equals 0.
            if (failedList.size() > 0 && failedList.size() == dynamicObjects.size()) {
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
            } else if (successList.size() > 0 && failedList.size() > 0 && (successList.size() + failedList.size()) == dynamicObjects.size()) {
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.PORSUCCESS.getValue());
            }
            // 如果是交易失败，则将电票标志改为否
            if (DraftTranStatusEnum.FAILING.getValue().equals(draftTradeBill.getString("draftbilltranstatus"))) {
                // Clears the electronic flag on a failed bill, so validateAndWriteBack's electag
                // filter no longer selects it.
                draftTradeBill.set("electag","0");
            }
            logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},successList.size = {},failedList.size={}",draftId,draftTradeBill.getString("billno"),successList.size(),failedList.size());
            // 根据票据交易状态更新票据交易日志状态
            updateLogBizStatus(draftId,draftTradeBill);
            // 在分布式事务中保存处理单并注册后续事务服务
            try (DTXHandle dtx = DTX.requiresNew("cdm_storage_rec", DBRoute.of("tmc"))) {
                // The save runs in a new distributed transaction named cdm_storage_rec on the tmc
                // route. The change-bill creation and the service registration below share it.
                SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
            // 创建转卖应收
            if (changeBillParamMap.size() > 0){
                logger.info("ElcDraftBillWriteBackDraftBill tradeAutoChangeBill paramMap = {}",SerializationUtils.toJsonString(changeBillParamMap));
                // Receives every collected parent-draft to sub-bill mapping; it runs after the
                // save and only when at least one mapping exists.
                TradeChangeBillHelper.tradeAutoChangeBill(changeBillParamMap);
                // 转卖后,拿实际保存的数据
                draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBill.getPkValue(),EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            }

                try {
                    TxServiceParam param=new TxServiceParam();
                    param.setParams(new Object[]{draftId,draftTradeBill});
                    // Registers StorageRecBillTxService with the draft id and the (possibly
                    // reloaded) bill, keyed by the bill's primary key. If registration fails, the
                    // transaction is marked for rollback and the error is rethrown.
                    dtx.register("tmc", "cdm", "StorageRecBillTxService", param,"",draftTradeBill.getPkValue().toString());
                } catch (Exception registerException) {
                    logger.error("ElcDraftBillWriteBackDraftBill.writeBack drawbillsave error", registerException);
                    dtx.markRollback();
                    throw  new RuntimeException(registerException);
                }

            }
        }catch (Exception e){
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态异常", e);
            // Wraps every failure, including the rethrown registration error, so
            // validateAndWriteBack's catch receives it.
            throw new RuntimeException(e);
        }
    }
    /**
     * 拆分选择过：是否拆分=0 （null跟0认为是同一种）
     * 拆分未选择过: 子票据区间，则为null，拆分选择=0后，为0
     */
    private static boolean  isNonSplitSubRange(String eleSubRange) {
        // True for "0" and for a null or empty range as judged by EmptyUtil, so either way of
        // expressing "not split" compares as equal.
        return "0".equals(eleSubRange) || EmptyUtil.isEmpty(eleSubRange);
    }

    /** 根据电票状态确认票据交易状态
     * @param ebstatus 电票状态
     * @return 票据交易状态
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        // BANK_SUCCESS maps to success and BANK_FAIL to failing. BANK_PROCESSING, BANK_EXCEPTION,
        // EB_PROCESSING and BANK_UNKNOWN map to handleing, and any other value maps to an empty
        // string. A null ebstatus makes the switch throw NullPointerException.
        String billTranStatus;
        switch (ebstatus) {
            case "BANK_PROCESSING":
                billTranStatus = "handleing";
                break;
            case "BANK_SUCCESS":
                billTranStatus = "success";
                break;
            case "BANK_FAIL":
                billTranStatus = "failing";
                break;
            case "BANK_EXCEPTION":
                billTranStatus = "handleing";
                break;
            case "EB_PROCESSING":// 业务处理中
            case "BANK_UNKNOWN":
                billTranStatus = "handleing";// 交易中
                break;
            default:
                billTranStatus = "";
        }
        return billTranStatus;
    }

    /**
     * Copies log ids returned by the draft operate service into entries whose billlogid is empty.
     * It first updates a freshly loaded copy of the bill, then the in-memory bill passed in by
     * writeBack.
     */
    private static void fillBillLogId(DynamicObject draftTradeBill, List<DraftOperateResultInfo> draftOperateResultInfoList){
        // 获取票据交易处理单id
        long draftTradeBillId = draftTradeBill.getLong("id");
        // A separate copy is loaded by id so that the update touches the stored entries without
        // saving writeBack's pending changes.
        DynamicObject draftTradeBillNew = BusinessDataServiceHelper.loadSingle(draftTradeBillId, "cdm_drafttradebill");
        // Results lacking a draft id or log id are dropped. Two results with the same draft id
        // would make Collectors.toMap throw IllegalStateException.
        Map<Long,Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream()
                .filter(e -> EmptyUtil.isNoEmpty(e.getDraftId()) && EmptyUtil.isNoEmpty(e.getLogid()))
                .collect(Collectors.toMap(DraftOperateResultInfo::getDraftId,DraftOperateResultInfo::getLogid));
        DynamicObjectCollection dynamicObjectCollection = draftTradeBillNew.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : dynamicObjectCollection) {
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            // 混票场景下，日志Id为空的情况
            if (EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)){
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)){
                    entry.set("billlogid",logIdFromNewAdd);
                }
            }
        }
        // Persists the filled log ids at once, before writeBack's own save inside the distributed
        // transaction.
        SaveServiceHelper.update(new DynamicObject[]{draftTradeBillNew});
        // 同步到内存中的处理单，避免后续保存覆盖日志Id
        for (DynamicObject memEntry : draftTradeBill.getDynamicObjectCollection("entrys")) {
            // Matches in-memory entries to results by the draftbill id, the same key used for the
            // stored copy above.
            long memDraftId = memEntry.getDynamicObject("draftbill").getLong("id");
            Long memLogId = draftIdAndLogIdMap.get(memDraftId);
            // Same rule as for the stored copy: only an empty billlogid receives the returned log
            // id, so both copies end with matching values.
            if (EmptyUtil.isEmpty(memEntry.getLong("billlogid")) && EmptyUtil.isNoEmpty(memLogId)) {
                memEntry.set("billlogid", memLogId);
            }
        }
    }

}
