/*
 * Implements the release-guarantee strategy. On form setup it hides the header guarantee and
 * credit fields, shows their entry-level counterparts and clears the required flags on the header
 * fields. When bills are selected, it narrows the common filters to guaranteed drafts whose
 * transaction succeeded. One shared instance is handed out through a lazily initialised holder
 * class.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解除担保
 */
public class DraftUnGuaranteeTrade extends AbstractGuaranteeTrade {

    /**
     * 单例持有类
     */
    static class Singleton {

        /**
         * The holder class is initialised only on the first getInstance call, and class
         * initialisation creates this instance once.
         */
        private static final DraftUnGuaranteeTrade instance = new DraftUnGuaranteeTrade();
	}

    // 对外暴露统一获取实例方法
	public static AbstractGuaranteeTrade getInstance() {
        return Singleton.instance;
    }

    /**
     * 初始化业务类型控制，设置属性显隐、必录
     */
	@Override
	public void initBizTypeReleaseControl(IFormView view) {
		// 隐藏担保相关属性
        view.setVisible(Boolean.FALSE,
                new String[] { "guaranteetype", "guarantor", "guarantortext", "discountorg", "creditlimitorg",
                "credittype", "creditlimit", "creditcurrency", "credittotalamount"
        });

        view.setVisible(Boolean.FALSE, new String[] { "creditamount" });
		// 显示分录相关属性
        view.setVisible(Boolean.TRUE,
                new String[] { "entrycreditamount", "entrycreditlimitorg", "entrycreditlimit", "entryguaranttype",
                "entryguarantortext", "entrybizdate"
        });
		// 取消属性必录
        patchSetFieldEditMustInput(view, false, new String[] { "guaranteetype", "discountorg", "creditlimitorg",
                "credittype", "creditlimit", "creditamount"
        });

    }

    /**
     * 获取提交时选择票据的过滤
     */
	@Override
	public List<QFilter> getDraftQFilters(IDataModel model) {

		// Starts from the common currency, company, type, status, pool and amount filters and
		// appends release-specific conditions to that list.
		List<QFilter> qFilters = getCommonSelectDraftQFilters(model);

        DynamicObject data = (DynamicObject) model.getDataEntity(true);
		// The guarantor name is resolved for both directions but filters only payable bills.
		// Example: with the guarantee type set to other, the free-text name is used; otherwise the
		// selected guarantor's name is used, or null if none is chosen.
		String guarantorText;// 担保人名称
        // 担保方式为其他时取文本，否则取担保人名称
		if (StringUtils.equals(data.getString("guaranteetype"), PersonnelTypeEnum.OTHER.getValue())) {
			guarantorText = data.getString("guarantortext");
		} else {
            DynamicObject guarantor = data.getDynamicObject("guarantor");
			guarantorText = EmptyUtil.isNoEmpty(guarantor) ? guarantor.getString("name") : null;
		}
		// 收票
        if (StringUtils.equals(data.getString("rptype"), ReceivePayTypeEnum.RECEIVEBILL.getValue())) {
            // Receivable bills must be endorsed and payable bills registered; any rptype other
            // than receivable, including an empty one, falls into the payable branch.
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
		} else {// 付票
            qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            // A null or empty guarantor name adds no receiver filter, so every payable bill
            // matching the other filters is offered.
            if (EmptyUtil.isNoEmpty(guarantorText)) {
                qFilters.add(new QFilter("receivername", "=", guarantorText));
            }
        }
		// 票据业务执行成功
		qFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
		// 担保标识：是
		qFilters.add(new QFilter("guarantflag", "=", "1"));

        // Bills already picked in the entries are excluded by primary key, and rows with no draft
        // bill are skipped. Example: two rows holding bills 101 and 102 yield id not in [101,
        // 102]; with no picked bills, no exclusion filter is added.
        DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
		// 排除分录中已选的票据
		if (EmptyUtil.isNoEmpty(entries)) {
			List<Object> selectedDaftIds = new ArrayList<>();
            entries.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("draftbill")))
					.forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
			if (selectedDaftIds.size() > 0) {
				qFilters.add(new QFilter("id", "not in", selectedDaftIds));
			}
		}

		return qFilters;
	}
}
