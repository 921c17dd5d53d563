/* Plain stand-in of the host platform: a short code-like text field. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    public VarcharProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
