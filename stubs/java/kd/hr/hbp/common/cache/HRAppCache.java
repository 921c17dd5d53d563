/*
 * Plain stand-in of the host platform: one thread-safe in-memory cache per app name. A value read
 * as another type than it was stored with is converted through JSON, as the host's cache keeps
 * values serialized.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appName) {
        return APPS.computeIfAbsent(appName, a -> new HRAppCache());
    }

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
        Object value = values.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        if (type == String.class) {
            return type.cast(json);
        }
        return JSON.parseObject(json, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
