/*
 * Shared report utilities: builds the select fragment for the statistic-dimension first column,
 * closes data sets while skipping nulls, and writes a data set's column aliases and rows to the
 * log.
 */
package kd.tmc.cdm.report.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Description: 报表公共方法
 */
public class ReportCommonHelper {

    private final static Log LOGGER = LogFactory.getLog(ReportCommonHelper.class);

    private final static String FILTER_STATDIM = "filter_statdim";

    public final static String STAT_COL_TEXT = "statcoltext";

    /**
     * 报表第一列取值的计算列，统计维度名称
     * @param paramMap 报表参数集合
     * @param statDimKey 用于计算第一列的字段
     * @return 计算列字符串
     */
    public static String getFirstColumnText(Map<String, Object> paramMap, String statDimKey){
        String statDim = (String) paramMap.get(FILTER_STATDIM);
        // The dimension comes from "filter_statdim", e.g. statDim "org" and key "name" give
        // ",org.name as statcoltext"; an empty key gives "", so no extra column is selected.
        return EmptyUtil.isNoEmpty(statDimKey) ? "," + statDim + "." + statDimKey + " as " + STAT_COL_TEXT : "";
    }

    /**
     * 关闭资源流
     * @param dataSets 资源流
     */
    public static void closeDataSet(DataSet... dataSets){
        // A null array or null elements are skipped, so callers can pass data sets that were never
        // created.
        if(Objects.isNull(dataSets)){
            return;
        }
        for(DataSet dataSet : dataSets){
            if(!Objects.isNull(dataSet)){
                dataSet.close();
            }
        }
    }

    /**
     * 将数据集的列名及每行数据输出到日志（基于数据集副本）
     * @param dataSet 数据集
     */
    public static void printForDataSet(DataSet dataSet){
        // Rows are iterated on a copy so the caller's data set can still be consumed afterwards;
        // the column count comes from the original's row meta.
        DataSet printDataSet = dataSet.copy();
        RowMeta rowMeta = dataSet.getRowMeta();
        int cols = rowMeta.getFieldCount();
        List<String> selector = Arrays.stream(printDataSet.getRowMeta().getFields())
                .map(Field::getAlias).collect(Collectors.toList());
        LOGGER.info("printForDataSet: {}", selector);
        for(Row row : printDataSet){
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                data.append(obj).append("  ");
            }
            LOGGER.info("printForDataSet: {}", data.toString());
        }
    }
}
