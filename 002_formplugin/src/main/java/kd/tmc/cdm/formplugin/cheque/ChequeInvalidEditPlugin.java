/*
 * Handles a dialog that records why a purchased cheque is voided. On save, it requires a non-empty
 * reason in invalidmark and loads the cheque whose id was passed in the custom parameter also
 * named invalidmark. It then sets the cheque's status to "3", stamps the void date, voiding user
 * and modifier, saves, and closes. Cancel closes the dialog without changes.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChequeInvalidEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go through click, and anything other than save just closes the dialog.
        this.addClickListeners("cancel", "save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        // The reason is a multilingual value, so the check uses its text for the current locale.
        OrmLocaleValue mark = (OrmLocaleValue) this.getModel().getValue("invalidmark");
        if ("save".equals(btn.getKey())){
            // A null value or empty text fails, and the dialog stays open so the reason can be
            // entered.
            if (mark == null || StringUtils.isEmpty(mark.getLocaleValue())){
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，作废原因必须填写。", "ChequeInvalidEditPlugin_0", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // This custom parameter shares the field's name but holds the cheque's id, not a
            // reason.
            Object chequeId = fsp.getCustomParam("invalidmark");
            DynamicObject cheque = BusinessDataServiceHelper.loadSingle(chequeId, "cdm_cheque_purch");
            cheque.set("invalidmark", mark);
            // status "3": invalidated
            cheque.set("chequestatus", "3");
            cheque.set("invaliddate", new Date());
            // The current user id fills both invaliduser and modifier.
            cheque.set("invaliduser", RequestContext.get().getUserId());
            cheque.set("modifier", RequestContext.get().getUserId());
            cheque.set("modifytime", new Date());
            // Saves the loaded cheque directly through the save service.
            SaveServiceHelper.save(new DynamicObject[]{cheque});
            this.getView().showSuccessNotification(ResManager.loadKDString("作废成功。", "ChequeInvalidEditPlugin_1", "tmc-cdm-formplugin", new Object[0]));
            this.getView().close();
        } else {
            this.getView().close();
        }
    }
}
