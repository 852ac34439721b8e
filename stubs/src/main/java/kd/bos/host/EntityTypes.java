// Part of the host stand-in (kd.bos): an entity's metadata read off the store. Its properties are the header
// fields its stored bills hold (entries left out); a reference is a BasedataProp whose complex type is the
// referenced entity's, expanded two levels deep (deeper references are plain properties).
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class EntityTypes {
    private static final int DEPTH = 2;

    private EntityTypes() {
    }

    public static MainEntityType of(String entity) {
        return new StoredType(entity, DEPTH);
    }

    /** The header properties of the entity's stored bills; references as BasedataProp while depth lasts. */
    static DataEntityPropertyCollection properties(String entity, int depth) {
        Map<String, IDataEntityProperty> found = new LinkedHashMap<>();
        for (DynamicObject bill : Store.rows(entity)) {
            for (Map.Entry<String, Object> e : bill.values().entrySet()) {
                Object v = e.getValue();
                if (v instanceof DynamicObjectCollection || found.containsKey(e.getKey())) {
                    continue;
                }
                if (v instanceof DynamicObject && depth > 0) {
                    String refEntity = ((DynamicObject) v).getDataEntityType().getName();
                    found.put(e.getKey(), new BasedataProp(e.getKey(), new StoredType(refEntity, depth - 1)));
                } else {
                    found.put(e.getKey(), new DynamicProperty(e.getKey(), v == null ? Object.class : v.getClass(), null));
                }
            }
        }
        DataEntityPropertyCollection all = new DataEntityPropertyCollection();
        all.addAll(found.values());
        return all;
    }

    private static final class StoredType extends MainEntityType {
        private final int depth;

        StoredType(String name, int depth) {
            super(name);
            this.depth = depth;
        }

        @Override
        public DataEntityPropertyCollection getProperties() {
            return properties(getName(), depth);
        }
    }
}
