/*
 * Drives the endorsement report's filter form and tree display. The summing method sets which
 * column expands the tree. The endorsee type choice switches between a free-text endorsee and a
 * picked one, making the shown field required and clearing both on each change. Before a query
 * runs, verifyQuery requires the active endorsee field and a complete, ordered custom date range,
 * showing a tip and blocking the query otherwise.
 */
package kd.tmc.cdm.report.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据背书明细表
 */
public class BillEndorseReportViewPlugin extends AbstractReportFormPlugin {
    private static String SUM_METHOD_ORG = "1";//按组织汇总
    private static final String SYSTEM_TYPE = "tmc-cdm-report";
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Summing by organization expands the tree at company names; otherwise endorsee names form
        // the tree column.
        String sumMethod = (String) this.getModel().getValue("summethod");
        event.setTreeReportList(true);
        if  (SUM_METHOD_ORG.equals(sumMethod)) {
            event.setTreeExpandColId("companyname");
        } else {
            event.setTreeExpandColId("inendorser");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // Runs once on a new form so the endorsee controls match the default endorsertype before
        // any change event.
        changeEndorser();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "endorsertype" :
                changeEndorser();
                break;
            case "filter_dateranges" :
                DateRangeEdit daterange = (DateRangeEdit) this.getControl("daterange");
                String value = (String) this.getModel().getValue("filter_dateranges");
                // Any preset range clears the custom start and end dates and makes the range
                // optional; only "custom" requires input.
                if (!"custom".equals(value)) {
                    this.getModel().setValue("filter_dateranges_startdate", null);
                    this.getModel().setValue("filter_dateranges_enddate", null);
                    daterange.setMustInput(false);
                } else {
                    daterange.setMustInput(true);
                }
                break;
            default :
                break;
        }
    }

    //处理被背书人下拉框显示
    private void changeEndorser() {
        String endorserType = this.getModel().getDataEntity().getString("endorsertype");
        TextEdit textEdit = (TextEdit) this.getControl("beendorsertext");
        ItemClassEdit itemClassEdit = (ItemClassEdit) this.getControl("beendorser");
        // Both endorsee values are cleared on every call, so switching type never leaves a value
        // from the previous type.
        this.getModel().setValue("beendorsertext", "");
        this.getModel().setValue("beendorser", "");
        // With no type chosen, both endorsee fields are hidden, optional, and payeetype is
        // emptied.
        if (StringUtils.isEmpty(endorserType)) {
            this.getView().setVisible(false, new String[]{"beendorsertext"});
            this.getView().setVisible(false, new String[]{"beendorser"});
            this.getModel().setValue("payeetype", "");
            textEdit.setMustInput(false);
            itemClassEdit.setMustInput(false);
            return;
        }
        // "others" uses the free-text field. Any other type uses the picker and copies the type
        // into payeetype.
        if ("others".equals(endorserType)) {
            this.getView().setVisible(true, new String[]{"beendorsertext"});
            this.getView().setVisible(false, new String[]{"beendorser"});
            this.getModel().setValue("payeetype", "");
            textEdit.setMustInput(true);
            itemClassEdit.setMustInput(false);
        } else {
            this.getView().setVisible(false, new String[]{"beendorsertext"});
            this.getView().setVisible(true, new String[]{"beendorser"});
            this.getModel().setValue("payeetype", endorserType);
            textEdit.setMustInput(false);
            itemClassEdit.setMustInput(true);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.checkFilter(queryParam);
    }

    /**
     * 校验查询条件维度的合法性
     * @param queryParam 报表查询参数
     * @return 校验是否通过
     */
    private Boolean checkFilter(ReportQueryParam queryParam){
        String endorserType = queryParam.getFilter().getString("endorsertype");
        // Each endorsee type requires its own field: free text for "others", the picked endorsee
        // for any other non-empty type. Tips show for 3000 ms.
        if (StringUtils.isNotEmpty(endorserType) && "others".equals(endorserType)){
            String beEndorserText = (String) queryParam.getFilter().getString("beendorsertext");
            if(StringUtils.isEmpty(beEndorserText)) {
                this.getView().showTipNotification(ResManager.loadKDString("被背书人不能为空", "BillEndorseReportViewPlugin1",
                        SYSTEM_TYPE), 3000);
                return false;
            }
        }
        String beEndorser = (String) queryParam.getFilter().getString("beendorser");
        if (StringUtils.isNotEmpty(endorserType) && !"others".equals(endorserType)) {
            if (StringUtils.isEmpty(beEndorser)) {
                this.getView().showTipNotification(ResManager.loadKDString("被背书人不能为空", "BillEndorseReportViewPlugin1",
                        SYSTEM_TYPE), 3000);
                return false;
            }
        }
        // Dates are read from the form model rather than queryParam. A custom range needs both
        // dates, with the start not after the end; equal dates pass.
        String dateRange = (String)this.getModel().getValue("filter_dateranges");
        if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
            Date startDate = (Date)this.getModel().getValue("filter_dateranges_startdate");
            Date endDate = (Date)this.getModel().getValue("filter_dateranges_enddate");
            if (!EmptyUtil.isEmpty(startDate) && !EmptyUtil.isEmpty(endDate)){
                if (startDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期", "BillChequeViewPlugin1", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空", "BillChequeViewPlugin0", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
        return true;
    }
}
