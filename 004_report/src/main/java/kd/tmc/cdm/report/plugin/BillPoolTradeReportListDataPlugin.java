/*
 * Supplies the bill pool trade detail report. All row building is handed to
 * BillTradeQueryHelper.query, called with Boolean.TRUE.
 */
package kd.tmc.cdm.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 票据池账户处理业务明细单据数据源
 */
public class BillPoolTradeReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * 重写结果集方法，查询交易明细
     *
     * @param dataSet    原结果集
     * @param queryParam 报表查询参数
     * @return dataSet
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
       // The incoming dataSet is ignored; the rows come only from the helper query.
       return BillTradeQueryHelper.query(queryParam, Boolean.TRUE);
    }

    /**
     * Returns null; reDealResultDataSet produces the rows.
     */
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return null;
    }
}
