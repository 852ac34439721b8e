/*
 * Opens the trade contract of an electronic bill in a modal form, or shows a tip when the bill has
 * no contract number.
 */
package kd.tmc.cdm.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查看电子票据的交易合同
 */
public class ViewElectContractService {

    /**
     * 打开电票的交易合同（cdm_viewelectcontract）：合同编号、票据号码、金额；电票没有交易合同编号时提示
     *
     * @param view    电票经办界面
     * @param pkValue 电票id
     */
    public void openEleContractById(IFormView view, Object pkValue) {
        DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(pkValue, "cdm_electronicbill");
        // If no bill was loaded, the contract number becomes empty and the tip is shown, so the
        // code below this check always has a loaded bill.
        String contractNo = eleBill == null ? "" : eleBill.getString("tradecontractno");
        // A number made only of spaces counts as missing.
        if (contractNo.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("电子票据没有交易合同编号，无法查看合同。", "ViewElectContractService_0", "tmc-cdm-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cdm_viewelectcontract");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The contract form receives the contract number, bill number and amount as custom
        // parameters.
        parameter.setCustomParam("tradecontractno", contractNo);
        parameter.setCustomParam("billno", eleBill.getString("billno"));
        parameter.setCustomParam("amount", eleBill.getBigDecimal("amount"));
        view.showForm(parameter);
    }
}
