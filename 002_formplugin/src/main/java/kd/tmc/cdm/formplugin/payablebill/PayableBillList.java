/*
 * Customises the payable bill list: it limits rows to pay-type records, keeps the org ids chosen
 * in the filter panel in the page cache, and checks or confirms toolbar clicks before their
 * operations run. Confirmation dialogs lead to confirmCallBack, which invokes the operation again
 * only on Yes; beforeDoOperation then validates it. afterDoOperation refreshes, shows messages,
 * pushes trade bills or opens follow-up forms. Background info is a two-step flow: beforeItemClick
 * opens a modal, and closedCallBack writes the returned values onto the selected bills. The
 * isSearch flag, the stored initArgs and one page cache key are shared by the filter handlers.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * List plugin whose handlers are called by the list view; all of its state lives in the fields
 * below and in the page cache.
 */
public class PayableBillList extends AbstractTmcBillBaseList {

    /**
     * One logger shared by every instance, used for voucher and empty-load messages.
     */
    private static Log logger = LogFactory.getLog(PayableBillList.class);

    /**
     * Becomes true once a search picks org.id in the advanced filter, so later filter panel inits
     * stop overwriting the cached org ids with panel defaults; no shown code sets it back to
     * false.
     */
    private boolean isSearch = false;
    /**
     * Holds the last init arguments so filterContainerSearchClick can run filterContainerInit
     * again with them.
     */
    private FilterContainerInitArgs initArgs ;
    /**
     * Page cache key whose value is a JSON array of org ids as longs, written by cacheOrgIds and
     * read by getOrgIds.
     */
    private static final String KEY_FILTERORGS = "__KEY_FILTERORGS_";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds to the list's existing filters, so only records whose rptype is the pay-bill value
        // are listed.
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initArgs = args;
        // Panel defaults are cached only before any org search; after a search the searched values
        // already in the cache are kept.
        if(!isSearch){
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                // Only the first common filter column on org.id is used; break skips the rest.
                if(commonFilter.getFieldName().equals("org.id")){
                    cacheOrgIds(commonFilter.getDefaultValues());
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Values are grouped by filter type; each entry in the customfilter group is a map holding
        // a FieldName list and a Value list.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterValues = filterValues.get("customfilter");
        if (customFilterValues != null) { // 高级过滤器用户选择了字段
            for (Map<String, List<Object>> map : customFilterValues) {
                // Takes the first FieldName element, so every custom filter map must have a
                // non-empty FieldName list.
                if (map.get("FieldName").get(0).equals("org.id")) {
                    // Set before the re-init below, so that filterContainerInit skips the panel
                    // defaults and the searched org ids stay cached.
                    isSearch = true;
                    cacheOrgIds(map.get("Value"));
                    break;
                }
            }
        }

        // The panel is re-initialised whenever the customfilter group exists, even if no org.id
        // field was chosen in it.
        if(filterValues.containsKey("customfilter")){
            //重新初始化过滤面板，使新的缺省值生效
            filterContainerInit(initArgs);
        }
    }

    /**
     * Turns each value into a long by way of its string form, e.g. Value ["100","200"] becomes
     * [100, 200] and is cached as "[100,200]". Null becomes an empty list cached as "[]". Each
     * value must print as a decimal long. Each call replaces the earlier cache entry.
     */
    private void cacheOrgIds(List<Object> orgIds) {
        if(orgIds == null){
            orgIds = Collections.emptyList();
        }
        List<Long> orgLongIds = orgIds.stream().map(Objects::toString).map(Long::parseLong).collect(Collectors.toList());
        getPageCache().put(KEY_FILTERORGS,JSON.toJSONString(orgLongIds));
    }

    /**
     * Reads the cached JSON back into longs; if the key is missing or empty it returns an empty
     * list, so callers never get null.
     */
    private List<Long> getOrgIds() {
        String filterOrgIdsStr = getPageCache().get(KEY_FILTERORGS);
        if(!EmptyUtil.isEmpty(filterOrgIdsStr)) {
            return JSON.parseArray(filterOrgIdsStr, Long.class);
        }
        return Collections.emptyList();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the toolbar item's own handling; evt.setCancel(true) stops the click and the
        // operation bound to it.
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblunaudit":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else {
                    // Primary keys of all selected rows, used as the in-filter for the voucher
                    // query.
                    Set<Object> ids = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter qFilter1 = new QFilter("id", "in", ids);
                    //单据已经存在凭证，弹出提示
                    QFilter qFilter2 = new QFilter("isvoucher", "=", "1");
                    // Loads only those selected bills that already have a voucher. If none do, the
                    // click goes on and unaudit runs without a prompt.
                    DynamicObjectCollection cdmPayBillList = QueryServiceHelper.query("cdm_payablebill",
                            "id,isvoucher,billno", new QFilter[]{qFilter1, qFilter2});
                    if (null != cdmPayBillList && cdmPayBillList.size() > 0) {
                        Set<String> ids2 = cdmPayBillList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                        logger.info("isVoucher list is:" + ids2);
                        // Empty delimiter, so each bill number ends with its own ";\r\n", e.g.
                        // bills A and B give "A;\r\nB;\r\n"; order follows the set and is not
                        // fixed.
                        StringJoiner msg = new StringJoiner("");
                        for (String idstr : ids2) {
                            msg.add(idstr);
                            msg.add(";\r\n");
                        }
                        String billnoStr = msg.toString();
                        // On Yes, confirmCallBack invokes unaudit. The original click is cancelled
                        // below so that unaudit runs only after this answer.
                        this.getView().showConfirm(
                                String.format(ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "PayableBillList_1", "tmc-cdm-formplugin"),billnoStr),
                                MessageBoxOptions.YesNo,
                                ConfirmTypes.Default,
                                new ConfirmCallBackListener("CONFIRM_UNAUDITBILLLIST_CALLBACK", this));
                        evt.setCancel(true);
                    }

                }
                break;
            // Loads the full selected bills so the surety entries and their linked surety bills
            // can be read; this case has no empty-selection check.
            case "tblsuretybill":
                // 获取选中数据的ID
                Set<Long> ids = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toSet());

                // 使用上面获取的ID、实体标识批量获取全部数据
                DynamicObject[] payBillApList = TmcDataServiceHelper.load(ids.toArray(),
                        MetadataServiceHelper.getDataEntityType(listview.getBillFormId()));

                // Turns true if any guarantee-type bill has at least one surety entry whose linked
                // surety bill is not in surety_ing status. The inner break only leaves that bill's
                // entries; the remaining bills are still scanned.
                boolean isSuretyIng = false;
                for (int i = 0; i < payBillApList.length; i++) {
                    DynamicObject payBillAp = payBillApList[i];
                    // Substring match, so any paybilltype value that contains the text guarantee
                    // counts.
                    String billingType = payBillAp.getString("paybilltype");
                    // 判断包含保函/保证金
                    if (StringUtils.contains(billingType, "guarantee")) {
                        // 有一条分录关联的保证金单状态不是 surety_ing 即认为已存在存入记录
                        DynamicObjectCollection suretyBills = payBillAp.getDynamicObjectCollection("entry_surety");
                        for (DynamicObject suretyBill : suretyBills) {
                            DynamicObject suretyBillBo = suretyBill.getDynamicObject("suretybill");
                            if (!"surety_ing".equals(suretyBillBo.getString("bizstatus"))) {
                                isSuretyIng = true;
                                break;
                            }
                        }

                    }
                }

                // If a deposit already exists, a confirm with callback surety_in asks first and
                // the click is cancelled; otherwise suretyconfigm is invoked at once and the click
                // is not cancelled.
                if (isSuretyIng) {
                    // 已存在保证金存入记录，询问是否继续
                    this.getView().showConfirm(ResManager.loadKDString("已经存在保证金存入记录，是否继续存入保证金？",
                            "PayableBillList_6", "tmc-cdm-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("surety_in",
                                    this));
                    evt.setCancel(true);
                } else {
                    this.getView().invokeOperation("suretyconfigm");
                }
                break;
            // A bill passes only if it is audited and backgroundinfo is "0". The query returns
            // only passing rows, so the count must equal the number of selected ids, e.g. 3
            // selected with 2 passing gives 2 != 3 and only a tip is shown. If all pass, the modal
            // opens and the click is not cancelled.
            case "providebginfo":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else {
                    Set<Object> idSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter qFilter1 = new QFilter("id", "in", idSet);
                    //是否审核
                    QFilter qFilter2 = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                    //是否提供背景资料
                    QFilter qFilter3 = new QFilter("backgroundinfo", "=", "0");
                    DynamicObjectCollection cdmPayableBillList = QueryServiceHelper.query("cdm_payablebill",
                            "id,billstatus,backgroundinfo", new QFilter[]{qFilter1, qFilter2, qFilter3});
                    if (null != cdmPayableBillList && cdmPayableBillList.size() == idSet.size()) {
                        provideBackgroundInfo();
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("已审核且未提供背景材料的票据才能操作提供背景材料",
                                "PayableBillEdit_8", "tmc-cdm-formplugin"));
                    }
                }
                break;
            case "tbldraftinfoedit":
                // Only a selection of more than one row is blocked here; a selection of none
                // passes this check.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(new CdmBizResource().getNotMulitSelected());
                    evt.setCancel(true);
                }
                break;
            case "relatedprebill":
                // Cancels when nothing is selected; afterDoOperation checks the selection again
                // for this key.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中至少一个需要关联应付票据!",
                            "PayableApplyBillBatchList_3", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }

                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Runs after the click; only invalid is handled, and it needs exactly one selected row.
        super.itemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "invalid":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidCheck());
                } else {
                    // The bill is reloaded so its current status and source are checked rather
                    // than the list row. If nothing loads, no message is shown.
                    DynamicObject cdmPayBill = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "cdm_payablebill");
                    if (null != cdmPayBill) {
                        // Only bills still in saved status may be invalidated.
                        if (!BillStatusEnum.SAVE.getValue().equals(cdmPayBill.getString("billstatus"))) {
                            this.getView().showErrorNotification(new CdmBizResource().getTipInvalidStatus());
                        } else {
                            // Bills whose source is the CAS value need a confirm with callback
                            // INVALID_CONFIRM first; all other bills are invalidated at once.
                            if (SourceEnum.CAS.getValue().equals(cdmPayBill.get("source"))) {
                                this.getView().showConfirm(
                                        new CdmBizResource().getTipInvalidCom(),
                                        MessageBoxOptions.YesNo,
                                        new ConfirmCallBackListener("INVALID_CONFIRM", this));
                            } else {
                                this.getView().invokeOperation("invalid");
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Sends each answer on by callback id. Only Yes invokes the matching operation; No or an
        // unknown id does nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        //作废确认提示框回调
        if ("INVALID_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("invalid");
            }
            //反审核列表确认提示框回调
        } else if ("CONFIRM_UNAUDITBILLLIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("unaudit");
            }
        } else if ("confirm_close".equals(messageBoxClosedEvent.getCallBackId())) {
            // 提示勾稽确认框回调
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // For both this id and surety_in, Yes leads to the same suretyconfigm operation.
                this.getView().invokeOperation("suretyconfigm");
            }
        } else if ("surety_in".equals(messageBoxClosedEvent.getCallBackId())) {
            // 保证金存入
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("suretyconfigm");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation, including those invoked from the confirm callbacks, before it
        // executes; args.setCancel(true) stops it.
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("new".equals(operateKey) || "copy".equals(operateKey)) {
            List<Long> currFilterOrgList = getOrgIds();
            if (currFilterOrgList.size() == 1) {
            }
        } else if ("refund".equals(operateKey)) {
            // Refund is allowed only when DraftHelper.isRefund accepts all selected primary keys;
            // otherwise an error is shown and the refund is cancelled.
            if (!DraftHelper.isRefund(selectedRows.getPrimaryKeyValues(), true)) {
                this.getView().showErrorNotification(new CdmBizResource().getNoReFund());
                args.setCancel(true);
            }
        } else if ("guarantee".equals(operateKey) || "unguarantee".equals(operateKey)) {
            // The empty-selection check comes first and returns at once, so the helpers below
            // always receive at least one id.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                args.setCancel(true);
                return;
            }

            Set<Object> idSet = selectedRows.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toSet());

            // Two checks run in order. Each returns a message when it fails, and the first
            // non-empty message is shown and cancels the operation.
            String result = GuaranteeHelper.validatedGuaranteeTrade(idSet,
                    ReceivePayTypeEnum.PAYBILL.getValue(), operateKey);
            if (EmptyUtil.isNoEmpty(result)) {
                this.getView().showTipNotification(result);
                args.setCancel(true);
                return;
            }

            // Runs only when the trade check above found no problem.
            result = GuaranteeHelper.validatedIsReleaseGuaranteeBill(idSet, operateKey);
            if (EmptyUtil.isNoEmpty(result)) {
                this.getView().showTipNotification(result);
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Selected ids are collected up front in selection order; only the guarantee and
        // unguarantee cases pass them on, to the popup.
        super.afterDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        List<Object> selectIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            selectIds.add(row.getPrimaryKeyValue());
        }

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // remit, refund, billsplit and payinterestdeal all go through transerOperate, which
            // maps them to the trade types payoff, refund, billsplit and payinterest.
            case "remit":
                transerOperate(operationResult, "payoff");
                break;
            case "refund":
                transerOperate(operationResult, "refund");
                break;
            case "billsplit":
                transerOperate(operationResult, "billsplit");
                break;
            case "invalid":
                // A failed invalid shows nothing here; any messages come from the framework.
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(new CdmBizResource().getTipInvalidSuccess());
                }
                break;
            case "remitreceive":
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("提示收票成功",
                            "PayableBillList_0", "tmc-cdm-formplugin"));
                } else {
                    // All error and validation messages are joined with no separator into one
                    // notification.
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "drawbillsave":
                // Success needs at least one bill saved. Otherwise the errors are joined; if there
                // are none, an empty notification is shown.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功", "PayableBillList_2", "tmc-cdm-formplugin"));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "canceldrawbill":
                // Failures of canceldrawbill add no message here.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消出票成功。", "PayableBillList_3", "tmc-cdm-formplugin"));
                }
                break;
            case "payinterestdeal":
                transerOperate(operationResult, "payinterest");
                break;
            case "modifydata":
                // Opens the focused row, not the selection, in a new tab with custom param
                // modifydata=true, so the edit form can tell this mode apart.
                if (operationResult != null && operationResult.isSuccess()) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setPkId(listview.getFocusRowPkId());
                    parameter.setFormId("cdm_payablebill");
                    parameter.getCustomParams().put("modifydata", true);
                    this.getView().showForm(parameter);
                }
                break;
            case "relatedprebill":
                // Ids are cast to Long, so every selected primary key must be a Long. The related
                // prepayment form opens only if the operation saved at least one bill.
                if (selectedRows != null && selectedRows.size() >= 1) {

                    List < Long > ids = new ArrayList < > (8);
                    for (ListSelectedRow selectedRow : selectedRows) {
                        Long id = (Long) selectedRow.getPrimaryKeyValue();
                        ids.add(id);
                    }
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        //弹出相关预付单窗口
                        FormShowParameter para = new FormShowParameter();
                        para.setFormId("cdm_relatedprebill");
                        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        //源单类型
                        para.setCustomParam("srcbilltype", "cdm_payablebill");
                        // The source bill type and the id array are passed together, so the opened
                        // form can load these payable bills.
                        para.setCustomParam("id", ids.toArray(new Long[0]));
                        this.getView().showForm(para);
                    }
                } else {

                    // Shown after the operation when the selection is empty; return leaves the
                    // method at once.
                    this.getView().showTipNotification(ResManager.loadKDString("请选中至少一个需要关联应付票据!",
                            "PayableBillList_5", "tmc-cdm-formplugin"));
                    return;
                }
                break;
            case "cancelrelatedprebill":
                // Refreshes only when at least one relation was cancelled; failures show nothing
                // here.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消关联成功！",
                            "PayableBillList_4", "tmc-cdm-formplugin"));
                }
                break;
            // Both keys open the same form with biztype set to the operation key and billIds set
            // to the selected ids. It opens whatever the operation result was, because
            // beforeDoOperation already validated.
            case "guarantee":
            case "unguarantee":
                // 传递业务所需参数到弹窗
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", selectIds);
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);

                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the close of the background-info modal is handled, matched by the action id given
        // in provideBackgroundInfo.
        super.closedCallBack(closedCallBackEvent);

        if (StringUtils.equals(closedCallBackEvent.getActionId(), "cdm_providebackgroundinfo")) {
            // An empty or null return means the user gave no data, so nothing is saved.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // The modal must return a Date and two Strings under these keys, or the casts fail.
            Date bgInfoDate = (Date) returnData.get("bgInfoDate");
            String bgInfoTransferee = (String) returnData.get("bgInfoTransferee");
            String bgInfoContent = (String) returnData.get("bgInfoContent");
            IListView listview = (IListView) this.getView();
            //获取列表选中的数据
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            //选中行的id
            Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
            // The selection is read when the modal closes, and only the background fields are
            // loaded for those bills.
            QFilter qFilter = new QFilter("id", "in", idsSet);
            //按选中id加载的单据
            DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_payablebill",
                    "id,backgroundinfo,backgroundinfodate,backgroundinfotransferee,backgroundinfocontent",
                    new QFilter[]{qFilter});
            // If nothing loads, a warning is logged and the method returns without saving or
            // refreshing.
            if (cdmPayBillList == null || cdmPayBillList.length == 0) {
                logger.warn("PayableBillList cdmPayBillList 实体数据为空");
                return;
            }
            // Every loaded bill gets the same date, transferee and content, and is marked as
            // having background info, which makes it fail the providebginfo check next time.
            for (DynamicObject obj : cdmPayBillList) {
                obj.set("backgroundinfo", "1");
                obj.set("backgroundinfodate", bgInfoDate);
                obj.set("backgroundinfotransferee", bgInfoTransferee);
                obj.set("backgroundinfocontent", bgInfoContent);
            }
            // Saves all changed bills in one call, then refreshes so the list shows the new
            // values.
            SaveServiceHelper.save(cdmPayBillList);
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Does nothing for a null or failed result; on success it invokes pushtradebill with the trade
     * type passed as the operation variable tradeType.
     */
    private void transerOperate(OperationResult operationResult, String type) {
        if (operationResult != null && operationResult.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            this.getView().invokeOperation("pushtradebill", option);
        }
    }

    /**
     * Opens the background-info form as a modal. The close callback's action id is what
     * closedCallBack matches to save the returned values.
     */
    private void provideBackgroundInfo() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_providebackgroundinfo");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCloseCallBack(new CloseCallBack(this, "cdm_providebackgroundinfo"));
        this.getView().showForm(para);
    }

}
