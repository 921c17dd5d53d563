/* Plain stand-in of the host platform: an entry of an entity; its value is the rows of its EntryType. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

    private EntryType itemType;
    private boolean entryMustInput;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
