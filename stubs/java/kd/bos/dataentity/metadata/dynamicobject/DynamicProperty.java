/*
 * Plain stand-in of the host platform: a property of a DynamicObjectType. It knows its name,
 * display name, column alias, owning type, value class and default value; values themselves are
 * kept by each DynamicObject under the property name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private DynamicObjectType parent;
    private Class<?> propertyType = Object.class;
    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new record holds before anything is set (collections override this). */
    public Object createValue(DynamicObject owner) {
        return defaultValue;
    }

    /** Converts a plain (JSON) value to this property's value class, e.g. "12" to 12L. */
    public Object convertValue(Object raw) {
        if (raw == null || propertyType == Object.class || propertyType.isInstance(raw)) {
            return raw;
        }
        return TypeUtils.cast(raw, propertyType, ParserConfig.getGlobalInstance());
    }

    @Override
    public String toString() {
        return name;
    }
}
