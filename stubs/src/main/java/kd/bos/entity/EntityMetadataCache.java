// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types are made from their names.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** An operation's metadata: its key and its permission item (an operation's permission item is its key). */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        java.util.Map<String, Object> operate = new java.util.HashMap<>();
        operate.put("key", operateKey);
        operate.put("entity", entityName);
        operate.put("permission", operateKey);
        return operate;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
