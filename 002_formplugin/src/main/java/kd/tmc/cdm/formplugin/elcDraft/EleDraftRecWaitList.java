/*
 * Customizes the list of receivable electronic drafts that are waiting to be handled. setFilter
 * limits the rows to the receive type and a set of pending ticket statuses. filterContainerInit
 * fills the ticketstatus filter with named statuses and the draftaccount filter with the default
 * accounts configured for the chosen companies. Company ids found on a company column are kept in
 * a local list and used by any draftaccount column reached later in the same pass, so column order
 * matters. afterDoOperation opens a status-change form, the change history, or the linked
 * receivable bill, depending on the operation key, before refreshing billlistap; confirmCallBack
 * opens a cached status-change bill after a Yes.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

import org.apache.commons.lang3.StringUtils;

public class EleDraftRecWaitList extends AbstractTmcBillBaseList {

    /**
     * Within this class it serves only as the initial capacity of the company id list; it does not
     * cap how many companies are kept.
     */
    public static final int SIZE_DEFAUTLT = 6;


    /**
     * Compared with the receivable list, this list adds INVOICE, PLEDGESIGNED, ACCEPTANCE and
     * ACCEPTANCESIGNED and leaves out INIT, ENSURE and the search-for statuses. Blank and
     * single-space statuses are kept so that unset rows still appear.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //过滤应收及待处理的票据状态
        e.getQFilters().add(new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        e.getQFilters().add(new QFilter("ticketstatus", QCP.in, Arrays.asList(
                "", " ", EleDraftBillStatusEnum.INVOICE.getValue(),
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(), EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(), EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(), EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(), EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(), EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue()))
        );
    }

    /**
     * Runs the parent setup first, then adjusts the ticketstatus, company and draftaccount columns
     * in the order the container lists them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        // Starts empty, so a draftaccount column reached before any company column, or when no
        // company is chosen, passes an empty list. In that case buildDraftAccountComboItems adds
        // no company condition.
        List<Object> companyObjectIds = new ArrayList<>(SIZE_DEFAUTLT);
        while (iterator.hasNext()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) iterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            if ("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildTicketStatusComboItems());
            }
            // Any field under company. triggers the lookup. The company.id control filter is
            // preferred over the column's default values, and if neither has values the earlier
            // list is kept.
            if (fieldName.contains("company.")) {
                ControlFilter controlFilter = commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "company", "id"));
                if (controlFilter != null && controlFilter.getValue() != null && controlFilter.getValue().size() > 0) {
                    companyObjectIds = controlFilter.getValue();
                } else {
                    List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                    if (defaultValues.size() > 0) {
                        companyObjectIds = defaultValues;
                    }
                }
            }
            // Blank entries are dropped and the rest are parsed as longs, so an id held as the
            // string "1001" becomes 1001L; a non-numeric value would throw NumberFormatException.
            if (fieldName.contains("draftaccount.")) {
                List<Long> companyIds = companyObjectIds.stream().filter(o -> !ObjectUtils.isEmpty(o)).map(o -> ObjectUtils.isEmpty(o) ? null : Long.parseLong(o.toString())).collect(Collectors.toList());
                commonFilterColumn.setComboItems(buildDraftAccountComboItems(companyIds));
            }
        }
    }

    /**
     * Builds one item per value, with the enum name as caption, covering setFilter's statuses
     * without the two blank entries. Every value must resolve through getByValue, or getName fails
     * on null.
     */
    private List<ComboItem> buildTicketStatusComboItems() {
        //票据状态赋值
        List<String> status = Arrays.asList(
                EleDraftBillStatusEnum.INVOICE.getValue(), EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(), EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(), EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(), EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(), EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue());
        return status.stream().map(o -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(o).getName()));
            item.setValue(o);
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Loads the defaultaccount of each cdm_electicdirconset record, limited by company.id only
     * when the given list is non-empty. Each remaining record becomes an item captioned with the
     * account name and valued with its id; for example, companies [1001] whose settings name one
     * account give a single item.
     */
    private List<ComboItem> buildDraftAccountComboItems(List<Long> companyId) {
        QFilter qFilter = null;
        if (companyId.size() > 0) {
            qFilter = new QFilter("company.id", QCP.in, companyId);
        }
        DynamicObject[] draftAccounts = BusinessDataServiceHelper.load("cdm_electicdirconset", "defaultaccount", new QFilter[]{qFilter});
        // Records whose default account lacks an id or a name are skipped, so no item shows an
        // empty caption or value.
        return Arrays.stream(draftAccounts).filter(o -> !StringUtils.isEmpty(o.getString("defaultaccount.id")) && !StringUtils.isEmpty(o.getString("defaultaccount.name"))).map(o -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(o.getString("defaultaccount.name")));
            item.setValue(o.getString("defaultaccount.id"));
            return item;
        }).distinct().collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        // Same as in the receivable list, except that the sourcetype passed is
        // cdm_electronic_sign_deal.
        if ("modifyebstatus".equals(operateKey)) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if (pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", "cdm_electronic_sign_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        // Looks for change bills that reference the first successful id; a failed operation
        // returns here, before the list refresh.
        if ("viewmodifyrecord".equals(operateKey)) {
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("entryentity.billsourceid", QCP.equals, pkValue);
            boolean isExistChangeBill = QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
            if (pkValues.size() > 0 && isExistChangeBill) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_ebstatuschange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                this.getView().showForm(showParameter);
            } else {
                // Reuses the EleDraftRecList_1 resource key, so both lists show the same localized
                // message.
                this.getView().showTipNotification(ResManager.loadKDString("没有修改记录", "EleDraftRecList_1", "tmc-cdm-formplugin"));
            }
        }
        // Loads the first successful sign-deal record with its sourceid and opens the receivable
        // bill with that id, read-only in a new main tab.
        if ("signdealtrackdown".equals(operateKey)) {
            if (opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
                Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject electronicSignDeal = TmcDataServiceHelper.loadSingle(pkValue, "cdm_electronic_sign_deal", "id,sourceid");
                // A missing record, an empty sourceid or a value of zero or less all count as
                // unlinked and produce the no-data tip instead of opening a bill.
                if (EmptyUtil.isEmpty(electronicSignDeal) || !EmptyUtil.isNoEmpty(electronicSignDeal.getLong("sourceid")) || electronicSignDeal.getLong("sourceid") <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common"));
                } else {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setAppId("cdm");
                    parameter.setFormId("cdm_receivablebill");
                    parameter.setPkId(electronicSignDeal.getLong("sourceid"));
                    parameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(parameter);
                }
            }
        }
        // Runs after any operation except a failed viewmodifyrecord, so the selection is cleared
        // and rows are reloaded with their new statuses.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Acts only on existChangeBillConfirm with a Yes answer. It opens the cdm_ebstatuschange bill
     * whose primary key is the cached successIds string, then clears the cache entry so a later
     * confirmation does not reuse it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("existChangeBillConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String successString = getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            getPageCache().remove("successIds");
            BillList billList = (BillList) this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }
}
