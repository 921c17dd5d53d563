/*
 * Plain stand-in of the host platform: deep copy of a record. Entry rows and multilingual texts
 * are copied; referenced records (base data) are shared. With clearPrimaryKey the copy and its
 * rows get their default (empty) primary key values.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copy.setParent(source.getParent());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = (DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else if (value instanceof LocaleString) {
                LocaleString text = copy.getLocaleString(name);
                ((LocaleString) value).getItems().forEach(text::setItem);
            } else {
                copy.set(name, value);
            }
        }
        if (clearPrimaryKey && copy.getDynamicObjectType().getPrimaryKey() != null) {
            copy.setPkValue(((DynamicProperty) copy.getDynamicObjectType().getPrimaryKey()).getDefaultValue());
        }
        return copy;
    }
}
