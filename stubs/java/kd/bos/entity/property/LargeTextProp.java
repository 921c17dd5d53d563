/* Plain stand-in of the host platform: a long text field (no length bound unless given). */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    public LargeTextProp() {
        setMaxLenth(0);
    }
}
