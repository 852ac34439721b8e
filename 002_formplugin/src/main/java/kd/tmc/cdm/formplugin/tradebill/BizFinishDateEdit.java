/*
 * Dialog plugin that collects a finish date. When the form opens, the caller's "bizdate" custom
 * parameter, parsed as yyyy-MM-dd text, becomes the default for the "finishdate" field. The OK
 * button sends the chosen date back to the parent view and closes the dialog.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description：提供输入完成日期的弹窗
 */
public class BizFinishDateEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String bizdateStr = (String) fsp.getCustomParam("bizdate");
        if(EmptyUtil.isNoEmpty(bizdateStr)){
            Date bizdate = DateUtils.stringToDate(bizdateStr, "yyyy-MM-dd");
            Object finishdate = getModel().getValue("finishdate");
            // Only a blank field is filled, so an existing finishdate value is kept instead of the
            // passed bizdate.
            if(EmptyUtil.isEmpty(finishdate)){
                getModel().setValue("finishdate",bizdate);
            }
        }

        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                getView().returnDataToParent(new ParamMap().put("finishdate",getModel().getValue("finishdate")));
                getView().close();
            }
        });

    }


}
