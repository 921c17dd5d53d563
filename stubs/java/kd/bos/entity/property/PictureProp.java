/* Plain stand-in of the host platform: a picture field (value: the picture's url). */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {

    public PictureProp() {
        setPropertyType(String.class);
    }
}
