/* Plain stand-in of the host platform: an entry nested in the rows of an entry. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
