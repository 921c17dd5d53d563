/* Plain stand-in of the host platform: an attachment field (never part of an import template). */
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
