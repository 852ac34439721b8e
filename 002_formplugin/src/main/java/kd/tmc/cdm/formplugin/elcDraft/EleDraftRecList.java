/*
 * Customizes the list of receivable electronic drafts. setFilter limits the rows to the receive
 * type and a fixed set of ticket statuses, and filterContainerInit replaces the ticketstatus
 * filter's options with the named statuses from buildComboItems. afterDoOperation handles three
 * operation keys: it opens a status-change form, the change history, or a downstream tracking
 * view. It then clears the selection and refreshes billlistap, unless a viewmodifyrecord operation
 * failed and returned first. confirmCallBack opens a status-change bill whose id it reads from the
 * page cache under successIds, then removes that entry.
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
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class EleDraftRecList extends AbstractTmcBillBaseList {
    /**
     * Appends two conditions to the list query: rptype must equal the receive-bill value, and
     * ticketstatus must be one of the listed values.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //过滤应收，已开票、收票已背书、已贴现等
        e.getQFilters().add(new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        // The empty string and a single space sit beside INIT so that records whose status is
        // unset or saved as a blank still appear; removing them would hide such rows.
        e.getQFilters().add(new QFilter("ticketstatus", QCP.in, Arrays.asList(
                EleDraftBillStatusEnum.INIT.getValue(), "", " ", EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),EleDraftBillStatusEnum.ENSURE.getValue() ,
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(), EleDraftBillStatusEnum.SEARCHFOR.getValue(),
                EleDraftBillStatusEnum.PROMISESEARCHFOR.getValue(), EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),
                EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue()))
        );
    }

    /**
     * Runs the parent setup first, then walks the common filter columns and replaces the options
     * of the ticketstatus column only; other columns keep their items.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while(iterator.hasNext()) {
            // The cast expects every common filter column to be a CommonFilterColumn; any other
            // type would throw ClassCastException.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) iterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            if("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildComboItems());
            }
        }
    }

    /**
     * Builds one item per status in list order, with the enum name from getByValue as the caption
     * and the raw value as the item value. The 16 values are setFilter's values without INIT and
     * the blank entries, so the dropdown offers only named statuses. Every value must resolve
     * through getByValue, or getName fails on null.
     */
    List<ComboItem> buildComboItems() {
        //票据状态赋值
        List<String> status = Arrays.asList(
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),EleDraftBillStatusEnum.ENSURE.getValue() ,
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(), EleDraftBillStatusEnum.SEARCHFOR.getValue(),
                EleDraftBillStatusEnum.PROMISESEARCHFOR.getValue(), EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),
                EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue());
        return status.stream().map(o -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(o).getName()));
            item.setValue(o);
            return item;
        }).collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        // Sends the ids of the records that succeeded as sourceIdList, with sourcetype
        // cdm_electronic_rec_deal, to showWebBill, which is told to open cdm_ebstatuschange in a
        // new main tab. If no id succeeded, nothing opens.
        if("modifyebstatus".equals(operateKey)) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if(pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", "cdm_electronic_rec_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        if("viewmodifyrecord".equals(operateKey)) {
            if(!event.getOperationResult().isSuccess()) {
                return;
            }
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // Only the first successful id is checked, so when several records are selected, only
            // the first one's change history is searched.
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            // Matches status-change bills whose entry rows point back to this record through
            // billsourceid; the same filter is reused to limit the list that opens.
            QFilter qFilter = new QFilter("entryentity.billsourceid", QCP.equals, pkValue);
            boolean isExistChangeBill = QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
            if(pkValues.size() > 0 && isExistChangeBill) {
                // Opens the generic bos_list form bound to cdm_ebstatuschange, so the user sees
                // only the change bills that the existence check found.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_ebstatuschange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有修改记录","EleDraftRecList_1", "tmc-cdm-formplugin"));
            }
        }

        // Acts only on a successful run that returned at least one id, and like the branch above
        // uses only the first id.
        if("recdealtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            DynamicObject electronicRecDeal = TmcDataServiceHelper.loadSingle(pkValue, "cdm_electronic_rec_deal", "id,sourceid");
            List<Long> drafttradeBillIds = new ArrayList<>();
            List<Long> receivableBillIds = new ArrayList<>();
            // A positive sourceid on the deal record is first matched against the draft bill ids
            // referenced in cdm_drafttradebill entries.
            if (electronicRecDeal != null && !EmptyUtil.isEmpty(electronicRecDeal.getLong("sourceid")) && electronicRecDeal.getLong("sourceid") > 0) {
                //电票应收已关联了票据，展示票据后续单据
                QFilter draftbillIdFilter = new QFilter("entrys.draftbill.id", QCP.equals, electronicRecDeal.getLong("sourceid"));
                DynamicObject[] drafttradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{draftbillIdFilter});
                for (DynamicObject dynamicObject : drafttradeBills) {
                    drafttradeBillIds.add(dynamicObject.getLong("id"));
                }
                //电票应收未关联票据，展示应收后续单据
                if (EmptyUtil.isEmpty(drafttradeBillIds)) {
                    receivableBillIds.add(electronicRecDeal.getLong("sourceid"));
                }
            }
            // At most one tuple is built, and trade bills take priority. For example, sourceid 100
            // with trade bills 7 and 8 gives (cdm_drafttradebill, [7, 8]); with no trade bills it
            // gives (cdm_receivablebill, [100]). A missing or non-positive sourceid leaves the
            // list empty.
            List<Tuple<String, List<Long>>> tuples = new ArrayList<>();
            if (!EmptyUtil.isEmpty(drafttradeBillIds)) {
                tuples.add(new Tuple<>("cdm_drafttradebill", drafttradeBillIds));
            } else if (!EmptyUtil.isEmpty(receivableBillIds)) {
                tuples.add(new Tuple<>("cdm_receivablebill", receivableBillIds));
            }
            TmcBotpHelper.showTrackParameter(tuples, getView());
        }

        // Also runs for operation keys not handled above, so the list shows the latest statuses
        // and no stale selection remains.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Acts only on the existChangeBillConfirm message when the user chose Yes. The cached
     * successIds string is used directly as the primary key of the cdm_ebstatuschange bill to
     * open. Removing the entry afterwards stops a later confirmation from reusing it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if("existChangeBillConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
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
