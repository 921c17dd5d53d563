/* Plain stand-in of the host platform: the rows of an entry (or multi-select base data) of a record. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Adds and returns a new row with defaults; its seq (if any) is its 1-based position. */
    public DynamicObject addNew() {
        DynamicObject row = (DynamicObject) itemType.createInstance();
        attach(row);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    /** Called when the collection is set on a record: takes the item type and owner, parents the rows. */
    void adopt(DynamicObjectType type, DynamicObject owner) {
        if (itemType == null) {
            itemType = type;
        }
        parent = owner;
        for (DynamicObject row : this) {
            attach(row);
        }
    }

    private void attach(DynamicObject row) {
        if (row.getParent() == null && parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
    }
}
