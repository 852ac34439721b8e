/*
 * Drives the filter panel and column layout of a tree report on expired bills. The filter_datatype
 * value picks one of two branches. "A" shows filter_billstatus_a and filter_acceptertyp_bank, and
 * any other non-empty value shows filter_billstatus_b and filter_acceptertyp_fi. The visible
 * acceptor type value then decides which acceptor input is shown and required, and each hidden
 * input is cleared in the model. The same visibility helpers run when the default query is set up,
 * before data binding and on property changes. verifyQuery re-checks these rules before a query
 * runs, and afterCreateColumn hides some columns for type "A".
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillExpiredSumViewPlugin extends AbstractReportFormPlugin {

    private static final String SYSTEM_TYPE = "tmc-cdm-report";

    @Override
    public void setTreeReportList(TreeReportListEvent e) {
        super.setTreeReportList(e);
        // Rows are rendered as a tree, and the company column holds the expand control.
        e.setTreeReportList(true);
        e.setTreeExpandColId("company");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam param) {
        super.initDefaultQueryParam(param);
        // Both helpers read filter_datatype from the model, so the first query starts with only
        // the matching filters visible. With an empty data type neither helper changes anything.
        this.changeFilterBillstatus();
        this.changeFilterAccepterType();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the acceptor type filters are refreshed here. This also re-applies the acceptor
        // input visibility, must-input flags and cleared values through changeFilterAccepterBank
        // or changeFilterAccepterFi.
        this.changeFilterAccepterType();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // The data type is read from the view model. Bill status and acceptor type are read from
        // the query param's filter, and the acceptor values are read from the model again.
        String datatype = (String)this.getView().getModel().getValue("filter_datatype");

        // With an empty data type the bill status and acceptor checks are skipped, and only the
        // custom date range rule below applies. Any value other than "A" is checked against
        // filter_billstatus_b.
        if (EmptyUtil.isNoEmpty(datatype)){
            if (StringUtils.equals(datatype,"A")){
                String billStatus = (String)param.getFilter().getValue("filter_billstatus_a");
                if (EmptyUtil.isEmpty(billStatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("票据状态不能为空", "BillExpiredSumViewPlugin0", "tmc-cdm-report"));
                    return false;
                }
            }else {
                String billStatus = (String)param.getFilter().getValue("filter_billstatus_b");
                if (EmptyUtil.isEmpty(billStatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("票据状态不能为空", "BillExpiredSumViewPlugin0", "tmc-cdm-report"));
                    return false;
                }
            }
        }


        // The acceptor type must be set. "all" needs nothing more, "A" needs a non-empty
        // multi-select acceptor field, and "B" needs filter_acceptername. Any other non-empty type
        // passes. Example: data type "A", filter_acceptertyp_bank "B" and an empty
        // filter_acceptername show the tip and return false.
        if (EmptyUtil.isNoEmpty(datatype)){
            if (StringUtils.equals(datatype,"A")){
                String acceptertypBank = (String)param.getFilter().getValue("filter_acceptertyp_bank");
                if (EmptyUtil.isEmpty(acceptertypBank)){
                    this.getView().showTipNotification(ResManager.loadKDString("承兑人类型不能为空，只能是全部、银行和非银行", "BillExpiredSumViewPlugin3", "tmc-cdm-report"));
                    return false;
                }

                if (EmptyUtil.isNoEmpty(acceptertypBank) && !StringUtils.equals((String)acceptertypBank,"all")){
                    MulBasedataDynamicObjectCollection accepterBank = (MulBasedataDynamicObjectCollection)this.getView().getModel().getValue("filter_accepter_bank");
                    String accepterName = (String)this.getView().getModel().getValue("filter_acceptername");
                    if (StringUtils.equals((String)acceptertypBank,"A") && EmptyUtil.isEmpty(accepterBank)){
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "BillExpiredSumViewPlugin1", "tmc-cdm-report"));
                        return false;
                    }
                    if (StringUtils.equals((String)acceptertypBank,"B") && EmptyUtil.isEmpty(accepterName)){
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "BillExpiredSumViewPlugin1", "tmc-cdm-report"));
                        return false;
                    }
                }

            }else {
                // This branch applies the same rule to filter_acceptertyp_fi and
                // filter_accepter_fi. filter_acceptername is shared by both branches.
                String acceptertypFi = (String)param.getFilter().getValue("filter_acceptertyp_fi");
                if (EmptyUtil.isEmpty(acceptertypFi)){
                    this.getView().showTipNotification(ResManager.loadKDString("承兑人类型不能为空，只能是全部、金融机构和非金融机构", "BillExpiredSumViewPlugin4", "tmc-cdm-report"));
                    return false;
                }
                if (EmptyUtil.isNoEmpty(acceptertypFi) && !StringUtils.equals((String)acceptertypFi,"all")){
                    MulBasedataDynamicObjectCollection accepterFi = (MulBasedataDynamicObjectCollection)this.getView().getModel().getValue("filter_accepter_fi");
                    String accepterName = (String)this.getView().getModel().getValue("filter_acceptername");
                    if (StringUtils.equals((String)acceptertypFi,"A") && EmptyUtil.isEmpty(accepterFi)){
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "BillExpiredSumViewPlugin1", "tmc-cdm-report"));
                        return false;
                    }
                    if (StringUtils.equals((String)acceptertypFi,"B") && EmptyUtil.isEmpty(accepterName)){
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "BillExpiredSumViewPlugin1", "tmc-cdm-report"));
                        return false;
                    }
                }
            }
        }


        // Only a CUSTOM range needs explicit dates, and both start and end must be non-empty.
        // Every other range value passes unchecked here.
        String dateRange = (String)this.getModel().getValue("filter_dateranges");
        if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
            Date startDate = (Date)this.getModel().getValue("filter_dateranges_startdate");
            Date endDate = (Date)this.getModel().getValue("filter_dateranges_enddate");
            if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空", "BillChequeViewPlugin0", "tmc-cdm-report"));
                return false;
            }
        }
        // Returning true lets the query run. Every earlier false return has already shown its own
        // tip notification.
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam param){
        super.beforeQuery(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the three listed properties trigger work. Changes to any other property fall
        // through the switch untouched.
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "filter_datatype":
                // A data type change swaps both the bill status pair and the acceptor type pair.
                // The acceptor type helper then re-evaluates the acceptor inputs for the newly
                // visible combo.
                this.changeFilterBillstatus();
                this.changeFilterAccepterType();
                break;
            case "filter_acceptertyp_fi":
                this.changeFilterAccepterFi();
                break;
            case "filter_acceptertyp_bank":
                this.changeFilterAccepterBank();
                break;
        }

    }

    /**
     * For a non-empty data type exactly one of the two bill status filters is visible. The hidden
     * one keeps its value, and verifyQuery only reads the status field that matches the data type.
     */
    private void changeFilterBillstatus() {
        String dataType = (String)this.getView().getModel().getValue("filter_datatype");
        if (EmptyUtil.isNoEmpty(dataType)){
            if (StringUtils.equals(dataType,"A")){
                this.getView().setVisible(false, new String[]{"filter_billstatus_b"});
                this.getView().setVisible(true, new String[]{"filter_billstatus_a"});
            }else {
                this.getView().setVisible(false, new String[]{"filter_billstatus_a"});
                this.getView().setVisible(true, new String[]{"filter_billstatus_b"});
            }
        }
    }

    /**
     * Shows the acceptor type combo that matches the data type and hides the other one. It then
     * delegates to the matching helper, so the acceptor inputs follow the visible combo's value
     * rather than the hidden one's.
     */
    private void changeFilterAccepterType(){
        String dataType = (String)this.getView().getModel().getValue("filter_datatype");
        if (EmptyUtil.isNoEmpty(dataType)){
            if (StringUtils.equals(dataType,"A")){
                this.getView().setVisible(true, new String[]{"filter_acceptertyp_bank"});
                this.getView().setVisible(false, new String[]{"filter_acceptertyp_fi"});
                this.changeFilterAccepterBank();
            }else {
                this.getView().setVisible(true, new String[]{"filter_acceptertyp_fi"});
                this.getView().setVisible(false, new String[]{"filter_acceptertyp_bank"});
                this.changeFilterAccepterFi();
            }
        }
    }

    /**
     * Keeps one acceptor input in play for the filter_acceptertyp_fi value. "all" hides
     * filter_accepter_bank, filter_accepter_fi and filter_acceptername and clears all three. "A"
     * shows filter_accepter_fi as must-input. Any other non-empty value shows filter_acceptername
     * as must-input. Each hidden input loses its must-input flag and is set to null, so an earlier
     * selection does not stay in the model. An empty type leaves every input as it is.
     */
    private void changeFilterAccepterFi(){
        String acceptertype = (String)this.getView().getModel().getValue("filter_acceptertyp_fi");

        if (EmptyUtil.isNoEmpty(acceptertype)){
            if (StringUtils.equals(acceptertype,"all")){
                this.getView().setVisible(false, new String[]{"filter_accepter_bank"});
                ((FieldEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(false);
                // Clearing after hiding removes a previous selection from the model. Hiding alone
                // would leave that value behind while the input is invisible.
                this.getView().getModel().setValue("filter_accepter_bank",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi",null);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername",null);
            }else if (StringUtils.equals(acceptertype,"A")){
                this.getView().setVisible(true, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_bank"});
                ((FieldEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_bank",null);
            }else {
                this.getView().setVisible(true, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_bank"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_bank",null);
            }
        }
    }

    /**
     * Works like changeFilterAccepterFi but is driven by filter_acceptertyp_bank. Here type "A"
     * shows and requires filter_accepter_bank instead of filter_accepter_fi, and the other cases
     * hide and null the same inputs.
     */
    private void changeFilterAccepterBank(){
        String acceptertype = (String)this.getView().getModel().getValue("filter_acceptertyp_bank");

        if (EmptyUtil.isNoEmpty(acceptertype)){
            if (StringUtils.equals(acceptertype,"all")){
                this.getView().setVisible(false, new String[]{"filter_accepter_bank"});
                ((FieldEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_bank",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi",null);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername",null);
            }else if (StringUtils.equals(acceptertype,"A")){
                this.getView().setVisible(true, new String[]{"filter_accepter_bank"});
                ((FieldEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(false);
                this.getView().getModel().setValue("filter_acceptername",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi",null);
            }else {
                this.getView().setVisible(true, new String[]{"filter_acceptername"});
                ((FieldEdit)this.getView().getControl("filter_acceptername")).setMustInput(true);
                this.getView().setVisible(false, new String[]{"filter_accepter_fi"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_fi")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_fi",null);
                this.getView().setVisible(false, new String[]{"filter_accepter_bank"});
                ((BasedataEdit)this.getView().getControl("filter_accepter_bank")).setMustInput(false);
                this.getView().getModel().setValue("filter_accepter_bank",null);
            }
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        // The data type here comes from the query param's filter, not from the view model.
        String dataType = filter.getString("filter_datatype");
        if (StringUtils.equals(dataType, "A")){
            List<AbstractReportColumn> columns = event.getColumns();
            for (AbstractReportColumn column : columns) {
                // Every column is cast to ReportColumn, so any other AbstractReportColumn subtype
                // in the list would throw ClassCastException.
                ReportColumn reportColumn = (ReportColumn)column;
                String key = reportColumn.getFieldKey();
                List<String> receivableList = Arrays.asList(BillTradeConstant.fieldArr_expired_rec_key);
                // For type "A", columns whose field key appears in
                // BillTradeConstant.fieldArr_expired_rec_key are hidden. For any other data type
                // every column keeps its created visibility.
                if (receivableList.contains(key)){
                    reportColumn.setHide(true);
                }
            }
        }

    }

}
