// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: finds the bills linked by
// BOTP, from the links kept in the store as bills of botp_billtracker (sentity / sbillid: the source entity
// and bill id, tentity / tbillid: the target entity and bill id). A link whose bill is gone is skipped.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {
    private static final String LINKS = "botp_billtracker";

    private BFTrackerServiceHelper() {
    }

    /** The bills pushed directly from each given bill: bill id -> the target rows. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> found = new LinkedHashMap<>();
        for (Long billId : billIds) {
            List<BFRow> rows = new ArrayList<>();
            for (DynamicObject link : links("sentity", entityNumber, "sbillid", billId)) {
                String tentity = link.getString("tentity");
                long tbillid = link.getLong("tbillid");
                if (Store.exists(tentity, tbillid)) {
                    rows.add(new BFRow(new BFRowId(tableId(tentity), tbillid), new BFRowId(tableId(entityNumber), billId)));
                }
            }
            if (!rows.isEmpty()) {
                found.put(billId, rows);
            }
        }
        return found;
    }

    /** All bills downstream of the given bills (pushed from them, or from bills pushed from them): entity -> ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "sentity", "sbillid", "tentity", "tbillid");
    }

    /** All bills upstream of the given bills (they were pushed from, at any depth): entity -> ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "tentity", "tbillid", "sentity", "sbillid");
    }

    private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds, String fromEntity, String fromId, String toEntity, String toId) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        for (Long id : billIds) {
            seen.add(entityNumber + ":" + id);
            todo.add(new Object[]{entityNumber, id});
        }
        while (!todo.isEmpty()) {
            Object[] bill = todo.poll();
            for (DynamicObject link : links(fromEntity, (String) bill[0], fromId, (Long) bill[1])) {
                String entity = link.getString(toEntity);
                long id = link.getLong(toId);
                if (Store.exists(entity, id) && seen.add(entity + ":" + id)) {
                    found.computeIfAbsent(entity, e -> new HashSet<>()).add(id);
                    todo.add(new Object[]{entity, id});
                }
            }
        }
        return found;
    }

    private static List<DynamicObject> links(String entityField, String entity, String idField, Long id) {
        return QueryServiceHelper.query(LINKS, "sentity,sbillid,tentity,tbillid",
                new QFilter[]{new QFilter(entityField, "=", entity), new QFilter(idField, "=", id)});
    }

    private static Long tableId(String entity) {
        return ConvertMetaServiceHelper.loadTableDefine(entity, entity).getTableId();
    }
}
