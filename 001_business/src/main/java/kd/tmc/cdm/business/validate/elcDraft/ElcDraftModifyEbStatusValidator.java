/*
 * Checks a batch of electronic draft records before their bank-enterprise status is changed. It
 * first loads the unaudited cdm_ebstatuschange bills whose entries point at any record in the
 * batch and collects those source ids. It then checks each record's status, back flag and pending
 * changes, and finally requires one shared trade type. Each failed check throws a KDBizException,
 * so the first failure rejects the whole batch.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 变更电票交易操作状态校验器
 *
 */
public class ElcDraftModifyEbStatusValidator extends AbstractTmcBizOppValidator {

    /**
     * These fields are read later in validate through getString, so a field left out here would
     * not be loaded for the check.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("ebstatus");
        sic.add("backflag");
        sic.add("billno");
        sic.add("tradetype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 查询存在未审核的变更记录
        List<Object> idList = Arrays.stream(extendedDataEntities)
                .map(elcDraft -> elcDraft.getDataEntity().getPkValue()).collect(Collectors.toList());
        // Matches change bills that are not yet audited and whose entry rows reference any
        // selected record id, so these are changes still in progress.
        QFilter qFilter = new QFilter("entryentity.billsourceid", "in", idList);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        // Holds the billsourceid of every entry in those bills; a record found here already has a
        // change under way.
        Set<Object> existSourceIdSet = new HashSet<>(10);
        DynamicObject[] modifyStatusBillList = TmcDataServiceHelper.load("cdm_ebstatuschange",
                "id,entryentity,entryentity.billsourceid", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(modifyStatusBillList)) {
            Arrays.stream(modifyStatusBillList).forEach(modifyStatusBill -> {
                DynamicObjectCollection entries = modifyStatusBill.getDynamicObjectCollection("entryentity");
                entries.forEach(e -> existSourceIdSet.add(e.get("billsourceid")));
            });
        }
        //校验银企状态、打回标记、是否正在变更以及操作类型是否一致
        Set<String> tradeTypeSet = new HashSet<>(10);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 银企状态
            String ebStatus = dataEntity.getString("ebstatus");
            // Only these four statuses pass, and any other value, including null, is rejected.
            if (!"EB_PROCESSING".equals(ebStatus) && !"BANK_EXCEPTION".equals(ebStatus)
                    && !"BANK_UNKNOWN".equals(ebStatus) && !"BANK_FAIL".equals(ebStatus)) {
                throw new KDBizException(ResManager.loadKDString("只能对交易未确认、银企处理中及交易失败的记录变更。",
                        "ElcDraftModifyEbStatusValidator_1", "tmc-cdm-business"));
            }
            // 打回标记
            String isBack = dataEntity.getString("backflag");
            // A backflag of "1" marks a returned record.
            if ("1".equals(isBack)) {
                throw new KDBizException(ResManager.loadKDString("已打回的票据不能发起电票操作状态变更。",
                        "ElcDraftModifyEbStatusValidator_2", "tmc-cdm-business"));
            }
            if (existSourceIdSet.contains(dataEntity.getPkValue())) {
                throw new KDBizException(ResManager.loadKDString("%s票据的操作状态正在变更，请完成变更后再操作。",
                        "ElcDraftModifyEbStatusValidator_3", "tmc-cdm-business", dataEntity.getString("billno")));
            }
            tradeTypeSet.add(dataEntity.getString("tradetype"));
        }
        // Exactly one distinct trade type is required, so a mix of two types gives size 2 and
        // fails. An empty batch gives size 0 and also fails, and a null trade type counts as one
        // value.
        if (tradeTypeSet.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("只允许同一操作类型的票据批量修改电票操作状态。",
                    "ElcDraftModifyEbStatusValidator_4", "tmc-cdm-business"));
        }
    }

}
