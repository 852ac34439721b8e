/*
 * Copies the state of electronic draft records from cdm_electronicbill onto their linked payable
 * bills in cdm_payablebill, and reports one StorageResult per bill processed. The electronic
 * records are loaded and filtered, and their sourceid values are used to find the payable bills,
 * which are indexed by id. For each match, buildPayableBill copies status, sub-bill range and
 * draft identity fields, and getDraftBillTranStatus maps the bank status. The bill is saved only
 * while a per-bill mutex is held, and a drawbillsave operation follows when the bank reports
 * success and the draft has reached its finished state. Any exception is logged and rethrown to
 * the caller.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

import org.apache.commons.lang3.ObjectUtils;

public class PayEleBillStorageService {
    private static final Log logger = LogFactory.getLog(PayEleBillStorageService.class);
    /**
     * Operation key used both to request and to release the per-bill mutex, so the two calls must
     * pass the same value.
     */
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * Returns an empty list for null or empty input, and a single failed result without bill id
     * when no usable electronic record or payable bill is found; otherwise one result per matched
     * and locked-or-refused bill.
     */
    public static List<StorageResult> storage(List<Long> payEleBillIdS) {
        logger.info("PayEleBillStorageService.storage payEleBillIdS = {}", JSON.toJSONString(payEleBillIdS));
        if (payEleBillIdS == null || payEleBillIdS.size() == 0) {
            return Collections.emptyList();
        }
        List<StorageResult> storageResults = new ArrayList<>();
        try {
            DynamicObject[] finalPayEleBillArr = TmcDataServiceHelper.load(payEleBillIdS.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // Drops only records that are both destroyed and flagged with backflag "1"; a
            // destroyed record with any other backflag is still synchronised.
            finalPayEleBillArr = Arrays.stream(finalPayEleBillArr)
                    .filter(o -> !o.getString("ticketstatus").equals("destroy") || !o.getString("backflag").equals("1"))
                    .toArray(DynamicObject[]::new);
            if (finalPayEleBillArr.length == 0) {
                logger.info("PayEleBillStorageService.storage finalPayEleBillArr = {}", finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                storageResults.add(sr);
                return storageResults;
            }
            // A set, so several electronic records pointing at the same payable bill need only one
            // lookup.
            Set<Object> billIds = Stream.of(finalPayEleBillArr).map(o -> o.get("sourceid")).collect(Collectors.toSet());

            QFilter billNoQFilter = new QFilter("id", "in", billIds);
            // Only ids are queried here, as a check that the bills exist; the full objects are
            // loaded below.
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cdm_payablebill", "id",
                    new QFilter[]{billNoQFilter});
            if (payBillColl.size() == 0) {
                logger.info("PayEleBillStorageService storage payBillColl.size = {}", finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                storageResults.add(sr);
                return storageResults;
            }

            DynamicObject[] payBillArr = TmcDataServiceHelper.load(
                    payBillColl.stream().map(o -> o.getLong("id")).distinct().toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_payablebill"));
            // If an id appears twice, the first loaded object is kept.
            Map<Object, DynamicObject> payBillMap = Stream.of(payBillArr)
                    .collect(Collectors.toMap(o -> o.get("id"), Function.identity(), (k1, k2) -> k1));

            for (DynamicObject eleRecDraftBill : finalPayEleBillArr) {
                DynamicObject payableBill = payBillMap.get(eleRecDraftBill.get("sourceid"));
                // An electronic record whose payable bill was not found gets no entry in the
                // results.
                if (payableBill == null) {
                    continue;
                }
                // Fields are written into the in-memory bill before the lock is requested; they
                // reach the database only through the save in the locked branch.
                buildPayableBill(payableBill, eleRecDraftBill);
                // A missing primary key gives an empty lock key, and the failed result below then
                // reports bill id 0.
                String billIdStr = payableBill.getPkValue() == null ? "" : payableBill.getPkValue().toString();
                try {
                    // Returns false at once when another operation holds the same bill and key,
                    // which leads to the BILL_MUTEX_LOCK result instead of a save.
                    boolean isLock = MutexServiceHelper.request(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                    StorageResult sr = new StorageResult();
                    if (isLock) {
                        TmcDataServiceHelper.save(new DynamicObject[]{payableBill});;
                        sr.setSuccess(Boolean.TRUE);
                        sr.setBillId(payableBill.getLong("id"));
                        sr.setBillNo(payableBill.getString("billno"));
                        storageResults.add(sr);

                        boolean grdBag = eleRecDraftBill.getBoolean("grdbag");
                        boolean isTransSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue()
                                .equals(eleRecDraftBill.getString("ebstatus"));
                        // Split drafts (grdbag) count as finished when the note status is CS03 and
                        // the circulation status is TF0301. Whole drafts count as finished when
                        // the ticket status is INVOICESIGNED.
                        if (grdBag) {
                            boolean isFinishStatus = EleDraftNoteStatusEnum.CS03.getValue()
                                    .equalsIgnoreCase(eleRecDraftBill.getString("notestatus"))
                                    && EleDraftCirStatusEnum.TF0301.getValue()
                                    .equalsIgnoreCase(eleRecDraftBill.getString("cirstatus"));
                            // Both conditions must hold, so a finished draft with a failed or
                            // pending bank status is saved but not processed further.
                            if (isTransSuccess && isFinishStatus) {
                                TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill}, OperateOption.create());
                            }
                        } else {
                            boolean isFinishStatus = EleDraftBillStatusEnum.INVOICESIGNED.getValue()
                                    .equalsIgnoreCase(eleRecDraftBill.getString("ticketstatus"));
                            if (isTransSuccess && isFinishStatus) {
                                TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill}, OperateOption.create());
                            }
                        }
                    } else {
                        sr.setSuccess(Boolean.FALSE);
                        sr.setBillId(ObjectUtils.isEmpty(billIdStr) ? 0 : Long.parseLong(billIdStr));
                        sr.setErrCode("BILL_MUTEX_LOCK");
                        sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0",
                                "tmc-cdm-business", new Object[0]));// 单据被其他操作锁定, 请稍后再试
                        storageResults.add(sr);
                    }
                } catch (Exception e) {
                    logger.error(e);
                    throw e;
                } finally {
                    // Runs for both outcomes of the lock request, including the branch where the
                    // lock was refused.
                    MutexServiceHelper.release(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                }
            }

            return storageResults;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Fills the payable bill in place from the electronic record and sets modifytime to the
     * current time; nothing is saved here.
     */
    private static void buildPayableBill(DynamicObject payBill, DynamicObject eleRecDraftBill) {
        payBill.set("modifytime", new Date());

        logger.info("应付票据同步：电票票据状态=" + eleRecDraftBill.getString("ticketstatus") + ",电票操作状态=" + eleRecDraftBill.getString("ebstatus"));
        payBill.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));// 票据交易状态
        logger.info("应付票据同步：票据交易状态更新成功");
        payBill.set("issplit", eleRecDraftBill.get("grdbag"));// 是否分票
        String subRange = eleRecDraftBill.getString("subrange");
        payBill.set("subbillrange", subRange);// 子票区间
        // For "1-100" the start flag is 1, the end flag is 100 and the quantity is 100 - 1 + 1 =
        // 100. Without a "-" the range text is stored but the start, end and quantity fields keep
        // their old values.
        if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {// 若子票区间存在且有"-",才进行拆分解析
            long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
            long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
            payBill.set("subbillstartflag", subBillStartFlag);// 子票起始标识
            payBill.set("subbillendflag", subBillEndFlag);// 子票截止标识
            payBill.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1);// 子票数量
        }

        payBill.set("eledraftstatus", eleRecDraftBill.get("ticketstatus"));// 电票票据状态

        payBill.set("eledraftstatusnew", eleRecDraftBill.get("notestatus"));// 电票票号状态
        payBill.set("elccirculatestatus", eleRecDraftBill.get("cirstatus"));// 电子票据流通状态
        payBill.set("draftbillno", eleRecDraftBill.get("billno"));// 票据号码
        payBill.set("acceptdate", eleRecDraftBill.get("promisedate"));// 约定提示付款日
        payBill.set("billidentitycode", eleRecDraftBill.get("uniquecode"));// 票据唯一性编号
    }

    /**
     * BANK_SUCCESS maps to "success" and BANK_FAIL to "failing"; every other bank status maps to
     * "handleing".
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        switch (ebstatus) {
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            default:
                return "handleing";
        }
    }
}
