// Stand-in for the platform's kd.bos.dataentity.serialization.DataEntitySerializer: a data object as text.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    /** The object as JSON text. */
    public static String serializerToString(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }
}
