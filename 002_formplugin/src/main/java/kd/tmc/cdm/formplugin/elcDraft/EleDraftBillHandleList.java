/*
 * Handles list operations on electronic draft handling bills, checking some before they run and
 * following up others after they finish. setFilter serializes the list's current QFilters into the
 * page cache, and afterDoOperation reads a bizdate range from getQFilterFromPagCache when it asks
 * the bank service for waiting-to-sign drafts. beforeDoOperation cancels the five resubmission
 * operations unless every selected bill failed at the bank, was not sent back, and has a trade
 * type equal to the operate key. afterDoOperation runs bank queries through queryOp, or opens the
 * reject or back-info form, and then clears the selection and refreshes the list unless a branch
 * returned early. closedCallBack takes the reject dialog's result and either runs receiveop or
 * marks the bills as offline-rejected inside a new transaction.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description：电票经办列表插件类
 */
public class EleDraftBillHandleList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(EleDraftBillHandleList.class);
    /**
     * Trade-type codes used when the trantype control filter is empty; every interface type in the
     * query map then gets this same list.
     */
    private static final List<String> TRAN_TYPE = Arrays.asList("02", "03", "10", "18", "19", "20");
    /**
     * Draft categories sent to the bank query when the drafttype control filter has no value.
     */
    private static final List<String> DRAFT_TYPES = Arrays.asList("AC01", "AC02");

    @Override
    public void setFilter(SetFilterEvent event) {
        // super runs first, so any filters the base class adds are in the event's list before it
        // is cached.
        super.setFilter(event);
        cacheQFilter(event.getQFilters());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The selected rows are read before the operation runs, and their primary keys become the
        // id filter for the check below.
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 背书、贴现、解质押、质押、提示付款时，校验所有选中单据都是交易失败、未打回且交易类型与当前操作一致的时候才允许操作
        switch (operateKey) {
            case "noteendorse":
            case "notediscount":
            case "removepledge":
            case "pledgenote":
            case "presentpayment":
                QFilter idsFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                // Only the three fields the check needs are loaded. If nothing loads, the loop
                // does not run and the operation goes ahead.
                DynamicObject[] electronicBills = TmcDataServiceHelper.load("cdm_electronic_rec_deal", "id,ebstatus,tradetype,backflag", new QFilter[]{idsFilter});
                // One bad bill cancels the operation for the whole selection. With three selected
                // bills where the second has backflag true, the tip is shown, args is cancelled
                // and the method returns without looking at the third.
                for (DynamicObject electronicBill : electronicBills) {
                    String ebstatus = electronicBill.getString("ebstatus");
                    boolean backflag = electronicBill.getBoolean("backflag");
                    String tradetype = electronicBill.getString("tradetype");
                    // tradetype is compared with the operate key string itself. A bill whose
                    // tradetype is "notediscount" passes only when notediscount is the operation
                    // being run.
                    if (!EbStatus.BANK_FAIL.getName().equals(ebstatus) || backflag || !operateKey.equals(tradetype)) {
                        getView().showTipNotification(ResManager.loadKDString("只有交易失败并未打回且操作类型与现在操作一致的才允许进行操作", "EleDraftRecList_3", "tmc-cdm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 缓存QFilter
     *
     * @param qFilterList
     */
    private void cacheQFilter(List<QFilter> qFilterList) {
        // Sized to the filter count so the list does not need to grow.
        List<String> qFilterStrList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            // Each QFilter is turned into its serialized string so the whole list can be stored in
            // the page cache as one JSON string.
            qFilterStrList.add(qFilter.toSerializedString());
        }
        // The "qfilters" entry is overwritten on every setFilter, so it always holds the most
        // recent list filter.
        getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        FormOperate formOperate = (FormOperate) event.getSource();
        OperationResult operationResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("opType", operateKey);
        // Pulls waiting-to-sign drafts from the bank for exactly one company, using the list's
        // control filters to narrow accounts, interface types, trade types, draft types and dates.
        if ("querywaitingsign".equals(operateKey)) {
            ControlFilters controlFilters = getControlFilters();
            List<?> companyIdList = controlFilters.getFilter("company.id");
            // A first element that is an empty string counts as no company selected.
            if (companyIdList == null || companyIdList.size() == 0 || "".equals(companyIdList.get(0))) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_6", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if (companyIdList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单个资金组织获取待签收数据。", "EleDraftBillHandleList_7", "tmc-cdm-formplugin", new Object[0]));
                return;
            }

            // This is a comma-joined string of default account ids from the direct-connection
            // configs of the selected company. An empty result means none is set up.
            String account = getIdAccounts();
            logger.info("EleDraftBillHandleList.afterDoOperation getIdAccounts = {}", account);
            if (StringUtils.isEmpty(account)) {
                getView().showErrorNotification(ResManager.loadKDString("银企直连账号未维护", "EleDraftBillHandleList_3", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            String[] accounts = account.split(",");
            // Each part came from String.valueOf on a long in getIdAccounts, so Long.valueOf
            // parses it back without loss.
            List<Long> bankList = Arrays.stream(accounts).map(Long::valueOf).collect(Collectors.toList());
            List<?> draftAccountList = controlFilters.getFilter("draftaccount.id");
            logger.info("EleDraftBillHandleList.afterDoOperation draftAccountList size = {}", draftAccountList.size());
            // When a draft account is chosen, only matching accounts are kept. The match uses
            // string form, so bankList [11, 12] with filter ["12"] becomes [12].
            if (draftAccountList.size() > 0 && !"".equals(draftAccountList.get(0))) {
                bankList = bankList.stream().filter(o -> draftAccountList.contains(o.toString())).collect(Collectors.toList());
            }
            logger.info("EleDraftBillHandleList.afterDoOperation filter draftAccountList bankList = {}", bankList);
            // 接口类型
            List<?> interfaceTypeList = controlFilters.getFilter("interfacetype");
            // Maps an interface type key to the trade-type codes queried for it. Capacity 2 fits
            // the two default keys.
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(2);
            // 交易类型
            List<?> tranType = controlFilters.getFilter("trantype");
            List<String> tranTypeList;
            // A missing filter, an empty filter, or a blank first value all fall back to
            // TRAN_TYPE.
            if (tranType == null || tranType.size() == 0 || "".equals(tranType.get(0))) {
                tranTypeList = TRAN_TYPE;
            } else {
                tranTypeList = tranType.stream().map(Object::toString).collect(Collectors.toList());
            }
            // Each selected interface type gets the same trade-type list. With none selected, both
            // "0" and "1" are queried.
            if (interfaceTypeList != null && interfaceTypeList.size() != 0 && !"".equals(interfaceTypeList.get(0))) {
                for (Object interfaceType : interfaceTypeList) {
                    interfaceTypeMap.put(String.valueOf(interfaceType), tranTypeList);
                }
            } else {
                interfaceTypeMap.put("0", tranTypeList);
                interfaceTypeMap.put("1", tranTypeList);
            }
            // 票据类别
            List<Object> draftTypes = controlFilters.getFilter("drafttype");
            List<String> draftTypeEnums;
            // Same blank-filter rule as trade type, with DRAFT_TYPES as the fallback.
            if (draftTypes == null || draftTypes.size() == 0 || "".equals(draftTypes.get(0))) {
                draftTypeEnums = DRAFT_TYPES;
            } else {
                draftTypeEnums = draftTypes.stream().map(Object::toString).collect(Collectors.toList());
            }
            List<QFilter> qFilterList = getQFilterFromPagCache();
            // Only the first cached filter on bizdate is used. When there is none, both dates stay
            // null and the query has no time range.
            Optional<QFilter> bizTimeOptional = qFilterList.stream().filter(i -> i.getProperty().equals("bizdate")).findFirst();
            Date startDate = null;
            Date endDate = null;
            if (bizTimeOptional.isPresent()) {
                QFilter startDateQFilter = bizTimeOptional.get();
                // The bizdate filter keeps its lower bound as its own value and its upper bound in
                // the first nested filter, which is read here.
                List<QFilter.QFilterNest> nests = startDateQFilter.getNests(true);
                QFilter endDateQFilter = nests.get(0).getFilter();

                startDate = (Date) startDateQFilter.getValue();
                // The upper bound is moved back one second, so an end value of 00:00:00 becomes
                // 23:59:59 of the day before.
                endDate = getNextSeconds((Date) endDateQFilter.getValue(), -1);
            }
            // Waiting-to-sign data is queried with the REPLY category, while querysigned below
            // uses HOLD.
            OperationResult operationResult1 = queryOp(bankList, event, interfaceTypeMap, draftTypeEnums, startDate, endDate, EleDraftExistCatEnum.REPLY.getValue());
            if (operationResult1.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("查询成功", "EleDraftBillHandleList_4", "tmc-cdm-formplugin", new Object[0]));
            }
        }
        // Looked up for every operation, but only the reject branch uses it, to read the
        // checksignnotice parameter.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Both reject operations open the reject dialog only if the operation itself succeeded.
        if ("notesigninreject".equals(operateKey) || "offlinereject".equals(operateKey)) {
            if (!operationResult.isSuccess()) {
                return;
            }
            IListView listView = (IListView) getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            Object[] pkValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

            // Sign-deal bills are loaded in full, in selection order, so the first one can supply
            // the company and sign opinion.
            DynamicObject[] rejectDealBills = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

            // The parameter is read for the first bill's company, and that same bill's signopinion
            // decides the check for the whole selection.
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, rejectDealBills[0].getDynamicObject("company").getLong("id"), "checksignnotice");
            String rejectOpinion = rejectDealBills[0].getString("signopinion");
            // 系统参数需要控制签收通知单拒收时才能拒收
            if (checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(rejectOpinion)) {
                getView().showErrorNotification(ResManager.loadKDString("系统参数控制签收通知单拒收时才能拒收票据", "EleDraftBillHandleList_8", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("cdm");
            showParameter.setFormId("cdm_electronic_reject");
            // Primary keys are passed to the dialog as JSON. closedCallBack later reads a
            // "selectData" entry from the dialog's return data and parses it as a Set.
            showParameter.setCustomParam("selectData", SerializationUtils.toJsonString(pkValues));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback action id equals the operate key, and closedCallBack branches on that
            // id.
            if ("notesigninreject".equals(operateKey)) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "offlinereject"));
            }
            getView().showForm(showParameter);
            // This return skips the clear-and-refresh at the end, so the list stays as it is while
            // the modal dialog is open.
            return;
        }
        // Queries drafts already held, with the same single-company and account checks. It does
        // not filter by draft account, sends the one fixed status code for both interface types
        // and the fixed draft types, and sets no date range.
        if ("querysigned".equals(operateKey)) {
            logger.info("querySigned is start that");
            ControlFilters controlFilters = getControlFilters();

            List<?> companyIdList = controlFilters.getFilter("company.id");
            if (companyIdList == null || companyIdList.size() == 0 || "".equals(companyIdList.get(0))) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_6", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if (companyIdList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单个资金组织获取待签收数据。", "EleDraftBillHandleList_7", "tmc-cdm-formplugin", new Object[0]));
                return;
            }

            String account = getIdAccounts();
            if (StringUtils.isEmpty(account)) {
                getView().showErrorNotification(ResManager.loadKDString("银企直连账号未维护", "EleDraftBillHandleList_3", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            String[] accounts = account.split(",");
            List<Long> bankList = Arrays.stream(accounts).map(Long::valueOf).collect(Collectors.toList());
            logger.info("querySigned bankList = " + bankList.toString());
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(2);
            List<String> ticStatusEnums = Collections.singletonList("100006");
            interfaceTypeMap.put("0", ticStatusEnums);
            interfaceTypeMap.put("1", ticStatusEnums);
            List<String> draftTypeEnums = Arrays.asList("AC01", "AC02");
            logger.info("querySigned ticStatusEnums {},draftTypeEnums {} ", ticStatusEnums.toString(), draftTypeEnums.toString());

            // 查询功能接口调用
            OperationResult operationResult1 = queryOp(bankList, event, interfaceTypeMap, draftTypeEnums, null, null, EleDraftExistCatEnum.HOLD.getValue());
            if (operationResult1.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("查询成功", "EleDraftBillHandleList_4", "tmc-cdm-formplugin", new Object[0]));
            }
            logger.info("querySigned is end");
        }
        // Back-info is shown for exactly one successful record. Two or more shows a tip, and zero
        // does nothing.
        if ("backinfo".equals(operateKey)) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cdm_electronic_backinfo");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if (pkValues.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行背面信息查询操作", "EleDraftBillHandleList_9", "tmc-cdm-formplugin", new Object[0]));
            } else if (!pkValues.isEmpty()) {
                formParameter.setCustomParam("eleBillId", pkValues.get(0));
                getView().showForm(formParameter);
            }
        }
        // Reached by the query and back-info branches and by any other operate key, but not by the
        // early returns above.
        BillList billList = (BillList) this.getControl("billlistap");
        // 清除选中
        billList.clearSelection();
        //  刷新
        billList.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The dialog's return data. It is null when the dialog closes without returning a map, so
        // both branches below check for it.
        Map<String, Object> popWindowInfo = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("notesigninreject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {
            Object selectedRowsDatas = popWindowInfo.get("selectData");
            String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
            // The JSON array of ids is read into a Set, so duplicate ids would collapse into one.
            Set<Object> pkValues = (Set<Object>) SerializationUtils.fromJsonString(selectedRowsDatas.toString(), Set.class);
            DynamicObject[] signDealBills = TmcDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
            for (DynamicObject signDealBill : signDealBills) {
                signDealBill.set("remark", rejectOpinion);
            }
            // The reject opinion is saved into remark on every bill before receiveop runs on the
            // same ids.
            SaveServiceHelper.save(signDealBills);
            // These options go to receiveop: ishasright is "true" and opType is the callback
            // action id, which is notesigninreject here.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("opType", closedCallBackEvent.getActionId());
            String appId = AppMetadataCache.getAppInfo("cdm").getId();

            // As in afterDoOperation, the first bill's company sets the parameter and the first
            // bill's signopinion is the only one checked.
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, signDealBills[0].getDynamicObject("company").getLong("id"), "checksignnotice");
            // 系统参数需要控制签收通知单时才能拒收
            if (checkSignNotice) {
                String signOpinion = signDealBills[0].getString("signopinion");
                if (!SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
                    getView().showErrorNotification(ResManager.loadKDString("系统参数控制签收通知单拒绝签收时才能拒收票据", "EleDraftBillHandleList_13", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    OperationResult operationResult = OperateServiceHelper.execOperate("receiveop", "cdm_electronic_sign_deal", pkValues.toArray(), operateOption);
                    if (operationResult.isSuccess()) {
                        getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                    }
                    ((IListView) this.getView()).refresh();
                }
            } else {
                OperationResult operationResult = OperateServiceHelper.execOperate("receiveop", "cdm_electronic_sign_deal", pkValues.toArray(), operateOption);
                if (operationResult.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                }
                ((IListView) this.getView()).refresh();
            }
        }
        if ("offlinereject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {
            // All saves in this block run in a new transaction. Any exception marks it for
            // rollback and is rethrown, so the receivable-bill updates and the sign-deal save
            // either all commit or none do.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    Object selectedRowsDatas = popWindowInfo.get("selectData");
                    String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
                    Set<Object> pkValues = (Set<Object>) SerializationUtils.fromJsonString(selectedRowsDatas.toString(), Set.class);
                    DynamicObject[] rejectDealBills = TmcDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    for (DynamicObject rejectDealBill : rejectDealBills) {
                        // Each bill is marked as a notesigninreject trade that failed at the bank.
                        // bankmsg records the current user's name followed by the offline-reject
                        // text.
                        rejectDealBill.set("tradetype", "notesigninreject");
                        rejectDealBill.set("remark", rejectOpinion);
                        rejectDealBill.set("ebstatus", EbStatus.BANK_FAIL.getName());
                        rejectDealBill.set("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线拒收", "EleDraftBillHandleList_11", "tmc-cdm-formplugin", new Object[0]));
                        // A positive sourceid links to a receivable bill. That bill's transaction
                        // status is set to FAILING and then written back through
                        // ElcDraftBillWriteBackDraftBill.
                        if (rejectDealBill.getLong("sourceid") > 0L) {
                            DynamicObject[] recBills = TmcDataServiceHelper.load(new Object[]{rejectDealBill.getString("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                            if (recBills != null && recBills.length > 0) {
                                recBills[0].set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                                SaveServiceHelper.save(recBills);
                                // 反写票据交易状态
                                ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong(rejectDealBill.getString("sourceid")));
                            }
                        }
                    }
                    // The sign-deal bills are saved once after the loop, inside the same
                    // transaction as the receivable-bill saves.
                    SaveServiceHelper.save(rejectDealBills);
                } catch (Exception ex) {
                    logger.error("手工拒收保存异常：" + ex);
                    tx.markRollback();
                    throw ex;
                }
            }
            // Reached only if the transaction block finished without throwing.
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 执行查询和修改操作
     *
     * @param accountIdSet    银企直连账号idSet
     * @param event           触发事件
     * @param interfaceTypeMap 接口类型与交易类型的映射
     * @param draftTypeEnums  票据类型枚举集合
     * @param startDate       查询时间间隔-起
     * @param endDate         查询时间间隔-止
     * @param querySignal     查询标识
     * @return 操作结果
     */
    private OperationResult queryOp(List<Long> accountIdSet, AfterDoOperationEventArgs event, Map<String, List<String>> interfaceTypeMap, List<String> draftTypeEnums, Date startDate, Date endDate, String querySignal) {
        // The event's own result object is changed and returned rather than a new one. Callers
        // read its isSuccess after this call.
        OperationResult operationResult = event.getOperationResult();
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        // One NoteResult comes back per queried item, and each may succeed or fail on its own.
        List<NoteResult> noteResults = bankService.queryDraftBill(draftTypeEnums, interfaceTypeMap, accountIdSet, startDate, endDate, querySignal);
        List<Object> successBillIdList = new ArrayList<>(10);
        for (NoteResult noteResult : noteResults) {
            if (EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                successBillIdList.add(noteResult.getBillId());
            } else {
                // Each failed result is logged and added as an error-level entry carrying the
                // bank's error message.
                logger.error(String.format("查询数据失败，errCode:{%s}，errMsg:{%s}。", noteResult.getErrCode(), noteResult.getErrMsg()));
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(noteResult.getErrMsg());
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
        // The bill count is the total number of results, including failures. Three results with
        // two successes give billCount 3, two success ids and one error info.
        operationResult.setBillCount(noteResults.size());
        // This replaces any success ids the result held with the ids returned by the bank.
        operationResult.setSuccessPkIds(successBillIdList);
        return operationResult;
    }

    /**
     * 获取银企直连账号id串
     *
     * @return 逗号分隔的账号id串
     **/
    private String getIdAccounts() {
        DynamicObject[] dynamicObjects = getEleTicInfo();
        // Reads the default account id from each config. Configs with accounts 11 and 12 give
        // "11,12", and no configs give an empty string.
        Object[] accountIdSet = Stream.of(dynamicObjects).map(i -> String.valueOf(i.getLong("defaultaccount.id"))).toArray();
        return StringUtils.join(accountIdSet, ",");
    }

    private DynamicObject[] getEleTicInfo() {
        ControlFilters controlFilters = getControlFilters();
        List<?> companyIdList = controlFilters.getFilter("company.id");
        List<Long> companyIdListL = new ArrayList<>(companyIdList.size());
        // Built from the raw filter values first. It is rebuilt with Long ids only when those
        // values come as strings.
        QFilter orgFilter = new QFilter("company.id", "in", companyIdList);
        // The type of the first element decides the conversion, so a list of non-string values is
        // used as it is.
        if (companyIdList.size() > 0 && companyIdList.get(0) instanceof String) {
            for (Object obj : companyIdList) {
                companyIdListL.add(Long.valueOf(obj.toString()));
            }
            orgFilter = new QFilter("company.id", "in", companyIdListL);
        }
        // This counts only the converted ids, so it logs 0 when the filter values were not
        // strings.
        logger.info("EleDraftBillHandleList.getEleTicInfo companyIdList size = {}", companyIdListL.size());
        // Queries only the matching ids, then loads the full config objects so defaultaccount.id
        // can be read.
        DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query("cdm_electicdirconset", "id", new QFilter[]{orgFilter});
        return TmcDataServiceHelper.load(eleTicIdColl.stream().map(i->i.get("id")).toArray(), EntityMetadataCache.getDataEntityType("cdm_electicdirconset"));
    }

    /**
     * A negative second subtracts time, and Calendar carries the change across minute, hour and
     * day boundaries.
     */
    private static Date getNextSeconds(Date date, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, second);
        return calendar.getTime();
    }
}
