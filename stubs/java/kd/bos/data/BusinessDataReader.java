/* Plain stand-in of the host platform: reads records by pk from the stores and loads references of records in hand. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public class BusinessDataReader {

    /** The records with these pks in the given (possibly partial) type; references are always loaded. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return EntityStore.of(type.getName()).loadByPks(pks, type);
    }

    /** Replaces the bare ids in the reference fields of the records by the referenced records. */
    public static void loadRefence(Object[] dataEntities, MainEntityType type) {
        for (Object dataEntity : dataEntities) {
            EntityStore.loadReferences((DynamicObject) dataEntity);
        }
    }
}
