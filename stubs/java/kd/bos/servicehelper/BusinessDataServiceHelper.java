/*
 * Plain stand-in of the host platform: loads full records of an entity from its in-memory store
 * (copies, references loaded) and makes new empty records.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.of(entityName).loadSingle(pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] records = EntityStore.of(entityName).load(filters);
        return records.length == 0 ? null : records[0];
    }

    /** The matching records (all properties are loaded, selectProperties included). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.of(entityName).load(filters);
    }

    /** The records with these pks in the given (possibly partial) type of their entity. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.of(type.getName()).loadByPks(pks, type);
    }
}
