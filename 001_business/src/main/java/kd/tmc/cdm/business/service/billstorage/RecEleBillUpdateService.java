/*
 * Copies data from an electronic receivable draft onto the receivable bill that its sourceid
 * points to, then saves that bill. updateDraftInfo loads the bill, has updateReceivableBill
 * rebuild its endorsement rows and copy the draft number and return tag, and records each bill's
 * id and number as a StorageResult. Every loaded bill is changed in memory first and then saved in
 * one call. getDraftBillTranStatus turns a bank status code into a transaction status string.
 */
package kd.tmc.cdm.business.service.billstorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 由电票更新应收票据，回填背书信息；不更新应收票据的状态
 */
public class RecEleBillUpdateService {
    private static final Log logger = LogFactory.getLog(RecEleBillUpdateService.class);

   /**
    * Returns one StorageResult per loaded bill, or an empty list when no bill matches. Any
    * exception is logged and rethrown unchanged, so the caller gets no partial result list.
    */
   public static List<StorageResult> updateDraftInfo(DynamicObject eleRecDraftBill) {
       List<StorageResult> storageResults = new ArrayList<>();
        try {
            // 1. 查询应收票据
            logger.info("RecEleBillUpdateService updateDraftInfo : ticketstatus="+eleRecDraftBill.getString("ticketstatus")
            		+",ebstatus="+eleRecDraftBill.getString("ebstatus"));
            // Only a single id is passed, so the array holds at most the one matching bill.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load(new Object[] { eleRecDraftBill.getLong("sourceid") },
                    EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            logger.info("RecEleBillUpdateService updateDraftInfo : draftBillArr.length="+draftBillArr.length+",sourceid="+eleRecDraftBill.getLong("sourceid"));
            // Nothing is saved when the source bill is not found.
            if (draftBillArr.length == 0) {
                return storageResults;
            }
            for (DynamicObject recBill : draftBillArr) {// 应收票据单据
                // 2。 更新应收票据电子信息界面
                updateReceivableBill(recBill, eleRecDraftBill);
                StorageResult storageResult = new StorageResult();
                storageResult.setBillId(recBill.getLong("id"));
                storageResult.setBillNo(recBill.getString("billno"));
                storageResults.add(storageResult);
            }

            // 3. 保存应收票据
           SaveServiceHelper.save(draftBillArr);
        } catch (Exception e) {
            logger.error("RecEleBillUpdateService updateDraftInfo exception："+e);
            throw e;
        }
       return storageResults;
    }

    /**
     * Existing endorsement rows are replaced only when the draft carries endorsement info. The
     * draft number and return tag are copied in every case.
     */
    private static void updateReceivableBill(DynamicObject recBill, DynamicObject eleRecDraftBill) {
        recBill.set("modifytime", new Date());

        DynamicObjectCollection endorseEntry = recBill.getDynamicObjectCollection("endorseentry");
        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");// 背书信息
        // A null or empty collection leaves the bill's current endorsement rows untouched.
        if (endorseInfoColl != null && endorseInfoColl.size() > 0) {
            // Cleared first so the rebuilt rows replace the old ones instead of being appended
            // after them.
            endorseEntry.clear();
            for (DynamicObject endorseInfo : endorseInfoColl) {
                DynamicObject newEntry = endorseEntry.addNew();
                String businessCode = endorseInfo.getString("businesscode");// 业务类型
                // Only business codes 10, 18, 02 and 03 produce a row. For example, codes 10, 05
                // and 18 yield two rows: transfer and pledge.
                if ("10".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());// 背书类型
                } else if ("18".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.PLEDGE.getValue());// 背书类型
                } else if ("02".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.ACCEPTANCE.getValue());// 背书类型
                } else if ("03".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.INVOICE.getValue());// 背书类型
                } else {
                    // The row was already added, so it is removed again to drop unrecognised
                    // codes. continue skips the remaining field copies.
                    endorseEntry.remove(newEntry);
                    continue;
                }
                //背书是否可转让：有isendorsetransfer字段 才能表示可转让
                newEntry.set("endorseistransfer", endorseInfo.getBoolean("isendorsetransfer")?"1":"0");// 背书可转让否
                // Transfer rows take the endorsement date field directly. Other rows parse the
                // signdate text.
                if("10".equals(businessCode)){
                    // 转让业务取背书日期作为签收日期
                    newEntry.set("signdate", endorseInfo.getDate("endorsedate"));// 签收日期
                }else{
                    String signDate = endorseInfo.getString("signdate");
                    if(StringUtils.isNotEmpty(signDate)){
                        Date date = null;
                        // An eight-character value is read as yyyyMMdd. Any other length, such as
                        // a ten-character dashed form, is read as yyyy-MM-dd. An empty value
                        // leaves signdate unset.
                        if(signDate.length()==8){
                            date = DateUtils.stringToDate(signDate,"yyyyMMdd");
                        }else {
                            date =	DateUtils.stringToDate(signDate,"yyyy-MM-dd");
                        }
                        newEntry.set("signdate", date);// 签收日期
                    }
                }
                newEntry.set("initiatorname", endorseInfo.get("initiatorname")); // 发起人姓名
                newEntry.set("opponentname", endorseInfo.get("opponentname")); // 承接人姓名

            }
        }
        recBill.set("draftbillno", eleRecDraftBill.get("billno"));
        recBill.set("returnnotetag", eleRecDraftBill.get("returnnotetag"));
    }


    /**
     * EB_PROCESSING, BANK_PROCESSING and BANK_EXCEPTION all map to handleing. BANK_SUCCESS maps to
     * success and BANK_FAIL to failing. Any other code gives an empty string, and a null input
     * throws from the String switch.
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        switch (ebstatus) {
            case "EB_PROCESSING":
                return "handleing";
            case "BANK_PROCESSING":
                return "handleing";
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            case "BANK_EXCEPTION":
                return "handleing";
            default:
                return "";
        }
    }

}
