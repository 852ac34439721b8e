// Stand-in for the platform's kd.bos.entity.ExtendedDataEntitySet: the bills a conversion makes, found by
// entity key (the target entity's name gives the bills, an entry's name the rows of that entry).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        if (byKey.containsKey(entityKey)) {
            return byKey.get(entityKey).toArray(new ExtendedDataEntity[0]);
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (List<ExtendedDataEntity> bills : byKey.values()) {
            for (ExtendedDataEntity bill : bills) {
                Object entry = bill.getDataEntity().values().get(entityKey);
                if (entry instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) entry) {
                        rows.add(new ExtendedDataEntity(row, rows.size()));
                    }
                }
            }
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }
}
