/*
 * Field style settings of a template. getStoredFields gives the column order of an entity's fields
 * as stored in its field map: by the "seq" of each field's settings when they carry one, else in
 * the order the map holds them.
 */
package kd.hr.hies.business;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldStyleServiceHelper {

    public static List<String> getStoredFields(JSONObject fields) {
        List<String> keys = new ArrayList<>(fields == null ? 0 : fields.size());
        if (fields == null) {
            return keys;
        }
        Map<String, Integer> order = new HashMap<>(fields.size());
        for (String key : fields.keySet()) {
            order.put(key, seq(fields.get(key), order.size()));
            keys.add(key);
        }
        keys.sort((a, b) -> Integer.compare(order.get(a), order.get(b)));
        return keys;
    }

    private static int seq(Object settings, int position) {
        if (settings instanceof Map && ((Map<?, ?>) settings).get("seq") instanceof Number) {
            return ((Number) ((Map<?, ?>) settings).get("seq")).intValue();
        }
        return position;
    }
}
