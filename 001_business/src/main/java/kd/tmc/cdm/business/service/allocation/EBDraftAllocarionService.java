/*
 * Endorses each selected receivable bill's held electronic bill to the payee of a payment bill,
 * through the bank service. A single shared instance is reached through getInstance. autoService
 * matches the bills to held electronic records and fails any that have no match. It fills the
 * payee details onto each match, saves them, then asks the bank service to endorse the saved
 * records. It reports true only when every result succeeded.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 付款单以票据支付时的电票自动背书：把付款单所选的在手电票背书给付款单的收款人（收款人名称、账号、开户行）
 */
public class EBDraftAllocarionService {

    private static final EBDraftAllocarionService INSTANCE = new EBDraftAllocarionService();

    private EBDraftAllocarionService() {
    }

    public static EBDraftAllocarionService getInstance() {
        return INSTANCE;
    }

    /**
     * 背书付款单所选的票据（应收票据id）：没有在手电票的票据失败；返回是否全部提交成功及每张电票的结果
     */
    public Pair<Boolean, List<NoteResult>> autoService(DynamicObject paybill, List<Long> draftIds) {
        List<NoteResult> results = new ArrayList<>(draftIds.size());
        // This query fetches only a few fields, for matching. Each match is loaded again in full
        // before it is changed and saved.
        DynamicObject[] eleBills = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid,amount,locamt",
                new QFilter[]{new QFilter("sourceid", "in", draftIds), new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue())});
        Map<Long, DynamicObject> eleBillByDraft = java.util.Arrays.stream(eleBills)
                .collect(Collectors.toMap(o -> o.getLong("sourceid"), o -> o, (a, b) -> a));
        List<DynamicObject> toEndorse = new ArrayList<>(eleBills.length);
        for (Long draftId : draftIds) {
            DynamicObject eleBill = eleBillByDraft.get(draftId);
            // A bill with no held electronic record gets its own ERROR result and is left out of
            // the endorsement call. Error results go into the list first, and bank results follow
            // them.
            if (eleBill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(draftId);
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(String.format(ResManager.loadKDString("票据%s没有在手的电票，不能自动背书。", "EBDraftAllocarionService_0",
                        "tmc-cdm-business"), draftId));
                results.add(noteResult);
                continue;
            }
            DynamicObject full = TmcDataServiceHelper.loadSingle(eleBill.getPkValue(), "cdm_electronic_rec_deal");
            full.set("oppaccname", paybill.getString("payeename"));
            full.set("oppaccno", paybill.getString("payeebanknum"));
            full.set("oppbankname", paybill.getString("payeebankname"));
            full.set("tradeoppname", paybill.getString("payeename"));
            // The local amount is set to the face amount before the record is saved for
            // endorsement.
            full.set("locamt", full.getBigDecimal("amount"));
            full.set("bizdate", paybill.getDate("bizdate"));
            toEndorse.add(full);
        }
        // The save and the bank call are skipped entirely when no bill matched.
        if (!toEndorse.isEmpty()) {
            TmcDataServiceHelper.save(toEndorse.toArray(new DynamicObject[0]));
            results.addAll(EBServiceFacadeFactory.getBankService().draftBillOp(ElcDraftBillOpEnum.NOTEENDORSE.getValue(),
                    toEndorse.stream().map(o -> o.getLong("id")).collect(Collectors.toList())));
        }
        // Returns false when there are no results at all, for example when the draft id list is
        // empty. It also returns false when any result is not SUCCESS. For example, with three
        // bills where one has no held record, the result is false even if both endorsements
        // succeed.
        boolean allSuccess = !results.isEmpty() && results.stream().allMatch(o -> EBResultStatusCode.SUCCESS.equals(o.getStatusCode()));
        return Pair.of(allSuccess, results);
    }
}
