// Stand-in for the platform's kd.bos.entity.qing.IQingDataProvider: a data provider of the Qing (light analysis)
// engine: the columns (getMeta) and the rows (getData, by pages).
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String qingPageId);

    QingData getData(String qingPageId, int startRow, int limit);
}
