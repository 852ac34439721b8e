/*
 * Provides the endorsement strategy as a lazily created shared instance and builds the bill
 * filters used when choosing drafts for a bill change. The inherited common filters are copied
 * into a new list first. That list then excludes bills already in either change entry and requires
 * receivable bills that are registered or collocated and allow transfer.
 */
package kd.tmc.cdm.business.abstracts.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 背书转让
 */
public class EndorseDraftTrade extends AbstractDraftTrade {

    /**
     * 单例持有类
     */
    static class Singleton {

        private static final EndorseDraftTrade instance = new EndorseDraftTrade();
	}

    // 对外暴露统一获取实例方法
	public static AbstractDraftTrade getInstance() {
        return Singleton.instance;
    }

	@Override
	public List<QFilter> getDraftQFilters(IDataModel model) {
		return null;
    }

	/**
	 * 票据变更 -- 选择票据的过滤
	 */
	public List<QFilter> getDraftChangeBillQFilters(IDataModel model) {
		// 公共过滤
		List<QFilter> qFilters = new ArrayList<>(this.getCommonSelectDraftQFilters(model));

		// 已选为变更、被变更的票据，不再选择
		List<Object> selectedDaftIds = new ArrayList<>();
		// IDs from the changing and the changed entries go into one list, so a bill picked in
		// either table is excluded; the two tables store the bill under different field keys.
		DynamicObjectCollection entries = model.getEntryEntity("havechange_entry");
		if (EmptyUtil.isNoEmpty(entries)) {
            entries.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("draftbill")))
					.forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
		}
		entries = model.getEntryEntity("bechange_entry");
		if (EmptyUtil.isNoEmpty(entries)) {
            entries.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("b_draftbill")))
					.forEach(v -> selectedDaftIds.add(v.getDynamicObject("b_draftbill").getPkValue()));
		}
		// The exclusion filter is added only when at least one bill has been picked.
		if (EmptyUtil.isNoEmpty(selectedDaftIds)) {
			qFilters.add(new QFilter("id", "not in", selectedDaftIds));
		}
		// 已登记票据或已配单票据
		qFilters.add(new QFilter("draftbillstatus", "in", new String[] {DraftBillStatusEnum.REGISTERED.getValue(),
                DraftBillStatusEnum.COLLOCATED.getValue()}));
		// 可转让
		qFilters.add(new QFilter("istransfer", "=", "1"));
		// 收票
		qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));

		return qFilters;
	}
}
