// Stand-in for the platform's kd.bos.form.plugin.impt.ImportBillData: one bill of an import file, as the JSON the
// platform makes of its row (plain values; a base data field as {"number": ...}; an entry as an array of rows).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    /** The row's values; import plug-ins read, complete and correct them before the bill is made. */
    public JSONObject getData() {
        return data;
    }

    /** The row of the import file the bill starts at; the import log is kept by it. */
    public int getStartIndex() {
        return startIndex;
    }
}
