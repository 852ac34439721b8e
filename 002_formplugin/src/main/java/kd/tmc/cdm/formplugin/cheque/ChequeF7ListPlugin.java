/*
 * Serves as a selection list for purchased cheques (cdm_cheque_purch) and lists them by purchase
 * date, creation time, then bill number. Before the list closes, it queries the selected rows by
 * primary key. Closing is cancelled if any selected cheque has a status other than "0". Each
 * blocked cheque appears in one tip as its bill number and status label. If none of the selected
 * ids are found, a warning is shown but closing is not cancelled.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;

/**
 * @description: 票据 列表 F7
 */
public class ChequeF7ListPlugin extends AbstractListPlugin {

    private final static String BTN_RETURN_DATA = "returndata";
    private final static String ENTRY_LIST = "chequelist";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_RETURN_DATA);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only a list view carries selected rows, so any other close source skips the checks.
        if (!(e.getSource() instanceof ListView)) {
            return;
        }
        ListView listView = (ListView) e.getSource();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (selectedRows == null) {
            return;
        }
        // Collects every selected primary key, so a single "in" query fetches all current
        // statuses.
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            ids.add(row.getPrimaryKeyValue());
        }

        // With nothing selected, the list closes without any check.
        if (ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection cheques = QueryServiceHelper.query("cdm_cheque_purch", "id,billno,chequestatus", new QFilter[]{filter});
        // An empty result means none of the selected ids still exist. The method warns and returns
        // without cancelling.
        if (cheques == null || cheques.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在！", "ChequeF7ListPlugin_0", "tmc-cdm-formplugin", new Object[0]));

            return;
        }

        // Builds "billno: label " for each cheque whose status is not "0". For example, two
        // blocked cheques A and B give "A: x B: y ".
        StringBuilder sb = new StringBuilder();
        for (DynamicObject cheque : cheques) {
            if (!"0".equals(cheque.getString("chequestatus"))) {
                sb.append(cheque.getString("billno")).append(": ")
                        .append((String) ChequeHelper.chequeStatusMap.get(cheque.getString("chequestatus"))).append(' ');
            }
        }
        // Any text here means at least one cheque cannot be returned. Cancelling keeps the list
        // open so the selection can be changed.
        if (sb.length() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString(String.format("%s", sb.toString()), "ChequeF7ListPlugin_1", "tmc-cdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only sets the ordering. No filter conditions are added.
        e.setOrderBy("purchdate asc,createtime asc,billno asc");
    }
}
