/*
 * Supplies the rows for a bill amount-change tree report: queryDataSet returns nothing, and
 * reDealResultDataSet builds the result from the query parameters alone.
 */
package kd.tmc.cdm.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 汇票金额变动统计表
 * 
 */

public class BillTradeReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		// The incoming dataSet is ignored.
		return BillTradeQueryHelper.query(queryParam,Boolean.FALSE);
	}

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		return null;
	}

}
