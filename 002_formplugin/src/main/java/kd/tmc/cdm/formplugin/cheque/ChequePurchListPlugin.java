/*
 * Backs the list of cdm_cheque_purch records so that it shows one row per batch, with a count of
 * that batch's non-blank cheques. setFilter limits the list to the smallest id in each batchno.
 * After binding, afterBindData maps each shown row to its batchno, counts the batch's records
 * whose chequestatus is not "0", and writes that count into the "currencylist" cell at the row's
 * position. Records opened from the list show as modal dialogs in edit status.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.SetCellFieldValueArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 空白支票
 */

public class ChequePurchListPlugin extends AbstractListPlugin{

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    /**
     * Sets the record form to open as a modal dialog in edit status.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().getOpenStyle().setShowType(ShowType.Modal);
        e.getParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only a BillList source carries list rows, so any other source leaves the cells
        // unchanged.
        if (!(e.getSource() instanceof BillList)) return;

        // 显示领用、作废金额
        BillList billList = (BillList) e.getSource();
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Object, String> batchMap = getCurrentBatchNos(rows);
        if (batchMap == null || batchMap.isEmpty()) return;

        Map<Object, Integer> usedMap = getAllUsedAmountBy(batchMap.values());
        if (usedMap == null || usedMap.isEmpty()) return;

        // i is the row's position in the current list and serves as the cell index. It goes up
        // even for skipped rows, so later rows still get the right cells.
        int i = 0;
        for (ListSelectedRow row : rows) {
            String userID=row.getPrimaryKeyValue().toString();
            if(StringUtils.isNotEmpty(userID)){
                String batchNo = batchMap.get(row.getPrimaryKeyValue());
                if (StringUtils.isNotEmpty(batchNo)) {
                    // A batch with no records of status other than "0" has no key in usedMap, so
                    // its cell gets null. For example, with three such records in B1 and none in
                    // B2, the B1 row gets 3 and the B2 row gets null.
                    billList.setCellFieldValue("currencylist", i, usedMap.get(batchNo));
                }
            }
            i++;
        }
    }

    /**
     * Uses one query over every row id to map each primary key to its batchno. Returns null for no
     * rows or a null result, and ids with no record are absent from the map.
     */
    private Map<Object, String> getCurrentBatchNos(ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            return null;
        }
        List<Object> ids = new ArrayList<Object>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
       QFilter idFiter= new QFilter("id", "in", ids);
        DynamicObjectCollection cheuqes = QueryServiceHelper.query("cdm_cheque_purch", "id,batchno", new QFilter[]{idFiter});
        if (cheuqes == null) {
            return null;
        }
        Map<Object, String> map = new HashMap<Object, String>();
        cheuqes.forEach(s -> {
            map.put(s.get("id"), s.getString("batchno"));
        });
        return map;
    }

    /**
     * Keys the result by batchno string, matching the values from getCurrentBatchNos. Records with
     * chequestatus "0" are filtered out before counting.
     */
    @SuppressWarnings("rawtypes")
    private Map<Object, Integer> getAllUsedAmountBy(Collection batchs) {
        // 按批次统计非空白状态的票据数量
        QFilter batchFiter = new QFilter("batchno", "in", batchs);
        QFilter fiter=new QFilter("chequestatus", "!=", "0");
        Map<Object, Integer> map = new HashMap<Object, Integer>();
        DataSet allDS = QueryServiceHelper.queryDataSet("ChequePurchListPlugin-getAllUsedAmount", "cdm_cheque_purch", "id,billno,batchno,chequestatus", new QFilter[] {
                batchFiter,fiter
        }, null);
        // count replaces chequestatus with the number of rows in each batch group, which is then
        // read back as an integer under the same name.
        allDS=allDS.select(new String[]{"batchno","chequestatus"}).groupBy(new String[]{"batchno"}).count("chequestatus")
                .finish();
        Iterator<Row> rows=allDS.iterator();
        while(rows.hasNext()){
            Row row=rows.next();
            map.put(row.getString("batchno"), row.getInteger("chequestatus"));
        }
        return map;
    }

    @Override
    public void setCellFieldValue(SetCellFieldValueArgs args) {
        super.setCellFieldValue(args);
    }

    public void setFilter(SetFilterEvent e) {
        //每个批次只展示 id 最小的单据
        List<QFilter> filterList = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", getAllFirstNoBills());
        filterList.add(filter);
        e.setCustomQFilters(filterList);

        e.setOrderBy("purchdate desc,bank asc,accountbank asc,coderule asc");
    }


    /**
     * Queries every record without a filter, groups by batchno and keeps each group's minimum id.
     * For example, ids 5 and 7 in B1 and id 9 in B2 give [5, 9].
     */
    private List<Object> getAllFirstNoBills() {
        List<Object> list = new ArrayList<>();

        DataSet allDS = QueryServiceHelper.queryDataSet("ChequePurchListPlugin-getAllFirstNoBills", "cdm_cheque_purch", "id,billno,batchno", null, "billno");
        allDS = allDS.select(new String[] {"id","batchno"}).groupBy(new String[] {"batchno"}).min("id")
            .finish();
        Iterator<Row> rows = allDS.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            list.add(row.get("id"));
        }
        return list;
    }

}
