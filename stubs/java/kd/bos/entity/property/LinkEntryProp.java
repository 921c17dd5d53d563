/* Plain stand-in of the host platform: a linked (source bill) entry; never part of an import template. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
