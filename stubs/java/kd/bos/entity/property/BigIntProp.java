/* Plain stand-in of the host platform: a big integer field (held as Long). */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
