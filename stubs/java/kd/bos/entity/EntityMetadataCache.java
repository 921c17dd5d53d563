/*
 * Plain stand-in of the host platform: the entity types by number, each read once from the
 * class path resource metadata/<number>.json (see EntityMetadataLoader). An unknown number
 * throws KDBizException.
 */
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            throw new KDBizException("entity number is empty.");
        }
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = EntityMetadataLoader.load(number);
            if (type == null) {
                throw new KDBizException(String.format("entity %s does not exist.", number));
            }
            MainEntityType loaded = TYPES.putIfAbsent(number, type);
            type = loaded != null ? loaded : type;
        }
        return type;
    }

    /** A copy of the entity type with only the primary key and the given fields' header properties. */
    public static DynamicObjectType getSubDataEntityType(String number, LinkedHashSet<String> fields) {
        MainEntityType type = getDataEntityType(number);
        MainEntityType sub;
        try {
            sub = type.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e.getMessage());
        }
        sub.getProperties().clear();
        for (IDataEntityProperty property : type.getProperties()) {
            boolean selected = property == type.getPrimaryKey();
            for (String field : fields) {
                selected |= field.equals(property.getName()) || field.startsWith(property.getName() + ".");
            }
            if (selected) {
                sub.getProperties().add(property);
            }
        }
        return sub;
    }
}
