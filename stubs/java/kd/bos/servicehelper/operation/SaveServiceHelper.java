/*
 * Plain stand-in of the host platform: stores records as they are (no validation), each in its
 * entity's store; records and entry rows without an id get one. Returns the records.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.of(obj.getDynamicObjectType().getName()).save(obj);
        }
        return dataEntities;
    }
}
