/* Plain stand-in of the host platform: a long integer field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
