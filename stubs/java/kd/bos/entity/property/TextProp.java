/* Plain stand-in of the host platform: a text field with length bounds (0 and 0: no bound). */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;
    private int minLenth;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
