/*
 * Drives the discount application form: it lets the user pick received drafts into the entrys
 * grid, keeps the header amount, draft count, rough discount interest and net discount amount in
 * step, and feeds the chosen quote from the inquiryentrys grid into the header terms. Picking runs
 * in three steps: beforeDoOperation checks company, draft type and currency, afterDoOperation
 * opens a filtered multi-select draft list, and closedCallBack passes the chosen ids to
 * batchFillEntry, which adds rows and recomputes totals. Each handler writes header fields that
 * have their own cases in propertyChanged, so a changed term flows on to roughlyinterest and from
 * there to discamt. The page cache key selectedDraft holds a JSON list of draft ids; it is written
 * after binding and after save, and read when the list filter is built.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 贴现申请单表单插件
 **/
public class DiscountApplyBillEdit extends AbstractTmcBillEdit implements RowClickEventListener {
    /**
     * Lower bound for an edited billamt (sub-package amount). The upper bound is the linked
     * draft's full amount, checked in the billamt case of propertyChanged.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");

    private static Log logger = LogFactory.getLog(DiscountApplyBillEdit.class);

    /**
     * Set only by validateSplitAmount, just before it restores the old billamt. The next
     * propertyChanged call clears it and returns at once, so the restore is not validated or
     * summed again.
     */
    private boolean skipPropChange;

    /**
     * Hooks row clicks on the inquiryentrys grid so that entryRowClick can copy the clicked quote
     * into the header.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("inquiryentrys");
        entryGrid.addRowClickListener(this);
    }

    /**
     * After the bill loads, gives each draft row with an empty billamt the full draft amount, and
     * caches the ids of all linked drafts under selectedDraft. Rows with no draft are skipped for
     * both.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        int size = entrys.size();
        List<Object> draftBillIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject draftBill = entrys.get(i).getDynamicObject("draftbill");
            if (EmptyUtil.isEmpty(draftBill)) {
                continue;
            }
            BigDecimal billAmt = entrys.get(i).getBigDecimal("billamt");
            if (EmptyUtil.isEmpty(billAmt)) {
                // An empty billamt means the draft is taken whole; for example, a draft of 50000
                // gives billamt 50000.
                this.getModel().setValue("billamt", draftBill.getBigDecimal("amount"), i);
            }
            draftBillIds.add(draftBill.getPkValue());
        }
        this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
    }

    /**
     * Routes each edited field to the recalculation it feeds. Only the first ChangeData is read,
     * so each case handles a single-cell change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        // Checked after super.propertyChanged but before any recalculation. Clearing the flag here
        // means only the one change caused by the revert is skipped.
        if (this.skipPropChange) {
            this.skipPropChange = false;
            return;
        }
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        switch (propertyKey) {
            // A term of the interest formula changed, so roughlyinterest is recomputed; its own
            // case below then recomputes discamt.
            case "bizdate":
            case "discountdays":
            case "rate":
            case "interestday": {
                this.calRoughlyInterest();
                break;
            }
            // These are the inputs of discamt = amount - bankcharge - roughlyinterest.
            case "amount":
            case "bankcharge":
            case "roughlyinterest": {
                this.calDiscAmt();
                break;
            }
            // Quote price inputs on an inquiry row; actualprice is derived from them per row, as
            // shown in calActualPrice.
            case "openprice":
            case "preferentialpoints":
                this.calActualPrice(rowIndex);
                break;
            // The derived quote price becomes the header rate, which in turn drives
            // roughlyinterest.
            case "actualprice":
                this.getModel().setValue("rate",newValue);
                break;
            // Ticking a quote row unticks the others; unticking a row changes nothing.
            case "isselect":
                this.setSingleSelect(rowIndex);
                break;
            // Copies the edited row's service charge into the header bankcharge.
            case "servicecharge":
                this.getModel().setValue("bankcharge",this.getModel().getValue("servicecharge",rowIndex));
                break;
            // Copies the edited row's adjusted days into the header discountdays.
            case "adjustdays":
                this.getModel().setValue("discountdays",this.getModel().getValue("adjustdays",rowIndex));
                break;
            // Edited sub-package amount of a draft row. Without a draft there is no upper bound to
            // check against, so the user is told to pick a draft first.
            case "billamt": {
                DynamicObject draftbill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
                if(EmptyUtil.isEmpty(draftbill)){
                    this.getView().showErrorNotification(new CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }
                BigDecimal billAmount = draftbill.getBigDecimal("amount");
                if (EmptyUtil.isNoEmpty(newValue)) {
                    BigDecimal splitAmt = (BigDecimal) newValue;
                    // Accepts 0.01 <= value <= draft amount, with both ends inclusive. For
                    // example, with a draft amount of 5000, entering 3000 passes, while entering
                    // 6000 or 0 is rejected and reverted.
                    if (STANDARAMOUNT.compareTo(splitAmt) <= 0 && billAmount.compareTo(splitAmt) >= 0) {
                        DynamicObjectCollection selectEntrys = this.getModel().getEntryEntity("entrys");
                        BigDecimal sumAmount = BigDecimal.ZERO;
                        for (DynamicObject selectEntry : selectEntrys) {
                            BigDecimal billamt = selectEntry.getBigDecimal("billamt");
                            sumAmount = sumAmount.add(billamt);
                        }
                        // The header amount is rebuilt from all rows rather than adjusted by the
                        // difference. Interest is then computed before the net amount, because
                        // discamt uses roughlyinterest.
                        this.getModel().setValue("amount", sumAmount);
                        this.calRoughlyInterest();
                        this.calDiscAmt();
                    } else {
                        this.validateSplitAmount(oldValue, rowIndex, billAmount);
                    }
                } else {
                    // Clearing the cell also counts as out of range and is reverted.
                    this.validateSplitAmount(oldValue, rowIndex, billAmount);
                }
                break;
            }
        }
    }

    /**
     * Shows the allowed range, with the draft amount as its upper end, then restores the previous
     * value. skipPropChange is set first so that the restore's own propertyChanged pass returns
     * early instead of validating again.
     */
    private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin"), billAmount));
        this.skipPropChange = true;
        this.getModel().setValue("billamt", oldValue, rowIndex);
    }

    /**
     * Cancels operations whose preconditions are not met and shows a short tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject discountApplyBill = (DynamicObject) model.getDataEntity(true);
        // The draft list is filtered by these three header fields, so each must be filled before
        // the list opens. The checks stop at the first empty field.
        if ("selectdraft".equals(opKey)) {
            // 校验选择汇票单条件
            DynamicObject company = discountApplyBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCompany(), 2000);
                args.setCancel(true);
                return;
            }
            DynamicObject draftType = discountApplyBill.getDynamicObject("drafttype");
            if (EmptyUtil.isEmpty(draftType)) {
                this.getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
                args.setCancel(true);
                return;
            }
            DynamicObject currency = discountApplyBill.getDynamicObject("currency");
            if (EmptyUtil.isEmpty(currency)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCurrCheck(), 2000);
                args.setCancel(true);
                return;
            }
        }
        // Saving or submitting needs at least one ticked quote row in inquiryentrys.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            boolean isSelect = false;
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("inquiryentrys");
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.getBoolean("isselect")) {
                    isSelect = true;
                }
            }
            if (!isSelect) {
                this.getView().showTipNotification(new CdmBizResource().getTipMustSelectInquiryShort(), 2000);
                args.setCancel(true);
                return;
            }
        }
        // A quote row may only be added once at least one draft row exists.
        if ("newinquireentry".equals(opKey)) {
            DynamicObjectCollection collection = discountApplyBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isEmpty(collection) || collection.size() < 1) {
                this.getView().showTipNotification(new CdmBizResource().getTipSelectDraftBillShort(), 2000);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs the follow-up work of each operation after it has completed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("selectdraft".equals(operateKey)) {
            // Opens the cdm_draftbillf7 list as a multi-select picker. Its result comes back to
            // closedCallBack under selectdraft_action_id.
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            param.setShowTitle(false);
            param.setCloseCallBack(new CloseCallBack(this, "selectdraft_action_id"));
            String caption = ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin");
            param.setCaption(caption);
            param.setMultiSelect(true);
            param.getListFilterParameter().setQFilters(this.getDiscountApplyQFilters());

            this.getView().showForm(param);
        } else if ("deleteentry".equals(operateKey)) {
            // After rows are deleted, totals, interest and net amount are recomputed in that
            // order, because each one uses the result before it.
            this.sumDraftAmtAndCount();
            this.calRoughlyInterest();
            this.calDiscAmt();
        }else if ("newinquireentry".equals(operateKey)) {
            DynamicObject targetBill = (DynamicObject) this.getModel().getDataEntity(true);
            DynamicObjectCollection inquiryEntrys = targetBill.getDynamicObjectCollection("inquiryentrys");
            if(!EmptyUtil.isEmpty(inquiryEntrys)){
                DynamicObject currency = targetBill.getDynamicObject("currency");
                // The first quote row takes the header currency. A later row copies row 0's quote
                // currency, or falls back to the header currency when row 0 has none. Only the new
                // last row is written.
                if( inquiryEntrys.size()==1 && !EmptyUtil.isEmpty(currency)){
                    this.getModel().setValue("quotecurrency",currency.getPkValue(),0);
                }else if(inquiryEntrys.size() > 1){
                    DynamicObject firstQuoteCurrency = (DynamicObject) this.getModel().getValue("quotecurrency", 0);
                    DynamicObject setQuoteCurrency = firstQuoteCurrency != null ? firstQuoteCurrency : currency;
                    if(!EmptyUtil.isEmpty(setQuoteCurrency)){
                        this.getModel().setValue("quotecurrency",setQuoteCurrency.getPkValue(),inquiryEntrys.size()-1);
                    }
                }
                // Ticks the new row; through setSingleSelect this unticks every other quote row.
                this.getModel().setValue("isselect",true,inquiryEntrys.size()-1);
            }
        } else if (operateKey.equals("save")) {
            // Refreshes the cached draft ids from the saved rows. An empty list leaves the
            // previous cache in place.
            List<Object> draftBillIds = new ArrayList<>();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
            entrys.stream().filter(p -> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill"))).forEach(v -> draftBillIds.add(v.getDynamicObject("draftbill").getPkValue()));
            if (!CollectionUtils.isEmpty(draftBillIds)) {
                this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
            }
        }
    }

    /**
     * Handles the draft picker's result: it keeps the non-empty primary keys, fills draft rows
     * from them, then sets discountdays from TradeBillWorkcalendarHelper, given the model and the
     * same returned rows. Closing with no selection returns without any change.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        if ("selectdraft_action_id".equals(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (EmptyUtil.isEmpty(rows)) {
                return;
            }
            List<Object> pks = new ArrayList<>();
            rows.stream().filter(o -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue())).forEach(v -> pks.add(v.getPrimaryKeyValue()));
            this.batchFillEntry(pks);
            Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, returnData);
            model.setValue("discountdays", discountDay);
        }
    }

    /**
     * 批量填充分录，以及金额合计，张数合计
     *
     * @param draftIds
     */
    private void batchFillEntry(List<Object> draftIds) {
        // Loads the picked drafts with their ids converted to Long; null ids are dropped first.
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        final List<Long> draftListIds = draftIds.stream().filter(Objects::nonNull).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7",
                "acceptername,supperbillamount,amount,draftbilltype,currency,company,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        model.forceClearNoDataRow();
        // Each row gets the draft id, a billamt equal to the full draft amount, and an oldstatus
        // holding the draft's current draftbillstatus. The column order must match the argument
        // order of addRow.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbill");
        vs.addField("billamt");
        vs.addField("oldstatus");
        for (int i = 0; i < drafts.length; i++) {
            final DynamicObject draft = drafts[i];
            // The first loaded draft sets the header draft type and company and locks the company
            // field. sumDraftAmtAndCount unlocks it again once no draft rows remain.
            if (i == 0) {
                model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
                model.setValue("company", draft.getDynamicObject("company").getPkValue());
                this.getView().setEnable(Boolean.FALSE, "company");
            }
            vs.addRow(draft.getPkValue(), draft.getBigDecimal("amount"),
                    draft.getString("draftbillstatus"));
        }
        model.batchCreateNewEntryRow("entrys", vs);
        // Recomputes totals over all rows, old and new, then the interest and the net amount.
        this.sumDraftAmtAndCount();
        this.calRoughlyInterest();
        this.calDiscAmt();

    }

    /**
     * 汇总金额和计算张数
     */
    private void sumDraftAmtAndCount() {
        // Empty amounts are skipped in the sum, and a row counts only when it links a draft. For
        // example, rows with billamt 3000, empty and 2000, where the empty one has no draft, give
        // amount 5000 and draftcount 2.
        DynamicObject targetBill = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
        BigDecimal totalAmount = entryList.stream().filter(Objects::nonNull).filter(o -> !EmptyUtil.isEmpty(o.getBigDecimal("billamt"))).map(o -> o.getBigDecimal("billamt")).reduce((BigDecimal) BigDecimal.ZERO, (BigDecimal::add));
        int count = entryList.stream().filter((v) -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).toArray().length;
        if (0 == count) {
            this.getView().setEnable(Boolean.TRUE, "company");
        }
        this.getModel().setValue("amount", totalAmount);
        this.getModel().setValue("draftcount", count);
    }

    /**
     * 获取汇票选择单的过滤条件
     *
     * @return
     */
    private List<QFilter> getDiscountApplyQFilters() {
        // The filter has optional matches on company, draft type and currency when these are set.
        // Fixed conditions follow: not in a bill pool, not already on this bill, audited,
        // available amount above zero, rptype receivebill, status registered or collocated, and
        // transaction status SUCCESS.
        List<QFilter> qFilters = new ArrayList(10);
        IDataModel model = this.getModel();
        DynamicObject discountApplyBill = (DynamicObject) model.getDataEntity(true);
        DynamicObject company = discountApplyBill.getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }
        DynamicObject draftType = discountApplyBill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }
        DynamicObject currency = discountApplyBill.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        // A draft with no bill pool may hold either null or 0, so both values are accepted.
        qFilters.add((new QFilter("billpool", "is null", null)).or(new QFilter("billpool", "=", 0)));
        List<Object> selectedDaftIds = new ArrayList();
        DynamicObjectCollection selectDraftEntrys = model.getEntryEntity("entrys");
        if (EmptyUtil.isNoEmpty(selectDraftEntrys)) {
            selectDraftEntrys.stream().filter((v) -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).forEach((v) -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
        }
        // Drafts already listed in entrys are left out, so the same draft cannot be picked twice.
        if (selectedDaftIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        List<Object> draftIds = JSON.parseObject(this.getPageCache().get("selectedDraft"), List.class);
        List<Object> targetIds = new ArrayList<>();
        draftIds.stream().filter(v -> !selectedDaftIds.contains(v)).forEach(o -> targetIds.add(o));
        qFilters.add(new QFilter("availableamount", ">", 0));
        qFilters.add(new QFilter("rptype", "=", "receivebill"));
        qFilters.add(new QFilter("draftbillstatus", "in", new String[]{"registered", "collocated"}));
        qFilters.add(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
        return qFilters;
    }
    /**
     * 根据行选报价机构，带出本次实际贴息天数，本次调息天数，实际报价，银行手续费
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryKey = entryGrid.getKey();
        int currentRow = evt.getRow();
        // A negative row index means no row was clicked, so nothing is copied.
        if(currentRow < 0){
            return;
        }
        if ("inquiryentrys".equals(entryKey)) {
            // The header writes below go through propertyChanged, so they recompute interest and
            // net amount. Ticking the row there also unticks the other quote rows.
            DynamicObject selectedRow = entryGrid.getEntryData().getDataEntitys()[currentRow];
            DynamicObject quoteOrganization = selectedRow.getDynamicObject("quoteorganization");
            if(!EmptyUtil.isEmpty(quoteOrganization)){
                this.getModel().setValue("recbody",quoteOrganization.getPkValue());
            }else{
                this.getModel().setValue("recbody",null);
            }
            this.getModel().setValue("interestday",selectedRow.get("quoteinterestday"));
            this.getModel().setValue("discountdays",selectedRow.get("adjustdays"));
            this.getModel().setValue("rate",selectedRow.get("actualprice"));
            this.getModel().setValue("bankcharge",selectedRow.get("servicecharge"));
            this.getModel().setValue("isselect",true,currentRow);
        }
    }

    /**
     * 本次粗略贴现息
     */
    private void calRoughlyInterest() {
        // Computes the interest from the current data entity and writes roughlyinterest, which
        // propertyChanged routes on to calDiscAmt.
        BigDecimal roughlyInterest = this.calRoughlyInterest((DynamicObject) this.getModel().getDataEntity(true));
        this.getModel().setValue("roughlyinterest", roughlyInterest);
    }

    /**
     * 本次粗略贴现息
     *
     * @param targetBill 贴现申请单动态对象
     * @return 返回本次粗略贴现息
     */
    public BigDecimal calRoughlyInterest(DynamicObject targetBill) {
        // 本次申请票包金额
        BigDecimal sumAmount = targetBill.getBigDecimal("amount");
        // 贴现日期
        Date bizDate = targetBill.getDate("bizdate");
        // 本次实际贴息天数
        int discountDays = targetBill.getInt("discountdays");
        // The rate is a percentage, so 3 becomes 0.03. The per-row factor is computed in double,
        // not BigDecimal.
        double rate = targetBill.getBigDecimal("rate").doubleValue() * 0.01;
        int interestDay = targetBill.getInt("interestday");
        // Interest is zero unless amount, bizdate, rate and interestday are all set and non-zero;
        // an interestday of 0 would otherwise divide by zero.
        if (sumAmount != null && sumAmount.floatValue() != 0 && !EmptyUtil.isEmpty(bizDate) && rate != 0 && interestDay != 0) {
            BigDecimal roughlyInterest = Constants.ZERO;
            Integer entryCurAmtPrecision = null;
            DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
            if (!EmptyUtil.isEmpty(entrys)) {
                for (DynamicObject entry : entrys) {
                    DynamicObject draft = entry.getDynamicObject("draftbill");
                    if (!EmptyUtil.isEmpty(draft)) {
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        BigDecimal amount = entry.getBigDecimal("billamt");
                        // The first draft whose currency is set supplies the fallback precision,
                        // used when the header has no currency.
                        if (null == entryCurAmtPrecision && null != draft.getDynamicObject("currency")) {
                            entryCurAmtPrecision = draft.getDynamicObject("currency").getInt("amtprecision");
                        }
                        // Each row uses its own billamt and expiry date, not the header amount.
                        // For example: billamt 100000, getDiffDays 91 and discountdays 3 give day
                        // 93. With rate 3 and interestday 360, 93 * 0.03 / 360 = 0.00775, so the
                        // row adds 775.
                        int day = DateUtils.getDiffDays(bizDate, expireDate) - 1 + discountDays;
                        roughlyInterest = roughlyInterest.add(amount.multiply(BigDecimal.valueOf((double) day * rate / interestDay)));
                        // (到期日 - 贴现日期 - 1 + 本次实际贴息天数) * 申请票包金额 * 年利率 / 计息天数
                    }
                }
            }
            // The result is rounded half-up to the header currency's precision, else to the first
            // draft currency's, else left unrounded.
            return getScalaInterest(targetBill, roughlyInterest, entryCurAmtPrecision);
        }
        return BigDecimal.ZERO;
    }

    /**
     * With precision 2, for example, 775.3456 becomes 775.35.
     */
    private static BigDecimal getScalaInterest(DynamicObject targetBill, BigDecimal disInt, Integer entryCurAmtprec) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal interest;
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            interest = disInt.setScale(amtprecision, RoundingMode.HALF_UP);
        } else if (null != entryCurAmtprec) {
            interest = disInt.setScale(entryCurAmtprec, RoundingMode.HALF_UP);
        } else {
            interest = disInt;
        }
        return interest;
    }

    /**
     * 本次贴现实贴金额
     */
    private void calDiscAmt() {
        // Writes discamt computed from the current data entity.
        this.getModel().setValue("discamt", this.calDiscAmt((DynamicObject) this.getModel().getDataEntity(true)));
    }

    /**
     * 本次贴现实贴金额
     *
     * @param targetBill 贴现申请单动态对象
     * @return 返回本次贴现实贴金额
     */
    public BigDecimal calDiscAmt(DynamicObject targetBill) {
        // A zero or empty amount returns zero without reading the charge or the interest.
        BigDecimal sumAmount = targetBill.getBigDecimal("amount");
        if (sumAmount == null || sumAmount.floatValue() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal bankCharge = targetBill.getBigDecimal("bankcharge");
        BigDecimal roughlyInterest = targetBill.getBigDecimal("roughlyinterest");
        // For example, amount 100000, bankcharge 50 and roughlyinterest 775 give 99175.
        BigDecimal discAmt = sumAmount.subtract(bankCharge).subtract(roughlyInterest);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal discAmount;
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            // The value is formatted as text to the currency precision, then commas are stripped
            // so the string parses back into a BigDecimal.
            discAmount = new BigDecimal(TmcBusinessBaseHelper.formatDecimal(discAmt, amtprecision).replaceAll(",", ""));
        } else {
            discAmount = discAmt;
        }
        return discAmount;
    }
    /**
     * Writes the row's derived actualprice; its case in propertyChanged then copies it to the
     * header rate.
     */
    private void calActualPrice(int rowIndex) {
        this.getModel().setValue("actualprice", this.calActualPrice((DynamicObject) this.getModel().getDataEntity(true),rowIndex),rowIndex);
    }
    /**
     * Keeps at most one quote row ticked: when rowIndex is ticked, every other row is set to
     * false. Those writes re-enter propertyChanged with false and do nothing further.
     */
    private void setSingleSelect(int rowIndex) {
        boolean isSelect = (boolean)this.getModel().getValue("isselect",rowIndex);
        if(isSelect){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("inquiryentrys");
            for(int i = 0;i <dynamicObjects.size();i++){
                if(i != rowIndex){
                    this.getModel().setValue("isselect",false,i);
                }
            }
        }
    }
    /**
     * actualprice = openprice - preferentialpoints / 100; for example, an open price of 2.5 with
     * 10 points gives 2.5 - 0.1 = 2.4. When either input is empty, null is returned and written as
     * actualprice.
     */
    public BigDecimal calActualPrice(DynamicObject targetBill, int rowIndex) {
        DynamicObjectCollection inquiryentrys = targetBill.getDynamicObjectCollection("inquiryentrys");
        DynamicObject inquiryentry = inquiryentrys.get(rowIndex);
        BigDecimal openPrice = BigDecimal.ZERO;
        BigDecimal preferentialPoints = BigDecimal.ZERO;
        if(!EmptyUtil.isEmpty(inquiryentry)){
            openPrice = inquiryentry.getBigDecimal("openprice");
            preferentialPoints = inquiryentry.getBigDecimal("preferentialpoints");
            if(null == openPrice || null == preferentialPoints){
                return null;
            }
        }
        // Dividing by 100 always gives a terminating decimal, so no rounding mode is needed.
        return  openPrice.subtract(preferentialPoints.divide(new BigDecimal(100)));
    }
}
