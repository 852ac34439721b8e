// Stand-in for the platform's import context (BatchImportPlugin.ctx): the entity the rows are imported into and the
// options the user chose: importtype (new: add bills; override: update the bills the KeyFields find; overridenew:
// update those found, add the others) and KeyFields (the comma separated fields that find the bill to update).
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entityNumber;
    private final Map<String, Object> option;

    public ImportContext(String entityNumber, Map<String, Object> option) {
        this.entityNumber = entityNumber;
        this.option = option;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
