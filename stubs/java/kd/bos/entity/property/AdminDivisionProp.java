/* Plain stand-in of the host platform: an administrative division field (value: the division id text). */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {

    public AdminDivisionProp() {
        setPropertyType(String.class);
    }
}
