// Stand-in for the platform's kd.bos.entity.qing.QingMeta: a Qing data provider's entities and columns.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<EntryEntity> entryEntities = new ArrayList<>();
    private final List<Field> columns = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }

    public List<Field> getColumns() {
        return columns;
    }
}
