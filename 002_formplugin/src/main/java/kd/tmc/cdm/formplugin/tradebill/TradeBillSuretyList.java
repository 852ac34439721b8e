/*
 * Restricts surety viewing on the draft trade bill list to a single selected row, and collects the
 * draft bill ids referenced by the entries of the selected trade bills. The operation check
 * cancels "viewsurety" before it runs, while getDebitIds loads the selected bills and flattens
 * their entry draft bills into one list.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.surety.SuretyBizListPlugin;

/**
 * 票据交易担保列表插件
 *
 */
public class TradeBillSuretyList extends SuretyBizListPlugin {

    private static Log logger = LogFactory.getLog(TradeBillSuretyList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The inherited handling runs first, and the check below may still cancel the operation
        // afterwards.
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the "viewsurety" key is checked, and every other operation passes through
        // unchanged.
        switch (operateKey) {
            case "viewsurety":
                // With two selected rows the user gets an error notice and the operation is
                // cancelled, while zero or one row proceeds.
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(new CdmBizResource().getViewSuretyCheck());
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取所选交易单分录中的票据id
     *
     * @return 票据id列表
     */
    protected List<Long> getDebitIds() {
        List<Long> draftBillIdList = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", getSelectedIdList());
        // Loads only the id, the entries and each entry's draft bill reference, which is all the
        // loop reads.
        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,entrys,entrys.draftbill", new QFilter[]{filter});
        for (DynamicObject draftTradeBill : draftTradeBills) {
            DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
            // Trade bills without entries add nothing to the result.
            if (!EmptyUtil.isEmpty(entrys)) {
                List<Long> draftIdList = (List<Long>) entrys.stream().map(not -> {
                    return not.getDynamicObject("draftbill").getLong("id");
                }).collect(Collectors.toList());
                // Ids are appended in bill order, then entry order, with no de-duplication, so a
                // draft bill referenced twice appears twice.
                draftBillIdList.addAll(draftIdList);
            }
        }
        return draftBillIdList;
    }


}
