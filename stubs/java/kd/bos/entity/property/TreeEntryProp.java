/* Plain stand-in of the host platform: a tree entry (rows point to their parent row by pid). */
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
