/* Plain stand-in of the host platform: the type field of an item-class field (items name base entities). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ItemClassTypeProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public List<String> getBaseEntityIds() {
        List<String> ids = new ArrayList<>();
        for (ValueMapItem item : comboItems) {
            ids.add(item.getValue());
        }
        return ids;
    }
}
