/*
 * Plain stand-in of the host platform: the type of a DynamicObject, i.e. a name, an ordered
 * property collection, a primary key and the parent type (the owning entity for entry types).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private ISimpleProperty primaryKey;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a property to this type and makes this type its parent. */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** A new record with every property at its default and empty entries. */
    public Object createInstance() {
        DynamicObject obj = new DynamicObject(this);
        for (IDataEntityProperty property : properties) {
            obj.get(property.getName());
        }
        return obj;
    }

    @Override
    public String toString() {
        return name;
    }
}
