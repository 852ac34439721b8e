/*
 * Runs the payable bill list's confirm-draw flow and reacts after several list operations.
 * Clicking BAR_DRAWBILL loads the selected bills and checks the per-company "ishavedraftbillno"
 * setting, the audit status and the draft transaction status. It then either runs drawbillsave at
 * once or asks a Yes/No question; Yes opens the cdm_confirmdrawbill modal, whose returned number
 * and dates are written onto the bills before drawbillsave runs. Callback ids tie each dialog to
 * the handler that continues the flow, and each handler re-reads the current list selection
 * instead of keeping state.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class PayableEleBillList extends AbstractTmcBillBaseList {

    /**
     * Serves as the toolbar item key, the confirm-dialog callback id and the close-callback action
     * id, so confirmCallBack and closedCallBack can recognise the replies that belong to the
     * confirm-draw flow.
     */
    public static final String BAR_DRAWBILL = "bar_drawbill";
    /**
     * 需要在点击按钮之后刷新的操作标识
     */
    private static final String[] needUpdateOpKeyArr = new String[]{
            "submitele",
            "drawbillsave",
            "canceldrawbill"
    };

    /**
     * Only the BAR_DRAWBILL item is handled here. The checks below return early with a tip on the
     * first rule broken, and nothing is saved in that case.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 确认出票
        if(key.equals(BAR_DRAWBILL)){
            List<Long> selectIds = getSelectedIdList();
            // With nothing selected the click is ignored without a message.
            if (selectIds.size()==0) return;
            QFilter filterId = new QFilter("id", "in", selectIds);
            QFilter[] filtersId = new QFilter[]{filterId};
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "draftbilltranstatus,billstatus,draftbilltype,company,draftbillno", filtersId);
            // 各公司的汇票参数取值集合
            Set<Boolean> booleanSet = new HashSet<>();
            // 当前操作是否需要提示确认窗口，如果电子票据类型有电票能线上出票的情况下，要确定用户的业务意图，是要线上确认出票还是线下确认出票
            boolean isNeedShowView = true;
            if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                // The parameter is read once per distinct company, so ten bills from two companies
                // cost two lookups; collecting the results in a set lets its size show whether the
                // companies agree.
                Set<Long> comapnyIdSet = Arrays.stream(dynamicObjects).map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                for (Long companyId : comapnyIdSet) {
                    // 判断是否启用汇票， 如果一个true 一个false 则提示
                    boolean isHaveDraftbillno = (boolean) TmcParameterHelper.getAppParameter(appId, companyId, "ishavedraftbillno");
                    booleanSet.add(isHaveDraftbillno);
                }
                // Size 2 means the selection mixes companies with the setting on and off, e.g.
                // company A true and company B false gives {true, false}, which is rejected
                // outright.
                if (booleanSet.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持选择多条数据确认出票。", "PayableEleBillList_7", "tmc-cdm-formplugin", new Object[] {}));
                    return;
                } else if (booleanSet.size() == 1) {
                    // With the setting on, only one bill may be confirmed at a time.
                    if (booleanSet.contains(true)) {
                        if (selectIds.size() > 1) {
                            getView().showTipNotification(ResManager.loadKDString("不支持选择多条数据确认出票。", "PayableEleBillList_7", "tmc-cdm-formplugin", new Object[] {}));
                            return;
                        }
                    } else {
                        // With the setting off, a batch is allowed only when every bill already
                        // has a draft bill number; if any lacks one, the selection must be a
                        // single bill. When all have numbers the dialog is skipped and
                        // drawbillsave runs directly below.
                        List<DynamicObject> noDraftbillnoList = Arrays.stream(dynamicObjects).filter(e -> EmptyUtil.isEmpty(e.getString("draftbillno"))).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(noDraftbillnoList)) {
                            if (selectIds.size() != 1) {
                                getView().showTipNotification(ResManager.loadKDString("批量确认出票仅支持操作已填写票据号码的单据", "PayableEleBillList_8", "tmc-cdm-formplugin", new Object[] {}));
                                return;
                            }
                        }else {
                            // 所选单据均已填写票据号码，不提示确认窗口
                            isNeedShowView = false;
                        }
                    }
                }
            }
            // Every loaded bill must be audited and have an empty or failed draft transaction
            // status; one bad bill stops the whole action.
            for (DynamicObject dynamicObject : dynamicObjects) {
                String billStatus = dynamicObject.getString("billstatus");
                String draftTranStatus = dynamicObject.getString("draftbilltranstatus");
                if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("状态为已审核才能确认出票。", "PayableEleBillList_0", "tmc-cdm-formplugin", new Object[]{}));
                    return;
                }
                if (StringUtils.isNotEmpty(draftTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("票据交易状态为空或交易失败时，才能进行确认出票。", "PayableEleBillList_1", "tmc-cdm-formplugin", new Object[]{}));
                    return;
                }
            }
            // The bill medium of the first bill alone decides whether the Yes/No dialog appears;
            // Yes continues in confirmCallBack, while No ends the flow with nothing saved.
            DynamicObject draftBillType = dynamicObjects[0].getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            if ("2".equals(billMedium) && isNeedShowView) {
                getView().showConfirm(ResManager.loadKDString("电票可以在线出票，是否继续？", "PayableEleBillList_2", "tmc-cdm-formplugin", new Object[]{}),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BAR_DRAWBILL, this));
            } else {
                // Without the dialog, drawbillsave runs by primary key with default options, and
                // callDrawbillSave reports the outcome.
                Object[] pkValues = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray();
                // 这里直接操作，不会弹出确认窗口的情况
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", pkValues, OperateOption.create());
                callDrawbillSave(operationResult);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(BAR_DRAWBILL, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The selection is read again, and only the first selected bill's number, expiry,
            // issue and acceptance dates prefill the modal.
            List<Long> selectIds = getSelectedIdList();
            // 获取所有选中行的id
            // 判断第一条将要出票票据的到期日
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            Date expireDate = (Date) dynamicObjects[0].get("draftbillexpiredate");
            Date issueDate = (Date) dynamicObjects[0].get("issuedate");
            Date acceptdate = (Date) dynamicObjects[0].get("acceptdate");
            String draftBillNo = (String) dynamicObjects[0].get("draftbillno");
            FormShowParameter formShowParameter = new FormShowParameter();
            // 弹出确认出票页面
            formShowParameter.setFormId("cdm_confirmdrawbill");
            formShowParameter.setCustomParam("expireDate", expireDate);
            formShowParameter.setCustomParam("draftBillNo", draftBillNo);
            formShowParameter.setCustomParam("issueDate", issueDate);
            formShowParameter.setCustomParam("acceptdate", acceptdate);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal routes back to closedCallBack under the same BAR_DRAWBILL action
            // id.
            CloseCallBack callBack = new CloseCallBack(this, BAR_DRAWBILL);
            formShowParameter.setCloseCallBack(callBack);
            getView().showForm(formShowParameter);

        } else if("SUMITELEC_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Runs submitele only after the user agrees that bill numbers already filled in may be
            // cleared.
            this.getView().invokeOperation("submitele");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return means the modal was closed without confirming, so nothing changes.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), BAR_DRAWBILL)) {
            // 获取确认出票页面传递过来的参数
            if (closedCallBackEvent.getReturnData() == null) return;
            List<Long> selectIds = getSelectedIdList();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            // The one number and the dates returned by the modal go onto every selected bill, each
            // is marked with a successful transaction status, and issuedateChange then recomputes
            // its expiry from the new issue date, so the issue date must be set before that call.
            Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String draftBillNo = (String) returnData.get("draftbillno");
            Date drawDate = (Date) returnData.get("drawdate");
            Date acceptdate = (Date) returnData.get("acceptdate");
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("draftbillno", draftBillNo);
                dynamicObject.set("issuedate", drawDate);
                dynamicObject.set("acceptdate", acceptdate);
                dynamicObject.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                // 出票日期更改逻辑
                issuedateChange(dynamicObject);

            }
            OperateOption operateOption = OperateOption.create();
            // Unlike the direct path in itemClick, this save sets the ischekrepeat variable to
            // "true" and sends the modified objects rather than primary keys, so the values just
            // set are what gets saved.
            operateOption.setVariableValue("ischekrepeat", "true");
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", dynamicObjects, operateOption);
            callDrawbillSave(operationResult);

        }
    }

    //调用确认出票保存操作的后置处理
    private void callDrawbillSave(OperationResult operationResult){
        // A null result and a failed result both show the failure message; only success refreshes
        // the list.
        if (EmptyUtil.isNoEmpty(operationResult) && operationResult.isSuccess()) {
            //操作成功，刷新数据并提示操作成功
            getView().showSuccessNotification(ResManager.loadKDString("确认出票成功。", "PayableEleBillList_3", "tmc-cdm-formplugin", new Object[]{}));
            getView().invokeOperation("refresh");
        }else {
            //操作失败，提示操作失败
            getView().showErrorNotification(ResManager.loadKDString("确认出票失败。", "PayableEleBillList_4", "tmc-cdm-formplugin", new Object[]{}));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作标识
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // 提交成功后刷新列表
        if ("submitele".equals(operateKey) && opResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
        // 指定操作后刷新列表
        if(Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            // Operations listed in needUpdateOpKeyArr refresh the list whether or not they
            // succeeded.
            getView().invokeOperation("refresh");
        }
        // A successful submiteleconfirm leads to submitele: at once when no bill has a number,
        // otherwise after a Yes to the SUMITELEC_CONFIRM question handled in confirmCallBack.
        if ("submiteleconfirm".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            // 判断单据上是否有填写票据号或关联票据号，有则给出提示
            List<Object> ids = opResult.getSuccessPkIds();
            DynamicObject[] payBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payablebill"));
            // One bill with either a draft bill number or a base draft bill number is enough to
            // require the question.
            boolean billNoIsNotNull = Arrays.stream(payBills).anyMatch(payableBill -> !EmptyUtil.isEmpty(payableBill.getString("draftbillno"))
                    || !EmptyUtil.isEmpty(payableBill.getString("basedraftbillno")));
            if (billNoIsNotNull) {
                getView().showConfirm(ResManager.loadKDString("提交电票后，将清空已填写的票据号码，是否继续？",
                                "PayableBillSubmitEleValidator_6", "tmc-cdm-business", new Object[]{}),
                        MessageBoxOptions.YesNo,new ConfirmCallBackListener("SUMITELEC_CONFIRM", this));
            } else {
                getView().invokeOperation("submitele");
            }
        }
        // 电子付款查询
        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            // Only the first successful primary key is traced, and only the first matching
            // electronic payment deal opens, read-only, in a new main tab.
            Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("sourceid", "=", pkValue);
            DynamicObject[] electronicPayDeals = TmcDataServiceHelper.load("cdm_electronic_pay_deal", "id,sourceid", qFilter.toArray());
            if (!EmptyUtil.isEmpty(electronicPayDeals)) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_electronic_pay_deal");
                parameter.setPkId(electronicPayDeals[0].getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                getView().showForm(parameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common", new Object[]{}));
            }
        }
        // 点击提交并调用出票保存
        if ("submit".equals(operateKey) && opResult.isSuccess()) {
            // After a successful submit, only selected bills with a source bill id, the CAS source
            // and a promissory draft type go through drawbillsave; if none qualify, nothing more
            // happens.
            List<Long> selectIds = getSelectedIdList();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            List<DynamicObject> needCallDrawSaveList = new ArrayList<>(6);
            for (DynamicObject payBill : dynamicObjects) {
                if (!EmptyUtil.isEmpty(payBill.getString("sourcebillid"))
                        && SourceEnum.CAS.getValue().equals(payBill.getString("source"))
                        && DraftHelper.isPromissory(payBill.getDynamicObject("draftbilltype"))) {
                    needCallDrawSaveList.add(payBill);
                }
            }
            if (EmptyUtil.isNoEmpty(needCallDrawSaveList)) {
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",
                        needCallDrawSaveList.toArray(new DynamicObject[0]), OperateOption.create());
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("确认出票失败。", "PayableBillEdit_4", "tmc-cdm-formplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * Replaces the expiry date with the default when the bill has none or when it is later than
     * the default. With a 90-day default, an expiry 100 days after issue becomes 90 days after
     * issue, while one 60 days after issue stays. A null default leaves the bill untouched.
     */
    private void issuedateChange(DynamicObject payBillDy) {
        //如果到期日期为空或超过默认到期日期，则更新为默认到期日期
        Date draftBillExpireDate = getDraftBillDefaultExpireDate(payBillDy);
        Date date = payBillDy.getDate("draftbillexpiredate");
        if ((date == null && draftBillExpireDate != null)
                || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            payBillDy.set("draftbillexpiredate", draftBillExpireDate);
        }

    }

    /**
     * Derives the default expiry from the draft type's defaulttime and defaultunit, counted from
     * the issue date. It returns null when the draft type or the issue date is missing, or when
     * the unit is neither month nor day.
     */
    private Date getDraftBillDefaultExpireDate(DynamicObject payBillDy) {
        DynamicObject draftbilltypeDO = payBillDy.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = payBillDy.getDate("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // When adding months lands on a different day of month than the issue date, the
                // result is moved back through getNextDay by as many days as its own day of month.
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

}
