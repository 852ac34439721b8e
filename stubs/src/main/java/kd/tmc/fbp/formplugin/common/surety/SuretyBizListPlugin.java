// Replacement for the treasury base library's kd.tmc.fbp.formplugin.common.surety.SuretyBizListPlugin: the base of
// the lists whose bills may be secured; a successful viewsurety shows the surety bills (fbd_suretybill) of the
// debts a subclass names in getDebitIds().
package kd.tmc.fbp.formplugin.common.surety;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class SuretyBizListPlugin extends AbstractTmcBillBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("viewsurety".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId("fbd_suretybill");
            list.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            list.getListFilterParameter().getQFilters().add(new QFilter("entry.debtbillid", "in", getDebitIds()));
            getView().showForm(list);
        }
    }

    /** The ids of the debts whose surety bills the view shows: the selected bills. */
    protected List<Long> getDebitIds() {
        return getSelectedIdList();
    }
}
