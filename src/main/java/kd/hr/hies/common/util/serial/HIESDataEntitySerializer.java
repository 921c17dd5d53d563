/*
 * Turns a record (DynamicObject) into JSON text and back, so cached base data can leave the heap.
 * Simple values are written as they are (dates as milliseconds, multilingual text as its current
 * value); referenced records are nested objects and entries are arrays when the option includes
 * them. Reading back needs the record's type: each value is converted to its property's class.
 */
package kd.hr.hies.common.util.serial;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;

public final class HIESDataEntitySerializer {

    private static final String TYPE_KEY = "$type";

    private HIESDataEntitySerializer() {
    }

    public static String serializerToString(DynamicObject obj, HIESDataEntitySerializerOption option) {
        return JSON.toJSONString(toJson(obj, option), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        return fromJson(JSON.parseObject(text), type);
    }

    private static JSONObject toJson(DynamicObject obj, HIESDataEntitySerializerOption option) {
        JSONObject json = new JSONObject(true);
        DynamicObjectType type = obj.getDynamicObjectType();
        if (option.isIncludeType()) {
            json.put(TYPE_KEY, type.getName());
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            Object value = obj.get(name);
            if (value instanceof Collection) {
                if (option.isIncludeCollectionProperty()) {
                    JSONArray items = new JSONArray();
                    for (Object item : (Collection<?>) value) {
                        items.add(item instanceof DynamicObject ? toJson((DynamicObject) item, option) : item);
                    }
                    json.put(name, items);
                }
            } else if (value instanceof DynamicObject) {
                if (option.isIncludeComplexProperty()) {
                    json.put(name, toJson((DynamicObject) value, option));
                }
            } else if (value instanceof LocaleString) {
                json.put(name, ((LocaleString) value).getLocaleValue());
            } else {
                json.put(name, value);
            }
        }
        return json;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            IDataEntityProperty prop = type.getProperty(entry.getKey());
            if (prop == null) {
                continue;
            }
            Object raw = entry.getValue();
            if (raw instanceof JSONObject) {
                if (prop instanceof IBasedataField) {
                    DynamicObjectType refType = (DynamicObjectType) ((IBasedataField) prop).getComplexType();
                    obj.set(prop.getName(), fromJson((JSONObject) raw, refType));
                }
            } else if (raw instanceof JSONArray) {
                if (prop instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                    DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                    for (Object item : (JSONArray) raw) {
                        rows.add(fromJson((JSONObject) item, itemType));
                    }
                    obj.set(prop.getName(), rows);
                }
            } else {
                obj.set(prop.getName(), convert(raw, prop.getPropertyType()));
            }
        }
        return obj;
    }

    /** Converts a JSON value to the property's value class, e.g. 1700000000000 to a Date. */
    private static Object convert(Object raw, Class<?> valueClass) {
        if (raw == null || valueClass == null || valueClass == Object.class || valueClass.isInstance(raw)) {
            return raw;
        }
        if (LocaleString.class.isAssignableFrom(valueClass)) {
            return new LocaleString(String.valueOf(raw));
        }
        return TypeUtils.cast(raw, valueClass, ParserConfig.getGlobalInstance());
    }
}
