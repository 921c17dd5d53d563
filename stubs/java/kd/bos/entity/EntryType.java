/* Plain stand-in of the host platform: the row type of an entry; its parent is the owning entity type. */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
