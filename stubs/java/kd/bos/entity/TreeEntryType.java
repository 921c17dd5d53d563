/* Plain stand-in of the host platform: the row type of a tree entry (rows have a pid). */
package kd.bos.entity;

public class TreeEntryType extends EntryType {

    public TreeEntryType(String name) {
        super(name);
    }
}
