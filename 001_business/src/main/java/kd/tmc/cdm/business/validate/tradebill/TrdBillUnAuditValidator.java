/*
 * Blocks un-audit of draft trade bills, adding one error per failed rule to each bill rather than
 * stopping at the first. For each bill, validate checks the draft transaction status, a linked
 * allocation entry, non-saved downstream bills found by the BOTP tracker, other open trade bills
 * using the same drafts, and failed repay or reject-refund cases. getSelector lists the fields
 * these checks read, so any new field read in validate must be added there too.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 票据处理单反审核
 */
public class TrdBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Status codes of cas_paybill target bills that do not block un-audit.
     */
    private static final List<String> PAYBILLSTATAUS = Arrays.asList("H", "G");

    @Override
    public List<String> getSelector() {
        // Extends the parent field list instead of replacing it, so the base validator still gets
        // its fields.
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("entrys.draftbill");
        selector.add("company");
        selector.add("electag");
        selector.add("isrejectrefund");
        selector.add("isrepay");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        Set<Object> draftIds = new HashSet<>();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();

            //存在交易状态且不为失败时不能反审核
            String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
            // An empty status means no transaction was started; only "failing", matched
            // case-insensitively, still allows un-audit.
            if (StringUtils.isNotEmpty(draftBillTranStatus) && !"failing".equalsIgnoreCase(draftBillTranStatus)) {
                this.addErrorMessage(data, cdmBizResource.getTradeBillUnAuditMsg());
            }

            // 存在分配记录时不能反审核
            Long draftEntryId = tradeBill.getLong("allocbillentryid");
            if (EmptyUtil.isNoEmpty(draftEntryId)) {
                this.addErrorMessage(data, cdmBizResource.getTraDraftAllocationCheck());
            }
            // Maps each downstream entity number to the ids of bills pushed from this trade bill.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{tradeBill.getLong("id")});
            // The labeled block lets the empty-map case skip only the downstream check, while the
            // draft-occupancy checks below still run.
            checkTargetBills: {
            //无下游单据时无需判断
            if (EmptyUtil.isEmpty(botpMap) || botpMap.size() <= 0) {
                break checkTargetBills;
            }
            for (Map.Entry <String,HashSet<Long>> entry : botpMap.entrySet()) {
                String entityNumber = entry.getKey();
                HashSet<Long> targetBillIds = entry.getValue();
                //查询非暂存状态的下游单据，只判断第一个存在此类单据的下游单据类型（银行日记账除外）
                DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber,"billno,billstatus", new QFilter[]{new QFilter("id", "in", targetBillIds),new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
                // Only bills not in the SAVE status count, so this type is skipped when all its
                // targets are still saved.
                if (EmptyUtil.isEmpty(targetBills)) {
                    continue;
                }
                // Bank journal targets never block, but are skipped only after they were loaded.
                if ("cas_bankjournal".equals(entityNumber)){
                    continue;
                }
                if ("cas_paybill".equals(entityNumber)) {
                    // Keeps pay bills whose status is outside PAYBILLSTATAUS; for example, targets
                    // with statuses H and C leave one bill, which raises the error.
                    List<DynamicObject> billstatusList = Arrays.stream(targetBills).filter(e -> !PAYBILLSTATAUS.contains(e.getString("billstatus"))).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(billstatusList)){
                        this.addErrorMessage(data, cdmBizResource.getTipExistTargetbill());
                    }
                } else {
                    //下游单据存在非暂存状态
                    this.addErrorMessage(data,cdmBizResource.getTipExistTargetbill());
                }
                // Stops after the first downstream type that has non-saved bills, even when a pay
                // bill check raised no error, so later types are not examined.
                break;
            }
            }
            // The set is reused across bills and must be emptied so drafts of the previous bill
            // are not matched.
            draftIds.clear();
            for (DynamicObject draftEntry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draftBill = draftEntry.getDynamicObject("draftbill");
                if (draftBill != null) {
                    draftIds.add(draftBill.getPkValue());
                }
            }
            // Finds other trade bills that hold any of this bill's drafts and whose status is not
            // C or S, which shows that newer business uses those drafts.
            DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill","billno,entrys.draftbill", new QFilter[]{
                    new QFilter("entrys.draftbill", "in", draftIds.toArray()),
                    new QFilter("id", "not in", tradeBill.getPkValue()),
                    new QFilter("billstatus", "not in", new String[]{"C", "S"})
            });
            if (!EmptyUtil.isEmpty(occDraftsBills)){
                this.addErrorMessage(data, cdmBizResource.getTipNewBizHappen());
            }
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
            boolean repay = tradeBill.getBoolean("isrepay");
            // Repay and reject-refund bills get an extra check: a transaction status equal to the
            // FAILING enum value blocks un-audit, even though the first check allows "failing".
            if(isRejectRefund||repay){
                if(org.apache.commons.lang3.StringUtils.equals(draftBillTranStatus, DraftTranStatusEnum.FAILING.getValue())){
                    this.addErrorMessage(data, ResManager.loadKDString("已失败重付或拒收退票的业务处理不能反审核",
                            "TradeBillRejectRefundValidator_5", "tmc-cdm-business"));
                }
            }
        }
    }
}
