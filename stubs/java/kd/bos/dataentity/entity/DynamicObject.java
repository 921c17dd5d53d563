/*
 * Plain stand-in of the host platform: a record of a DynamicObjectType. Values are kept per
 * property name; a property never set reads as its default (entries as an empty collection,
 * multilingual text as an empty LocaleString). A base data field holds the referenced record.
 * get also follows dotted paths through references ("org.number"). The typed getters convert.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            Object value = property.createValue(this);
            values.put(name, value);
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            } else if (ref instanceof LocaleString) {
                return ((LocaleString) ref).get(rest);
            } else if (ref != null && "id".equals(rest)) {
                // an unresolved reference holds the bare id
                return ref;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = null;
            if (property instanceof EntryProp) {
                itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof MulBasedataProp) {
                itemType = ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
            }
            ((DynamicObjectCollection) value).adopt(itemType, this);
        } else if (property instanceof MuliLangTextProp && value instanceof String) {
            value = new LocaleString((String) value);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty pkProp = type == null ? null : type.getPrimaryKey();
        set(pkProp == null ? "id" : pkProp.getName(), pk);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        } else if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public Long getLong(String name) {
        Object value = plain(get(name));
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return TypeUtils.castToLong(value);
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        Object value = plain(get(name));
        if (value == null || "".equals(value)) {
            return 0;
        }
        return TypeUtils.castToInt(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return false;
        }
        return TypeUtils.castToBoolean(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : TypeUtils.castToBigDecimal(value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            LocaleString text = value == null ? new LocaleString() : new LocaleString((String) value);
            values.put(name, text);
            return text;
        }
        return (LocaleString) value;
    }

    /** A referenced record reads as its primary key in the numeric getters. */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toJSONString() {
        return DataEntitySerializer.serializerToString(this);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + toJSONString();
    }
}
