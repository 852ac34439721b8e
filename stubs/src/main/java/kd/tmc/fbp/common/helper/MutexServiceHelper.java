// Replacement for the treasury base library's kd.tmc.fbp.common.helper.MutexServiceHelper: network mutexes
// on bills as an in-memory lock table keyed by entity, operation and id. A request on a held key answers false.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class MutexServiceHelper {
    private static final Set<String> HELD = new HashSet<>();

    private static String key(String id, String entity, String operation) {
        return entity + "|" + operation + "|" + id;
    }

    public static synchronized boolean request(String id, String entity, String operation) {
        return HELD.add(key(id, entity, operation));
    }

    public static synchronized boolean release(String id, String entity, String operation) {
        return HELD.remove(key(id, entity, operation));
    }

    /** Per id (in order): true when this request got the lock. */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (!result.containsKey(id)) {
                result.put(id, request(id, entity, operation));
            }
        }
        return result;
    }

    /** Per id: true when a held lock was released. */
    public static synchronized Map<String, Boolean> batchRelease(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, release(id, entity, operation) || Boolean.TRUE.equals(result.get(id)));
        }
        return result;
    }

    /** The ids whose lock was got; each one not got adds an error to errors. */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> got = new ArrayList<>();
        for (String id : ids) {
            if (Boolean.TRUE.equals(request.get(id))) {
                got.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(id);
                error.setMessage(ResManager.loadKDString("数据 %s 正被其他操作锁定，请稍后再试。", "MutexServiceHelper_0",
                        "tmc-fbp-common", id));
                errors.add(error);
            }
        }
        return got;
    }
}
