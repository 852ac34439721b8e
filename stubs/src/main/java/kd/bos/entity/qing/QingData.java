// Stand-in for the platform's kd.bos.entity.qing.QingData: a page of a Qing data provider's rows and the index of
// each column in them.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QingData {
    private Map<String, Integer> dataindex = new LinkedHashMap<>();
    private List<Object[]> rows = new ArrayList<>();

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
