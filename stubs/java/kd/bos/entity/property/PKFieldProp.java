/* Plain stand-in of the host platform: the long primary key "id" of an entity or entry row (0 until saved). */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
}
