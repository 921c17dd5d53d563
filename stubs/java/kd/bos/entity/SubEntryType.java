/* Plain stand-in of the host platform: the row type of an entry nested in an entry row. */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
