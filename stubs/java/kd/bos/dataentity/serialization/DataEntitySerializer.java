/*
 * Plain stand-in of the host platform: writes a DynamicObject as JSON and reads it back for its
 * type. Entries become arrays of rows, multilingual texts maps of language to text, dates epoch
 * milliseconds, and referenced records their primary key (a bare id after reading; the data
 * layer loads the referenced records).
 */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    public static Object deSerializerFromString(String json, DynamicObjectType type) {
        return fromJson(JSON.parseObject(json), type);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            json.put(property.getName(), toJsonValue(obj.get(property.getName())));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            return new JSONObject((Map) ((LocaleString) value).getItems());
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            Object raw = entry.getValue();
            Object current = property == null ? null : obj.get(entry.getKey());
            if (current instanceof DynamicObjectCollection && raw instanceof JSONArray) {
                DynamicObjectCollection rows = (DynamicObjectCollection) current;
                for (Object row : (JSONArray) raw) {
                    DynamicObject item = fromJson((JSONObject) row, rows.getDynamicObjectType());
                    item.setParent(obj);
                    rows.add(item);
                }
            } else {
                obj.set(entry.getKey(), property == null ? raw : property.convertValue(raw));
            }
        }
        return obj;
    }
}
