/*
 * Drives the list of electronic payable draft records (`cdm_electronic_pay_deal`): it narrows
 * every list query to payable-type rows in a fixed set of ticket statuses and gives the status
 * quick filter the same choices. `beforeDoOperation` checks the selected rows before the
 * `relatepaybill` operation runs. `afterDoOperation` then opens a follow-up form chosen by the
 * operation key. The `querypreelecbill` key opens a modal dialog, and only when that dialog closes
 * does `closedCallBack` pass its account and interface type to `queryOp`, which asks the bank
 * service for pre-registered drafts. Most operations and the bank query end by refreshing the
 * `billlistap` list control.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * List plugin whose overridden hooks are called by the list framework; it keeps no per-instance
 * state and uses only the view and its page cache.
 */
public class EleDraftPayList extends AbstractTmcBillBaseList {
    /**
     * Shared by `closedCallBack` and `queryOp` to record bank query failures.
     */
    private static Log logger = LogFactory.getLog(EleDraftPayList.class);
    // 预出票查询弹窗的关闭回调标识
    private static final String BAR_PRE_ELECBILL_QUERY = "bar_pre_elecbill_query";
    // 预出票查询的票据类型
    private static final String DRAFT_TYPE_AC01 = "AC01";
    // 预出票查询的票据状态
    private static final String PREELECBILL_EBVALUESTATE = "40";
    /**
     * Adds two filters to every list query: `rptype` must equal the payable type, and
     * `ticketstatus` must be in the listed values.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("rptype","=", ReceivePayTypeEnum.PAYBILL.getValue()));
        // The empty string and single-space entries keep rows whose status is blank visible next
        // to the nine enum statuses; without them those rows would drop out of the list.
        e.getQFilters().add(new QFilter("ticketstatus", "in", Arrays.asList("", " ",
                EleDraftBillStatusEnum.REGISTED.getValue(),
                EleDraftBillStatusEnum.INIT.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
                EleDraftBillStatusEnum.INVOICE.getValue(),
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.DESTROY.getValue(),
                EleDraftBillStatusEnum.ENSURE.getValue(),
                EleDraftBillStatusEnum.PREREGISTER.getValue())));
    }
    /**
     * `super` runs first so the base columns exist; only the `ticketstatus` common filter column
     * then has its combo items replaced.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // The cast assumes every common filter column is a `CommonFilterColumn`; any other
            // subtype would throw `ClassCastException` here.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildComboItems());
            }
        }
    }
    /**
     * Builds one combo item per status, with the same nine values that `setFilter` allows but
     * without the blank ones, so blank-status rows can be listed but not picked in the filter.
     */
    private List<ComboItem> buildComboItems() {
        List<String> status = Arrays.asList( EleDraftBillStatusEnum.REGISTED.getValue(),
                EleDraftBillStatusEnum.INIT.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
                EleDraftBillStatusEnum.INVOICE.getValue(),
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.DESTROY.getValue(),
                EleDraftBillStatusEnum.ENSURE.getValue(),
                EleDraftBillStatusEnum.PREREGISTER.getValue());
        return status.stream().map(statusValue -> {
            ComboItem item = new ComboItem();
            // `getByValue` must find an enum entry for each value, since its name becomes the
            // caption.
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(statusValue).getName()));
            item.setValue(statusValue);
            return item;
        }).collect(Collectors.toList());
    }
    /**
     * Only the `relatepaybill` key is checked; any other operation passes through unchanged after
     * `super`.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey){
            case "relatepaybill":
                // Reloads the selected rows by primary key to read the fields the checks need.
                QFilter idsFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                DynamicObject[] electronicBills = TmcDataServiceHelper.load("cdm_electronic_pay_deal", "id,querydrafttype,sourceid,currency,company,tradecontractno", new QFilter[]{idsFilter});
                // These sets collect the distinct companies, currencies and contract numbers
                // across the selection; the flag records whether any row has a blank contract
                // number.
                Set<Long> companySet = new HashSet<Long>(16);
                Set<Long> currencySet = new HashSet<Long>(16);
                Set<String> tradeContractNoSet=new HashSet<String>(16);
                boolean hasEmptyTradeContractNo=false;
                // The per-row checks cancel on the first row that fails, so the tip refers to the
                // earliest bad row in load order, and the cross-row checks below are skipped.
                for (DynamicObject electronicBill : electronicBills) {
                    DynamicObject company = electronicBill.getDynamicObject("company");
                    if (EmptyUtil.isNoEmpty(company)) {
                        companySet.add(company.getLong("id"));
                    }
                    DynamicObject currency = electronicBill.getDynamicObject("currency");
                    if (EmptyUtil.isNoEmpty(currency)) {
                        currencySet.add(currency.getLong("id"));
                    }
                    String tradeContractNo = electronicBill.getString("tradecontractno");
                    if(EmptyUtil.isNoEmpty(tradeContractNo)) {
                        tradeContractNoSet.add(tradeContractNo);
                    }else {
                        hasEmptyTradeContractNo=true;
                    }

                    String queryDraftType=electronicBill.getString("querydrafttype");
                    // A blank `querydrafttype` is accepted; only a non-blank value other than
                    // PREREGISTER cancels the operation.
                    if(EmptyUtil.isNoEmpty(queryDraftType) && !queryDraftType.equals(EleDraftExistCatEnum.PREREGISTER.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("非预出票票据不支持关联应付票据", "EleDraftPayList_1", "tmc-cdm-common", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // A positive `sourceid` marks a row already linked to a payable bill; null or
                    // 0 counts as unlinked.
                    Long sourceId=electronicBill.getLong("sourceid");
                    if(sourceId!=null && sourceId>0L) {
                        this.getView().showTipNotification(ResManager.loadKDString("已关联应付票据不支持重复关联应付票据", "EleDraftPayList_2", "tmc-cdm-common", new Object[0]));
                        args.setCancel(true);
                        return;
                    }


                }
                // Rows without a company or currency never enter the sets. For example, two rows
                // with currency 1 and one row without a currency give a set of size 1, so the
                // check passes.
                if (currencySet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选票据币别不一致，请重新选择!", "EleDraftPayList_3", "tmc-cdm-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (companySet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选票据资金组织不一致，请重新选择!", "EleDraftPayList_4", "tmc-cdm-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Mixed blank and filled contract numbers are rejected before distinct values are
                // compared. For example, "A" plus a blank gives flag true and set size 1, so the
                // operation cancels. Two blanks give set size 0 and pass.
                if (hasEmptyTradeContractNo && tradeContractNoSet.size()>0) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选票据的交易合同号，不能部分为空同时部分有值", "EleDraftPayList_5", "tmc-cdm-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // For example, "A" and "B" give set size 2, so the operation cancels.
                if (tradeContractNoSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选票据交易合同号不一致，请重新选择!", "EleDraftPayList_6", "tmc-cdm-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
        }

    }
    /**
     * Each operation key is handled by its own `if`. The selection clear and refresh at the end
     * run for every key except when `viewmodifyrecord` returns early on failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        // Opens the `cdm_ebstatuschange` page in a new tab, passing all successful ids as
        // `sourceIdList`; nothing opens when no id succeeded.
        if ("modifyebstatus".equals(operateKey)) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if (pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<String, Object>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", "cdm_electronic_pay_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }

        // Only the first successful id is used to look for status-change bills whose entry
        // `billsourceid` matches it.
        if ("viewmodifyrecord".equals(operateKey)) {
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("entryentity.billsourceid", "=", pkValue);
            boolean isExistChangeBill = QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
            if (pkValues.size() > 0 && isExistChangeBill) {
                // The same entry filter is reused to open a generic `bos_list` of
                // `cdm_ebstatuschange`, so the list shows exactly the bills the `exists` check
                // found.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_ebstatuschange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                // 打开普通关联查询列表
                getView().showForm(showParameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有修改记录", "EleDraftRecList_1",
                        "tmc-cdm-formplugin", new Object[0]));
            }
        }

        // Loads the first successful record's `sourceid`. A missing record, or an empty, zero or
        // negative `sourceid`, shows a no-data tip; otherwise the linked `cdm_payablebill` opens
        // read-only.
        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            Object pkValue=event.getOperationResult().getSuccessPkIds().get(0);
            DynamicObject electronicPayDeal=TmcDataServiceHelper.loadSingle(pkValue , "cdm_electronic_pay_deal", "id,sourceid");
            if(EmptyUtil.isEmpty(electronicPayDeal)
                    || EmptyUtil.isEmpty(electronicPayDeal.getLong("sourceid"))
                    || electronicPayDeal.getLong("sourceid")<=0) {
                getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common", new Object[0]));
            } else {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_payablebill");
                parameter.setPkId(electronicPayDeal.getLong("sourceid"));
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }

        }

        // Only opens the dialog; the bank query itself runs later in `closedCallBack`.
        if ("querypreelecbill".equals(operateKey)) {
            showQueryPreElecBillView();
        }

        // When the first record has a contract number, the id list is widened to every
        // pre-registered, unlinked record (`sourceid` 0) with that number, not just the selected
        // ones. For example, selecting 1 of 3 unlinked records with contract "A" passes all 3 ids.
        // A blank number leaves the successful ids unchanged.
        if ("relatepaybill".equals(operateKey) && opResult.getSuccessPkIds().size() > 0) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            QFilter idsFilter = new QFilter("id", "in", pkValues);
            DynamicObject[] electronicBills = TmcDataServiceHelper.load("cdm_electronic_pay_deal", "id,tradecontractno", new QFilter[]{idsFilter});
            // `beforeDoOperation` already ensured that all selected rows share one contract number
            // or all have none, so reading element 0 gives the value for the whole selection.
            String tradeContractNo = electronicBills[0].getString("tradecontractno");
            if(EmptyUtil.isNoEmpty(tradeContractNo)) {
                QFilter filter = new QFilter("tradecontractno","=", tradeContractNo);
                filter.and(new QFilter("querydrafttype","=", EleDraftExistCatEnum.PREREGISTER.getValue()));
                filter.and(new QFilter("sourceid","=",0L));
                DynamicObject[] elecBills = TmcDataServiceHelper.load("cdm_electronic_pay_deal", "id",new QFilter[]{filter});
                pkValues = Stream.of(elecBills).map(bill->bill.getLong("id")).collect(Collectors.toList());
            }

            FormShowParameter para = new FormShowParameter();
            para.setFormId("cdm_relatedprebill");
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setCustomParam("srcbilltype", "cdm_electronic_pay_deal");
            // The ids go to `cdm_relatedprebill` as a `Long[]`; `toArray` needs every element to
            // be a `Long` at runtime.
            para.setCustomParam("id", pkValues.toArray(new Long[0]));
            this.getView().showForm(para);
        }
        // Clears the selection and reloads the list so that changes made by the operation show and
        // stale selections are not reused.
        BillList billList = this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Opens the query dialog modally; its close callback id is the constant that `closedCallBack`
     * matches.
     */
    private void showQueryPreElecBillView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cdm_pre_elecbill_query");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, BAR_PRE_ELECBILL_QUERY);
        formShowParameter.setCloseCallBack(callBack);
        getView().showForm(formShowParameter);
    }
    /**
     * Null return data means the dialog closed without values and nothing is queried. Any
     * exception from the query is logged and rethrown, so the framework still sees the failure.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(StringUtils.equals(closedCallBackEvent.getActionId(), BAR_PRE_ELECBILL_QUERY)){
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            // The dialog is expected to return a `HashMap` whose `company`, `directconnchannel`
            // and `defaultaccount` values are `Long` and whose `interfacetype` is a `String`.
            Map<String, Object> returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            Long companyId = (Long)returnData.get("company");
            Long connChannelId = (Long)returnData.get("directconnchannel");
            Long accountId = (Long)returnData.get("defaultaccount");
            String interfaceType=(String)returnData.get("interfacetype");
            try{
                this.queryOp(accountId, interfaceType);
            }catch (Exception e){
                logger.error("获取预出票票据, 产生异常:", e);
                throw e;
            }
        }
    }
    /**
     * 预出票查询
     * @param accountId
     * @param interfaceType
     */
    private void queryOp(Long accountId, String interfaceType){
        // Builds the request: one draft type (AC01) and one ticket status ("40"), keyed by
        // interface type, for a single account.
        List<String> draftTypeEnums = new ArrayList<String>(4);
        draftTypeEnums.add(DRAFT_TYPE_AC01);
        List<String> ticStatusEnums = new ArrayList<String>(4);
        ticStatusEnums.add(PREELECBILL_EBVALUESTATE);
        Map<String, List<String>> interfaceTypeMap = new HashMap<String, List<String>>(2);
        // A blank interface type queries both keys "0" and "1" with the same status list;
        // otherwise only the given type is queried.
        if(StringUtils.isEmpty(interfaceType)){
            interfaceTypeMap.put("0", ticStatusEnums);
            interfaceTypeMap.put("1", ticStatusEnums);
        }else{
            interfaceTypeMap.put(interfaceType, ticStatusEnums);
        }
        List<Long> accountIdSet = new ArrayList<Long>(4);
        accountIdSet.add(accountId);
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        // The last argument tags the query with the pre-registered category; the two null
        // arguments are passed as they stand.
        List<NoteResult> noteResults = bankService.queryDraftBill(draftTypeEnums, interfaceTypeMap, accountIdSet, null, null, EleDraftExistCatEnum.PREREGISTER.getValue());
        boolean isAllSuccess = true;
        String errorMsg = "";
        // Every non-success result is logged, but `errorMsg` keeps only the last failure's
        // message, so the tip shows at most one bank error.
        for (NoteResult noteResult : noteResults) {
            if (EBResultStatusCode.SUCCESS
                    .equals(noteResult.getStatusCode())) {
                continue;
            }
            // 查询数据失败。
            logger.error(String.format("查询数据失败，errCode:{%s}，errMsg:{%s}。", noteResult.getErrCode(), noteResult.getErrMsg()));
            errorMsg = noteResult.getErrMsg();
            isAllSuccess = false;
        }
        // An empty result list leaves `isAllSuccess` true and shows the success tip.
        if(isAllSuccess){
            this.getView().showSuccessNotification(ResManager.loadKDString("查询成功", "EleDraftBillHandleList_4", "tmc-cdm-formplugin", new Object[0]));
        }else{
            StringBuilder failTips  = new StringBuilder(ResManager.loadKDString("查询数据失败:", "EleDraftBillHandleList_10", "tmc-cdm-formplugin", new Object[0]));
            if(EmptyUtil.isNoEmpty(errorMsg)){
                failTips.append(errorMsg);
            }
            this.getView().showTipNotification(failTips.toString());
        }
        // The list reloads whether or not the query succeeded, so any records the service stored
        // become visible.
        BillList billList = this.getView().getControl("billlistap");
        billList.refresh();
    }
    /**
     * Acts only on the `existChangeBillConfirm` callback answered Yes. It opens the
     * `cdm_ebstatuschange` bill whose primary key is the cached `successIds` string, then removes
     * that cache entry so a later confirmation does not reuse it, and refreshes the list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("existChangeBillConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String successString = (String) this.getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            this.getPageCache().remove("successIds");
            BillList billList = this.getView().getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }
}
