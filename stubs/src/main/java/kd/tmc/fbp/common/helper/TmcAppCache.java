// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcAppCache: in-memory application
// caches, one per cloud, application and region.
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.entity.cache.IAppCache;
import kd.bos.host.Values;

public class TmcAppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String cloudId, String appId, String region) {
        return CACHES.computeIfAbsent(cloudId + "/" + appId + "/" + region, k -> new MapCache());
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            if (v == null || type.isInstance(v)) {
                return type.cast(v);
            }
            if (type == String.class) {
                return type.cast(Values.text(v));
            }
            return TypeUtils.castToJavaBean(v, type);
        }
    }
}
