/*
 * Plain stand-in of the host platform: the type of a main entity (bill, base data or form), as
 * read from its metadata file by EntityMetadataCache. getAllEntities lists the main type and
 * every entry type; getAllFields every declared field of both (not primary keys, seq, pid or
 * the entry properties), as a new map per call.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType implements Cloneable {

    private String appId;
    private String mainOrg;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDBRouteKey() {
        return appId;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            collectFields(entity, fields);
        }
        return fields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties, copy, false);
        return copy;
    }

    private static void collectEntities(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                collectEntities(((EntryProp) property).getItemType(), entities);
            }
        }
    }

    private static void collectFields(EntityType entity, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : entity.getProperties()) {
            boolean structural = property == entity.getPrimaryKey() || property instanceof EntryProp
                || entity instanceof EntryType && ("seq".equals(property.getName()) || "pid".equals(property.getName()));
            if (!structural) {
                fields.put(property.getName(), property);
            }
        }
    }
}
