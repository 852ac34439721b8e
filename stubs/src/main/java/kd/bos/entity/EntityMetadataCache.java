// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types are made from their names.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
