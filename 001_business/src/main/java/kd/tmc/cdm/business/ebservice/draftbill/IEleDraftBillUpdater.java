/*
 * Copies bank electronic-draft data onto a draft bill record, using three abstract hooks for
 * query, operation and sync results plus one shared default method for the newer interface fields.
 * The default method checks its payloads in a fixed order: query info first, then pay-side sync
 * detail, then receive-side sync detail, and it runs only the first branch that matches. The
 * receive branch can find that the bank used only part of a split draft. It then rewrites the
 * bill's sub-range, amount and used amount to the remaining part, and reads a per-account
 * configuration when the bank result is still pending.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.tuple.Pair;

public interface IEleDraftBillUpdater<Q, O, S> {

    /**
     * As an interface field this logger is implicitly public static final, so every implementer
     * shares it.
     */
    Log logger = LogFactory.getLog(IEleDraftBillUpdater.class);

    void queryUpdate(DynamicObject draftBill, Q queryData, String draftType, String remark);

    void operateUpdate(DynamicObject draftBill, O operateData);

    void syncUpdate(DynamicObject draftBill, S syncData);

    /**
     * If queryData is a DraftBillInfo, syncData is ignored even when it is also given. When
     * neither payload matches a known type, nothing on the bill changes.
     */
    default void newEleInterfaceFields(DynamicObject draftBill, Q queryData, S syncData) {
        if (queryData instanceof DraftBillInfo) {
            DraftBillInfo newQueryData = (DraftBillInfo)queryData;
            // An empty guarantee-bag value from the bank is stored as "0", not left blank.
            draftBill.set("grdbag", StringUtils.isEmpty(newQueryData.getGrdBag()) ? "0" : newQueryData.getGrdBag());
            draftBill.set("cirstatus", newQueryData.getCirStatus());
            draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newQueryData.getSubRange()));
            boolean isSubRangeEmpty = StringUtils.isEmpty(newQueryData.getSubRange()) && StringUtils.isNotEmpty(newQueryData.getStartNo()) && StringUtils.isNotEmpty(newQueryData.getEndNo());
            // The range is built from start and end numbers only when the bank's sub-range is
            // empty and both numbers parse to positive longs. Short-circuiting keeps parseLong
            // from running on empty numbers, but non-numeric text still throws
            // NumberFormatException.
            if (isSubRangeEmpty && Long.parseLong(newQueryData.getStartNo()) > 0L && Long.parseLong(newQueryData.getEndNo()) > 0L) {
                draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",", newQueryData.getStartNo(), newQueryData.getEndNo())));
            }

            // If no range could be derived, the field gets "0" instead of an empty value.
            if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
                draftBill.set("subrange", "0");
            }

            draftBill.set("settleway", newQueryData.getSettleWay());
            draftBill.set("cleartype", newQueryData.getClearType());
        } else if (syncData instanceof DraftPayBillSyncDetail) {
            // Pay-side sync follows the same guarantee-bag and sub-range rules as the query
            // branch, then adds the bank reference date and key.
            DraftPayBillSyncDetail paySyncData = (DraftPayBillSyncDetail)syncData;
            draftBill.set("grdbag", StringUtils.isEmpty(paySyncData.getGrdBag()) ? "0" : paySyncData.getGrdBag());
            draftBill.set("cirstatus", paySyncData.getCirStatus());
            draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(paySyncData.getSubRange()));
            boolean isSubRangeEmpty = StringUtils.isEmpty(paySyncData.getSubRange()) && StringUtils.isNotEmpty(paySyncData.getStartNo()) && StringUtils.isNotEmpty(paySyncData.getEndNo());
            if (isSubRangeEmpty && Long.parseLong(paySyncData.getStartNo()) > 0L && Long.parseLong(paySyncData.getEndNo()) > 0L) {
                draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",", paySyncData.getStartNo(), paySyncData.getEndNo())));
            }

            if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
                draftBill.set("subrange", "0");
            }

            draftBill.set("bankrefdate", paySyncData.getBankRefDate());
            draftBill.set("bankrefkey", paySyncData.getBankRefKey());
        } else if (syncData instanceof DraftBillSyncDetail) {
            DraftBillSyncDetail recSyncData = (DraftBillSyncDetail)syncData;
            draftBill.set("grdbag", StringUtils.isEmpty(recSyncData.getGrdBag()) ? "0" : recSyncData.getGrdBag());
            draftBill.set("cirstatus", recSyncData.getCirStatus());
            // The bill's current amount and sub-range are read before anything is overwritten, so
            // the split test compares the bank's figures with the stored ones.
            BigDecimal amount = draftBill.getBigDecimal("amount");
            String oppAmount = recSyncData.getOppAmount();
            String ebStatus = recSyncData.getEbStatus();
            String cirStatus = recSyncData.getCirStatus();
            String tradeType = draftBill.getString("tradetype");
            String recSubRange = EleDraftHelper.tranSubRangeStyle(recSyncData.getSubRange());
            String billSubRange = draftBill.getString("subrange");
            boolean subRangeEmpty = StringUtils.isEmpty(recSyncData.getSubRange()) && StringUtils.isNotEmpty(recSyncData.getStartNo()) && StringUtils.isNotEmpty(recSyncData.getEndNo());
            if (subRangeEmpty && Long.parseLong(recSyncData.getStartNo()) > 0L && Long.parseLong(recSyncData.getEndNo()) > 0L) {
                recSubRange = EleDraftHelper.tranSubRangeStyle(String.join(",", recSyncData.getStartNo(), recSyncData.getEndNo()));
            }

            // A partial use needs a bank amount that differs from the bill amount, some range from
            // the bank that differs from the stored one, and a trade type other than note cancel.
            // For example, a bill of 100.00 with oppAmount "40.00" differs.
            boolean isSplitPart = StringUtils.isNotEmpty(oppAmount) && amount.compareTo(new BigDecimal(oppAmount)) != 0 && (StringUtils.isNotEmpty(recSyncData.getSubRange()) || StringUtils.isNotEmpty(recSyncData.getStartNo()) && StringUtils.isNotEmpty(recSyncData.getEndNo())) && !recSubRange.equals(billSubRange) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType);
            // Because && binds tighter than ||, this is true on bank success, or on bank failure
            // when the refuse flag is "1".
            boolean isSplitFlag = EbStatus.BANK_SUCCESS.getName().equals(ebStatus) || EbStatus.BANK_FAIL.getName().equals(ebStatus) && "1".equals(recSyncData.getIsRefuse());
            logger.info("IEleDraftBillUpdater.newEleInterfaceFields billNo = {},billSubRange = {},recSubRange = {},isSplitPart = {},isSplitFlag = {}", new Object[]{draftBill.getString("billno"), billSubRange, recSubRange, isSplitPart, isSplitFlag});
            boolean isSplitFlag2 = Boolean.FALSE;
            // When the result is not yet final and the circulation status is TF0302, the split is
            // still applied if the draft account's configuration locks split drafts.
            if (isSplitPart && !isSplitFlag && EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
                QFilter orgFilter = new QFilter("defaultaccount.id", "in", draftBill.getDynamicObject("draftaccount").getLong("id"));
                DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query("cdm_electicdirconset", "id,islockedsplit", new QFilter[]{orgFilter});
                // Only the first configuration row is used, and when no row exists the lock is
                // treated as off.
                boolean isLockedSplit = eleTicIdColl.size() == 0 ? (Boolean)Boolean.FALSE : ((DynamicObject)eleTicIdColl.get(0)).getBoolean("islockedsplit");
                isSplitFlag2 = (EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus)) && isLockedSplit;
            }

            // The remaining range keeps the end of initsubrange and starts one past the end of the
            // range the bank used.
            if (isSplitPart && (isSplitFlag || isSplitFlag2)) {
                String subEleBill = "";
                if (StringUtils.isNotEmpty(recSyncData.getSubRange())) {
                    String usedEleBill = EleDraftHelper.tranSubRangeStyle(recSyncData.getSubRange());
                    // For example, a used range "1-4000" with initsubrange "1-10000" gives
                    // "4001-10000".
                    String startFlag = String.valueOf(Long.parseLong(usedEleBill.substring(usedEleBill.indexOf("-") + 1)) + 1L);
                    String endFlag = draftBill.getString("initsubrange").substring(draftBill.getString("initsubrange").indexOf("-") + 1);
                    subEleBill = startFlag + "-" + endFlag;
                    draftBill.set("subrange", subEleBill);
                    logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isNotEmpty billNo = {},subEleBill = {}", draftBill.getString("billno"), subEleBill);
                } else if (StringUtils.isNotEmpty(recSyncData.getStartNo()) && StringUtils.isNotEmpty(recSyncData.getEndNo())) {
                    // With only start and end numbers, the new start is endNo + 1. For example,
                    // endNo "4000" gives "4001-<initsubrange end>".
                    String startFlag = String.valueOf(Long.parseLong(recSyncData.getEndNo()) + 1L);
                    String endFlag = draftBill.getString("initsubrange").substring(draftBill.getString("initsubrange").indexOf("-") + 1);
                    subEleBill = startFlag + "-" + endFlag;
                    draftBill.set("subrange", subEleBill);
                    logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isEmpty billNo = {},subEleBill = {}", draftBill.getString("billno"), subEleBill);
                }

                if (StringUtils.isNotEmpty(subEleBill)) {
                    Pair<Long, Long> rangeLong = EleDraftHelper.tranSubRangeToLeftRight(subEleBill);
                    if (rangeLong != null) {
                        long subBillStartFlag = (Long)rangeLong.getLeft();
                        long subBillEndFlag = (Long)rangeLong.getRight();
                        // Each sub-range unit counts as 0.01 through scale 2. For example,
                        // 4001-10000 holds 6000 units, so the amount becomes 60.00.
                        BigDecimal splitAmount = BigDecimal.valueOf(subBillEndFlag - subBillStartFlag + 1L, 2);
                        draftBill.set("amount", splitAmount);
                        BigDecimal usedAmount = draftBill.getBigDecimal("usedamount");
                        // The used amount grows by the bank's amount, so repeated partial uses add
                        // up.
                        draftBill.set("usedamount", usedAmount.add(new BigDecimal(oppAmount)));
                        logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isEmpty billNo = {},splitAmount = {}", draftBill.getString("billno"), splitAmount);
                    }
                }
            } else if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(recSyncData.getSubRange()));
                boolean isSubRangeEmpty = StringUtils.isEmpty(recSyncData.getSubRange()) && StringUtils.isNotEmpty(recSyncData.getStartNo()) && StringUtils.isNotEmpty(recSyncData.getEndNo());
                if (isSubRangeEmpty) {
                    draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",", recSyncData.getStartNo(), recSyncData.getEndNo())));
                }

                if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
                    draftBill.set("subrange", "0");
                }

                logger.info("IEleDraftBillUpdater.newEleInterfaceFields BANK_SUCCESS billNo = {},SubRange = {}", draftBill.getString("billno"), draftBill.getString("subrange"));
            }

            // Interest is copied for every receive-side sync, whichever range path ran above.
            draftBill.set("interest", recSyncData.getInterest());
        }

    }
}
