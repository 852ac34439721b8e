/*
 * Backs a dialog that, when btnok is clicked, reads the background info date, transferee and
 * content from the model. It hands them to the parent view as a map keyed bgInfoDate,
 * bgInfoTransferee and bgInfoContent, then closes.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProvideBackgroundInfoEdit extends AbstractFormPlugin {

    private static final int INIT_MAP_CAPACITY = 3;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                ClickListener.super.click(evt);
                // 点击确定时读取当前填写的背景信息
                Date bgInfoDate = (Date) getModel().getValue("backgroundinfodate");
                String bgInfoTransferee = (String) getModel().getValue("backgroundinfotransferee");
                String bgInfoContent = (String) getModel().getValue("backgroundinfocontent");
                final Map<String, Object> returnData = new HashMap<>(INIT_MAP_CAPACITY);
                returnData.put("bgInfoDate",bgInfoDate);
                returnData.put("bgInfoTransferee",bgInfoTransferee);
                returnData.put("bgInfoContent",bgInfoContent);
                // The data is handed over before close so the parent's close callback receives it;
                // closing the dialog any other way returns no such map.
                ProvideBackgroundInfoEdit.this.getView().returnDataToParent(returnData);
                ProvideBackgroundInfoEdit.this.getView().close();
            }
        });
    }
}
