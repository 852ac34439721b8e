/*
 * Drives the edit form of a draft allocation bill. It narrows each F7 picker (bill pool, out and
 * in companies, in-company account, pool account) and keeps the company fields consistent with the
 * chosen pool and the business type. It also fills the entry grid from chosen drafts. Choosing a
 * pool clears both companies and refills the pool side of the transfer; drafts picked through the
 * selectdraft operation or the e_draftbill F7 come back through closedCallBack, are checked for
 * one currency, appended as entry rows, and then setBillHeader recomputes the header totals. All
 * handlers share state only through the form model: the header fields biztype, billpool, company,
 * outcompany, incompany and currency, and the entryentity rows.
 */
package kd.tmc.cdm.formplugin.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftAllocateBizTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据调拨表单插件
 */
public class DraftAllocationEdit extends AbstractBillPlugIn {
    /**
     * Action id tested in closedCallBack; the e_draftbill F7 and the selectdraft list both
     * register their close callback under this same string, so both selections land in one
     * handler.
     */
    public static final String SELECT_DRAFT_CLOSE_CALL_BACK = "select_draft_close_call_back";

    /**
     * Every F7 restriction below is attached here, so each one runs before its picker opens;
     * toolbar clicks reach beforeItemClick through the item click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.setBillPoolListener();
        this.setOutCompanyListener();
        this.setInCompanyListener();
        this.setDraftBillListener();
        this.setInCompanyAccListener();
        this.setCreatePoolOrgAccListener();
        this.addItemClickListeners("toolbar");
    }

    private void setDraftBillListener() {
        BasedataEdit draftBillEdit = (BasedataEdit)this.getControl("e_draftbill");
        // Before the draft picker opens, a missing bill pool shows the tip and cancels the event;
        // the list parameter is then given the filters from getDraftQFilters, the caption and the
        // close callback, so picked rows are handled by closedCallBack.
        draftBillEdit.addBeforeF7SelectListener(evt -> {
            String errorMessage = this.checkBeforeSelectDraft();
            if (errorMessage.length() > 0) {
                this.getView().showTipNotification(errorMessage);
                evt.setCancel(true);
            }

            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            parameter.getListFilterParameter().setQFilters(this.getDraftQFilters());
            parameter.setCaption(this.getDraftBillCaption());
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "select_draft_close_call_back"));
        });
    }
    private void setInCompanyListener() {
        BasedataEdit inCompanyEdit = (BasedataEdit)this.getControl("incompany");
        // The in-company list needs a pool first; only ALLOCATE_DOWN and ALLOCATE restrict it to
        // the pool's member companies, while other business types leave the list unfiltered.
        inCompanyEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
            if (Objects.isNull(billPool)) {
                evt.setCancel(true);
                this.getView().showTipNotification(this.getBillPoolMustInputTips());
            } else {
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                Object bizType = this.getModel().getValue("biztype");
                // Returning here leaves only the listener; the event is not cancelled, so the
                // picker opens without a filter, e.g. under ALLOCATE_UP, where fillByBillPool
                // already filled incompany with the pool's company.
                if (!Objects.equals(bizType, DraftAllocateBizTypeEnum.ALLOCATE_DOWN.getValue()) && !Objects.equals(bizType, DraftAllocateBizTypeEnum.ALLOCATE.getValue())) {
                    return;
                }

                QFilter outCompanyFilter = new QFilter("id", "in", this.getBillPoolMemberCompanyIds());
                parameter.getListFilterParameter().setFilter(outCompanyFilter);
            }

        });
    }

    private void setInCompanyAccListener() {
        BasedataEdit inCompanyEdit = (BasedataEdit)this.getControl("inaccount");
        // The in-account list needs the in-company first, because its filter is built from that
        // company's id.
        inCompanyEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject inCompany = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("incompany");
            if (Objects.isNull(inCompany)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择调入资金组织", "DraftAllocationEdit_10", "tmc-cdm-formplugin",new Object[0]));
            } else {
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                // Accounts whose acctstatus is closed or changing are never offered; this filter
                // is ANDed with the per-organisation account filter below.
                QFilter companyFilter = (new QFilter("acctstatus", "not in", new String[]{"closed","changing"}));
                //本企业账户
                QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(inCompany.getLong("id"));
                parameter.getListFilterParameter().setFilter(companyFilter.and(accountAuthAssignFilter));
            }

        });
    }

    private void setCreatePoolOrgAccListener() {
        BasedataEdit createCompanyEdit = (BasedataEdit)this.getControl("createpoolaccount");
        // Offered pool accounts are the defaultaccount values of the cdm_electicdirconset records
        // for the header company; if that company has no such record, the picker is cancelled with
        // a tip instead of opening unfiltered.
        createCompanyEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject createCompany = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("company");
            if (Objects.isNull(createCompany)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择建池资金组织", "DraftAllocationEdit_12", "tmc-cdm-formplugin",new Object[0]));
            } else {
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                DynamicObject[] eleDirecSetList = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,company,defaultaccount", new QFilter[]{new QFilter("company", "=", Long.valueOf(createCompany.getLong("id")))});
                if (EmptyUtil.isNoEmpty(eleDirecSetList)) {
                    // Collecting into a set collapses several setting records that point at the
                    // same default account into one id.
                    Set<Long> defaultaccountIds = (Set) Arrays.stream(eleDirecSetList).map(e -> {
                        return e.getDynamicObject("defaultaccount").getLong("id");
                    }).collect(Collectors.toSet());
                    QFilter inCompanyAccFilter = new QFilter("id", "in", defaultaccountIds);
                    parameter.getListFilterParameter().setFilter(inCompanyAccFilter);
                } else {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该建池资金组织在电票直连账号设置中没有记录", "DraftAllocationEdit_13", "tmc-cdm-formplugin",new Object[0]));
                }

            }
        });
    }

    /**
     * Returns the primary keys of the e_company values in the pool's own entryentity and skips
     * rows with no company. Both callers check that billpool is set before calling, because the
     * pool is read without a null check.
     */
    private Set<Object> getBillPoolMemberCompanyIds() {
        DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
        return (Set)billPool.getDynamicObjectCollection("entryentity").stream().filter(row -> {
            return Objects.nonNull(row.getDynamicObject("e_company"));
        }).map(row -> {
            return row.getDynamicObject("e_company").getPkValue();
        }).collect(Collectors.toSet());
    }

    private String getBillPoolMustInputTips() {
        return ResManager.loadKDString("请先选择票据池。", "DraftAllocationEdit_0", "tmc-cdm-formplugin",new Object[0]);
    }

    private void setOutCompanyListener() {
        BasedataEdit outCompanyEdit = (BasedataEdit)this.getControl("outcompany");
        // Mirrors the in-company listener: only ALLOCATE_UP and ALLOCATE restrict the out-company
        // list to pool members; under ALLOCATE_DOWN, fillByBillPool fills outcompany with the
        // pool's company.
        outCompanyEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
            if (Objects.isNull(billPool)) {
                evt.setCancel(true);
                this.getView().showTipNotification(this.getBillPoolMustInputTips());
            } else {
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                Object bizType = this.getModel().getValue("biztype");
                if (!Objects.equals(bizType, DraftAllocateBizTypeEnum.ALLOCATE_UP.getValue()) && !Objects.equals(bizType, DraftAllocateBizTypeEnum.ALLOCATE.getValue())) {
                    return;
                }

                QFilter outCompanyFilter = new QFilter("id", "in", this.getBillPoolMemberCompanyIds());
                parameter.getListFilterParameter().setFilter(outCompanyFilter);
            }

        });
    }

    private void setBillPoolListener() {
        BasedataEdit billPool = (BasedataEdit)this.getControl("billpool");
        // Offers only enabled pools whose company is among the bank organisations that the current
        // user is authorised for in this app on cdm_draftallocation.
        billPool.addBeforeF7SelectListener(evt -> {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = RequestContext.get().getCurrUserId();
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_draftallocation", "47150e89000000ac");
            QFilter companyFilter = new QFilter("company.id", "in", authOrgIds);
            QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
            parameter.getListFilterParameter().setFilter(companyFilter.and(enableFilter));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The business type comes from a custom parameter set by whoever opened the form; company
        // is cleared so that it is only ever filled from a chosen pool.
        Object businessType = this.getView().getFormShowParameter().getCustomParam("biztype");
        this.getModel().setValue("biztype", businessType);
        this.getModel().setValue("company", (Object)null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Only the first entry of the change set is read. For billpool, both companies are cleared
     * before fillByBillPool runs, so the company it writes on the pool side is not wiped
     * afterwards.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        if (Objects.equals(name, "billpool")) {
            // The value fillByBillPool then writes is never rejected by fillByInCompany or
            // fillByOutCompany: incompany is filled only under ALLOCATE_UP and outcompany only
            // under ALLOCATE_DOWN, cases those checks do not cover.
            this.clearField("incompany", "outcompany");
            this.fillByBillPool(newValue);
        } else if (Objects.equals(name, "outcompany")) {
            this.fillByOutCompany(newValue);
        } else if (Objects.equals(name, "incompany")) {
            this.fillByInCompany(newValue);
        } else if (Objects.equals(name, "e_draftbill")) {
            // Changing a draft reference on a row changes the sum and count, so the header is
            // recomputed.
            this.setBillHeader();
        }

    }

    /**
     * Rejects an in-company by showing a tip and resetting incompany to null. Under ALLOCATE_DOWN
     * it may not be the pool's company; under ALLOCATE it must differ from both outcompany and the
     * pool's company. Other business types and a null value pass without checks.
     */
    private void fillByInCompany(Object newValue) {
        DynamicObject newInCompany = (DynamicObject)newValue;
        DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
        if (Objects.nonNull(newInCompany)) {
            Object bizType = this.getModel().getValue("biztype");
            if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE_DOWN.getValue(), bizType)) {
                if (Objects.equals(billPool.getDynamicObject("company").getPkValue(), newInCompany.getPkValue())) {
                    this.getView().showTipNotification(this.getOnlySelectTips());
                    this.getModel().setValue("incompany", (Object)null);
                }
            } else if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE.getValue(), bizType)) {
                DynamicObject outCompany = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("outcompany");
                if (Objects.nonNull(outCompany) && Objects.equals(outCompany.getPkValue(), newInCompany.getPkValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能与调出资金组织相同。", "DraftAllocationEdit_4", "tmc-cdm-formplugin",new Object[0]));
                    this.getModel().setValue("incompany", (Object)null);
                }

                // This check still uses the local value after the reset above, so an in-company
                // equal to both the out-company and the pool's company shows both tips.
                if (Objects.equals(billPool.getDynamicObject("company").getPkValue(), newInCompany.getPkValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请使用票据归集功能。", "DraftAllocationEdit_5", "tmc-cdm-formplugin",new Object[0]));
                    this.getModel().setValue("incompany", (Object)null);
                }
            }
        }

    }

    private String getOnlySelectTips() {
        return ResManager.loadKDString("只能选择池成员组织。", "DraftAllocationEdit_1", "tmc-cdm-formplugin",new Object[0]);
    }

    /**
     * Sets each named field to null, in the order given.
     */
    private void clearField(String... keys) {
        String[] keyArray = keys;
        int keyCount = keys.length;

        for(int index = 0; index < keyCount; ++index) {
            String key = keyArray[index];
            this.getModel().setValue(key, (Object)null);
        }

    }

    /**
     * Mirror of fillByInCompany for the out side. Under ALLOCATE_UP the pool's company is refused;
     * under ALLOCATE the value must differ from incompany and from the pool's company, and the
     * pool-company case shows a tip pointing to the other allocation function.
     */
    private void fillByOutCompany(Object newValue) {
        DynamicObject newOutCompany = (DynamicObject)newValue;
        DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
        if (Objects.nonNull(newOutCompany)) {
            Object bizType = this.getModel().getValue("biztype");
            if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE_UP.getValue(), bizType)) {
                if (Objects.equals(billPool.getDynamicObject("company").getPkValue(), newOutCompany.getPkValue())) {
                    this.getView().showTipNotification(this.getOnlySelectTips());
                    this.getModel().setValue("outcompany", (Object)null);
                }
            } else if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE.getValue(), bizType)) {
                DynamicObject inCompany = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("incompany");
                if (Objects.nonNull(inCompany) && Objects.equals(inCompany.getPkValue(), newOutCompany.getPkValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能与调入资金组织相同。", "DraftAllocationEdit_2", "tmc-cdm-formplugin",new Object[0]));
                    this.getModel().setValue("outcompany", (Object)null);
                }

                if (Objects.equals(billPool.getDynamicObject("company").getPkValue(), newOutCompany.getPkValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请使用票据下拨功能。", "DraftAllocationEdit_3", "tmc-cdm-formplugin",new Object[0]));
                    this.getModel().setValue("outcompany", (Object)null);
                }
            }
        }

    }

    /**
     * Copies the pool's company into company; under ALLOCATE_DOWN it is also the out-company,
     * under ALLOCATE_UP the in-company, and under ALLOCATE both are left for the user. A null pool
     * sets each of these fields to null.
     */
    private void fillByBillPool(Object newValue) {
        this.getModel().setValue("company", newValue == null ? null : ((DynamicObject)newValue).getDynamicObject("company"));
        Object bizType = this.getModel().getValue("biztype");
        if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE_DOWN.getValue(), bizType)) {
            this.getModel().setValue("outcompany", newValue == null ? null : ((DynamicObject)newValue).getDynamicObject("company"));
        } else if (Objects.equals(DraftAllocateBizTypeEnum.ALLOCATE_UP.getValue(), bizType)) {
            this.getModel().setValue("incompany", newValue == null ? null : ((DynamicObject)newValue).getDynamicObject("company"));
        }

        // dispatchrule is copied from the pool as a string, or cleared when the pool is cleared.
        this.getModel().setValue("dispatchrule", newValue == null ? null : ((DynamicObject)newValue).getString("dispatchrule"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (!Objects.equals(operateKey, "selectdraft") && !Objects.equals("newentry", operateKey)) {
            if (Objects.equals(operateKey, "viewback")) {
                EntryGrid entryBank = (EntryGrid)this.getControl("entryentity");
                int[] selectRows = entryBank.getSelectRows();
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条分录数据查看背面信息。", "DraftAllocationEdit_14", "tmc-cdm-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            } else if (Arrays.asList("save", "submit").contains(operateKey) && !this.checkDoOperation()) {
                args.setCancel(true);
            }
        } else {
            String errorMessage = this.checkBeforeSelectDraft();
            if (errorMessage.length() > 0) {
                this.getView().showTipNotification(errorMessage);
                args.setCancel(true);
            }
        }

    }

    /**
     * Fails when any entry's draft belongs to the same company as incompany. Rows without a draft,
     * or whose draft has no company, are skipped, and a bill with no in-company or no entries
     * always passes.
     */
    private boolean checkDoOperation() {
        DynamicObject incompany = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("incompany");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (incompany != null && entryentity != null && entryentity.size() > 0) {
            boolean isSameCompany = entryentity.stream().filter((item) -> {
                return Objects.nonNull(item.getDynamicObject("e_draftbill")) && Objects.nonNull(item.getDynamicObject("e_draftbill").getDynamicObject("company")) && Objects.equals(incompany.getPkValue(), item.getDynamicObject("e_draftbill").getDynamicObject("company").getPkValue());
            }).findFirst().isPresent();
            if (isSameCompany) {
                this.getView().showErrorNotification(ResManager.loadKDString("背书票据的调出资金组织不允许与调入资金组织相同。", "DraftAllocationEdit_9", "tmc-cdm-formplugin",new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * An empty string means the selection may proceed; callers test only its length.
     */
    private String checkBeforeSelectDraft() {
        DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
        if (Objects.isNull(billPool)) {
            return this.getBillPoolMustInputTips();
        } else {
            return "";
        }
    }

    /**
     * Only failcancel and failresend are intercepted; any other toolbar item continues unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (Objects.equals(evt.getItemKey(), "failcancel")) {
            this.doOperation(evt, "failcancel");
        } else if (Objects.equals(evt.getItemKey(), "failresend")) {
            this.doOperation(evt, "failresend");
        }
    }

    /**
     * The selected entry row ids travel to the server operation as a JSON string in the option
     * variable selectRowIds. A failed result cancels the click; on success the view is refreshed,
     * so rows changed on the server are shown. With no rows selected, an empty set is sent.
     */
    private void doOperation(BeforeItemClickEvent evt, String opKey) {
        Set<Long> rowIds = this.getSelectEntryRowIds();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("selectRowIds", SerializationUtils.toJsonString(rowIds));
        OperationResult result = this.getView().invokeOperation(opKey, operateOption);
        if (!result.isSuccess()) {
            evt.setCancel(true);
        } else {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Maps selected grid indexes to model entry rows by position and reads their primary keys as
     * Long. Example: selected rows {0, 2} return the primary keys of the first and third entries.
     */
    private Set<Long> getSelectEntryRowIds() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> rowIds = new HashSet(selectRows.length);
        int[] rowIndexes = selectRows;
        int rowCount = selectRows.length;

        for(int index = 0; index < rowCount; ++index) {
            int selectRow = rowIndexes[index];
            rowIds.add((Long)((DynamicObject)entryEntity.get(selectRow)).getPkValue());
        }

        return rowIds;
    }

    /**
     * After selectdraft passes its checks, a multi-select cdm_draftbillf7 list opens with the same
     * filters, caption and callback as the e_draftbill F7. viewback opens cdm_draftbillback
     * modally in view mode for the single selected row's draft.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (Objects.equals("selectdraft", evt.getOperateKey())) {
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            param.setShowTitle(false);
            param.setCloseCallBack(new CloseCallBack(this, "select_draft_close_call_back"));
            param.setCaption(this.getDraftBillCaption());
            param.getListFilterParameter().setQFilters(this.getDraftQFilters());
            this.getView().showForm(param);
        } else if (Objects.equals("viewback", evt.getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setAppId("cdm");
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("cdm_draftbillback");
            parameter.setCustomParam("draftBillId", this.getDraftBillId());
            this.getView().showForm(parameter);
        }

    }

    private String getDraftBillCaption() {
        return ResManager.loadKDString("收票登记", "DraftAllocationEdit_6", "tmc-cdm-formplugin",new Object[0]);
    }

    /**
     * Draft list filters: registered status, same pool, header currency when set, the
     * out-company's drafts when set, and no drafts of the in-company. Available amount must be
     * above zero, poollockstatus must be "0", rows already in the entries are excluded, and the
     * receive type must be RECEIVEBILL. Example: with out-company A, in-company B and two drafts
     * already listed, only other drafts of A are offered.
     */
    private List<QFilter> getDraftQFilters() {
        List<QFilter> qFilters = new ArrayList();
        QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        qFilters.add(statusFilter);
        DynamicObject billPool = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("billpool");
        if (Objects.nonNull(billPool)) {
            QFilter billPoolFilter = new QFilter("billpool", "=", billPool.getPkValue());
            qFilters.add(billPoolFilter);
        }

        DynamicObject draftAllocation = this.getModel().getDataEntity();
        DynamicObject currency = (DynamicObject)draftAllocation.getDynamicObject("currency");
        if (Objects.nonNull(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }

        DynamicObject outCompany = (DynamicObject)draftAllocation.getDynamicObject("outcompany");
        if (Objects.nonNull(outCompany)) {
            qFilters.add(new QFilter("company", "=", outCompany.getPkValue()));
        }

        DynamicObject inCompany = (DynamicObject)draftAllocation.getDynamicObject("incompany");
        if (Objects.nonNull(inCompany)) {
            qFilters.add(new QFilter("company", "!=", inCompany.getPkValue()));
        }

        // Amount and lock status are checked in the list query; they are not read again when rows
        // are filled.
        qFilters.add(new QFilter("availableamount", ">", 0));
        qFilters.add(new QFilter("poollockstatus", "=", "0"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Object> selectedDaftIds = (List)entryEntity.stream().filter(row -> {
            return Objects.nonNull(row.getDynamicObject("e_draftbill"));
        }).map(d -> {
            return d.getDynamicObject("e_draftbill").getPkValue();
        }).collect(Collectors.toList());
        // Only added when rows already reference drafts, so an empty id list is never passed to
        // not in; this keeps a draft from being added to the bill twice.
        if (!selectedDaftIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }

        qFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        return qFilters;
    }

    /**
     * Only the select_draft_close_call_back action is handled. The return data is the picked list
     * rows, and an empty selection changes nothing. The picked drafts are loaded with amount and
     * currency, and checkCurrency runs before any row is added, so a mixed-currency pick adds no
     * rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (actionId.equals("select_draft_close_call_back")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            if (EmptyUtil.isEmpty(rows)) {
                return;
            }

            List<Object> selectPks = (List)rows.stream().filter(o -> {
                return Objects.nonNull(o.getPrimaryKeyValue());
            }).map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", String.join(",", "amount", "currency"), new QFilter[]{new QFilter("id", "in", selectPks)});
            this.checkCurrency(drafts);
            this.batchFillEntry(drafts);
        }

    }

    /**
     * Collects the distinct non-null currency keys of the picked drafts and throws when there is
     * more than one. Example: currencies X, X and none give one key, so the pick passes; X and Y
     * throw.
     */
    private void checkCurrency(DynamicObject[] drafts) {
        Set<Object> currencyIds = (Set)Arrays.stream(drafts).filter(d -> {
            return Objects.nonNull(d.getDynamicObject("currency"));
        }).map(d -> {
            return d.getDynamicObject("currency").getPkValue();
        }).collect(Collectors.toSet());
        if (currencyIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择相同币别的票据。", "DraftAllocationEdit_7", "tmc-cdm-formplugin",new Object[0]));
        }
    }

    /**
     * Blank placeholder rows are removed before appending, and existing draft rows are kept. Each
     * new row gets the draft key and its amount in e_subbillamt, and one batch call creates all
     * rows before the header totals are recomputed.
     */
    private void batchFillEntry(DynamicObject[] drafts) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.forceClearNoDataRow();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("e_draftbill", new Object[0]);
        vs.addField("e_subbillamt", new Object[0]);
        for(int i = 0; i < drafts.length; ++i) {
            // The header currency is taken from the first draft. checkCurrency has already ensured
            // at most one non-null currency among the picked drafts, and later pickers filter on
            // this currency.
            if (i == 0) {
                this.getModel().setValue("currency", drafts[i].get("currency"));
            }

            vs.addRow(new Object[]{drafts[i].getPkValue(), drafts[i].getBigDecimal("amount")});
        }

        model.batchCreateNewEntryRow("entryentity", vs);
        this.setBillHeader();
    }

    /**
     * amount is the sum of each referenced draft's own amount (not e_subbillamt), and draftcount
     * is the number of rows with a draft. Currency is cleared only when there are no rows at all.
     * Example: drafts of 100 and 250 plus one blank row give 350 and 2, and currency is kept.
     */
    private void setBillHeader() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        BigDecimal amountCount = (BigDecimal)entryEntity.stream().filter(x -> Objects.nonNull(x.getDynamicObject("e_draftbill"))).map(d -> {
            return d.getDynamicObject("e_draftbill").getBigDecimal("amount");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        long count = entryEntity.stream().filter(d -> {
            return Objects.nonNull(d.getDynamicObject("e_draftbill"));
        }).count();
        this.getModel().setValue("amount", amountCount);
        this.getModel().setValue("draftcount", count);
        if (entryEntity.isEmpty()) {
            this.getModel().setValue("currency", (Object)null);
        }

    }

    /**
     * Reads the first selected row; beforeDoOperation has already required exactly one selection
     * for viewback.
     */
    private Object getDraftBillId() {
        EntryGrid entryBank = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryBank.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject selectRow = (DynamicObject)entryEntity.get(selectRows[0]);
        return selectRow.getDynamicObject("e_draftbill").getPkValue();
    }

    /**
     * Recomputes the totals after a deletion; removing the last row also clears the currency, so
     * the next draft pick is no longer filtered by currency.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.setBillHeader();
    }
}
