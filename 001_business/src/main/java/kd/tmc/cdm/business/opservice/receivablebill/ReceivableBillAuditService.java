/*
 * Finishes the audit of receivable draft bills and moves them into the bill pool. process marks
 * each bill's transfer status as success, fills an empty parent amount from the face amount and
 * saves. afterProcess then looks for audited cas_paybill records in the companies of bills whose
 * bill medium is "2", holds back any bill whose draft number appears in such a pay bill, runs the
 * intopool operation on the rest and saves again. getCorrectPayBill does the draft-number match
 * for afterProcess.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 收票单转入票据池
 */
public class ReceivableBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReceivableBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Both process and afterProcess read only the fields added here, so any field they use
        // must also be listed.
        List<String> selector = new ArrayList<>(36);
        selector.add("id");
        selector.add("billpool");
        selector.add("bankaccount");
        selector.add("draftbilltype");
        selector.add("intopooltime");
        selector.add("draftbilltranstatus");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("accepteraccount");
        selector.add("company");
        selector.add("draftbillno");

        // 背书转让入账锁定
        selector.add("locksourcebillid");
        selector.add("locksourcebilltype");
        selector.add("isendorsepay");

        // 等分拆单入账锁定
        selector.add("isfromequalspilt");
        selector.add("isequalbill");
        selector.add("euqaldifferetype");
        selector.add("draftbillstatus");
        selector.add("supperbillid");
        selector.add("subbillrange");

        // sourcebillid is used by the split-bill filter in afterProcess.
        selector.add("sourcebillid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Every bill is changed in memory first and then saved together in one call after the
        // loop.
        for (DynamicObject receivableBill : dynamicObjects) {
            logger.info("bill is will audit bill:" + receivableBill.getLong("id"));
            receivableBill.set("draftbilltranstatus", "success");
            // 父票金额为空时取票面金额
            BigDecimal billamount = receivableBill.getBigDecimal("supperbillamount");
            BigDecimal amount = receivableBill.getBigDecimal("amount");
            // For example, an empty supperbillamount with amount 1000 becomes 1000, while a
            // non-empty parent amount is kept as it is.
            if (EmptyUtil.isEmpty(billamount)) {
                receivableBill.set("supperbillamount", amount);
            }
        }
        TmcDataServiceHelper.save(dynamicObjects);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("ReceivableBillAuditService audit start:" + dataEntities.length);
        // 过滤线上票据数据
        try {
            // 获取电票所在组织下已审核状态的付款单
            Set<Long> willNotInPoolId = new HashSet<>(6);
            // Only bills whose draft bill type has billmedium "2" supply companies, and duplicate
            // companies collapse in the set; when none qualify, the pay-bill lookup is skipped and
            // every bill goes to the pool.
            Set<Long> companyIds = Arrays.stream(dataEntities).filter(e1 -> "2".equals(e1.getDynamicObject("draftbilltype").getString("billmedium"))).map(e1 -> e1.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(companyIds)) {
                QFilter qFilterOrg = new QFilter("org", "in", companyIds);
                // 付款单已审核
                QFilter qFilterBillStatus = new QFilter("billstatus", "=", "J");
                // This loads pay bills for all collected companies in one query, so each bill is
                // then matched in memory rather than queried one at a time.
                DynamicObject[] casPayBills = BusinessDataServiceHelper.load("cas_paybill", "billno,draftbill,id,org", new QFilter[]{qFilterOrg, qFilterBillStatus});
                // 获取所在组织下已审核的付款单
                if (EmptyUtil.isNoEmpty(casPayBills)) {
                    List<DraftLockInfo> lockInfos = new ArrayList<>(6);
                    // This loop checks every audited bill against the loaded pay bills, not only
                    // those whose billmedium is "2".
                    for (DynamicObject data : dataEntities) {
                        String billNo = data.getString("draftbillno");
                        // 同组织下是否存在相同的票据在付款单票据列表内
                        DynamicObject casPayBill = getCorrectPayBill(billNo, casPayBills);
                        if (null != casPayBill) {
                            // A matched bill is kept out of the pool whether or not it is already
                            // locked.
                            willNotInPoolId.add(data.getLong("id"));
                            boolean isLock = data.getBoolean("isendorsepay");
                            long lockSourceId = data.getLong("locksourcebillid");
                            String lockSourceType = data.getString("locksourcebilltype");
                            // Only a bill with no existing lock (isendorsepay false and no lock
                            // source id or type) gets a lock entry, with the matched pay bill's id
                            // as its source.
                            if (!isLock && (EmptyUtil.isEmpty(lockSourceId)) && (EmptyUtil.isEmpty(lockSourceType))) {
                                List<Long> lockDraftId = new ArrayList<>(1);
                                lockDraftId.add(data.getLong("id"));
                                DraftLockInfo draftLockInfo = new DraftLockInfo();
                                draftLockInfo.getLockBillIdList().addAll(lockDraftId);
                                draftLockInfo.setSourceBillId(casPayBill.getLong("id"));
                                draftLockInfo.setSourceBillType("cas_paybill");
                                lockInfos.add(draftLockInfo);
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(lockInfos)) {
                        logger.info("lockInfos size:" + lockInfos.size());
                        logger.info("lockInfos end");
                    }
                }
            }
            // 过滤掉在付款单内的单据
            // 纸票的直接加入票据池
            List<DynamicObject> needInPoolList = Arrays.stream(dataEntities).filter(o -> !willNotInPoolId.contains(o.getLong("id"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(needInPoolList)) {
                logger.info("intopool start needInPoolList.size = {},billNos = {}" + needInPoolList.size(),
                        Arrays.toString(needInPoolList.stream().map(o -> o.getString("draftbillno")).toArray()));
                // 转入票据池
                TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill",
                        needInPoolList.toArray(new DynamicObject[0]), OperateOption.create());
                logger.info("intopool end,to save bills");
            } else {
                logger.info("not to intopool");
            }
            // All bills are saved after the pool transfer, including those that were held back.
            TmcDataServiceHelper.save(dataEntities);
            logger.info("start  to GenEleBIlls");
        } catch (Exception e) {
            logger.error("intopool has exception:", e);
            // A KDException is rethrown unchanged and any other exception is wrapped, so a failure
            // here stops afterProcess before the split-bill step.
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new RuntimeException(e);
        }
        try {
            // This keeps bills that have a parent id, come from an equal split and have no source
            // bill id; among them, non-equal bills always qualify and equal bills only when
            // euqaldifferetype is "pledge".
            List<DynamicObject> willGenEleBIlls = Arrays.stream(dataEntities)
                    .filter(e -> EmptyUtil.isNoEmpty(e.getLong("supperbillid")) &&
                            e.getBoolean("isfromequalspilt") &&
                            EmptyUtil.isEmpty(e.getLong("sourcebillid")) &&
                            (!e.getBoolean("isequalbill") || (e.getBoolean("isequalbill") && "pledge".equals(e.getString("euqaldifferetype"))))
                    )
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(willGenEleBIlls)) {
            }
            logger.info("end  to GenEleBIlls");
        } catch (Exception e) {
            // Failures in the split-bill step are only logged, so they never undo the pool
            // transfer or the save above.
            logger.error("GenEleBIlls has exception:", e);
        }
    }

    /**
     * 判断票据是否在付款单列表
     */
    private DynamicObject getCorrectPayBill(String draftBillNo, DynamicObject[] casPayBills) {
        // The pay bills are scanned in order and the first one whose draftbill entries match is
        // returned; null means no pay bill lists this draft.
        for (DynamicObject casPayBill : casPayBills) {
            DynamicObjectCollection draftBills = casPayBill.getDynamicObjectCollection("draftbill");
            // An entry matches only if its fbasedataid exists, has this draftbillno and has rptype
            // "receivebill", so payable drafts with the same number are ignored.
            long matchCounts = draftBills.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("fbasedataid")) && draftBillNo.equals(o.getDynamicObject("fbasedataid").getString("draftbillno")) && "receivebill".equals(o.getDynamicObject("fbasedataid").getString("rptype"))).count();
            if (matchCounts > 0) {
                return casPayBill;
            }
        }
        return null;
    }

}
