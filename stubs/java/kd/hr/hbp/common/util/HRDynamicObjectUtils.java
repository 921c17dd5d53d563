/*
 * Plain stand-in of the host platform: copies the values of one record into another, for every
 * property the two types share by name except the primary key. Entry rows are copied into new rows
 * of the target's entry, recursively; references are shared.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObjectType sourceType = source.getDataEntityType();
        DynamicObjectType targetType = target.getDataEntityType();
        IDataEntityProperty pk = (IDataEntityProperty) targetType.getPrimaryKey();
        for (IDataEntityProperty prop : targetType.getProperties()) {
            String name = prop.getName();
            if ((pk != null && name.equals(pk.getName())) || sourceType.getProperty(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
