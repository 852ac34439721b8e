/*
 * Defines the shared strategy base for guarantee business types: a subclass supplies its own
 * draft-bill selection filters, usually starting from the common list built here, and may change
 * field visibility and required flags when the form is set up. The common filters come from the
 * bill's currency, company and draft type when each is set. Fixed conditions are then added on
 * audit status, bill pool and available amount.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保业务策略抽象类
 */
public abstract class AbstractGuaranteeTrade {
   
    /**
     * 获取提交时选择票据的过滤
     * @return		票据过滤集
     */
	public abstract List<QFilter> getDraftQFilters(IDataModel model);

    /**
     * 公共获取提交选择票据的过滤
     */
    public List<QFilter> getCommonSelectDraftQFilters(IDataModel model) {
        // Each optional header value adds a filter only when present, so an unset currency,
        // company or draft type widens the selection rather than emptying it.
        DynamicObject data = (DynamicObject) model.getDataEntity(true);
        List<QFilter> qFilters = new ArrayList<QFilter>(10);// 票据过滤集
        /*
         * 币别过滤
         */
        DynamicObject currency = data.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        /*
         * 企业组织过滤
         */
        DynamicObject company = data.getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }
        /*
         * 票据类型过滤
         */
        DynamicObject draftType = data.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));// 审核

		// 不在托收池中
        QFilter notInBillPool = new QFilter("billpool", "is null", null)
				.or(new QFilter("billpool", "=", 0));
        // A null pool and a pool of 0 both mean the bill is in no pool, so the two are OR-ed into
        // one filter.
        qFilters.add(notInBillPool);
		// 有可用金额
        qFilters.add(new QFilter("availableamount", ">", 0));

        return qFilters;
	}

    /**
     * 按业务类型初始化属性显隐、必录控制，默认不做处理
     */
	public void initBizTypeReleaseControl(IFormView view) {
    }

	// 批量设置属性必录
	public void patchSetFieldEditMustInput(IFormView view, boolean mustInput, String... fieldKeys) {
		// Applies the same required flag to every key given; each key is expected to resolve to a
		// field edit control on the view.
		Arrays.stream(fieldKeys).forEach(key -> {
			FieldEdit fieldEdit = view.getControl(key);
            fieldEdit.setMustInput(mustInput);
		});
    }

}
