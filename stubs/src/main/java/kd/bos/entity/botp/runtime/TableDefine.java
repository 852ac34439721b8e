// Stand-in for the platform's kd.bos.entity.botp.runtime.TableDefine: the BOTP definition of an entity's table.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;

    public TableDefine(Long tableId, String entityNumber, String tableNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
