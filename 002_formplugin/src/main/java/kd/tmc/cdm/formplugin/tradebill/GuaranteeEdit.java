/*
 * Edit-form logic for bill guarantee and guarantee-release documents, keeping the "billentries"
 * rows, header totals and credit-limit fields consistent while the user edits. registerListener
 * attaches filters to the guarantor, draft bill, credit limit and draft type pickers. When a
 * header field the rows depend on changes, propertyChanged removes every row, recomputes amount,
 * count and credit total through sumDraftAmtAndCount, and blanks the credit fields through
 * processCreditLimit. Drafts are added from custom params when the bill is created, or from the
 * "selectdraft" list whose closed callback calls batchFillBillEntry. The rules for each business
 * type come from GuaranteeTradeFactory, keyed by biztype.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.abstracts.guarantee.AbstractGuaranteeTrade;
import kd.tmc.cdm.business.abstracts.guarantee.GuaranteeTradeFactory;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 票据担保/解除担保单编辑界面
 */
public class GuaranteeEdit extends AbstractTmcBillEdit {

    /**
     * Registers the four picker listeners after the base class has registered its own. The draft
     * bill, credit limit and draft type controls are used without a null check, so the form must
     * contain them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addGuarantorF7SelectListener();
        addDraftBillF7SelectListener();
        addCreditLimitF7SelectListener();
        addDraftTypeF7SelectListener();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeDataArray = e.getChangeSet();
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // Only the first change entry is read, so in a batch change the new value, old value and
        // row index all describe the first changed row.
        Object propVal = changeDataArray[0].getNewValue();
        Object oldValue = changeDataArray[0].getOldValue();
        int rowIndex = changeDataArray[0].getRowIndex();
        switch (key) {
            case "currency" : // 币别改变时
            case "rptype" : // 收付类型改变时
            case "guarantor" :// 担保方F7改变
            case "guarantortext" : // 担保方文本：编辑框改变时
                // These header fields decide which drafts may be chosen, so all rows are removed.
                // Totals are then recomputed, leaving amount 0, count 0 and a credit total of 0,
                // and the credit fields are cleared. Clearing discountorg in processCreditLimit
                // re-enters this handler under "discountorg", which copies null into
                // creditlimitorg.
                model.deleteEntryData("billentries");
                sumDraftAmtAndCount();
                //清空授信信息
                processCreditLimit();
                break;
            case "supportbankdraft":  // 是否支持银票改变时
                // Switching bank drafts off resets the draft type only when the first row's draft
                // is bank-settled. With no rows, or with a commercial first draft, the type stays
                // as it is.
                if (!(boolean) propVal) {
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
                    if (EmptyUtil.isEmpty(entries)) {
                        return;
                    }
                    DynamicObject draft = entries.get(0).getDynamicObject("draftbill");
                    if (EmptyUtil.isNoEmpty(draft)) {
                        // The draft type and its settlement type are read from a freshly loaded
                        // cdm_draftbillf7 record, not from the row's reference. A draft that can
                        // no longer be loaded ends the handling.
                        DynamicObject draftDb = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_draftbillf7");
                        if (EmptyUtil.isEmpty(draftDb)) {
                            return;
                        }
                        DynamicObject draftType = draftDb.getDynamicObject("draftbilltype");
                        String settlementType = draftType.getString("settlementtype");
                        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                            // initDraftType sets drafttype, which fires the "drafttype" branch
                            // below and clears the rows and credit fields in turn.
                            initDraftType();
                        }
                    }
                }
                break;
            case "biztype" : // 业务类型切换时
                // Visibility and guarantor handling are adapted to the new business type first.
                // The rows are cleared afterwards, because the draft filters are chosen by
                // biztype.
                this.initBizTypeRelease();
                model.deleteEntryData("billentries");
                sumDraftAmtAndCount();
                //清空授信信息
                processCreditLimit();
                break;
            case "guaranteetype" : // 担保方类型切换时
                // processGuarantor updates guaranteebasetype and switches guarantor/guarantortext
                // visibility before the rows and credit fields are cleared.
                this.processGuarantor();
                model.deleteEntryData("billentries");
                sumDraftAmtAndCount();
                //清空授信信息
                processCreditLimit();
                break;
            case "discountorg" :
                // The discount institution is also used as the credit institution.
                // creditLimitValidator and createCreditLimitUseBean read creditlimitorg.
                model.setValue("creditlimitorg", propVal);
                break;
            case "drafttype" :
                // processCreditLimit has just nulled credittype, so initCreditType must run
                // afterwards to reload it from the newly chosen draft type.
                model.deleteEntryData("billentries");
                sumDraftAmtAndCount();
                //清空授信信息
                processCreditLimit();
                //根据票据类型加载授信类别
                initCreditType();
                break;
            case "creditamount" :
                // 授信金额不正确时，提示修改范围在0 ~ %s之间
                DynamicObject draftBill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);

                // A value that is empty, not above 0, or above the draft's face amount is
                // rejected. Example: with a face amount of 1000, 1200 and 0 are rejected, while
                // 500 is kept and the credit total is recomputed.
                boolean reset = this.validateCreditAmount(draftBill, oldValue, propVal, rowIndex);
                if (reset) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该行占用授信金额修改范围在0 ~ %s之间。",
                            "GuaranteeEdit_7", "tmc-cdm-formplugin", draftBill.getBigDecimal("amount")));
                    // The previous value is written back into the same row. Because this is itself
                    // a property change, it re-enters the handler for that row.
                    this.getModel().setValue("creditamount", oldValue, rowIndex);
                    return;
                }
                this.sumCreditTotalAmount();
                break;
            case "draftbill" :
                // A changed draft alters the totals. Any credit limit chosen for the old total no
                // longer applies, so the credit fields are dropped.
                this.sumDraftAmtAndCount();
                // 票据条目变化时, 清空授信信息
                this.processCreditLimit();
                break;
            default:
        }
    }

    /**
     * 显示前的初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The steps run in this order. Currency comes from the company, then the default draft
        // type is set. Values passed by the opening page are applied after these defaults so they
        // take precedence. The credit type is derived last, from the draft type finally in place.
        super.afterCreateNewData(e);
        this.initCurrency();
        this.initDraftType();
        this.initDataFromBillPage();
        // 初始化授信类别
        this.initCreditType();
    }


    @Override
    public void afterBindData(EventObject e) {
        // Runs for both new and loaded bills. It reapplies business-type control state, restores
        // credit usage figures, and refreshes the display columns of saved rows.
        super.afterBindData(e);
        initBizTypeRelease();
        initCreditUse();
        initDataForDetails();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The draft picker opens only when company, currency and draft type are all filled. The
        // first missing field shows a 2000 ms tip and cancels the operation, so the later checks
        // are skipped.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject guaranteeDiscountDy = (DynamicObject) model.getDataEntity(true);
        if ("selectdraft".equals(opKey)) {
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("company"))) {
                this.getView().showTipNotification(new CdmBizResource().getTipCompanyShort(), 2000);
                args.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("currency"))) {
                this.getView().showTipNotification(new CdmBizResource().getTipCurrCheck(), 2000);
                args.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("drafttype"))) {
                this.getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The picker opens here, after the operation has passed the checks in beforeDoOperation.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "selectdraft" :
                this.selectDraftBill();
                break;
            default:
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Row deletion only recomputes amount, count and credit total. Unlike the header changes
        // in propertyChanged, it leaves the credit-limit fields as they are.
        super.afterDeleteRow(e);
        String key = e.getEntryProp().getName();
        switch (key) {
            case "billentries" :
                sumDraftAmtAndCount();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        switch (actionId) {
            case "selectdraft" : // 选择票据回调
                // The draft list returns the selected rows. A null or empty result leaves the bill
                // unchanged. Otherwise the primary keys are appended as new rows after the
                // existing ones, and the totals are recomputed.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if (EmptyUtil.isEmpty(rows)) {
                    return;
                }
                this.batchFillBillEntry(rows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
                this.sumDraftAmtAndCount();
                break;
            case "creditlimit" : // 选择授信额度回调
                // The credit-limit picker returns a JSON string that is read into
                // CreditLimitF7ResBean; any other return value is ignored. creditlimit and
                // creditcurrency are written before the check below, so they stay filled even when
                // the amounts differ.
                if (returnData instanceof String) {
                    CreditLimitF7ResBean res = (CreditLimitF7ResBean) SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                    Long creditLimitId = res.getCreditLimitId();
                    model.setValue("creditlimit", creditLimitId);
                    model.setValue("creditcurrency", res.getTargetCurrencyId());
                    // 转换后的实际占用授信金额 != 占用授信金额：提示 实际占用授信金额必须和占用授信额度合计相同，请重新占用授信。
                    if (dataEntity.getBigDecimal("credittotalamount").compareTo(res.getRealBizAmt()) != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须和占用授信额度合计相同，请重新占用授信。",
                                "GuaranteeEdit_5", "tmc-cdm-formplugin"));
                        return;
                    }
                    model.setValue("creditactualamount", res.getRealBizAmt());
                }
                break;
            default:
        }
    }

    private void addGuarantorF7SelectListener() {
        // The guarantor control is null-checked, unlike the other pickers. When the guarantor type
        // is an organization, the list is limited to fisbankroll = 1. That filter is added to the
        // list's existing filters rather than replacing them.
        BasedataEdit guarantor = this.getControl("guarantor");
        if (EmptyUtil.isNoEmpty(guarantor)) {
            guarantor.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                String guaranteeType = (String) this.getModel().getValue("guaranteetype");
                if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.BOS_ORG.getValue())) {
                    QFilter filter = new QFilter("fisbankroll", "=", "1");
                    // 标识要根据组织功能进行过滤
                    showParameter.setCustomParam("orgFuncId", "08");
                    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                    filters.add(filter);
                }
            });
        }
    }

    private void addDraftBillF7SelectListener() {
        BasedataEdit draftBillF7 = this.getControl("draftbill");
        // The inline draft picker allows multiple selection and takes its caption from rptype.
        // setQFilters replaces the list filters with the ones chosen by the current biztype, the
        // same as the "selectdraft" list.
        draftBillF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setCaption(getDraftBillShowFormCaption());
            showParameter.setMultiSelect(true);
            showParameter.getListFilterParameter().setQFilters(getDraftQFilters());
        });
    }


    /**
     * 获取占用授信额度下拉过滤的信息
     */
    private void addCreditLimitF7SelectListener() {
        // The picker opens only after creditLimitValidator passes. It then receives a
        // CreditLimitUseBean under KEY_F7PARAM, and its result comes back to closedCallBack under
        // the "creditlimit" action.
        BasedataEdit creditLimitEdit = this.getControl("creditlimit");
        creditLimitEdit.addBeforeF7SelectListener(evt -> {
            String message = this.creditLimitValidator();
            if (EmptyUtil.isNoEmpty(message)) {
                this.getView().showTipNotification(message);
                evt.setCancel(true);
                return;
            }
            FormShowParameter sp = evt.getFormShowParameter();
            sp.setCustomParam("KEY_F7PARAM", this.createCreditLimitUseBean());
            sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
        });
    }

    /**
     * The checks run in a fixed order: company, credit total, credit-limit organization, credit
     * type. Only the first failure's message is returned, and null means every check passed. An
     * empty credittotalamount is reported as no drafts being selected.
     */
    private String creditLimitValidator() {
        String message = null;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("company"))) {
            message = ResManager.loadKDString("请先选择资金组织。", "GuaranteeEdit_6", "tmc-cdm-formplugin");
        } else if (EmptyUtil.isEmpty(dataEntity.getBigDecimal("credittotalamount"))) {
            message = ResManager.loadKDString("请先选择票据。", "GuaranteeEdit_2", "tmc-cdm-formplugin");
        } else if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("creditlimitorg"))) {
            message = ResManager.loadKDString("请选择贴现机构或授信机构。", "GuaranteeEdit_3", "tmc-cdm-formplugin");
        } else if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("credittype"))) {
            message = ResManager.loadKDString("请选择授信类别。", "GuaranteeEdit_4", "tmc-cdm-formplugin");
        }
        return message;
    }

    /**
     * Assumes creditLimitValidator has passed. currency and drafttype are also dereferenced
     * without a check. An unsaved bill gets a new id from its entity alias, written into the
     * entity so the bean and the bill carry the same key.
     */
    private CreditLimitUseBean createCreditLimitUseBean() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        Long id = (Long) dataEntity.getPkValue();
        if (EmptyUtil.isEmpty(id)) {
            id = DB.genLongId(dataEntity.getDataEntityType().getAlias());
            dataEntity.set("id", id);
        }
        useBean.setPkId(id);
        useBean.setEntityName("cdm_guarantee_discount");
        useBean.setOrgId((Long) dataEntity.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) dataEntity.getDynamicObject("currency").getPkValue());

        DynamicObject creditLimitOrg = dataEntity.getDynamicObject("creditlimitorg");
        useBean.setFinOrgId((Long) creditLimitOrg.getPkValue());
        // 授信类别
        DynamicObject creditTypeDy = dataEntity.getDynamicObject("credittype");
        useBean.setCreditTypeId((Long) creditTypeDy.getPkValue());
        // 授信品种
        DynamicObject draftType = dataEntity.getDynamicObject("drafttype");
        useBean.setCreditVariety(draftType.getString("name"));
        // 占用业务金额和最高可用金额：为当前占用授信额度的金额合计
        useBean.setBizAmt(dataEntity.getBigDecimal("credittotalamount"));
        useBean.setMaxAmt(dataEntity.getBigDecimal("credittotalamount"));

        // 授信开始日期
        useBean.setStartDate(dataEntity.getDate("bizdate"));
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("billentries");
        // 授信结束日期：取票据最晚到期日
        DynamicObject maxDateDy = entries.stream()
                .max(Comparator.comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate")))
                .orElseGet(null);
        if (EmptyUtil.isNoEmpty(maxDateDy)) {
            useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
        }
        return useBean;
    }

    private void addDraftTypeF7SelectListener() {
        BasedataEdit draftTypeEdit = this.getControl("drafttype");
        // The filter is enable = 1 AND (settlementtype = commercial OR, when supportbankdraft is
        // checked, settlementtype = bank). It replaces the list's filter.
        draftTypeEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter settlementTypeFilter = new QFilter("settlementtype", "=", SettleMentTypeEnum.BUSINESS.getValue());
            // 是否支持银票
            Boolean supportbankdraft = (Boolean) getModel().getValue("supportbankdraft");
            if (supportbankdraft) {
                settlementTypeFilter.or(new QFilter("settlementtype", "=", SettleMentTypeEnum.BANK.getValue()));
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(enableFilter.and(settlementTypeFilter));
        });
    }

    /**
     * 初始化币别
     */
    private void initCurrency() {
        // Nothing changes when the company is empty or has no base currency. Setting currency runs
        // the "currency" branch of propertyChanged.
        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(companyDO)) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }
        }
    }

    /**
     * 初始化票据类型，默认取编码最小的已启用商业汇票类型
     */
    private void initDraftType() {
        // Loads at most one record (start 0, limit 1). When no enabled commercial type exists,
        // drafttype is left unchanged.
        DynamicObject[] draftTypes = BusinessDataServiceHelper.load("cdm_billtype", "id",
                new QFilter[] {new QFilter("settlementtype", "=", SettleMentTypeEnum.BUSINESS.getValue()),
                        new QFilter("enable", "=", "1")}, "number asc", 0, 1);
        if (EmptyUtil.isNoEmpty(draftTypes)) {
            DynamicObject draftTypeDy = draftTypes[0];
            this.getModel().setValue("drafttype", draftTypeDy.getPkValue());
        }
    }

    /**
     * 根据票据类型初始化授信类别
     */
    private void initCreditType() {
        // With no draft type, credittype is left untouched. Otherwise it takes the draft type's
        // credit type, or is cleared when the draft type has none.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject draftTypeDy = dataEntity.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftTypeDy)) {
            DynamicObject creditType = draftTypeDy.getDynamicObject("credittype");
            this.getModel().setValue("credittype", EmptyUtil.isNoEmpty(creditType) ? creditType : null);
        }
    }

    private void initDataFromBillPage() {
        // The opening page may pass billIds, sourceBillId and biztype. Without billIds, nothing is
        // changed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> billIds = (List<Object>) customParams.get("billIds");
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        Object sourceBillId = customParams.get("sourceBillId");
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
            this.getModel().setValue("sourcebillid", sourceBillId);
        }
        // biztype must be set before batchFillBillEntry, which chooses its columns from it. The
        // "biztype" branch this triggers clears the rows, which is harmless because none exist
        // yet.
        this.getModel().setValue("biztype", customParams.get("biztype"));
        //初始化分录
        batchFillBillEntry(billIds);
        //计算票据金额和票据张数
        this.sumDraftAmtAndCount();
        // Company, currency, receive/pay type and draft type are taken from the first row's draft
        // alone. supportbankdraft is turned on when that draft is bank-settled, so the bank type
        // stays selectable.
        DynamicObject draft = this.getModel().getEntryRowEntity("billentries", 0).getDynamicObject("draftbill");
        if (EmptyUtil.isNoEmpty(draft)) {
            this.getModel().initValue("company", draft.getDynamicObject("company").getPkValue());
            this.getModel().initValue("currency", draft.getDynamicObject("currency").getPkValue());
            DynamicObject draftDb = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_draftbillf7");
            DynamicObject draftType = draftDb.getDynamicObject("draftbilltype");
            String settlementType = draftType.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getModel().initValue("supportbankdraft", true);
            }
            this.getModel().initValue("drafttype", draftType.getPkValue());
            this.getModel().initValue("rptype", draft.getString("rptype"));
        }
    }

    /**
     * 初始化分录中的票据明细字段值
     */
    private void initDataForDetails() {
        // Only bills loaded from the database are refreshed. New bills already got these columns
        // from batchFillBillEntry.
        DynamicObject data = this.getModel().getDataEntity(true);
        //新增的单据不处理
        if (!data.getDataEntityState().getFromDatabase()) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("billentries");
        // 票据ID
        Set<Long> draftBillIds = entries.stream()
                .map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        // One query fetches the current face amount and sub-bill fields for all rows' drafts. A
        // row whose draft is not returned keeps its existing values.
        DynamicObjectCollection draftList = QueryServiceHelper.query("cdm_draftbillf7",
                "id,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
                new QFilter[] {new QFilter("id", "in", draftBillIds)});
        Map<Long, DynamicObject> draftMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(draftList)) {
            draftMap = draftList.stream().collect(Collectors.toMap(d -> d.getLong("id"), x -> x));
        }
        for (DynamicObject e : entries) {
            DynamicObject draft = draftMap.get(e.getDynamicObject("draftbill").getLong("id"));
            if (EmptyUtil.isEmpty(draft)) {
                continue;
            }
            e.set("billamountfield", draft.getBigDecimal("amount"));
            e.set("subbillrangefield", draft.getString("subbillrange"));
            e.set("subbillquantityfield", draft.getLong("subbillquantity"));
            e.set("subbillstartflagfield", draft.getLong("subbillstartflag"));
            e.set("subbillendflagfield", draft.getLong("subbillendflag"));
        }
        // The rows are changed directly on the entity, not through setValue, so the view has to be
        // refreshed explicitly.
        this.getView().updateView("billentries");
    }

    private void batchFillBillEntry(List<Object> draftIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The column order added to the TableValueSetter must match each addRow array. For a
        // guarantee there are 7 values: draft, credit amount, then five display fields. For a
        // release there are 13: draft, seven guarantee fields, then the same five display fields.
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", "id,availableamount,amount,currency,subbillrange,subbillquantity,subbillstartflag,subbillendflag,guarantcreditamount,guarantcreditlimit,guarantcreditlimitorg,guarantortext,guaranttype,guarantbizdate,guaranteeid", new QFilter[] {new QFilter("id", "in", draftIds)});
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbill", new Object[0]);
        boolean isGuarantee = StringUtils.equals((String) model.getValue("biztype"), GuaranteeTradeTypeEnum.GUARANTEE.getValue());
        if (isGuarantee) {
            vs.addField("creditamount", new Object[0]);
        } else {
            vs.addField("entrycreditamount", new Object[0]);
            vs.addField("entrycreditlimitorg", new Object[0]);
            vs.addField("entrycreditlimit", new Object[0]);
            vs.addField("entryguaranttype", new Object[0]);
            vs.addField("entryguarantortext", new Object[0]);
            vs.addField("entrybizdate", new Object[0]);
            vs.addField("guaranteeid", new Object[0]);
        }
        vs.addField("billamountfield", new Object[0]);
        vs.addField("subbillrangefield", new Object[0]);
        vs.addField("subbillquantityfield", new Object[0]);
        vs.addField("subbillstartflagfield", new Object[0]);
        vs.addField("subbillendflagfield", new Object[0]);
        // Null drafts are skipped, so an id that fails to load adds no row.
        Arrays.stream(drafts).filter(Objects::nonNull).forEach((draft) -> {
            BigDecimal availableAmount = draft.getBigDecimal("availableamount");
            BigDecimal draftAmount = draft.getBigDecimal("amount");
            String subRange = draft.getString("subbillrange");
            long quantity = draft.getLong("subbillquantity");
            long startFlag = draft.getLong("subbillstartflag");
            long endFlag = draft.getLong("subbillendflag");
            if (isGuarantee) {
                // 担保时，授信金额取可用金额，可用金额为空时取票面金额
                BigDecimal creditAmount = EmptyUtil.isEmpty(availableAmount) ? draft.getBigDecimal("amount") : availableAmount;
                vs.addRow(new Object[] {draft.getPkValue(), creditAmount, draftAmount, subRange, quantity, startFlag, endFlag});
            } else {
                // On release, the guarantee data recorded on the draft is copied into the row:
                // credit amount, limit organization, limit, guarantor type and text, business date
                // and guarantee id.
                vs.addRow(new Object[] {draft.getPkValue(), draft.getBigDecimal("guarantcreditamount"), draft.getString("guarantcreditlimitorg"), draft.getString("guarantcreditlimit"), draft.getString("guaranttype"), draft.getString("guarantortext"), draft.getDate("guarantbizdate"), draft.getLong("guaranteeid"), draftAmount, subRange, quantity, startFlag, endFlag});
            }
        });
        // The rows are appended after any existing rows in a single batch.
        model.batchCreateNewEntryRow("billentries", vs);
    }

    private void sumCreditTotalAmount() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = (DynamicObject) model.getDataEntity(true);
        // A release bill does not use credit, so its total is forced to 0 whatever the rows hold.
        if (StringUtils.equals(dynamicObject.getString("biztype"), GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue())) {
            model.setValue("credittotalamount", BigDecimal.ZERO);
            return;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("billentries");
        // 授信总金额是授信金额的合计
        BigDecimal creditTotalAmount = (BigDecimal) entries.stream()
                .map(o -> o.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("credittotalamount", creditTotalAmount);
    }

    private void sumDraftAmtAndCount() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = (DynamicObject) model.getDataEntity(true);
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("billentries");
        // Only rows with a draft add to the amount, but every row is counted. Example: three rows,
        // one without a draft, and face amounts 100 and 200 give an amount of 300 and a count of
        // 3. The credit total is then recomputed.
        BigDecimal totalAmount = (BigDecimal) entries.stream()
                .filter((o) -> EmptyUtil.isNoEmpty(o.getDynamicObject("draftbill"))).map((o) -> o.getDynamicObject("draftbill").getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        int count = entries.toArray().length;
        model.setValue("amount", totalAmount);
        model.setValue("count", count);
        sumCreditTotalAmount();
    }

    private void processCreditLimit() {
        IDataModel model = this.getModel();
        // Clears the credit choice, but not credittotalamount or creditactualamount. Each setValue
        // passes through propertyChanged, and the "discountorg" branch writes creditlimitorg
        // again.
        model.setValue("creditlimitorg", null);
        model.setValue("discountorg", null);
        model.setValue("credittype", null);
        model.setValue("creditcurrency", null);
        model.setValue("creditlimit", null);
    }

    private void selectDraftBill() {
        // The list allows multiple selection. Its closed result goes to closedCallBack under the
        // "selectdraft" action.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(getDraftBillShowFormCaption());
        listShowParameter.getListFilterParameter().setQFilters(this.getDraftQFilters());
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectdraft"));
        this.getView().showForm(listShowParameter);
    }

    private String getDraftBillShowFormCaption() {
        // A receive-type bill shows the receipt registration caption; any other rptype shows the
        // issue registration caption.
        return StringUtils.equals((String) this.getModel().getValue("rptype"),
                ReceivePayTypeEnum.RECEIVEBILL.getValue()) ?
                ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin") :
                ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
    }

    /**
     * 获取票据的过滤条件
     *
     * @return qFilters
     */
    private List<QFilter> getDraftQFilters() {
        // Each business type supplies its own draft filter from the current model.
        AbstractGuaranteeTrade guaranteeTradeType = GuaranteeTradeFactory
                .getGuaranteeTradeType((String) this.getModel().getValue("biztype"));
        return guaranteeTradeType.getDraftQFilters(this.getModel());
    }

    private void processGuarantor() {
        IDataModel model = getModel();
        // Release bills keep guarantor fields and visibility as they are.
        if (StringUtils.equals((String) this.getModel().getValue("biztype"), GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue())) {
            return;
        }
        String guaranteeType = (String) model.getValue("guaranteetype");
        if (EmptyUtil.isNotEmpty(guaranteeType)) {
            // An "other" guarantor is entered as free text, so the base type is cleared. Any other
            // type becomes the base type, and the text is cleared. Clearing the text runs the
            // "guarantortext" branch, which removes the rows.
            if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue())) {
                model.setValue("guaranteebasetype", null);
            } else {
                model.setValue("guaranteebasetype", guaranteeType);
                // 清空担保方文本信息
                model.setValue("guarantortext", null);
            }
        }
        this.initGuarantor();
    }

    private void initGuarantor() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String guaranteeType = (String) model.getValue("guaranteetype");
        if (EmptyUtil.isNotEmpty(guaranteeType)) {
            boolean isOther = StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue());
            // Exactly one of guarantortext and guarantor is shown. An empty guarantor type leaves
            // visibility unchanged.
            view.setVisible(isOther, new String[] {"guarantortext"});
            view.setVisible(!isOther, new String[] {"guarantor"});
        }
    }

    private void initBizTypeRelease() {
        AbstractGuaranteeTrade guaranteeTradeType = GuaranteeTradeFactory
                .getGuaranteeTradeType((String) getModel().getValue("biztype"));
        // The business type sets its own control state on the view before the guarantor fields are
        // adjusted.
        guaranteeTradeType.initBizTypeReleaseControl(this.getView());
        this.processGuarantor();
    }

    private void initCreditUse() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject creditLimit = dataEntity.getDynamicObject("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            // Runs only when a credit limit is chosen and the bill has an id. Only unreleased
            // usage records whose source is this bill are read.
            long billId = dataEntity.getLong("id");
            if (EmptyUtil.isEmpty(billId)) {
                return;
            }
            DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt",
                    new QFilter[] {new QFilter("sourcebillid", "=", billId), new QFilter("isrelease", "=", "0")});
            if (EmptyUtil.isNoEmpty(creditUses)) {
                // Only the first usage record is used. Its currency and real amount overwrite
                // creditcurrency and credittotalamount.
                DynamicObject creditUs = creditUses[0];
                Long currency = creditUs.getDynamicObject("currency").getLong("id");
                model.setValue("creditcurrency", currency);
                model.setValue("credittotalamount", creditUs.getBigDecimal("realamt"));
            }
        }
    }

    /**
     * 授信金额校验
     *
     * @param draftBill 票据
     * @return 授信金额是否不正确
     */
    private boolean validateCreditAmount(DynamicObject draftBill, Object oldValue, Object newValue, int rowIndex) {
        // Example: for a draft with a face amount of 1000, a null value, 0 or -5 returns true, as
        // does 1000.01; 1000 returns false.
        BigDecimal billAmount = draftBill.getBigDecimal("amount");
        // 授信金额为空、不大于0或超过票面金额时视为不正确
        boolean reset = false;
        if (EmptyUtil.isNoEmpty(newValue)) {
            BigDecimal creditAmount = (BigDecimal) newValue;
            if (creditAmount.compareTo(BigDecimal.ZERO) <= 0 || creditAmount.compareTo(billAmount) > 0) {
                reset = true;
            }
        } else {
            reset = true;
        }
        return reset;
    }
}
