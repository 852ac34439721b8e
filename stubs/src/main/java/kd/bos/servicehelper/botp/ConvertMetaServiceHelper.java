// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: the BOTP table definitions.
// The platform registers every table an entity has once and gives it an id; here a table gets its id the
// first time it is asked for (ids count up from 1 within the program's run) and keeps it.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;

public final class ConvertMetaServiceHelper {
    private static final Map<String, TableDefine> TABLES = new LinkedHashMap<>();

    private ConvertMetaServiceHelper() {
    }

    /** The definition of the table tableNumber (the entity itself for its main table) of the entity. */
    public static synchronized TableDefine loadTableDefine(String entityNumber, String tableNumber) {
        String key = entityNumber + "." + tableNumber;
        return TABLES.computeIfAbsent(key, k -> new TableDefine((long) TABLES.size() + 1, entityNumber, tableNumber));
    }
}
